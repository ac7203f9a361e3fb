/*
 * Accumulates content bytes in a ChunkedBuffer that starts at 256 bytes. Text is encoded with the
 * default font encoding or a given one, and toBytes returns everything as one array.
 */
package com.solvalio.android.pdf.output;

import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;

public class ContentWriter {
	ChunkedBuffer buffer = new ChunkedBuffer(256);

	public void appendText(String s) {
		buffer.appendBytes(FontEncoding.getDefault().encode(s, false));

	}

	public byte[] toBytes() {
		return buffer.toByteArray();
	}

	public void appendEncoded(String s, FontEncoding encoding) {
		byte[] bytes = encoding.encode(s, false);
		
		buffer.appendBytes(bytes);

	}

	public void appendRaw(byte[] bytes) {
		buffer.appendBytes(bytes);
	}

}
