/*
 * Gives arrays and dictionaries their shared link to the document. The parent and the reference
 * are set from outside, getDocument walks them, and markModified climbs the parent chain until it
 * finds a reference tied to a document and points it at the changed container. collectReferences
 * walks the values recursively to gather every reachable reference, and subclasses supply the
 * iterators, the copies and the mapping-based resolution.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.XRefParser;

import java.util.Hashtable;
import java.util.Set;

/**
 * Base of arrays and dictionaries. A container knows the container (or headless reference) that
 * holds it, and the reference it was read or registered under; a change to it or to any nested
 * container is handed up to that reference, so the document caches the changed object for saving.
 */
public abstract class PdfContainer extends PdfResolvable {

	/**
	 * Iterates the values held directly by a container.
	 */
	public interface Iterator2 {
		boolean hasNext();
		PdfObject next();
	}

	/**
	 * Iterates the reference slots of a container and of its nested containers.
	 */
	public interface EntryIterator {
		boolean hasNext();
		EntrySlot next();
	}

	/**
	 * A place in a container that holds a reference; setValue replaces it in place.
	 */
	public interface EntrySlot {
		PdfReference getValue();
		void setValue(PdfReference ref);
	}

	/**
	 * Either the enclosing container or a reference; markModified climbs only a container parent.
	 */
	protected PdfResolvable parent;

	private PdfReference reference;

	public PdfResolvable getParent() {
		return parent;
	}

	public void setParent (PdfResolvable parent) {
		this.parent = parent;
	}

	public void setReference (PdfReference reference) {
		this.reference = reference;
	}

	public PdfReference getReference() {
		return reference;
	}

	@Override
	public PdfResolvable getCachedReference() {
		return reference;
	}

	/**
	 * The document of the reference, else the one of the parent; null for a container that belongs
	 * to no document yet.
	 */
	@Override
	public XRefParser getDocument() {
		if (reference != null) {
			return reference.getDocument();
		}
		// A container held inside another gets its document through the parent even when it has no
		// reference of its own.
		return parent != null ? parent.getDocument() : null;
	}

	/**
	 * Hands the change to the nearest reference up the parent chain, which caches this object in
	 * its document.
	 */
	protected void markModified() {
		// A reference without a document is skipped, and the climb stops at a parent that is not a
		// container, so a change to a detached container is recorded nowhere.
		if (reference != null && reference.getDocument() != null) {
			reference.setTarget (this);
		} else if (parent instanceof PdfContainer) {
			((PdfContainer) parent).markModified();
		}
	}

	protected void invalidate() {
		// Invalidation does the same as marking modified here; both are protected and not final,
		// so a subclass can override either one.
		markModified();
	}

	@Override
	protected void collectReferences (Set refs) throws PDFException {
		// Only direct values are visited; nested containers are entered by recursion, and
		// references only when Set.add reports them as new.
		Iterator2 values = valueIterator();
		while (values.hasNext()) {
			PdfObject value = values.next();
			if (value instanceof PdfReference) {
				// each reference is followed once, so cycles end
				if (refs.add (value)) {
					((PdfReference) value).collectReferences (refs);
				}
			} else if (value instanceof PdfContainer) {
				((PdfContainer) value).collectReferences (refs);
			}
		}
	}

	/**
	 * Replaces the resolvable values with their copies from mapping, copying them on first use.
	 */
	public abstract void resolveInto (Hashtable mapping) throws PDFException;

	public abstract void resolveInto (Hashtable mapping, String prefix) throws PDFException;

	/**
	 * Both updateFrom overloads forward to resolveInto with the same arguments.
	 */
	public void updateFrom (Hashtable mapping) throws PDFException {
		resolveInto (mapping);
	}

	public void updateFrom (Hashtable mapping, String prefix) throws PDFException {
		resolveInto (mapping, prefix);
	}

	/**
	 * A new container with the same values and no parent.
	 */
	public abstract PdfObject copy();

	/**
	 * Like copy, but nested containers are copied too.
	 */
	public abstract PdfContainer deepCopy();

	public abstract Iterator2 valueIterator();

	public abstract EntryIterator entryIterator();
}
