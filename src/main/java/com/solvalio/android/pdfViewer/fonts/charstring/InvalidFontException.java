/*
 * A checked exception, thrown when a font program's data cannot be parsed.
 */
package com.solvalio.android.pdfViewer.fonts.charstring;

/**
 * A font program that cannot be read.
 */
public class InvalidFontException extends Exception {

	public InvalidFontException(String message) {
		super(message);
	}
}
