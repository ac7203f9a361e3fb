/*
 * A PDFException subtype that carries only a message, so any code that catches PDFException
 * catches it too.
 */
package com.solvalio.android.pdf.annotations.appearance;

import com.solvalio.android.pdf.PDFException;

/**
 * Thrown when an annotation's appearance cannot be read or built.
 */
public class AppearanceException extends PDFException {

	public AppearanceException(String message) {
		super(message);
	}
}
