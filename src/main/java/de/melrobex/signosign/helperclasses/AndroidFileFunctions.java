/*
 * Streams the bytes of one file into another through a fixed buffer.
 */
package de.melrobex.signosign.helperclasses;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the app.
 */
public class AndroidFileFunctions {

    /**
     * Copies source to target, replacing target if it exists.
     */
    public static void copyFile(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            // The output is opened only after the input opened, so a missing source leaves the
            // target untouched. The nested finally blocks close both streams even when a read or
            // write throws.
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int read;
                // The loop ends when read returns -1 at end of stream. Each chunk is written with
                // its actual length.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
