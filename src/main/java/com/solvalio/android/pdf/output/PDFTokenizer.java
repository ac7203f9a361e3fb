package com.solvalio.android.pdf.output;

import java.io.IOException;
import java.io.InputStream;

/**
 * Byte input for the PDF lexers: an InputStream that can look one byte ahead and knows its
 * position.
 */
public abstract class PDFTokenizer extends InputStream {

	/**
	 * Returns the next byte without consuming it, or -1 at the end.
	 */
	public abstract int peek() throws IOException;

	/**
	 * The offset of the next byte to be read.
	 */
	public abstract long getPosition();
}
