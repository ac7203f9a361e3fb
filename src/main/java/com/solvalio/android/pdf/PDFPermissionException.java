/*
 * Subclass of PDFException, so callers that catch PDFException also catch it.
 */
package com.solvalio.android.pdf;

/**
 * Thrown when the document's permissions forbid a change, such as filling a form field.
 */
public class PDFPermissionException extends PDFException {

	public PDFPermissionException(String message) {
		super(message);
	}
}
