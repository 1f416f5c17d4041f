/*
 * Returns the standard Base64 encoding of a byte array as a character array.
 */
package BrivaRia;

import java.util.Base64;

public class Base64Coder {

    public static char[] encode(byte[] in) {
        return Base64.getEncoder().encodeToString(in).toCharArray();
    }
}
