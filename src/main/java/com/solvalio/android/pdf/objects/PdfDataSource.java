/*
 * Lets the bytes of a stream be read as an InputStream or as one array, or just measured, with
 * decryption switched on afterwards through setDecryptor.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.crypto.Decryptor;

import java.io.InputStream;

/**
 * The stored bytes of a stream object, before its filters are applied. The int argument is the
 * /Length the stream dictionary declares.
 */
public interface PdfDataSource {

	InputStream openStream(int length) throws PDFException;

	byte[] getBytes(int length) throws PDFException;

	/**
	 * ByteArrayDataSource ignores the argument and answers the length of its own array.
	 */
	int getLength(int length) throws PDFException;

	/**
	 * Every later read is decrypted with the key of the given object and generation.
	 */
	void setDecryptor(Decryptor decryptor, int objectNumber, int generation);
}
