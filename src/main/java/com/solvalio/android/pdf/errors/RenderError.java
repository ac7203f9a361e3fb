/*
 * Immutable carrier of one message; PDFErrorHandling.addError logs only that message.
 */
package com.solvalio.android.pdf.errors;

/**
 * A non-fatal problem met while rendering, such as an image that cannot be decoded.
 */
public class RenderError {
	private final String message;

	public RenderError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
