/*
 * Zlib inflating stream that treats truncated input as a normal end of data.
 */
package com.solvalio.android.pdf.codec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Inflates zlib data. Data that ends before the compressed stream does ends the output instead of
 * failing.
 */
public class InflatingStream extends InflaterInputStream {

	public InflatingStream(InputStream source) {
		super(source);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		try {
			return super.read(b, off, len);
		} catch (EOFException e) {
			// Returns -1 as at a normal end, so callers keep the bytes already inflated instead of
			// getting an exception.
			return -1;
		}
	}
}
