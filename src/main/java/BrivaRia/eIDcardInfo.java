/*
 * Reads data files from a smart card through javax.smartcardio. The constructor sets up the PC/SC
 * terminal list, ConnectToCard opens a T=0 connection to one reader and holds it exclusively, and
 * each Read method pulls one file through ReadFile and stores the parsed values in inherited
 * fields. ReadFile is the only path to the card: it sends a SELECT with a file path, then READ
 * BINARY in 248-byte blocks until the card signals the end. The fields terminal, card and channel
 * are shared state, so ConnectToCard must run before any Read method, and DisConnect ends the
 * exclusive session.
 */
package BrivaRia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

public class eIDcardInfo extends JSmardCardFactory{
    
    /**
     * On Linux, points the smartcardio PC/SC provider at libpcsclite.so.1, trying /lib before
     * /usr/lib. If neither file exists, or the OS is not Linux, the property is left as it was.
     */
    private void initializePCSCOnLinux() {
        String osName = System.getProperty("os.name");
        System.out.println("Operating System : " + osName);
        if (osName.toLowerCase().contains("linux")) {
            File libPcscLite = new File("/lib/libpcsclite.so.1");
            if (libPcscLite.exists()) {
                System.setProperty("sun.security.smartcardio.library",
                        libPcscLite.getAbsolutePath());
                System.out.println("'sun.security.smartcardio.library' set to "
                        + libPcscLite.getAbsolutePath());
            } else {
                libPcscLite = new File("/usr/lib/libpcsclite.so.1");
                if (libPcscLite.exists()) {
                    System.setProperty("sun.security.smartcardio.library",
                            libPcscLite.getAbsolutePath());
                    System.out.println("'sun.security.smartcardio.library' set to "
                            + libPcscLite.getAbsolutePath());
                }
            }
        }
    }
    
    public eIDcardInfo()  {

        // The library property is set in the same privileged block, before
        // TerminalFactory.getDefault, so the default provider sees it when it loads. Failures are
        // only printed, and the short pause follows either way.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run () {
            try 
            {
                initializePCSCOnLinux();
                factory = TerminalFactory.getDefault();
            } catch (Exception ex) 
            {
                ex.printStackTrace();
            }
            try 
            {
            Thread.sleep(100);
            } catch (InterruptedException ex) 
            {
            }
            return null;
            }    
            
        })   ;    
       // The reader indexes used by Readers, isCardPresent and ConnectToCard all refer to this
       // terminal list.
       terminals = factory.terminals();
    }

    /**
     * Fills terminal, card and channel for the reader at index ReaderNr in terminals.list(). An
     * index out of range is caught like any other failure and rethrown as IllegalStateException.
     */
    public void ConnectToCard(final int ReaderNr) {
       AccessController.doPrivileged(new PrivilegedAction()
            {
                public Object run () {
                    try
                    {
                    terminal = terminals.list().get(ReaderNr);
                    // Only protocol T=0 is requested; a card or reader without T=0 fails here, the
                    // stack trace is printed and the failure is passed on to the caller.
                    card = terminal.connect("T=0");
                    channel = card.getBasicChannel();
                    // The exclusive hold lasts across all later Read calls until DisConnect calls
                    // endExclusive.
                    card.beginExclusive();
                    System.out.println("Connected to card in readernumber " + ReaderNr);
                    } catch(Exception ex)
                    {
                        ex.printStackTrace();
                        throw new IllegalStateException("No connection to the card in readernumber " + ReaderNr, ex);
                    }
                    try 
                    {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) 
                    {
                    }
                    return null;
                }    
            }) ;    
    }
    
    public void ReadTI()
    {
        // A missing or short file leaves the fixed indexes below out of range, so they throw
        // ArrayIndexOutOfBoundsException; a read that fails throws from ReadFile.
        byte[] comm = ReadFile(channel, TOKENINFO_FILE);
        System.out.println("length : " + comm.length);
        // Byte 4 holds the version, and bytes 15 to 22 give eight serial bytes, each appended
        // through toHex.
        FIDVersion = comm[4];
        FIDSerial="";
        for(int i=15;i<23;i++)
        {
            FIDSerial+=toHex(comm[i]);
        }
        // The two bytes are written one after the other as signed decimal numbers.
        FIDAppletVersion="";
        for(int i=37;i<39;i++)
        {
            // Bytes 1 and 7 give "17", and a byte 0x80 adds "-128".
            FIDAppletVersion+=comm[i];
        }                      
    }
    public void ReadADDRESS() throws UnsupportedEncodingException
    {
        byte[] comm = ReadFile(channel, ADDRESS_FILE);
        FIDStraat = GetTLVba(comm, 1);
        FIDPostcode = GetTLVba(comm, 2);
        FIDGemeente = GetTLVba(comm, 3);
        
    }
    public void ReadIDENTITY() throws UnsupportedEncodingException
    {
        byte[] comm = ReadFile(channel, IDENTITY_FILE);
        FIDKaartNr = GetTLVba(comm, 1);
        // Only position 2 is read with GetTLVbaHex; every other position uses GetTLVba.
        FIDChipNR =GetTLVbaHex(comm, 2);
        FIDGeldigVan =GetTLVba(comm, 3);
        FIDGeldigTot =GetTLVba(comm, 4);
        FIDGemAfgifte =GetTLVba(comm, 5);
        FIDNN=GetTLVba(comm, 6);
        FIDNaam=GetTLVba(comm, 7);
        FIDVoornaam=GetTLVba(comm, 8);
        FIDVoornaam2=GetTLVba(comm, 9);
        // The two first-name values are always joined with a single space, even when the second
        // one is empty.
        FIDVoornamen= FIDVoornaam + ' ' + FIDVoornaam2;
        FIDNat = GetTLVba(comm, 10);
        FIDGebPlaats = GetTLVba(comm, 11);
        FIDGebDatum = GetTLVba(comm, 12);
        FIDGeslacht = GetTLVba(comm, 13);
        FIDTitel= GetTLVba(comm, 14);
        FIDDocType= GetTLVba(comm, 15);
        FIDStatuut = GetTLVba(comm, 16);
        FIDHashPhoto = GetTLVba(comm, 17);
        
        // Positions 18 to 20 are read in their own try block, so a failure there is only printed.
        // The fields for positions 1 to 17, and any values read before the failing one, stay set.
        try
        {
            FIDDuplicata = GetTLVba(comm, 18);
            FIDSpecOrg = GetTLVba(comm, 19);
            FIDFamilyMember = GetTLVba(comm, 20);
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
    }
    public void ReadPHOTO()
    {
        byte[] comm = ReadFile(channel, PHOTO_FILE);
        // Stores a copy of what ReadFile returned; a file whose SELECT fails gives an empty array.
        FIDPhoto = comm.clone();
    }
    /**
     * Reads the certificate files in a fixed order: authentication, non-repudiation, CA, then
     * root. A false flag stores an empty array, not null, in that field. The 50 ms pauses run
     * whether or not the preceding read happened.
     */
    public void ReadCerts(boolean readRoot, boolean readCA, boolean ReadAuth, boolean ReadNonRep)
    {
        byte[] CertAuth = new byte[]{};
        if(ReadAuth)
            CertAuth =ReadFile(channel, CERT_AUTH);
        FAUTHENTICATION_CERT = CertAuth.clone();
        try
        {
            Thread.sleep(50);
        } catch(Exception e)
        {
            
        }
        byte[] CertNonRep = new byte[]{};
        if(ReadNonRep)
            CertNonRep =ReadFile(channel, CERT_NONREP);
        FNON_REP_CERT = CertNonRep.clone();
        try
        {
            Thread.sleep(50);
        } catch(Exception e)
        {
            
        }
        byte[] CertCA = new byte[]{};
        if(readCA)
            CertCA =ReadFile(channel, CERT_CA);
        FCACERT = CertCA.clone();
        try
        {
            Thread.sleep(50);
        } catch(Exception e)
        {
            
        }
         byte[] RootCert = new byte[]{};
        if(readRoot)
            RootCert=ReadFile(channel, CERT_ROOT);
        FROOTCERT = RootCert.clone();
    }
    /**
     * disconnect(true) resets the card after the exclusive hold is released. Any failure, such as
     * calling this before ConnectToCard, is only printed.
     */
    public void DisConnect()
    {
        try {
            card.endExclusive();
            card.disconnect(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Entry i is the name of terminals.list().get(i), the same index ConnectToCard takes. If the
     * first list call fails, null is returned.
     */
    @Override
    public String[] Readers() {
	String[] resultaat = null;
        try {
            resultaat= new String[terminals.list().size()];
            System.out.println("Number of readers found : " + terminals.list().size());
        } catch (CardException ex)
        {
            ex.printStackTrace();
        }
        try {
           for(int i=0;i<terminals.list().size();i++)
           {
               resultaat[i] = terminals.list().get(i).getName();
           }           
        } catch (CardException ex) {
           ex.printStackTrace();
        }
        return resultaat;
    }

    @Override
    public boolean isCardPresent(int readernumber) {
        boolean resultaat = false;
        try {
            resultaat= isEidPresent(readernumber);           
        } catch (CardException ex) {
           resultaat=false;
        }   
        return resultaat;
    }
    public boolean isOSX()
    {
        String osName = System.getProperty("os.name");
        return osName.contains("OS X");
    }
    /**
     * If the cached list is null or empty, the factory is asked again, and a CardException from
     * that query gives false.
     */
    public boolean isEidPresent(int readernumber) throws CardException {
        List<CardTerminal> cardTerminalList = terminals.list();
        if (null == cardTerminalList || cardTerminalList.isEmpty()) {
            try {
                cardTerminalList = factory.terminals().list();
            } catch (CardException e) {
                Throwable cause = e.getCause();
                if (null != cause
                        && "SCARD_E_NO_READERS_AVAILABLE".equals(cause
                        .getMessage())) {
                }
                return false;
            }
        }
        Set<CardTerminal> eIDCardTerminals = new HashSet<CardTerminal>();
        // Except on OS X, the loop returns during its first pass. If that check throws
        // CardException, the next pass asks the same terminal again, and if every pass throws, the
        // set stays empty and the result is false. On OS X a false presence check does not skip a
        // terminal, so each terminal is tested by connecting with T=0.
        for (CardTerminal cardTerminal : cardTerminalList) {
                boolean cardPresent;
                try {
                    // Except on OS X, the answer is whether the requested terminal holds a card, and
                    // no terminal is stored.
                    if(!isOSX())
                    {
                        System.out.println("jan jan file is present");
                        eIDCardTerminals.add(cardTerminal);
                        return cardTerminalList.get(readernumber).isCardPresent();
                    }
                    cardPresent = cardTerminal.isCardPresent();
                } catch (CardException e) {
                    cardPresent = false;
                }
                if (false==cardPresent && false==isOSX()){
                    continue;
                }
                // This local card shadows the field, so the probe connection leaves the session
                // opened by ConnectToCard alone and is released before the next terminal.
                Card card = null;
                try {
                    card = cardTerminal.connect("T=0");
                    card.beginExclusive();
                } catch (CardException e) {
                    if (card != null) card.disconnect(true);
                    continue;
                }
                eIDCardTerminals.add(cardTerminal);
                card.endExclusive();
                card.disconnect(true);
        }
        if (eIDCardTerminals.isEmpty()) {
            return false;
        }
        // With exactly one usable terminal, that terminal is chosen whatever readernumber was
        // asked. With more, the requested index is used: for two usable readers and readernumber
        // 1, list entry 1 becomes terminal.
        if (1 == eIDCardTerminals.size()) {
            terminal = eIDCardTerminals.iterator().next();
        } else {
            terminal = cardTerminalList.get(readernumber);
        }
        if (null == terminal) {
            return false;
        }
        return true;
    }    
    /**
     * Sends SELECT for the path in FILETYPE, then reads the file in 248-byte blocks and returns
     * them joined. A SELECT that does not answer 9000 yields an empty array, and any exception is
     * wrapped in IllegalStateException.
     */
    private byte[] ReadFile(CardChannel channel, byte[] FILETYPE)
    {
        System.out.println("ReadFile : " + toHex(FILETYPE));
        System.out.println("atr: " + toHex(channel.getCard().getATR().getBytes()));
        ByteArrayOutputStream resultaat = new ByteArrayOutputStream();
        try
        {            
                        
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            bout.write(APDU_SELECT_FILE);
            bout.write(FILETYPE);
            byte[] SELECTFILE = bout.toByteArray();
            // Byte 4 (Lc) is set to the path length, 6 for every path here, which makes an 11-byte
            // command.
            SELECTFILE[4] = (byte) FILETYPE.length; // best berekenen
            ResponseAPDU r = channel.transmit(new CommandAPDU(SELECTFILE));
            System.out.println("selectfile : " + toHex(SELECTFILE));

            if(r.getSW1()==0x90 && r.getSW2()==0x0)
            {
                int offset=0;
                boolean done=false;

                while(!done)
                {
                    // Le is set back to 248 each round because a 6C retry rewrites this byte of
                    // the shared command array. That change would otherwise also carry into the
                    // next ReadFile call.
                    APDU_READ_BINARY[4] = (byte) 0xF8; 

                    // The offset is split into P1 (high byte) and P2 (low byte). After two full
                    // blocks the offset is 496 = 0x01F0, so P1 = 0x01 and P2 = 0xF0.
                    APDU_READ_BINARY[2] = (byte) ((offset & 0xFF00) >> 8);
                    APDU_READ_BINARY[3] =  (byte) (offset  & 0xFF);
                    Thread.sleep(50);
                    r = channel.transmit(new CommandAPDU(APDU_READ_BINARY));
                    // 6B00 means the offset is past the end of the file. A file whose size is an
                    // exact multiple of 248 ends here with nothing more written.
                    if(r.getSW1()==0x6b && r.getSW2()==0x0)
                    {
                        done=true;
                    }else if(r.getSW1()==0x6c){
                        // wrong length: read the last block again with the length the card reports
                        System.out.println(r.getSW2());
                        // For a 100-byte file, the first block answers 6C64, so the block is read
                        // again at the same offset with Le 0x64 = 100.
                        APDU_READ_BINARY[4] = (byte) r.getSW2();
                        Thread.sleep(50);
                        r = channel.transmit(new CommandAPDU(APDU_READ_BINARY));
                        // Only 9000 is accepted, and either way the loop stops after this retry.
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
                        // Any other status word aborts the read, and the catch below rethrows it
                        // as IllegalStateException naming the path.
                        throw new CardException("READ BINARY : " + Integer.toHexString(r.getSW()));
                    }
                }
                System.out.println("FileData :" + toHex(resultaat.toByteArray()));
            }else
                {
                System.out.println("RF:first" + r.getSW1() + ": " + r.getSW2());
                System.out.println("RF:first"  + toHex(r.getData()));
                return resultaat.toByteArray();
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
            throw new IllegalStateException("ReadFile " + toHex(FILETYPE) + " failed", ex);
        }
        
        try {
            Thread.sleep(20);
        } catch (InterruptedException ex) {
        }
        
        return resultaat.toByteArray();
    }
    
    /**
     * The command templates and file paths are per-instance arrays; of these, only
     * APDU_READ_BINARY is changed at run time, by ReadFile.
     */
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
