/*
 * Reads the same card files through javax.smartcardio, without privileged blocks, library setup or
 * the extra pauses of the other reader class. ConnectToCard fills the shared terminal, card and
 * channel fields and takes exclusive access. The Read methods then call ReadFile, which selects a
 * file and reads it in 248-byte blocks, and store the results in inherited fields. Address and
 * identity bytes are turned into a String before their values are extracted, and only the
 * authentication and non-repudiation certificates are read. DisConnect releases the card without a
 * reset.
 */
package BrivaRia;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

public class eIDcardInfoMac extends JSmardCardFactory{
    
    
    public eIDcardInfoMac() 
    {
        // No library path is set here; the reader indexes used later all refer to this terminal
        // list.
        factory = TerminalFactory.getDefault();
        terminals = factory.terminals();
    }
    public void ConnectToCard(int ReaderNr){
        try {
            // An index out of range, a missing card or a reader without T=0 all end in the catch
            // and are rethrown as IllegalStateException.
            terminal = terminals.list().get(ReaderNr);
            card = terminal.connect("T=0");
            channel = card.getBasicChannel();
            card.beginExclusive();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IllegalStateException("No connection to the card in readernumber " + ReaderNr, ex);
        }
    }
    public void ReadTI()
    {
        byte[] comm = ReadFile(channel, TOKENINFO_FILE);
        // The offsets are fixed, so a file shorter than 39 bytes throws
        // ArrayIndexOutOfBoundsException.
        FIDVersion = comm[4];
        FIDSerial="";
        for(int i=15;i<23;i++)
        {
            FIDSerial+=toHex(comm[i]);
        }
        // The two bytes are written one after the other as signed decimals.
        FIDAppletVersion="";
        for(int i=37;i<39;i++)
        {
            FIDAppletVersion+=comm[i];
        }                      
    }
    public void ReadADDRESS() throws UnsupportedEncodingException
    {
        byte[] comm = ReadFile(channel, ADDRESS_FILE);
        // new String(comm) decodes with the platform default charset, so the text that GetTLV
        // receives depends on the machine's settings.
        String str = new String(comm);
        FIDStraat = GetTLV(str, 1);
        FIDPostcode = GetTLV(str, 2);
        FIDGemeente = GetTLV(str, 3);
        
    }
    public void ReadIDENTITY() throws UnsupportedEncodingException
    {
        byte[] comm = ReadFile(channel, IDENTITY_FILE);
        String str = new String(comm);
        // Only positions 1 to 16 are read, and position 2 goes through the same GetTLV as the
        // rest.
        FIDKaartNr = GetTLV(str, 1);
        FIDChipNR =GetTLV(str, 2);
        FIDGeldigVan =GetTLV(str, 3);
        FIDGeldigTot =GetTLV(str, 4);
        FIDGemAfgifte =GetTLV(str, 5);
        FIDNN=GetTLV(str, 6);
        FIDNaam=GetTLV(str, 7);
        FIDVoornaam=GetTLV(str, 8);
        FIDVoornaam2=GetTLV(str, 9);
        FIDVoornamen= FIDVoornaam + ' ' + FIDVoornaam2;
        FIDNat = GetTLV(str, 10);
        FIDGebPlaats = GetTLV(str, 11);
        FIDGebDatum = GetTLV(str, 12);
        FIDGeslacht = GetTLV(str, 13);
        FIDTitel= GetTLV(str, 14);
        FIDDocType= GetTLV(str, 15);
        FIDStatuut = GetTLV(str, 16);
        
    }
    public void ReadPHOTO()
    {
        byte[] comm = ReadFile(channel, PHOTO_FILE);
        FIDPhoto = comm.clone();
    }
    public void ReadCerts()
    {
        // Both certificates are always read, authentication first; a ReadFile failure on the first
        // stops the method before the second.
        byte[] CertAuth = ReadFile(channel, CERT_AUTH);
        FAUTHENTICATION_CERT = CertAuth.clone();
        try
        {
            Thread.sleep(50);
        } catch(Exception e)
        {
            
        }
        byte[] CertNonRep = ReadFile(channel, CERT_NONREP);
        FNON_REP_CERT = CertNonRep.clone();
    }
    public void DisConnect()
    {
        try {
            card.endExclusive();
            // disconnect(false) releases the card without resetting it.
            card.disconnect(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public String[] Readers() {
	String[] resultaat = null;
        try {
            resultaat= new String[terminals.list().size()];
            for(int i=0;i<terminals.list().size();i++)
            {
                resultaat[i] = terminals.list().get(i).getName();
            }
        } catch (CardException ex) {
            // Failures are logged under the eIDcardInfo logger name. If the first list call fails,
            // null is returned; a later failure returns the array with null entries.
            Logger.getLogger(eIDcardInfo.class.getName()).log(Level.SEVERE, null, ex);
        }
        return resultaat;
    }
    @Override
    public boolean isCardPresent(int readernumber) {
        boolean resultaat = false;
        try {
            // Presence is tested by actually connecting with T=0 and disconnecting without a
            // reset. A CardException means false, while an index out of range still throws.
            CardTerminal ct = terminals.list().get(readernumber);
            Card c = ct.connect("T=0");
            c.disconnect(false);
            resultaat = true;
        } catch (CardException ex) {
           resultaat=false;
        }
   
        return resultaat;
    }
    /**
     * Runs the same SELECT and 248-byte READ BINARY loop as the other class, without logging or
     * the closing pause. A SELECT answer other than 9000 falls through to return an empty array.
     */
    private byte[] ReadFile(CardChannel channel, byte[] FILETYPE)
    {
        ByteArrayOutputStream resultaat = new ByteArrayOutputStream();
        try
        {            
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
   
            bout.write(APDU_SELECT_FILE);
            bout.write(FILETYPE);
            byte[] SELECTFILE = bout.toByteArray();
            SELECTFILE[4] = (byte) FILETYPE.length; // best berekenen
            ResponseAPDU r = channel.transmit(new CommandAPDU(SELECTFILE));

            if(r.getSW1()==0x90 && r.getSW2()==0x0)
            {
                int offset=0;
                boolean done=false;

                while(!done)
                {
                    // Le is reset every round because the 6C branch rewrites it in this shared
                    // array.
                    APDU_READ_BINARY[4] = (byte) 0xF8; 

                    // For example, offset 248 gives P1 = 0x00 and P2 = 0xF8.
                    APDU_READ_BINARY[2] = (byte) ((offset & 0xFF00) >> 8);
                    APDU_READ_BINARY[3] =  (byte) (offset  & 0xFF);
                    Thread.sleep(50);
                    r = channel.transmit(new CommandAPDU(APDU_READ_BINARY));
                    // 6B00 ends the loop with no data added, which is how a file whose size is a
                    // multiple of 248 finishes.
                    if(r.getSW1()==0x6b && r.getSW2()==0x0)
                    {
                        done=true;
                    }else if(r.getSW1()==0x6c){
                        // wrong length: read the last block again with the length the card reports
                        APDU_READ_BINARY[4] = (byte) r.getSW2();
                        Thread.sleep(50);
                        r = channel.transmit(new CommandAPDU(APDU_READ_BINARY));
                        // Only 9000 is accepted here, and the loop ends after this retry.
                        if(r.getSW1()==0x90 && r.getSW2()==0x0)
                        {
                            resultaat.write(r.getData());
                            done = true;
                        }else
                        {
                            done=true;
                        }                        
                    }else if(r.getSW1()==0x90 && r.getSW2()==0x0)
                    {
                        resultaat.write(r.getData());
                        offset+=0xF8;
                    }else
                    {
                        // The catch below rethrows this as IllegalStateException naming the path.
                        throw new CardException("READ BINARY : " + Integer.toHexString(r.getSW()));
                    }

                }
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
            throw new IllegalStateException("ReadFile " + toHex(FILETYPE) + " failed", ex);
        }
        return resultaat.toByteArray();
    }
    
    
    private byte[] APDU_SELECT_FILE={0x00, (byte) 0xA4, 0x08, 0x0C,0x06};
    private byte[] APDU_READ_BINARY={0x00, (byte) 0xB0, 0x00, 0x00, (byte) 0xF8};
    private byte[] TOKENINFO_FILE={0x3F, 0x00, (byte) 0xDF, 0x00, 0x50, 0x32};
    private byte[] IDENTITY_FILE={0x3F, 0x00, (byte) 0xDF, 0x01, 0x40, 0x31};
    private byte[] ADDRESS_FILE={0x3F, 0x00, (byte) 0xDF, 0x01, 0x40, 0x33};
    private byte[] PHOTO_FILE={0x3F, 0x00, (byte) 0xDF, 0x01, 0x40, 0x35};
    private byte[] PREFS_FILE={0x3F, 0x00, (byte) 0xDF, 0x01, 0x40, 0x39};
    private byte[] SIG_ID_FILE={0x3F, 0x00, (byte) 0xDF, 0x01, 0x40, 0x32};
    private byte[] SIG_ADDR_FILE={0x3F, 0x00, (byte) 0xDF, 0x01, 0x40, 0x34};
    private byte[] CERT_AUTH={0x3F, 0x00, (byte) 0xDF, 0x00, 0x50, 0x38};
    private byte[] CERT_NONREP={0x3F, 0x00, (byte) 0xDF, 0x00, 0x50, 0x39};
    private byte[] CERT_CA={0x3F, 0x00, (byte) 0xDF, 0x00, 0x50, 0x3A};
    private byte[] CERT_ROOT={0x3F, 0x00, (byte) 0xDF, 0x00, 0x50, 0x3B};
    
    private TerminalFactory factory;
    private CardTerminals terminals;
    private  CardTerminal terminal;
    private  Card card;
    private  CardChannel channel;

}
