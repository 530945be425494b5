/*
 * Hashes a string's UTF-8 bytes with MD5 into 32 lower-case hex chars, returning an empty string
 * if any step throws.
 */
package IxdeLio.util;

import java.security.MessageDigest;

public class MD5 {
    // Returns the 32-character hex MD5 digest of the string.
    public static String toMD5(String input) {
        String ret = "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
            for (int i = 0; i < digest.length; i++) {
                // The 0xff mask keeps each byte non-negative, so it prints as exactly two digits.
                ret = ret + String.format("%02x", digest[i] & 0xff);
            }
        } catch (Exception e) {
            ret = "";
        }
        return ret;
    }
}
