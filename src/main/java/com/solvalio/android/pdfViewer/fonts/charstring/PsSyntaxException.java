/*
 * A checked exception with a fixed message, for malformed PostScript in font programs.
 */
package com.solvalio.android.pdfViewer.fonts.charstring;

/**
 * Invalid PostScript syntax in a font program.
 */
public class PsSyntaxException extends Exception {

	public PsSyntaxException() {
		super("Invalid PostScript syntax");
	}
}
