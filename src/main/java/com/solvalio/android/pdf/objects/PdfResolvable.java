/*
 * Declares the contract for PDF values that can stand for indirect objects. Subclasses copy
 * themselves into another document through a shared mapping. They can report a cached reference,
 * or report themselves as a reference, and they list the references they reach. The defaults here
 * return null or do nothing, so only overriding subclasses carry references.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;

import java.util.Hashtable;
import java.util.Set;

/**
 * Base of the values that can stand for an indirect object: references and the containers that
 * hold one. Copying between documents goes through copyWith, which records each copied reference in
 * the mapping so shared objects are copied once.
 */
public abstract class PdfResolvable extends PdfObject {

	public abstract PdfResolvable copyWith (Hashtable mapping) throws PDFException;

	public abstract PdfResolvable copyWithPrefix (Hashtable mapping, String prefix) throws PDFException;

	/**
	 * The reference this object was read or registered under; null when it has none.
	 */
	public PdfResolvable getCachedReference() {
		return null;
	}

	/**
	 * Returns null unless a subclass overrides it, so a null result means this value is not
	 * treated as a reference.
	 */
	public PdfReference asReference() {
		return null;
	}

	/**
	 * Only references keep a target; the default ignores it.
	 */
	public void setTarget (PdfObject resolved) {
	}

	/**
	 * Adds every reference reachable from this object to refs.
	 */
	protected abstract void collectReferences (Set refs) throws PDFException;
}
