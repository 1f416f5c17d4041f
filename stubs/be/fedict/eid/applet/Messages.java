/*
 * Stand-in for the eID applet library's Messages (the library is served by no package registry):
 * the locale of the messages and the ids PcscEid reports its status with.
 */
package be.fedict.eid.applet;

import java.util.Locale;

public class Messages {

    public enum MESSAGE_ID {
        PIN_REQUEST, PIN_INCORRECT, PIN_BLOCKED
    }

    private final Locale locale;

    public Messages(Locale locale) {
        this.locale = locale;
    }
}
