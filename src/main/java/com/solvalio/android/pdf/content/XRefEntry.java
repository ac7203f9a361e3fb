package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.security.PDFDecryptor;

/**
 * Where the cross-reference table finds one object: at a file offset, in an object stream, or in
 * memory.
 */
public interface XRefEntry {

	/**
	 * Reads the object, decrypting it with decryptor when that is not null.
	 */
	PdfObject getObject(XRefParser xref, PDFDecryptor decryptor, PdfReference ref) throws PDFException;

	/**
	 * Checks that the entry holds the object ref names.
	 */
	void load(XRefParser xref, PdfReference ref) throws PDFException;
}
