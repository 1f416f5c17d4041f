/*
 * Reads cards through eIDcardInfo from the virtual reader. The tests cover the sample card, an
 * identity file with fewer tags, files of uneven lengths, a missing file, and a card taken away
 * mid-read. Tests that change files work on a fresh copy from insertCopy, and the AfterEach puts
 * the sample back.
 */
package BrivaRia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class eIDcardInfoTest {

    @AfterEach
    void sampleCard() {
        TestCard.insertSample();
    }

    @Test
    void readsIdentityAndAddressOfTheSampleCard() throws Exception {
        eIDcardInfo card = new eIDcardInfo();
        card.ConnectToCard(0);
        card.ReadTI();
        card.ReadIDENTITY();
        card.ReadADDRESS();
        card.DisConnect();
        assertEquals("Peeters", card.IDNaam());
        assertEquals("Jan Karel M", card.IDVoornamen());
        assertEquals("85071612367", card.IDNN());
        assertEquals("16 JUL 1985", card.IDGebDatum());
        // The chip number comes back as uppercase hex digits; the split literal is joined by
        // dropping the space.
        assertEquals("53414D504C45434849503030303030 31".replace(" ", ""), card.IDChipNR());
        assertEquals("01", card.IDDuplicata());
        assertEquals("Kerkstraat 12", card.IDStraat());
        assertEquals("9000", card.IDPostcode());
        assertEquals("Gent", card.IDGemeente());
    }

    @Test
    void cardWithoutTags18To20KeepsTags1To17() throws Exception {
        File folder = TestCard.insertCopy();
        // identity gives 17 values, so tags 18 to 20 are absent; the name is tag 7 and the
        // document type tag 15.
        TestCard.writeTLV(folder, "3F00DF014031", TestCard.identity("12"));
        eIDcardInfo card = new eIDcardInfo();
        card.ConnectToCard(0);
        card.ReadIDENTITY();
        card.DisConnect();
        assertEquals("Janssens", card.IDNaam());
        assertEquals("12", card.IDDocType());
        // A missing tag 18 leaves the duplicate field at "" instead of failing the read.
        assertEquals("", card.IDDuplicata());
    }

    @Test
    void readFileEndsOn6B00Or6CxxAndReadsAMissingFileAsEmpty() throws Exception {
        File folder = TestCard.insertCopy();
        // 496 bytes is two full blocks of 248, so the photo ends on a block boundary. The 300-byte
        // copy is one block plus 52.
        byte[] twoBlocks = new byte[2 * 248];
        java.util.Arrays.fill(twoBlocks, (byte) 7);
        java.nio.file.Files.write(new File(folder, "3F00DF014035").toPath(), twoBlocks);
        java.nio.file.Files.write(new File(folder, "3F00DF005039").toPath(), java.util.Arrays.copyOf(twoBlocks, 300));
        // With the authentication certificate's file gone, its array must stay empty.
        new File(folder, "3F00DF005038").delete();
        eIDcardInfo card = new eIDcardInfo();
        card.ConnectToCard(0);
        card.ReadPHOTO();
        card.ReadCerts(false, false, true, true);
        card.DisConnect();
        assertArrayEquals(twoBlocks, card.IDPhoto());
        assertArrayEquals(java.util.Arrays.copyOf(twoBlocks, 300), card.NON_REP_CERT());
        assertEquals(0, card.AUTHENTICATION_CERT().length);
    }

    @Test
    void cardRemovedDuringAReadFailsTheRead() throws Exception {
        File folder = TestCard.insertCopy();
        eIDcardInfo card = new eIDcardInfo();
        card.ConnectToCard(0);
        File uit = new File(folder.getPath() + "-uit");
        // Renaming the folder after connecting takes the card away. Each rename is asserted so a
        // failed restore shows up.
        assertTrue(folder.renameTo(uit));
        try {
            assertThrows(IllegalStateException.class, card::ReadPHOTO);
        } finally {
            assertTrue(uit.renameTo(folder));
            card.DisConnect();
        }
    }
}
