/*
 * In-memory PdfDataSource: setDecryptor fixes the decryptor and the object identity in one call,
 * every later openStream or getBytes runs through it, and the declared length argument is ignored
 * everywhere.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.crypto.Decryptor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Holds raw stream bytes in memory. Once a decryptor is set, every read is decrypted under the
 * stored object number and generation.
 */
public class ByteArrayDataSource implements PdfDataSource {
	private Decryptor decryptor;
	private int objectNumber;
	private int generation;
	/**
	 * Kept as given and not copied; with no decryptor, getBytes hands back this same array, so a
	 * caller that changes the result changes the source.
	 */
	private byte[] data;

	public ByteArrayDataSource(byte[] data) {
		this.data = data;
	}

	@Override
	public InputStream openStream(int unused) throws PDFException {
		InputStream dataStream = new ByteArrayInputStream(data);
		if (decryptor != null) {
			return decryptor.decrypt(objectNumber, generation, dataStream);
		}
		return dataStream;
	}

	@Override
	public byte[] getBytes(int unused) throws PDFException {
		// Decrypts the whole array again on every call; no result is cached.
		if (decryptor != null) {
			return decryptor.decrypt(objectNumber, generation, data);
		}
		return data;
	}

	@Override
	public int getLength(int unused) throws PDFException {
		// Length of the stored bytes, not of any decrypted output.
		return data.length;
	}

	/**
	 * Decryption needs the object number and generation of the owning object, so all three are set
	 * together.
	 */
	@Override
	public void setDecryptor(Decryptor decryptor, int objectNumber, int generation) {
		this.decryptor = decryptor;
		this.objectNumber = objectNumber;
		this.generation = generation;
	}
}
