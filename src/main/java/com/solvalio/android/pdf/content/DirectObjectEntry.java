package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.security.PDFDecryptor;

/**
 * An entry in the xref that holds its object directly.
 * 
 */
public class DirectObjectEntry implements XRefEntry {
	
	/**
	 * Held in memory, so there is nothing to parse or release.
	 */
	public PdfObject object;
	
	public DirectObjectEntry(PdfObject o) {
		object = o;
	}

	/**
	 * Already in memory, so there is nothing to load.
	 */
	public void load(XRefParser xref, PdfReference nullObject) throws PDFException {
	}

	/**
	 * Simply return {@link #object}.
	 */
	public PdfObject getObject(XRefParser xref, PDFDecryptor decryptor, PdfReference ref) throws PDFException {
		// The decryptor and reference are not applied; the stored object is returned as it is.
		return object;
	}
	
	public PdfObject getObject() {
		return object;
	}
}
