/*
 * Carries one change as four final fields set in the constructor: the document, an int type code,
 * a value object and the source annotation.
 */
package com.solvalio.android.pdf;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdfProcess.PDFDocument;

/**
 * A change in a document, such as a form field on a page taking a new value.
 */
public class DocumentEvent {

	private final PDFDocument document;
	private final int type;
	private final Object value;
	private final Annotation source;

	/**
	 * @param value
	 *            what the change concerns, such as the index of the page it is on
	 * @param source
	 *            the annotation that changed, or null
	 */
	public DocumentEvent(PDFDocument document, int type, Object value, Annotation source) {
		this.document = document;
		this.type = type;
		this.value = value;
		this.source = source;
	}
}
