package BrivaRia;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
        assertEquals("53414D504C45434849503030303030 31".replace(" ", ""), card.IDChipNR());
        assertEquals("01", card.IDDuplicata());
        assertEquals("Kerkstraat 12", card.IDStraat());
        assertEquals("9000", card.IDPostcode());
        assertEquals("Gent", card.IDGemeente());
    }

    @Test
    void cardWithoutTags18To20KeepsTags1To17() throws Exception {
        File folder = TestCard.insertCopy();
        TestCard.writeTLV(folder, "3F00DF014031", TestCard.identity("12"));
        eIDcardInfo card = new eIDcardInfo();
        card.ConnectToCard(0);
        card.ReadIDENTITY();
        card.DisConnect();
        assertEquals("Janssens", card.IDNaam());
        assertEquals("12", card.IDDocType());
        assertEquals("", card.IDDuplicata());
    }
}
