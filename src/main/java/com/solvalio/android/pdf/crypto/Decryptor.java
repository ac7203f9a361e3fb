/*
 * Offers the same per-object decryption in two shapes, wrapping an InputStream or transforming a
 * whole byte array, so callers pick whichever matches how they hold the data.
 */
package com.solvalio.android.pdf.crypto;

import com.solvalio.android.pdf.PDFException;

import java.io.InputStream;

/**
 * Decrypts the strings and stream data of one document; each object has its own key, derived from
 * its object and generation numbers.
 */
public interface Decryptor {

	InputStream decrypt(int objectNumber, int generation, InputStream data) throws PDFException;

	byte[] decrypt(int objectNumber, int generation, byte[] data) throws PDFException;
}
