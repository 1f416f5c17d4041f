/*
 * Adapts SytaDor_2.tickEvent to a PrivilegedAction so a tick can run under
 * AccessController.doPrivileged, with a CardException still reaching the caller.
 */
package SytaDor;

import java.security.PrivilegedAction;

import javax.smartcardio.CardException;

class TickAction implements PrivilegedAction {

    TickListener listener;

    TickAction(TickListener lst) {
        listener = lst;
    }

    public Object run() {
        try {
            listener.applet.tickEvent();
        } catch (CardException ex) {
            // throw rethrow(ex) lets the compiler see this branch end, while the CardException
            // itself propagates.
            throw rethrow(ex);
        }

        return null;
    }

    // Rethrows the exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception object is thrown.
        throw (T) thrown;
    }
}
