/*
 * Marks the end of the parser's input; the flag is passed unchanged to the PdfFlag base.
 */
package com.solvalio.android.pdf.objects;

/**
 * Returned by the object parser when its input ends. The flag is true when the input ended at an
 * %%EOF marker rather than at the end of the bytes.
 */
public class PdfEndOfStream extends PdfFlag {

	public PdfEndOfStream (boolean atEofMarker) {
		super (atEofMarker);
	}
}
