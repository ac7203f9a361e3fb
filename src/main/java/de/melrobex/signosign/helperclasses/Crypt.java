/*
 * A single static helper that turns a password into a fixed hex digest.
 */
package de.melrobex.signosign.helperclasses;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing of the settings password, so that only its hash is stored.
 */
public class Crypt {

    /**
     * Returns the SHA-256 hash of the password as 64 lower-case hex digits.
     */
    public static String generateHashedPass(String password) {
        try {
            // UTF-8 fixes the byte encoding, so a password gives the same hash on every device. A
            // null password throws NullPointerException.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 must be present on every Java platform, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
