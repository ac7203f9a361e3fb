/*
 * Thin forwarder to android.util.Base64 with the DEFAULT flags.
 */
package de.melrobex.signosign.helperclasses;

/**
 * Base64 decoding of stored files such as the licence file; line breaks in the input are allowed.
 */
public class Base64 {

    public static byte[] decode(byte[] data) {
        // Throws IllegalArgumentException when the padding is wrong.
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
