/*
 * An input stream over a slice of an array, with its length clipped to the bytes actually present.
 */
package com.solvalio.android.pdfViewer.fonts.charstring;

import java.io.ByteArrayInputStream;

/**
 * Reads length bytes of an array, starting at offset.
 */
public class ByteRangeReader extends ByteArrayInputStream {

	public ByteRangeReader(byte[] data, int offset, int length) {
		// Example: a length of 50 at offset 90 of 100 bytes gives 10 bytes. An offset past the end
		// gives none.
		super(data, offset, Math.max(0, Math.min(length, data.length - offset)));
	}
}
