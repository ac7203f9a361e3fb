/*
 * Cross-reference entry for an object at a file offset; getObject checks the header, parses,
 * decrypts and caches the object, while load only checks the header.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfContainer;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.security.PDFDecryptor;

/**
 * An object stored at a byte offset of the file. It is parsed on first use and kept.
 */
public class OffsetEntry implements XRefEntry {

	private long offset;
	private PdfObject object;

	public OffsetEntry(long offset) {
		this.offset = offset;
	}

	public synchronized PdfObject getObject(XRefParser xref, PDFDecryptor decryptor, PdfReference ref) throws PDFException {
		// Synchronized with this null check so the object is parsed once; a failure leaves it
		// null, and the next call parses again.
		if (object == null) {
			ObjectPosition position = new ObjectPosition(xref.getContent(), offset);
			ObjectParser.verifyObjectHeader(position, ref);
			// The token after the checked number pair must be the obj keyword.
			if (!ObjectParser.parseObject(position).matchesName("obj"))
				throw new PDFException("Object Header: Invalid");
			PdfObject parsed = ObjectParser.parseObjectWithDocument(position, xref);
			// Strings and streams are decrypted with this object's own number and generation.
			if (decryptor != null)
				parsed.decrypt(decryptor, ref.getObjectNumber(), ref.getGeneration());
			// Containers learn their own reference so they can be identified later.
			if (parsed instanceof PdfContainer)
				((PdfContainer) parsed).setReference(ref);
			object = parsed;
		}
		return object;
	}

	/**
	 * Checks the "num gen obj" header at the offset, so a table with wrong offsets is noticed.
	 */
	public void load(XRefParser xref, PdfReference ref) throws PDFException {
		ObjectParser.verifyObjectHeader(new ObjectPosition(xref.getContent(), offset), ref);
	}
}
