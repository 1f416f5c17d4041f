/*
 * Holds the card data that concrete card classes fill, and the parsers they use to fill it.
 * Subclasses list the readers, report whether a card is present and store decoded values in the
 * protected fields; the public getters hand those values out. Every String field starts as "" and
 * every byte-array field as an empty array, so a getter called before any read returns an empty
 * value, not null. TLVWaarde and the GetTLVba methods walk raw bytes. GetTLV walks a String whose
 * character codes serve as bytes. toHex turns bytes into uppercase hex digits.
 */
package BrivaRia;

import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;

/**
 * Base of the card classes: the fields they fill from the card files, the TLV walk over those
 * files, and the getters the applet reads.
 */
public abstract class JSmardCardFactory {

    protected byte FIDVersion;
    protected String FIDSerial = "";
    protected String FIDAppletVersion = "";
    protected String FIDKaartNr = "";
    protected String FIDChipNR = "";
    protected String FIDGeldigVan = "";
    protected String FIDGeldigTot = "";
    protected String FIDGemAfgifte = "";
    protected String FIDNN = "";
    protected String FIDNaam = "";
    protected String FIDVoornaam = "";
    protected String FIDVoornaam2 = "";
    protected String FIDVoornamen = "";
    protected String FIDNat = "";
    protected String FIDGebPlaats = "";
    protected String FIDGebDatum = "";
    protected String FIDGeslacht = "";
    protected String FIDTitel = "";
    protected String FIDDocType = "";
    protected String FIDStatuut = "";
    protected String FIDHashPhoto = "";
    protected String FIDDuplicata = "";
    protected String FIDSpecOrg = "";
    protected String FIDFamilyMember = "";
    protected String FIDStraat = "";
    protected String FIDPostcode = "";
    protected String FIDGemeente = "";
    protected byte[] FIDPhoto = new byte[]{};
    protected byte[] FAUTHENTICATION_CERT = new byte[]{};
    protected byte[] FNON_REP_CERT = new byte[]{};
    protected byte[] FCACERT = new byte[]{};
    protected byte[] FROOTCERT = new byte[]{};

    public abstract String[] Readers();

    public abstract boolean isCardPresent(int readernumber);

    public static String toHex(byte b) {
        // Masking makes the byte unsigned, so (byte) -1 becomes 255 and prints as "FF", while 10
        // prints as "0A".
        return String.format("%02X", b & 0xFF);
    }

    public static String toHex(byte[] ba) {
        // Writes two digits per byte with no separators; an empty array gives "".
        StringBuilder sb = new StringBuilder();
        for (byte b : ba) {
            sb.append(toHex(b));
        }
        return sb.toString();
    }

    // A card file is a row of tag byte, length byte, value; a missing tag throws.
    private static byte[] TLVWaarde(byte[] data, int tag) {
        // i always points at a tag byte, and the loop needs both the tag and its length byte in
        // range. Example: for data {1,3,'a','b','c',2,1,'x'} and tag 2, tag 1 is skipped to i =
        // 0+2+3 = 5, where tag 2 with length 1 yields {'x'}.
        int i = 0;
        while (i + 1 < data.length) {
            // The length is read as unsigned, so one value holds at most 255 bytes.
            int lengte = data[i + 1] & 0xFF;
            if ((data[i] & 0xFF) == tag) {
                // A length that runs past the end is cut to the bytes left, so a truncated file
                // yields a shorter value instead of an index error.
                byte[] waarde = new byte[Math.min(lengte, data.length - i - 2)];
                System.arraycopy(data, i + 2, waarde, 0, waarde.length);
                return waarde;
            }
            // The jump is not checked against the data; a length past the end ends the loop, and
            // the tag then counts as missing.
            i += 2 + lengte;
        }
        throw new NoSuchElementException("Tag " + tag + " not found");
    }

    public static String GetTLVba(byte[] data, int tag) {
        // Decodes the value bytes as UTF-8 text.
        return new String(TLVWaarde(data, tag), StandardCharsets.UTF_8);
    }

    public static String GetTLVbaHex(byte[] data, int tag) {
        // Returns the same value as uppercase hex: {0x01, (byte) 0xAB} gives "01AB".
        return toHex(TLVWaarde(data, tag));
    }

    /**
     * Does the same walk as TLVWaarde, but uses each character's code as tag or length. The value
     * comes back as a substring, cut at the end of the string if it is too short.
     */
    public static String GetTLV(String data, int tag) {
        int i = 0;
        while (i + 1 < data.length()) {
            int lengte = data.charAt(i + 1);
            if (data.charAt(i) == tag) {
                return data.substring(i + 2, Math.min(i + 2 + lengte, data.length()));
            }
            i += 2 + lengte;
        }
        throw new NoSuchElementException("Tag " + tag + " not found");
    }

    public String IDKaartNr() { return FIDKaartNr; }
    public String IDChipNR() { return FIDChipNR; }
    public String IDGeldigVan() { return FIDGeldigVan; }
    public String IDGeldigTot() { return FIDGeldigTot; }
    public String IDGemAfgifte() { return FIDGemAfgifte; }
    public String IDNN() { return FIDNN; }
    public String IDNaam() { return FIDNaam; }
    public String IDVoornamen() { return FIDVoornamen; }
    public String IDNat() { return FIDNat; }
    public String IDGebPlaats() { return FIDGebPlaats; }
    public String IDGebDatum() { return FIDGebDatum; }
    public String IDGeslacht() { return FIDGeslacht; }
    public String IDTitel() { return FIDTitel; }
    public String IDDocType() { return FIDDocType; }
    public String IDDuplicata() { return FIDDuplicata; }
    public String IDSpecOrg() { return FIDSpecOrg; }
    public String IDFamilyMember() { return FIDFamilyMember; }
    public String IDStraat() { return FIDStraat; }
    public String IDPostcode() { return FIDPostcode; }
    public String IDGemeente() { return FIDGemeente; }
    /**
     * The getters return the field objects themselves, so a caller that changes a returned array
     * changes this object's data.
     */
    public byte[] IDPhoto() { return FIDPhoto; }
    public byte[] CA_CERT() { return FCACERT; }
    public byte[] AUTHENTICATION_CERT() { return FAUTHENTICATION_CERT; }
    public byte[] NON_REP_CERT() { return FNON_REP_CERT; }
}
