/*
 * Reads cards through the applet's InitBEID, ReadCard and ExitBEID calls, then checks the form,
 * the getters and idXml. It covers dates in their several formats, the photo, a foreigner's card
 * type and family reunion, the OCSP label, reader ticks, language, display parameters and the lock
 * file. Each test closes its applet, puts the sample card back and deletes the lock, so no state
 * carries over.
 */
package SytaDor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import BrivaRia.OcspResponder;
import BrivaRia.TestCard;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Base64;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ReadCardTest {

    /**
     * Refers to the lock file in the temp folder. A fresh lock stops ReadCard, and the AfterEach
     * removes any that is left over.
     */
    static final File LOCK = new File(System.getProperty("java.io.tmpdir"), "SytaDor.lock");

    SytaDor_2 applet;

    @AfterEach
    void closeApplet() {
        AppletStartTest.close(applet);
        TestCard.insertSample();
        LOCK.delete();
    }

    static String read(SytaDor_2 applet) throws Exception {
        applet.InitBEID();
        // Passes all three flags as true. The test below that passes false as the third flag gets
        // an empty IdPhoto.
        applet.ReadCard(true, true, true);
        applet.ExitBEID();
        return applet.idXml();
    }

    static <T> T first(SytaDor_2 applet, Class<T> type) {
        return AppletStartTest.components(applet, type).get(0);
    }

    @Test
    void readCardFillsTheFormAndIdXml() throws Exception {
        applet = AppletStartTest.start("doOcspCheck=no");
        String xml = read(applet);
        assertEquals("85071612367", applet.idNN());
        assertEquals("Peeters", applet.idName());
        assertEquals("Jan Karel M", applet.idSurname1());
        assertEquals("1985-07-16", applet.idBirthDate());
        assertEquals("16-07-1985", applet.idBirthDateAsText());
        // Dates differ by output: the getter gives the birth date as "1985-07-16" and its text
        // form as "16-07-1985". The validity end, 01-02-2034 from idValidTo, appears in the XML as
        // 2034-02-01.
        assertEquals("01-02-2034", applet.idValidTo());
        assertEquals("Kerkstraat 12", applet.idStreet());
        assertEquals("53414D504C4543484950303030303031", applet.idChipNumber());
        assertTrue(xml.contains("<IdValidFrom>2024-02-01</IdValidFrom><IdValidTo>2034-02-01</IdValidTo>"), xml);
        assertTrue(xml.contains("<idTypeCard>Belg</idTypeCard><idFamReunion>false</idFamReunion>"), xml);
        byte[] photo = Files.readAllBytes(new File(TestCard.SAMPLE, "3F00DF014035").toPath());
        // The photo is embedded as standard Base64 of the file's bytes.
        assertTrue(xml.contains("<IdPhoto>" + Base64.getEncoder().encodeToString(photo) + "</IdPhoto>"));
        assertTrue(hasPhoto(applet));
        // The first check box stays hidden for a Belgian card without family reunion.
        assertFalse(first(applet, JCheckBox.class).isVisible());
    }

    @Test
    void readWithoutPhotoOfAnotherCardHasNoPhoto() throws Exception {
        applet = AppletStartTest.start("doOcspCheck=no");
        // Reads the sample first, so the checks show that the second read replaces the earlier
        // photo and chip number.
        read(applet);
        File folder = TestCard.insertCopy();
        TestCard.writeTLV(folder, "3F00DF014031", TestCard.identity("1"));
        applet.InitBEID();
        applet.ReadCard(true, true, false);
        String xml = applet.idXml();
        assertEquals("90030512345", applet.idNN());
        assertTrue(xml.contains("<IdChipNumber>43484950</IdChipNumber>"), xml);
        assertTrue(xml.contains("<IdPhoto></IdPhoto>"), xml);
    }

    static boolean hasPhoto(SytaDor_2 applet) {
        for (JLabel l : AppletStartTest.components(applet, JLabel.class)) {
            if (l.getIcon() != null) {
                return true;
            }
        }
        return false;
    }

    @Test
    void foreignersCardShowsItsTypeAndFamilyReunion() throws Exception {
        File folder = TestCard.insertCopy();
        String[] id = TestCard.identity("12");
        // copyOf pads to 20 with nulls, so indexes 17 to 19, which are tags 18 to 20, must all be
        // set before writeTLV encodes them.
        String[] metFamilie = java.util.Arrays.copyOf(id, 20);
        metFamilie[17] = "";
        metFamilie[18] = "1";
        metFamilie[19] = "FM";
        TestCard.writeTLV(folder, "3F00DF014031", metFamilie);
        applet = AppletStartTest.start("doOcspCheck=no");
        String xml = read(applet);
        assertTrue(xml.contains("<idSpecOrg>1</idSpecOrg><idTypeCard>inschrijving VR</idTypeCard><idFamReunion>true</idFamReunion>"), xml);
        assertTrue(first(applet, JCheckBox.class).isVisible());
        // Tag 12, "5.MAAR.1990", comes out as "1990-03-05".
        assertEquals("1990-03-05", applet.idBirthDate());
    }

    static JLabel ocspLabel(SytaDor_2 applet) {
        for (JLabel l : AppletStartTest.components(applet, JLabel.class)) {
            // Finds the label by component name, not by text, since the text changes with each
            // result.
            if ("lblOcsp".equals(l.getName())) {
                return l;
            }
        }
        throw new AssertionError("no lblOcsp");
    }

    @Test
    void ocspLabelSaysGoodForTheSampleCardAndRevokedForARevokedOne() throws Exception {
        Process responder = OcspResponder.start();
        try {
            // Without doOcspCheck=no, the read checks the authentication certificate against the
            // responder.
            applet = AppletStartTest.start();
            read(applet);
            assertTrue(ocspLabel(applet).getText().contains("good"), ocspLabel(applet).getText());
            assertEquals(new Color(0, 220, 0), ocspLabel(applet).getForeground());
            assertEquals("1001", applet.idAuthCertSerial());

            File folder = TestCard.insertCopy();
            // Replacing 3F00DF005038 with the revoked certificate makes the next read's check
            // answer revoked and turns the label red.
            Files.copy(new File("stubs/ocsp/revoked-auth.der").toPath(), new File(folder, "3F00DF005038").toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            read(applet);
            assertTrue(ocspLabel(applet).getText().contains("revoked"), ocspLabel(applet).getText());
            assertEquals(new Color(255, 0, 0), ocspLabel(applet).getForeground());
        } finally {
            responder.destroy();
        }
    }

    @Test
    void tickEventSelectsTheReaderAndTriggersTheRefusedReadOncePerInsertion() throws Exception {
        applet = AppletStartTest.start();
        JRadioButton reader = first(applet, JRadioButton.class);
        applet.ReadersGroup2.clearSelection();
        PrintStream out = System.out;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // Output is captured because the refused reads show up only as printed licence messages.
        System.setOut(new PrintStream(trace, true));
        try {
            applet.tickEvent();
            // A second tick with the same card must not trigger another read.
            applet.tickEvent();
            assertTrue(reader.isSelected());
            assertEquals(new Color(0, 150, 0), reader.getForeground());
            TestCard.insert(new File("stubs/no-card-here"));
            // With the card gone, the reader turns grey; putting it back counts as a new
            // insertion.
            applet.tickEvent();
            assertEquals(new Color(150, 150, 150), reader.getForeground());
            TestCard.insertSample();
            applet.tickEvent();
        } finally {
            System.setOut(out);
        }
        // A split with limit -1 keeps the trailing empty part, so 3 parts means exactly 2
        // messages: one for the first insertion and one after reinsertion.
        String[] reads = trace.toString().split("Applet licence not valid ! \\(readWithoutPhoto\\)", -1);
        assertEquals(3, reads.length, trace.toString());
    }

    @Test
    void englishRelabelsTheFormAndTheCardType() throws Exception {
        applet = AppletStartTest.start("doOcspCheck=no");
        for (JComboBox<?> c : AppletStartTest.components(applet, JComboBox.class)) {
            // The language box is the one with 4 items; index 2 selects English, and the change is
            // made on the event thread.
            if (c.getItemCount() == 4) {
                SwingUtilities.invokeAndWait(() -> c.setSelectedIndex(2));
            }
        }
        assertTrue(AppletStartTest.labels(applet).contains("National number"));
        assertTrue(read(applet).contains("<idTypeCard>Belgian</idTypeCard>"));
    }

    @Test
    void onlyShowReadersAndBackgroundColour() throws Exception {
        applet = AppletStartTest.start("onlyShowReaders=yes", "background-color=#336699");
        // Every panel in the content pane is hidden, yet each takes the background #336699, which
        // is 0x33, 0x66, 0x99.
        for (JPanel p : AppletStartTest.components(applet.getContentPane(), JPanel.class)) {
            assertFalse(p.isVisible());
            assertEquals(new Color(0x33, 0x66, 0x99), p.getBackground());
        }
        assertTrue(first(applet, JRadioButton.class).isVisible());
        assertEquals(new Color(0x33, 0x66, 0x99), applet.getContentPane().getBackground());
    }

    @Test
    void freshLockStopsReadCardAndStaleOneIsRemoved() throws Exception {
        applet = AppletStartTest.start("doOcspCheck=no");
        // createNewFile fails if a lock already exists, so this assertion also shows that no lock
        // was left before the read.
        assertTrue(LOCK.createNewFile());
        read(applet);
        assertEquals("", applet.idNN());
        assertTrue(LOCK.exists());

        // Backdating the lock by 20000 ms makes it stale, so the read removes it and fills the
        // fields.
        assertTrue(LOCK.setLastModified(System.currentTimeMillis() - 20000));
        read(applet);
        assertEquals("85071612367", applet.idNN());
        assertFalse(LOCK.exists());
    }
}
