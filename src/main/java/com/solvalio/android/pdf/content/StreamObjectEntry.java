/*
 * Cross-reference entry for an object held in an ObjectStream; the object is fetched and cached on
 * first getObject.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfContainer;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.security.PDFDecryptor;

/**
 * An object stored in an object stream. It is parsed on first use and kept; it is not decrypted
 * itself, because the object stream was decrypted as a whole.
 */
public class StreamObjectEntry implements XRefEntry {

	private ObjectStream stream;
	private PdfReference ref;
	private PdfObject object;

	public StreamObjectEntry(ObjectStream stream, PdfReference ref) {
		this.stream = stream;
		this.ref = ref;
	}

	public synchronized PdfObject getObject(XRefParser xref, PDFDecryptor decryptor, PdfReference ref) throws PDFException {
		if (object == null) {
			// Uses the reference given at construction, not the argument, to find the object; a
			// null result is not cached, so it is looked up again next time.
			object = stream.getObject(this.ref);
			// Containers learn their own reference so they can be identified later.
			if (object instanceof PdfContainer)
				((PdfContainer) object).setReference(this.ref);
		}
		return object;
	}

	/**
	 * The object stream is only read once the document's decryptor is known, so nothing is checked
	 * here.
	 */
	public void load(XRefParser xref, PdfReference ref) throws PDFException {
	}
}
