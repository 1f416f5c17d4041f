/*
 * Stand-in for the eID applet library's PcscEid (the library is served by no package registry):
 * finds the reader holding a card, takes and gives back exclusive access, verifies the PIN and
 * closes the session, all through javax.smartcardio.
 */
package be.fedict.eid.applet.sc;

import be.fedict.eid.applet.Messages;
import be.fedict.eid.applet.Status;
import be.fedict.eid.applet.View;

import java.util.HexFormat;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class PcscEid {

    private final View view;
    private Card card;

    public PcscEid(View view, Messages messages) {
        this.view = view;
    }

    public boolean isEidPresent() throws CardException {
        for (CardTerminal terminal : TerminalFactory.getDefault().terminals().list(CardTerminals.State.CARD_PRESENT)) {
            card = terminal.connect("*");
            view.addDetailMessage("eID card in reader " + terminal.getName());
            return true;
        }
        return false;
    }

    /** false begins exclusive access to the card, true ends it. */
    public void yieldExclusive(boolean yield) throws CardException {
        if (yield) {
            card.endExclusive();
        } else {
            card.beginExclusive();
        }
    }

    /** Ends the session with the card, if one was opened. */
    public void close() {
        if (card == null) {
            return;
        }
        try {
            card.disconnect(false);
        } catch (CardException ex) {
            view.addDetailMessage("close: " + ex.getMessage());
        }
    }

    public void verifyPin() throws CardException {
        view.setStatusMessage(Status.NORMAL, Messages.MESSAGE_ID.PIN_REQUEST);
        JPasswordField field = new JPasswordField(8);
        int keuze = JOptionPane.showConfirmDialog(view.getParentComponent(), field, "eID PIN",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        char[] pin = field.getPassword();
        if (keuze != JOptionPane.OK_OPTION || pin.length < 4 || pin.length > 12) {
            throw new CardException("PIN entry canceled");
        }
        // PIN block: 0x2N with N the number of digits, then the digits two a byte, padded with F.
        StringBuilder block = new StringBuilder("2").append(Integer.toHexString(pin.length)).append(pin);
        while (block.length() < 16) {
            block.append('F');
        }
        ResponseAPDU r = card.getBasicChannel().transmit(new CommandAPDU(0x00, 0x20, 0x00, 0x01, HexFormat.of().parseHex(block)));
        if (r.getSW() == 0x9000) {
            return;
        }
        view.setStatusMessage(Status.ERROR, r.getSW() == 0x6983 ? Messages.MESSAGE_ID.PIN_BLOCKED : Messages.MESSAGE_ID.PIN_INCORRECT);
        if (r.getSW1() == 0x63 && (r.getSW2() & 0xF0) == 0xC0) {
            throw new CardException("Wrong PIN, tries left: " + (r.getSW2() & 0x0F));
        }
        if (r.getSW() == 0x6983) {
            throw new CardException("PIN blocked");
        }
        throw new CardException("PIN verification failed: " + Integer.toHexString(r.getSW()));
    }
}
