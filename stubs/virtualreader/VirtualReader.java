/*
 * Stand-in for a device: one card reader holding a Belgian eID card, served as a javax.smartcardio
 * provider (TerminalFactory type "Virtual": stubs/java.security registers it, and
 * -Djavax.smartcardio.TerminalFactory.DefaultType=Virtual makes it the default).
 * The card is the folder that the system property virtualcard.folder names (stubs/card unless
 * set): it is in the reader while that folder exists, and holds one file per card file, named by
 * its path in hex, and the PIN in the file PIN.
 */
package virtualreader;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public final class VirtualReader extends java.security.Provider {

    static final String NAME = "Virtual eID Reader 0";
    static final byte[] ATR_BYTES = {0x3B, (byte) 0x98, 0x13, 0x40, 0x0A, (byte) 0xA5, 0x03, 0x01, 0x01, 0x01, (byte) 0xAD, 0x13, 0x11};
    static final int PIN_TRIES = 3;
    // Tries left per card folder, as the card itself would keep them.
    static final Map<String, Integer> triesLeft = new HashMap<String, Integer>();
    static Card exclusiveOwner;

    public VirtualReader() {
        super("VirtualReader", "1.0", "Virtual card reader holding a Belgian eID card");
        put("TerminalFactory.Virtual", Factory.class.getName());
    }

    static File cardFolder() {
        return new File(System.getProperty("virtualcard.folder", "stubs/card"));
    }

    public static final class Factory extends TerminalFactorySpi {

        public Factory(Object parameter) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new Terminals();
        }
    }

    static final class Terminals extends CardTerminals {

        private final Terminal terminal = new Terminal();

        @Override
        public List<CardTerminal> list(State state) {
            boolean present = terminal.isCardPresent();
            if (state == State.ALL || (state == State.CARD_PRESENT && present) || (state == State.CARD_ABSENT && !present)) {
                return Collections.<CardTerminal>singletonList(terminal);
            }
            return Collections.<CardTerminal>emptyList();
        }

        @Override
        public boolean waitForChange(long timeout) throws CardException {
            return terminal.isCardPresent() ? terminal.waitForCardAbsent(timeout) : terminal.waitForCardPresent(timeout);
        }
    }

    static final class Terminal extends CardTerminal {

        @Override
        public String getName() {
            return NAME;
        }

        @Override
        public Card connect(String protocol) throws CardException {
            if (!isCardPresent()) {
                throw new CardNotPresentException("No card present in " + NAME);
            }
            if (!protocol.equals("*") && !protocol.equals("T=0")) {
                throw new CardException("Protocol not supported: " + protocol);
            }
            return new VirtualCard(cardFolder());
        }

        @Override
        public boolean isCardPresent() {
            return cardFolder().isDirectory();
        }

        @Override
        public boolean waitForCardPresent(long timeout) throws CardException {
            return waitFor(true, timeout);
        }

        @Override
        public boolean waitForCardAbsent(long timeout) throws CardException {
            return waitFor(false, timeout);
        }

        /**
         * A negative timeout makes this return false at once instead of throwing
         * IllegalArgumentException as javax.smartcardio specifies for waitForCardPresent and
         * waitForCardAbsent; a timeout of 0 waits until the state changes, as in the library.
         */
        private boolean waitFor(boolean present, long timeout) throws CardException {
            long einde = System.currentTimeMillis() + timeout;
            while (isCardPresent() != present) {
                if (timeout != 0 && System.currentTimeMillis() >= einde) {
                    return false;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    throw new CardException(ex);
                }
            }
            return true;
        }
    }

    static final class VirtualCard extends Card {

        private final File folder;
        private final Channel channel = new Channel(this);
        private boolean connected = true;
        private byte[] selected;

        VirtualCard(File folder) {
            this.folder = folder;
        }

        @Override
        public ATR getATR() {
            return new ATR(ATR_BYTES);
        }

        @Override
        public String getProtocol() {
            return "T=0";
        }

        @Override
        public CardChannel getBasicChannel() {
            return channel;
        }

        @Override
        public CardChannel openLogicalChannel() throws CardException {
            throw new CardException("Logical channels are not supported");
        }

        @Override
        public void beginExclusive() throws CardException {
            checkConnected();
            synchronized (VirtualReader.class) {
                if (exclusiveOwner != null && exclusiveOwner != this) {
                    throw new CardException("Exclusive access is held by another connection");
                }
                exclusiveOwner = this;
            }
        }

        @Override
        public void endExclusive() throws CardException {
            checkConnected();
            synchronized (VirtualReader.class) {
                if (exclusiveOwner != this) {
                    throw new IllegalStateException("Exclusive access is not held");
                }
                exclusiveOwner = null;
            }
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
            throw new CardException("Control commands are not supported");
        }

        /**
         * The reset argument is ignored: the connection only stops being usable and releases
         * exclusive access, while the file selected by a later connection starts unset anyway and
         * the PIN tries stay in triesLeft.
         */
        @Override
        public void disconnect(boolean reset) throws CardException {
            connected = false;
            synchronized (VirtualReader.class) {
                if (exclusiveOwner == this) {
                    exclusiveOwner = null;
                }
            }
        }

        private void checkConnected() throws CardException {
            if (!connected) {
                throw new IllegalStateException("Card has been disconnected");
            }
            if (!folder.isDirectory()) {
                throw new CardNotPresentException("Card has been removed");
            }
        }

        ResponseAPDU answer(CommandAPDU command) throws CardException {
            checkConnected();
            synchronized (VirtualReader.class) {
                if (exclusiveOwner != null && exclusiveOwner != this) {
                    throw new CardException("Card is used exclusively by another connection");
                }
            }
            try {
                switch (command.getINS()) {
                    case 0xA4:
                        return select(command);
                    case 0xB0:
                        return readBinary(command);
                    case 0x20:
                        return verify(command);
                    default:
                        return sw(0x6D00);
                }
            } catch (IOException ex) {
                throw new CardException("Card folder unreadable", ex);
            }
        }

        private ResponseAPDU select(CommandAPDU command) throws IOException {
            if (command.getP1() != 0x08) {
                return sw(0x6A86);
            }
            StringBuilder pad = new StringBuilder();
            for (byte b : command.getData()) {
                pad.append(String.format("%02X", b & 0xFF));
            }
            File f = new File(folder, pad.toString());
            if (!f.isFile()) {
                return sw(0x6A82);
            }
            selected = Files.readAllBytes(f.toPath());
            return sw(0x9000);
        }

        private ResponseAPDU readBinary(CommandAPDU command) {
            if (selected == null) {
                return sw(0x6986);
            }
            int offset = (command.getP1() << 8) | command.getP2();
            if (offset >= selected.length) {
                return sw(0x6B00);
            }
            int rest = selected.length - offset;
            if (command.getNe() > rest) {
                return sw(0x6C00 | Math.min(rest, 0xFF));
            }
            byte[] antwoord = Arrays.copyOfRange(selected, offset, offset + command.getNe() + 2);
            antwoord[antwoord.length - 2] = (byte) 0x90;
            antwoord[antwoord.length - 1] = 0x00;
            return new ResponseAPDU(antwoord);
        }

        private ResponseAPDU verify(CommandAPDU command) throws IOException {
            byte[] block = command.getData();
            if (command.getP2() != 0x01 || block.length != 8 || (block[0] & 0xF0) != 0x20) {
                return sw(0x6A80);
            }
            StringBuilder pin = new StringBuilder();
            for (int i = 0; i < (block[0] & 0x0F); i++) {
                pin.append((block[1 + i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F);
            }
            String key = folder.getAbsolutePath();
            synchronized (triesLeft) {
                // The tries are kept in a static map, so they survive reconnects but start again
                // at PIN_TRIES when the JVM restarts, unlike a real card, which keeps its counter
                // across power cycles.
                int tries = triesLeft.getOrDefault(key, PIN_TRIES);
                if (tries == 0) {
                    return sw(0x6983);
                }
                String echtePin = new String(Files.readAllBytes(new File(folder, "PIN").toPath()), StandardCharsets.US_ASCII).trim();
                if (echtePin.equals(pin.toString())) {
                    triesLeft.put(key, PIN_TRIES);
                    return sw(0x9000);
                }
                triesLeft.put(key, tries - 1);
                return sw(tries - 1 == 0 ? 0x6983 : 0x63C0 | (tries - 1));
            }
        }

        private static ResponseAPDU sw(int sw) {
            return new ResponseAPDU(new byte[]{(byte) (sw >> 8), (byte) sw});
        }
    }

    static final class Channel extends CardChannel {

        private final VirtualCard card;

        Channel(VirtualCard card) {
            this.card = card;
        }

        @Override
        public Card getCard() {
            return card;
        }

        @Override
        public int getChannelNumber() {
            return 0;
        }

        @Override
        public ResponseAPDU transmit(CommandAPDU command) throws CardException {
            return card.answer(command);
        }

        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
            byte[] in = new byte[command.remaining()];
            command.get(in);
            byte[] out = transmit(new CommandAPDU(in)).getBytes();
            response.put(out);
            return out.length;
        }

        @Override
        public void close() throws CardException {
            throw new IllegalStateException("The basic channel cannot be closed");
        }
    }
}
