/*
 * Refers to an indirect object by object number and generation within an XRefParser. resolve asks
 * the document for the object and resolves the result again, and the numeric getters resolve the
 * same way, logging any failure and returning 0. create decides whether a new reference is
 * headless, imported or reused. copyWithPrefix copies a target through a mapping table so shared
 * or cyclic references end up with one copy each. Two references are equal only when both numbers
 * match and they belong to the same document instance.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.XRefParser;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.security.PDFDecryptor;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.debug.DebugFlags;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Set;

public class PdfReference extends PdfResolvable {

	private int objectNumber, generation;
	private XRefParser document;

	@Override
	public DebugNode debugNode(String key) {
		return null;
	}
	
	/**
	 * subnum becomes the object number and gennum the generation.
	 */
	public PdfReference (XRefParser document, int subnum, int gennum) {
		this.objectNumber =  subnum;
		this.generation = gennum;
        this.document = document;
	}
	
	@Override
	public XRefParser getDocument() {
		return document;
	}

	public XRefParser getOwner() {
		return document;
	}
	
	public void attach (XRefParser document) throws PDFException {
	}

	@Override
	public PdfResolvable getCachedReference() {
		return null;
	}
	
	@Override
	public PdfReference asReference() {
		return this;
	}
	
	@Override
	public double doubleValue() {
		double dResult = 0;
		try {
			PdfObject object = resolve();
			if (object != null) {
				dResult = object.doubleValue();
			}
		} catch (PDFException x) {
			DebugFlags.logException(x);
		}
		return dResult;
	}
	
	@Override
	public int intValue() {
		int nResult = 0;
		try {
			PdfObject object = resolve();
			if (object != null) {
				nResult = object.intValue();
			}
		} catch (PDFException x) {
			DebugFlags.logException(x);
		}
		return nResult;
	}

	@Override
	public PdfObject resolve() throws PDFException {
		// A null from the document is passed on as null; otherwise the object is resolved again,
		// so a reference to a reference ends at a direct object.
		PdfObject object = document.getObject(this);
		if (object == null) {
			return null;
		}
		return object.resolve();
	}		
	
	@Override
	public PdfResolvable copyWith (Hashtable mapping) throws PDFException {
		return copyWithPrefix (mapping, "");
	}

	@Override
	public PdfResolvable copyWithPrefix(Hashtable mapping, String prefix) throws PDFException {
		// The mapping remembers the copy made for each reference, so each reference is copied at
		// most once.
		PdfReference copy = (PdfReference) mapping.get (this);
		if (copy == null) {
			PdfObject obj = resolve();
			if (obj != null) {
				if (obj instanceof PdfContainer) {
					obj = ((PdfContainer)obj).copy();
				}
				copy = new PdfHeadlessReference (obj);
				// The copy is recorded before resolveInto descends, so a nested path that leads
				// back to this reference finds the copy instead of recursing forever.
				mapping.put (this, copy);
				if (obj instanceof PdfContainer) {
					((PdfContainer)obj).resolveInto (mapping, prefix);
				}
			}
		}
		// Returns null, and records nothing, when the target resolves to null.
		return copy;
	}

	public static PdfReference create (PdfResolvable context, PdfObject obj) throws PDFException {
		// if context has no document, then we will just get a headless reference.
		XRefParser doc = context.getDocument();
		if (doc == null) {
			return new PdfHeadlessReference (obj);
			// if obj is a resolvable,
		} else if (obj instanceof PdfResolvable) {
			// use shared implementation
			return createIn (doc, (PdfResolvable) obj);
		} else {
			// return a reference to the same document.
			return doc.importObject(obj);
		}
	}
	
	
	/**
	 * A foreign object is imported; an object already in doc that has a cached reference gets that
	 * reference back; otherwise the object is imported, after a shallow copy first if it is a
	 * container.
	 */
	private static PdfReference createIn (XRefParser doc, PdfResolvable obj) throws PDFException {
		// check if the object is present in the doc
		if (obj.getDocument() != doc) {
			// go ahead and import it.
			return doc.importObject (obj);
		}
		// check its cache for a reference
		if (obj.getCachedReference() instanceof PdfReference) {
			return (PdfReference) obj.getCachedReference();
		}
		// if the object is a container, make a shallow copy
		if (obj instanceof PdfContainer) {
			obj = (PdfResolvable) ((PdfContainer)obj).copy();
		}
		// import the object or its copy into the document
		return doc.importObject (obj);
	}

	@Override
	public void setTarget (PdfObject resolved) {
		// Stores the resolved object in the document's cache under this reference.
		document.cacheObject (this, resolved);
	}
	
	@Override
	public boolean equals (Object otherObj) {
		if (otherObj instanceof PdfReference) {
			PdfReference otherRef = (PdfReference) otherObj;
			if (otherRef.objectNumber == objectNumber && 
				otherRef.generation == generation &&
				otherRef.document == document) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode () {
		// Combines the same fields that equals compares, so equal references hash alike.
		return objectNumber ^ generation ^ document.hashCode();
	} 
	
	
	@Override
	protected void collectReferences (Set refs) throws PDFException {
		// Only a target that is a container is searched further.
		PdfObject obj = resolve();
		if (obj != null && obj instanceof PdfContainer) {
			((PdfContainer)obj).collectReferences (refs);
		}
	}
	
	@Override
	public void writeTo (CountingOutputStream out, PDFDecryptor crypt, int obj, int gen) throws IOException {
		// Writes the PDF reference form, for example "12 0 R" for object 12, generation 0.
		out.writeString (objectNumber + " " + generation + " R");
	}
	
	public int getObjectNumber() {
		return objectNumber;
	}
	
	public int getGeneration() {
		return generation;
	}
	
	@Override
	public boolean sameAs (PdfObject obj) throws PDFException {
		if (obj instanceof PdfReference) {
			obj = obj.resolve();
		}
		return resolve().sameAs (obj);
	}
	
	public void writeTo (ContentWriter out) {
		out.writeString (objectNumber + " " + generation + " R");
	}

	@Override
	public String toString() {
		return objectNumber + " " + generation + " R";
    }
	
}
