/*
 * Holds an ordered list of PDF objects and keeps each nested container's parent link pointing at
 * this array as elements are added, set, inserted or removed, marking the array modified after
 * each of those changes. Copying comes in two depths: copy gives a new list that shares the
 * element objects, while deepCopy also duplicates nested containers. copyWith and resolveInto go
 * further and replace each resolvable element with a copy produced through a shared mapping, so
 * reference elements become headless references to copies of their targets. writeTo prints the
 * elements between brackets, and entryIterator walks references depth first through nested
 * containers, returning slots that can swap a reference in place.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.security.PDFDecryptor;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class PdfArray extends PdfContainer {

	/**
	 * Elements in array order; set can pad this with null slots when it writes past the end.
	 */
	private Vector items = new Vector ();

	@Override
	public DebugNode debugNode(String key) throws PDFException {
		int i;
		DebugNode node = new DebugNode ("ARRAY");
		node.setAttribute("KEY", (Object) key);
		
		for (i = 0; i < size(); i++) {
			PdfObject value = getObject (i);
			DebugNode valueNode = value == null ? null : value.debugNode (key);
			if (valueNode != null) {
				node.addChild(valueNode);
			}
		}
		
		return node;
	}
	
	public PdfReference insertIndirect (int position, PdfObject val) throws PDFException {
		// The reference is created from val, and the reference is stored at position.
		PdfReference ref = PdfReference.create (this, val);
		// Because this goes through set, the element already at position is replaced rather than
		// shifted, and the list grows if position is past the end.
		set (position, ref);
		return ref;
	}
	
	@Override
	public PdfResolvable copyWith(Hashtable mapping) throws PDFException {
		// The shallow copy comes first so that resolveInto rebuilds the copy's list and leaves
		// this array's list untouched.
		PdfArray newArray = (PdfArray) copy();
		newArray.resolveInto(mapping);
		return newArray;
	}
	
	public void insert (PdfObject obj, int position) {
		// Later elements shift up by one; a position greater than size() makes insertElementAt
		// throw.
		items.insertElementAt (obj, position);
		if (obj instanceof PdfContainer) {
			((PdfContainer)obj).setParent (this);
		}
		markModified();
	}
	
	@Override
	public PdfResolvable copyWithPrefix(Hashtable mapping, String prefix) throws PDFException {
		// The prefix is ignored, so the result is the same as copyWith.
		return copyWith (mapping);
	}
	
	@Override
	public void resolveInto (Hashtable mapping) throws PDFException {
		// ensure we have our own vector
		items = new Vector (items);
		for (int i = 0; i < items.size(); i++) {
			PdfObject value = (PdfObject) items.get(i);
			if (value instanceof PdfResolvable) {
				// Going through the mapping lets several elements that share one reference end up
				// sharing one copy.
				value = ((PdfResolvable) value).copyWith (mapping);
				// The copied container is re-parented to this array; elements that are not
				// resolvable are written back unchanged.
				if (value instanceof PdfContainer) {
					((PdfContainer) value).setParent (this);
				}
			}
			items.set (i, value);
		}
	}
	
	/**
	 * Unlike insertIndirect, this shifts the existing elements instead of overwriting one.
	 */
	public PdfReference insertRef (PdfObject obj, int position) throws PDFException {
		PdfReference ref = PdfReference.create (this, obj);
		insert (ref, position);
		return ref;
	}

	@Override
	public void resolveInto(Hashtable mapping, String prefix) throws PDFException {
		resolveInto (mapping);
	}
	
	public void set (int position, PdfObject val) {
		// Grows with null padding: with size 2, set(5, v) makes the size 6, leaves indices 2 to 4
		// null and puts v at 5.
		if (items.size() <= position) {
			items.setSize (position + 1);
		}
		items.set (position, val);
		if (val instanceof PdfContainer){
			((PdfContainer)val).setParent (this);
		}
		markModified();
	}
	
	@Override
	public void writeTo (CountingOutputStream out, PDFDecryptor crypt, int obj, int gen) throws IOException, PDFException {
		// The obj and gen numbers pass through unchanged, so nested strings are encrypted with the
		// enclosing indirect object's numbers.
		out.write ('[');
		for (int i = 0; i < items.size(); i++) {
			PdfObject obj1 = (PdfObject) items.get (i);
			// The separator before element i is a newline when (i + 1) % 16 == 0, so element 15,
			// the 16th, starts a new line; all others get a space.
			if (i > 0) { out.write ((i + 1) % 16 == 0 ? '\n' : ' '); }
			obj1.writeTo (out, crypt, obj, gen);
		}
		out.write (']');
	}
	
	@Override
	public void decrypt (PDFDecryptor crypt, int obj, int gen) throws PDFException {
		for (int i = 0; i < items.size(); i++) {
			PdfObject obj1 = (PdfObject) items.get (i);
			// Each element decrypts itself in place under the container's object and generation
			// numbers.
			obj1.decrypt (crypt, obj, gen);
		}
	}
	
	/**
	 * Uses the same bracket and line-break layout as writeTo, but for raw floats written through a
	 * ContentWriter.
	 */
	public static void writeFloatArray (ContentWriter out, float[] values) {
		out.writeByte('[');
		for (int i = 0; i < values.length; i++) {
			if (i > 0) { out.writeByte ((i + 1) % 16 == 0 ? '\n' : ' '); }
			out.writeNumber (values [i], true);
		}
		out.writeByte (']');
	}
	
	@Override
	public boolean sameAs (PdfObject obj) throws PDFException {
		// Arrays match only when their sizes are equal and every pair at the same index is sameAs;
		// anything that is not an array never matches.
		if (obj instanceof PdfArray) {
			PdfArray oArr = (PdfArray) obj;
			if (items.size() != oArr.items.size()) {
				return false;
			}
			for (int i = 0; i < items.size(); i++) {
				PdfObject arr1 = (PdfObject) items.get (i);
				PdfObject arr2 = (PdfObject) oArr.items.get (i);
				if (!arr1.sameAs (arr2)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public void add (PdfObject obj) {
		items.addElement (obj);
		if (obj instanceof PdfContainer) {
			((PdfContainer)obj).setParent (this);
		}
		markModified();
	}
	
	public PdfReference addIndirect (PdfObject obj) throws PDFException {
		// PdfReference.create returns a headless reference when this array has no document.
		PdfReference ref = PdfReference.create (this, obj);
		add (ref);
		return ref;
	}
	
	/**
	 * Returns the stored element as it is, which may be a reference; getObject resolves it
	 * instead.
	 */
	public PdfObject get (int position) {
		return (PdfObject) items.get (position);
	}
	
	public PdfObject remove (int index) {
		// Later elements shift down, and a removed container is detached from this array.
		PdfObject el = (PdfObject) items.remove (index);
		if (el instanceof PdfContainer) {
			((PdfContainer) el).setParent (null);
		}
		markModified();
		return el;
	}
	
	public PdfObject getObject (int position) throws PDFException {
		return ((PdfObject)items.elementAt (position)).resolve();
	}
	
	@Override
	public PdfContainer deepCopy() {
		// Nested containers are copied recursively, other elements such as references are shared,
		// and add sets the clone as the parent of each copied container.
		PdfArray clone = new PdfArray();
		Iterator iter = items.iterator();
		while (iter.hasNext()) {
			PdfObject el = (PdfObject) iter.next();
			if (el instanceof PdfContainer) {
				el = ((PdfContainer)el).deepCopy();
			}
			clone.add (el);
		}
		return clone;
	}	
	
	@Override
	public PdfObject copy() {
		// The element objects are shared, so containers inside still name the original array as
		// their parent until resolveInto re-parents the copies.
		PdfArray clone = new PdfArray ();
		clone.parent = null;
		clone.items = new Vector (items);
		return clone;
	}	
	
	/**
	 * Slot for a reference stored directly at index; setValue swaps it in place without touching
	 * parents or the modified mark.
	 */
	private class ElementRef implements EntrySlot {
		
		private int index;
		
		public ElementRef (int index) {
			this.index = index;
		}
		
		@Override
		public PdfReference getValue() {
			return (PdfReference) items.get (index);
		}
		
		@Override
		public void setValue (PdfReference ref) {
			items.set (index, ref);
		}
	}
	
	/**
	 * Yields a slot for each PdfReference found, descending into nested containers through their
	 * own entryIterator. For elements [ref, 5, [refA, refB], ref] it gives ElementRef(0), the
	 * slots for refA and refB, then ElementRef(3); other values are skipped.
	 */
	private class DeepIterator implements EntryIterator {
		
		/**
		 * Position of the element last examined; -1 before the first scan.
		 */
		private int index = -1;
		private EntryIterator sub;
		/**
		 * The slot already fetched for the next call to next(), or null once the scan has run out.
		 */
		private EntrySlot nextSlot;
		
		public DeepIterator () {
			// Fetches the first slot up front so that hasNext is correct before the first call to
			// next().
			advance ();
		}
		
		private void advance () {
			nextSlot = null;
			// depth first: entries of nested containers are returned in element order
			if (sub != null) {
				if (sub.hasNext()) {
					// return the next element from its subcontainer
					nextSlot = sub.next();
				} else {
					// subcontainer is exhausted -- get rid of the iterator
					sub = null;						
				}
			}
			if (sub == null) {
				// Scans forward until it finds a reference or a container that has at least one
				// entry; containers with no entries are passed over.
				while (++index < items.size()) {
					Object el = items.get (index);
					if (el instanceof PdfReference) {
						nextSlot = new ElementRef (index);
						break;
					} else if (el instanceof PdfContainer) {
						sub = ((PdfContainer)el).entryIterator();
						if (sub.hasNext()) {
							// return the first element from its subcontainer
							nextSlot = sub.next();
							break;
						}
						// this container has no entries -- move on to the next
						sub = null;
					}
				}
			}
		}
		
		@Override
		public EntrySlot next() {
			int rememberIndex = index;
			EntrySlot next = nextSlot;
			// Returns the slot fetched earlier and fetches the one after it, so nextSlot always
			// stays one step ahead.
			advance();
			if (next != null) {
				return next;
			}
			return new ElementRef (rememberIndex);
		}
		
		@Override
		public boolean hasNext() {
			// True while a fetched slot is waiting or the scan has not yet passed the end of the
			// list.
			return nextSlot != null || index < items.size();
		}
	}
	
	/**
	 * Walks only the top-level elements as they are stored, without resolving them or descending
	 * into containers.
	 */
	private class ValueIterator implements Iterator2 {

		Iterator iterator = items.iterator();

		@Override
		public PdfObject next() {
			return (PdfObject) iterator.next();
		}

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}
	}

	@Override
	public EntryIterator entryIterator() {
		return new DeepIterator ();
	}
	
	@Override
	public Iterator2 valueIterator() {
		return new ValueIterator ();
	}
	
	public int size() { 
		return items.size(); 
	}

	
}
