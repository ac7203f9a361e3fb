/*
 * A reference tied to no document: it points straight at an object held in memory, with object and
 * generation numbers of zero. Resolving goes to the target, writing always throws, and setTarget
 * is ignored. Because getDocument is null, PdfReference.create with this as context produces
 * further headless references. Two of them are equal only when they hold the very same target
 * object.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.XRefParser;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.security.PDFDecryptor;

import java.io.IOException;

public class PdfHeadlessReference extends PdfReference {
	
	private PdfObject target;
	
	public PdfHeadlessReference (PdfObject target) {
		super (null, 0, 0);
		this.target = target;
		if (target instanceof PdfContainer) {
			((PdfContainer)target).setParent (this);
		}
	}

    
	@Override
	public void writeTo (CountingOutputStream out, PDFDecryptor crypt, int obj, int gen) throws IOException {
		throw new IOException ("Headless references can not be written.");
	}

	@Override
	public void setTarget (PdfObject resolved) {
		// can't set.
	}
	
	@Override
	public XRefParser getDocument () {
		return null;
	}
	
	@Override
	public String toString() {
		return "HRef ->" + target.toString();
	}
	
	@Override
	public boolean equals (Object otherObj) {
		return otherObj instanceof PdfHeadlessReference && 
				target == ((PdfHeadlessReference)otherObj).target;
	}

	@Override
	public int hashCode() {
		return target.hashCode();
	}

	@Override
	public PdfObject resolve() throws PDFException {
		// Resolves the target as well, so a chain of references ends at a direct object.
		return target.resolve();
	}
	
}
