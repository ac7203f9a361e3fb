/*
 * Checked exception; the second constructor keeps the underlying cause for getCause.
 */
package com.solvalio.android.pdf;

/**
 * Base exception of the PDF toolkit, thrown for malformed documents, failed reads and writes and
 * refused operations.
 */
public class PDFException extends Exception {

	public PDFException(String message) {
		super(message);
	}

	public PDFException(String message, Throwable cause) {
		super(message, cause);
	}
}
