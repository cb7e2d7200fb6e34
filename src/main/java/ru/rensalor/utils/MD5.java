/*
 * Hashes a string's bytes with MD5 and returns the 16-byte digest as 32 lowercase hex characters.
 * If the digest step throws, the error is logged and whatever was formatted so far, usually
 * nothing, is returned.
 */
package ru.rensalor.utils;

import java.security.MessageDigest;
import java.util.Formatter;

import ru.pelnevia.magazinecatalog.debug.Logger;

public class MD5 {
    /**
     * Get encoded MD5 string.
     *
     * @param string string to encode.
     * @return encoded string.
     */
    public static String get(String string) {
        StringBuilder builder = new StringBuilder(32);
        Formatter formatter = new Formatter(builder);
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII text hashes according to
            // that charset.
            digester.update(string.getBytes());
            for (byte b : digester.digest()) {
                // %02x pads each byte to two digits, so the byte 0x0a becomes "0a" and a negative
                // byte such as -1 becomes "ff".
                formatter.format("%02x", b);
            }
        } catch (Exception e) {
            Logger.log("MD5: " + e.toString());
        }

        formatter.close();
        return builder.toString();
    }
}
