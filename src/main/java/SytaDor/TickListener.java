/*
 * Adapts SytaDor_2.tickEvent to an ActionListener, rethrowing a CardException unchanged instead of
 * logging it as FTimer's listener does.
 */
package SytaDor;

import javax.smartcardio.CardException;

class TickListener implements java.awt.event.ActionListener {

    SytaDor_2 applet;

    TickListener(SytaDor_2 app) {
        applet = app;
    }

    @Override
    public void actionPerformed(java.awt.event.ActionEvent e) {
        try {
            applet.tickEvent();
        } catch (CardException ex) {
            // T is inferred as RuntimeException here, so actionPerformed needs no throws clause.
            throw rethrow(ex);
        }
    }

    // Rethrows the exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
