/*
 * Checks authenticate() behind the licence, with OCSP off, by answering the PIN dialog as a user
 * would. The helper runs the blocking call on its own thread, waits for the dialog titled "eID
 * PIN", types the PIN on the Swing thread and returns the call's result.
 */
package SytaDor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import BrivaRia.TestCard;

import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AuthenticateTest {

    SytaDor_2 applet;

    @BeforeEach
    void startBehindTheLicence() throws Exception {
        applet = AppletStartTest.start("doOcspCheck=no");
        // Setting the flag directly gets past the licence check.
        applet.isLicenceValid = true;
    }

    @AfterEach
    void closeApplet() {
        AppletStartTest.close(applet);
        TestCard.insertSample();
    }

    /** Calls authenticate() as the page does and types the PIN into the dialog it opens. */
    static String authenticate(SytaDor_2 applet, String pin) throws Exception {
        FutureTask<String> call = new FutureTask<String>(new Callable<String>() {
            public String call() {
                return applet.authenticate();
            }
        });
        new Thread(call).start();
        JDialog dialog = null;
        // Polls every 100 ms. After 100 polls, about ten seconds, it returns what authenticate
        // gave back instead of a dialog.
        for (int i = 0; dialog == null; i++) {
            if (i == 100) {
                return "no PIN dialog, but " + call.get(30, TimeUnit.SECONDS);
            }
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && "eID PIN".equals(((JDialog) w).getTitle())) {
                    dialog = (JDialog) w;
                }
            }
        }
        JOptionPane pane = AppletStartTest.components(dialog, JOptionPane.class).get(0);
        JPasswordField field = AppletStartTest.components(dialog, JPasswordField.class).get(0);
        // Setting the option pane's value closes the dialog. Both steps run on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            field.setText(pin);
            pane.setValue(JOptionPane.OK_OPTION);
        });
        return call.get(30, TimeUnit.SECONDS);
    }

    @Test
    void rightPinAfterAReadSucceedsWithoutWarning() throws Exception {
        ReadCardTest.read(applet);
        assertEquals("SUCCESS : SIGNATURE COULD BE VERIFIED.", authenticate(applet, "1234"));
    }

    @Test
    void wrongPinFailsAndGivesTheCardBack() throws Exception {
        // Uses a fresh copy with no prior read, so idNN is not known and the second call, with the
        // right PIN, gets the warning.
        TestCard.insertCopy();
        assertEquals("ERROR : SIGNING FAILED.", authenticate(applet, "9999"));
        assertEquals("SUCCESS : SIGNATURE COULD BE VERIFIED. (WARNING : idNN not available) ", authenticate(applet, "1234"));
    }

    @Test
    void noReaderSelected() throws Exception {
        applet.ReadersGroup2.clearSelection();
        // No dialog opens here, so the call is made directly.
        assertEquals("ERROR : SIGNING FAILED. NO READER SELECTED.", applet.authenticate());
    }
}
