/*
 * Starts SytaDor_2 through the test host with "name=value" parameters. It checks the start-up
 * screen: the reader list, labels in the chosen language, and the refusals while the licence is
 * not valid. The other applet tests reuse start, close and the component search.
 */
package SytaDor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.AppletHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AppletStartTest {

    SytaDor_2 applet;

    /** Starts the applet in the host stand-in, without its card timer. */
    static SytaDor_2 start(String... params) throws Exception {
        SytaDor_2 applet = AppletHost.start(params);
        // Stopping FTimer keeps ticks from firing on their own, so only a test's tickEvent calls
        // poll the card.
        applet.FTimer.stop();
        return applet;
    }

    static void close(SytaDor_2 applet) {
        SwingUtilities.getWindowAncestor(applet).dispose();
    }

    /**
     * Searches depth-first in component order. A matching container is both returned and searched.
     */
    static <T> List<T> components(Container c, Class<T> type) {
        List<T> result = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                result.add(type.cast(child));
            }
            if (child instanceof Container) {
                result.addAll(components((Container) child, type));
            }
        }
        return result;
    }

    static List<String> labels(SytaDor_2 applet) {
        List<String> result = new ArrayList<String>();
        // Collects only AWT Labels; Swing JLabels are not Labels.
        for (Label l : components(applet, Label.class)) {
            result.add(l.getText());
        }
        return result;
    }

    @AfterEach
    void closeApplet() {
        close(applet);
    }

    @Test
    void listsTheReaderSelectedWithDutchLabels() throws Exception {
        applet = start();
        List<JRadioButton> readers = components(applet, JRadioButton.class);
        assertEquals(1, readers.size());
        assertEquals("Virtual eID Reader 0", readers.get(0).getText());
        assertTrue(readers.get(0).isSelected());
        assertTrue(labels(applet).contains("Rijksregister nummer"));
    }

    @Test
    void useLanguageFrGivesFrenchLabels() throws Exception {
        applet = start("UseLanguage=fr");
        assertTrue(labels(applet).contains("Numéro national"));
    }

    @Test
    void licenceRefusesReadingAndAuthenticating() throws Exception {
        // isLicenceValid keeps its start value, so ReadAll leaves the fields empty and
        // authenticate returns the licence error.
        applet = start();
        applet.ReadAll();
        assertEquals("", applet.idNN());
        assertEquals("", applet.idName());
        assertEquals("ERROR : Applet licence not valid ! (Authenticate)", applet.authenticate());
    }
}
