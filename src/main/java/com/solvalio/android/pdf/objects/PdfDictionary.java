/*
 * Stores a PDF dictionary in two Hashtables over the same values: entries keeps each key as given,
 * and lowerCaseEntries keys them by lower-cased name for the case-insensitive lookups. put,
 * remove, removeIgnoreCase, resolveInto and DictSlot.setValue update both tables together, and put
 * also makes this dictionary the parent of any container value. On top of that sit shallow and
 * deep copying, merging one dictionary into another, writing as "<< /Key value >>", decrypting
 * every value, and an entry iterator that lets callers swap references in place, including those
 * in nested containers.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.security.PDFDecryptor;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.output.NumberParser;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class PdfDictionary extends PdfContainer {

	/**
	 * When false, writeTo passes a null decryptor to every value, so nested values are written
	 * unencrypted; it starts as true.
	 */
	private boolean useContext = true;
	/**
	 * Exact-key table; writing, sameAs, size, iteration and debug output all enumerate this one.
	 */
	protected Hashtable entries;
	/**
	 * Same values keyed by key.toLowerCase(); if two keys differ only in case, this table holds
	 * whichever was stored last, while entries keeps both.
	 */
	protected Hashtable lowerCaseEntries;

	/**
	 * Decrypts every entry except Contents. Contents is compared by identity with its resolved
	 * value, so Contents stored as a reference is still decrypted.
	 */
	private void writeNonContentEntries(PDFDecryptor decryptor, int objectNum, int generation) throws PDFException {
		PdfObject contents = getResolvedIgnoreCase("Contents");

		Enumeration entryEnum = entries.elements();
		while (entryEnum.hasMoreElements()) {
			PdfObject entry = (PdfObject) entryEnum.nextElement();
			// The check is by identity, so any other key holding the very same object as Contents
			// is skipped as well.
			if (entry == contents) {
				continue;
			}
			// Each value decrypts itself with the number and generation of the enclosing indirect
			// object.
			entry.decrypt(decryptor, objectNum, generation);
		}
	}

	@Override
	public DebugNode debugNode(String key) throws PDFException {
		// Builds a DICT node with one child per entry; values whose debugNode returns null, such
		// as keywords or PdfNumber2, add no child.
		DebugNode dn = newDictNode();
		dn.put("KEY", (Object) key);

		Enumeration entryEnum = getKeys();
		while (entryEnum.hasMoreElements()) {
			String k = (String) entryEnum.nextElement();
			// Resolved, so a child shows the object a reference points to rather than the
			// reference.
			PdfObject value = getResolvedIgnoreCase(k);
			DebugNode entryNode = value == null ? null : value.debugNode(k);
			if (entryNode != null) {
				dn.addChild(entryNode);
			}
		}
		return dn;
	}

	public PdfDictionary() {
		this.entries = new Hashtable();
		this.lowerCaseEntries = new Hashtable();
	}

	/**
	 * d becomes the entries table itself; only the lower-case view is built here, so later changes
	 * made directly to d do not reach it.
	 */
	public PdfDictionary(Hashtable d) {
		this.entries = d;
		this.lowerCaseEntries = new Hashtable();
		Enumeration keys = d.keys();
		while (keys.hasMoreElements()) {
			String k = (String) keys.nextElement();
			lowerCaseEntries.put(k.toLowerCase(), d.get(k));
		}
	}

	@Override
	public PdfResolvable copyWith(Hashtable copies) throws PDFException {
		// An empty type means no key is removed before the values are resolved.
		return copyWithPrefix(copies, "");
	}

	/**
	 * Both tables receive the value, and invalidate runs after every change.
	 */
	public void put(String name, PdfObject p) {
		lowerCaseEntries.put(name.toLowerCase(), p);
		entries.put(name, p);
		if (p instanceof PdfContainer) {
			PdfContainer c = (PdfContainer) p;
			// With debug flags on, storing a container that already belongs to another parent
			// throws; otherwise its parent is simply replaced by this dictionary.
			if (DebugFlags.isEnabled() && c.getParent() != null && c.getParent() != this) {
				throw new RuntimeException();
			}
			c.setParent(this);
		}
		invalidate();
	}

	public void remove(String name) {
		// Removes by exact key only; the lower-case entry is dropped only if it still holds this
		// same object, so a value stored under a key that differs only in case stays reachable.
		PdfObject p = (PdfObject) entries.remove(name);
		// Keep the case-insensitive view in step with the entries
		if (p != null && lowerCaseEntries.get(name.toLowerCase()) == p) {
			lowerCaseEntries.remove(name.toLowerCase());
		}
		if (p instanceof PdfContainer) {
			((PdfContainer) p).setParent(null);
		}
		invalidate();
	}

	/**
	 * Drops the lower-case entry and at most one key of entries, the first for which
	 * NumberParser.namesMatch holds; the detached value is the one taken from the lower-case
	 * table.
	 */
	public void removeIgnoreCase(String name) {
		PdfObject p = (PdfObject) lowerCaseEntries.remove(name.toLowerCase());
		Enumeration keys = entries.keys();
		while (keys.hasMoreElements()) {
			String k = (String) keys.nextElement();
			if (NumberParser.namesMatch(k, name)) {
				entries.remove(k);
				break;
			}
		}
		if (p instanceof PdfContainer) {
			((PdfContainer) p).setParent(null);
		}
		invalidate();
	}

	@Override
	public PdfResolvable copyWithPrefix(Hashtable copies, String newType) throws PDFException {
		// Works on a shallow copy, so this dictionary's own tables are not replaced.
		PdfDictionary copy = (PdfDictionary) copy();
		copy.updateFrom(copies, newType);
		return copy;
	}

	public PdfReference putReference(String key, PdfObject p) throws PDFException {
		// Wraps p in a reference created for this dictionary, stores the reference under key and
		// hands it back.
		PdfReference ref = PdfReference.create(this, p);
		put(key, ref);
		return ref;
	}

	@Override
	public void resolveInto(Hashtable copies) throws PDFException {
		updateFrom(copies, ""); //$NON-NLS-1$
	}

	@Override
	public void resolveInto(Hashtable copies, String newType) throws PDFException {

		// A null or empty type removes nothing; otherwise the key with that name is removed first.
		if (!NumberParser.isNullOrEmpty((Object) newType)) {
			removeIgnoreCase(newType);
		}
		Enumeration e = entries.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			PdfObject value = (PdfObject) entries.get(key);
			// Each resolvable value is replaced by its copy; copied containers are re-parented
			// here, and copied dictionaries lose their /P entry. The tables are written directly,
			// so put's parent check and invalidate are not run.
			if (value instanceof PdfResolvable) {
				PdfResolvable copied = ((PdfResolvable) value).copyWithPrefix(copies, newType);
				if (copied instanceof PdfContainer) {
					((PdfContainer) copied).setParent(this);
					if (copied instanceof PdfDictionary) {
						((PdfDictionary) copied).removeIgnoreCase("P");
					}
				}
				// A null copy leaves the original value in place.
				if (copied != null) {
					entries.put(key, copied);
					lowerCaseEntries.put(key.toLowerCase(), copied);
				}
			}
		}

	}

	protected DebugNode newDictNode() {
		return new DebugNode("DICT");
	}

	public static PdfObject merge(PdfObject dest, PdfObject source) throws PDFException {
		// A fresh table per call, so visits recorded by one merge do not affect the next.
		Hashtable copies = new Hashtable();
		return mergeInto(dest, source, copies);
	}

	/**
	 * Returns source when dest is null and dest when source is null; for two dictionaries it adds
	 * each source key missing from dest and recurses where both have one. For example, dest {A 1}
	 * and source {A 2, B 3} give {A 1, B 3}: the recursion on the two numbers changes nothing.
	 */
	private static PdfObject mergeInto(PdfObject dest, PdfObject source, Hashtable copies) throws PDFException {
		if (dest == null && source != null) {
			return source;
		} else if (source == null) {
			return dest;
		}
		if (dest instanceof PdfDictionary && source instanceof PdfDictionary) {
			PdfDictionary dict = (PdfDictionary) dest;
			PdfDictionary otherDict = (PdfDictionary) source;
			Enumeration otherKeys = otherDict.getKeys();
			while (otherKeys.hasMoreElements()) {
				String key = NumberParser.asString(otherKeys.nextElement());
				PdfObject existingValue = dict.getResolvedIgnoreCase(key);
				PdfObject dupValue = null;
				if (existingValue != null) {
					dupValue = (PdfObject) copies.get(existingValue);
				}
				// A dest value already in copies has been visited, so it is not merged again; this
				// stops the recursion when containers are shared or refer back to each other.
				if (dupValue != null) {
					continue;
				} else if (existingValue == null) {
					PdfObject newValue = otherDict.getIgnoreCase(key);
					if (newValue instanceof PdfDictionary) {
						// New dictionaries and arrays are shallow copies, so dest does not take
						// over source's own container objects.
						newValue = ((PdfDictionary) newValue).copy();
					} else if (newValue instanceof PdfArray) {
						newValue = ((PdfArray) newValue).copy();
					}
					copies.put(newValue, newValue);
					dict.put(key, newValue);
				} else {
					copies.put(existingValue, existingValue);
					mergeInto(existingValue, otherDict.getResolvedIgnoreCase(key), copies);
				}
			}
		}
		return dest;
	}

	/**
	 * Adds every key of sourceDict that this dictionary lacks and merges nested dictionaries that
	 * both have; existing values that are not dictionaries are kept unchanged. A null sourceDict
	 * is ignored.
	 */
	public void mergeFrom(PdfDictionary sourceDict, Hashtable dupes) throws PDFException {
		if (sourceDict == null) {
			return;
		}
		Enumeration keys = sourceDict.entries.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			PdfObject dest = getResolvedIgnoreCase(key);
			if (dest == null) {
				PdfObject value = sourceDict.getResolved(key);
				PdfObject destRef = sourceDict.getIgnoreCase(key);
				// Copied dictionaries and arrays are updated from dupes so their nested values
				// point at the already-made copies.
				if (value instanceof PdfDictionary) {
					value = ((PdfDictionary) value).copy();
					((PdfDictionary) value).updateFrom(dupes);
				} else if (value instanceof PdfArray) {
					value = ((PdfArray) value).copy();
					((PdfArray) value).updateFrom(dupes);
				}
				// A value that the source held through a reference is stored here as a new
				// reference; a direct value first has its references resolved when a document is
				// attached.
				if (destRef instanceof PdfReference) {
					putReference(key, value);
				} else {
					if (value instanceof PdfResolvable && getDocument() != null) {
						getDocument().resolveRefs(value, dupes);
					}
					put(key, value);
				}
			} else if (dest instanceof PdfDictionary) {
				PdfObject source = sourceDict.getResolved(key);
				if (source instanceof PdfDictionary) {
					((PdfDictionary) dest).mergeFrom((PdfDictionary) source, dupes);
				}
			}
		}
		invalidate();
	}

	@Override
	public void writeTo(CountingOutputStream output, PDFDecryptor decryptor, int objectNum, int generation) throws IOException,
			PDFException {
		// For example, a dictionary {Type /Page} is written as "<<", "/Type /Page" and ">>", one
		// per line; keys follow Hashtable order, not insertion order.
		output.writeString("<<\n");
		if (!useContext) {
			decryptor = null;
		}
		Enumeration keys = entries.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			PdfObject outValue = (PdfObject) entries.get(key);
			// Values that resolve to null are left out, so no key is written without a value.
			if (outValue.resolve() == null) {
				continue;
			}
			PdfName.writeEscaped(output, key);
			output.write(' ');
			// The original value is written, so a reference is written as a reference, not as its
			// target.
			outValue.writeTo(output, decryptor, objectNum, generation);
			output.writeString("\n");
		}
		output.writeString(">>");
	}

	@Override
	public void decrypt(PDFDecryptor decryptor, int objectNum, int generation) throws PDFException {
		PdfObject type = getResolvedIgnoreCase("Type");
		// matches goes through NumberParser.namesMatch for names.
		if (type != null && type.matches("Sig")) {
			// Signature dictionaries leave their Contents entry untouched
			writeNonContentEntries(decryptor, objectNum, generation);
		} else {
			Enumeration entryEnum = entries.elements();
			while (entryEnum.hasMoreElements()) {
				PdfObject entry = (PdfObject) entryEnum.nextElement();
				entry.decrypt(decryptor, objectNum, generation);
			}
		}
	}

	public void setUseContext(boolean useContext) {
		this.useContext = useContext;
	}

	@Override
	public boolean sameAs(PdfObject other) throws PDFException {
		// Keys are compared exactly and values unresolved; equal sizes plus every key found in
		// other means both have the same key set.
		if (other instanceof PdfDictionary) {
			PdfDictionary dict = (PdfDictionary) other;
			if (entries.size() != dict.entries.size()) {
				return false;
			}
			Enumeration keys = entries.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				PdfObject value = (PdfObject) entries.get(key);
				PdfObject matchingValue = (PdfObject) dict.entries.get(key);
				if (matchingValue == null || !value.sameAs(matchingValue)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public PdfContainer deepCopy() {
		// put sets the copy as parent of each deep-copied container.
		PdfDictionary copy = (PdfDictionary) copy();
		copy.copyNestedContainers();
		return copy;
	}

	@Override
	public PdfObject copy() {

		// The new tables share their values with this dictionary, so nested containers still name
		// the original as parent until deepCopy replaces them.
		PdfDictionary dict = new PdfDictionary();
		dict.parent = null;
		dict.entries = new Hashtable(entries);
		dict.lowerCaseEntries = new Hashtable(lowerCaseEntries);
		return dict;
	}

	private void copyNestedContainers() {
		Enumeration keys = entries.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			PdfObject value = (PdfObject) entries.get(key);
			if (value instanceof PdfContainer) {
				// Replacing the value of an existing key does not change the key set being
				// enumerated.
				put(key, ((PdfContainer) value).deepCopy());
			}
		}
	}

	/**
	 * Returns the stored value unresolved; a reference stays a reference.
	 */
	public PdfObject getIgnoreCase(String key) {
		return (PdfObject) lowerCaseEntries.get(key.toLowerCase());
	}

	public boolean containsIgnoreCase(String key) {
		// Hashtable holds no null values, so this is true exactly when some key matches ignoring
		// case.
		return lowerCaseEntries.get(key.toLowerCase()) != null;
	}

	/**
	 * Missing keys and values that are not strings both give null.
	 */
	public String getString(String key) throws PDFException {
		PdfObject s = getResolvedIgnoreCase(key);
		if (s == null || !(s instanceof PdfString)) {
			return null;
		}

		return ((PdfString) s).getText();
	}

	/**
	 * Case-insensitive and resolved; getResolved is the exact-key form and getRaw skips resolving.
	 */
	public PdfObject getResolvedIgnoreCase(String key) throws PDFException {
		PdfObject p = (PdfObject) lowerCaseEntries.get(key.toLowerCase());
		if (p != null) {
			p = p.resolve();
		}
		return p;
	}

	public PdfObject getResolved(String key) throws PDFException {
		PdfObject p = (PdfObject) entries.get(key);
		if (p != null) {
			p = p.resolve();
		}
		return p;
	}

	public PdfObject getRaw(String key) {
		return (PdfObject) entries.get(key);
	}

	@Override
	public Iterator2 valueIterator() {
		return new DictValueIterator();
	}

	@Override
	public EntryIterator entryIterator() {
		return new DictEntryIterator();
	}

	public Enumeration getValues() {
		return entries.elements();
	}

	public Enumeration getKeys() {
		return entries.keys();
	}

	/**
	 * Past the end, next throws as Enumeration.nextElement does.
	 */
	private class DictValueIterator implements Iterator2 {
		Enumeration e;

		public DictValueIterator() {
			e = getValues();
		}

		@Override
		public boolean hasNext() {
			return e.hasMoreElements();
		}

		@Override
		public PdfObject next() {
			return (PdfObject) e.nextElement();
		}
	}

	// Walks the references held directly by this dictionary and, recursively, by its nested containers
	private class DictEntryIterator implements EntryIterator {
		/**
		 * A slot taken from a nested container's iterator, waiting to be returned.
		 */
		private EntrySlot currentSlot;
		/**
		 * The iterator of the nested container now being walked.
		 */
		private EntryIterator currentIterator;
		/**
		 * The key of a reference held directly here, waiting to be returned as a DictSlot.
		 */
		private String currentKey;
		private Enumeration keys;

		/**
		 * Looks ahead once, so hasNext is correct before the first call to next.
		 */
		public DictEntryIterator() {
			keys = entries.keys();
			advance();
		}

		/**
		 * First drains the nested iterator; once it is empty, scans the remaining keys for a
		 * reference, or for a container that has at least one slot. Other values, and containers
		 * with no slots, are passed over.
		 */
		private void advance() {
			currentKey = null;
			currentSlot = null;
			if (currentIterator != null) {
				if (currentIterator.hasNext()) {
					currentSlot = currentIterator.next();
				} else {
					currentIterator = null;
				}
			}

			if (currentIterator == null) {
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					Object obj = entries.get(key);
					if (obj instanceof PdfReference) {
						currentKey = key;
						break;
					} else if (obj instanceof PdfContainer) {
						currentIterator = ((PdfContainer) obj).entryIterator();
						if (currentIterator.hasNext()) {
							currentSlot = currentIterator.next();
							break;
						}
					}
				}
			}
		}

		@Override
		public EntrySlot next() {
			// Returns the item found by the last look-ahead, then looks ahead again; called past
			// the end it returns a DictSlot with a null key.
			String localKey = currentKey;
			EntrySlot localSlot = currentSlot;
			advance();
			return localSlot != null ? localSlot : new DictSlot(localKey);
		}

		@Override
		public boolean hasNext() {
			// True while either a key or a nested slot is waiting.
			return currentKey != null || currentSlot != null;
		}
	}

	/**
	 * Writes to both tables directly, so replacing a reference neither re-parents nor invalidates.
	 */
	private class DictSlot implements EntrySlot {
		private String key;

		@Override
		public PdfReference getValue() {
			return (PdfReference) entries.get(key);
		}

		@Override
		public void setValue(PdfReference value) {
			entries.put(key, value);
			lowerCaseEntries.put(key.toLowerCase(), value);
		}

		public DictSlot(String key) {
			this.key = key;
		}
	}

	/**
	 * Counts the keys of entries, so keys differing only in case count separately.
	 */
	public int size() {
		return entries.size();
	}
}
