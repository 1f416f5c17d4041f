/*
 * Converts between bytes and standard Base64 text with the JDK encoder and decoder. Decoding text
 * that is not valid Base64 throws.
 */
package BrivaRia;

import java.util.Base64;

public class Base64Utils {

    public static String base64Encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] base64Decode(String data) {
        return Base64.getDecoder().decode(data);
    }
}
