/*
 * Checks eIDcardInfoMac against the virtual reader, which takes its card from the folder that
 * TestCard names in a system property. After each test the sample card goes back in, so a test
 * that points the reader elsewhere does not affect the next one.
 */
package BrivaRia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class eIDcardInfoMacTest {

    @AfterEach
    void sampleCard() {
        TestCard.insertSample();
    }

    static byte[] sample(String file) throws Exception {
        return Files.readAllBytes(new File(TestCard.SAMPLE, file).toPath());
    }

    @Test
    void readsTheSampleCard() throws Exception {
        eIDcardInfoMac card = new eIDcardInfoMac();
        assertArrayEquals(new String[]{"Virtual eID Reader 0"}, card.Readers());
        assertTrue(card.isCardPresent(0));
        card.ConnectToCard(0);
        card.ReadTI();
        card.ReadIDENTITY();
        card.ReadADDRESS();
        card.ReadPHOTO();
        card.ReadCerts();
        card.DisConnect();
        assertEquals("Peeters", card.IDNaam());
        assertEquals("Jan Karel M", card.IDVoornamen());
        assertEquals("SAMPLECHIP000001", card.IDChipNR());
        assertEquals("1", card.IDDocType());
        assertEquals("Kerkstraat 12", card.IDStraat());
        // Byte files must come back unchanged: the photo from 3F00DF014035 and the certificates
        // from 3F00DF005038 and 3F00DF005039.
        assertArrayEquals(sample("3F00DF014035"), card.IDPhoto());
        assertArrayEquals(sample("3F00DF005038"), card.AUTHENTICATION_CERT());
        assertArrayEquals(sample("3F00DF005039"), card.NON_REP_CERT());
    }

    @Test
    void cardIsPresentOnlyWhileAT0ConnectionSucceeds() throws Exception {
        eIDcardInfoMac card = new eIDcardInfoMac();
        // Points the reader at stubs/no-card-here, which must not count as a card present in
        // reader 0.
        TestCard.insert(new File("stubs/no-card-here"));
        assertFalse(card.isCardPresent(0));
    }
}
