/*
 * Stand-in for a host program: the browser's Java plug-in and the page that embeds the applet.
 * It shows SytaDor_2 in a window, gives it the page's parameters (name=value on the command line)
 * with the working folder as code and document base, and then, like the page's script, calls the
 * applet's public methods typed on standard input, one a line with its arguments, and prints
 * what they return.
 */
package host;

import SytaDor.SytaDor_2;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletHost {

    public static void main(String[] args) throws Exception {
        SytaDor_2 applet = start(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String regel;
        while ((regel = in.readLine()) != null) {
            if (!regel.isBlank()) {
                System.out.println(call(applet, regel.trim().split("\\s+")));
            }
        }
        System.exit(0);
    }

    /** Shows the applet in a window and starts it as the plug-in does, off the event thread. */
    public static SytaDor_2 start(String... params) throws Exception {
        final Map<String, String> parameters = new HashMap<String, String>();
        for (String p : params) {
            int is = p.indexOf('=');
            parameters.put(p.substring(0, is), p.substring(is + 1));
        }
        final URL base = new File(".").getCanonicalFile().toURI().toURL();
        final SytaDor_2 applet = new SytaDor_2();
        applet.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }

            public URL getDocumentBase() {
                return base;
            }

            public URL getCodeBase() {
                return base;
            }

            public String getParameter(String name) {
                return parameters.get(name);
            }

            // Gives null, unlike a browser's Java plug-in, which always hands the applet its
            // AppletContext.
            public AppletContext getAppletContext() {
                return null;
            }

            public void appletResize(int width, int height) {
            }
        });
        final JFrame frame = new JFrame("SytaDor");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.getContentPane().add(applet);
                frame.setSize(590, 460);
                frame.setVisible(true);
            }
        });
        applet.init();
        applet.start();
        return applet;
    }

    /** Calls a public method of the applet by name, as the page's script would. */
    public static Object call(SytaDor_2 applet, String... woorden) throws Exception {
        for (Method m : applet.getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (m.getName().equals(woorden[0]) && types.length == woorden.length - 1) {
                Object[] waarden = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    waarden[i] = types[i] == boolean.class ? Boolean.valueOf(woorden[i + 1]) : woorden[i + 1];
                }
                try {
                    return m.invoke(applet, waarden);
                } catch (java.lang.reflect.InvocationTargetException ex) {
                    return ex.getCause();
                }
            }
        }
        return "No public method " + woorden[0] + " with " + (woorden.length - 1) + " arguments";
    }
}
