/*
 * Edits name trees of PdfDictionary nodes: a leaf's Names array alternates keys and values, an
 * inner node's Kids array lists children, and an optional Limits pair bounds the keys below a
 * node. findValue and removeEntry use Limits to skip subtrees, insertEntry descends by each kid's
 * upper limit to a sorted spot in a leaf, and collectNames copies one tree into another through
 * these, renaming clashing keys.
 */
package com.solvalio.android.pdf.output;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;

import java.util.Hashtable;

public class NameTree {
	public static final String NAMES_KEY = "Names";

	private static final String KIDS_KEY = "Kids";
	private static final String LIMITS_KEY = "Limits";
	
	/**
	 * Inserts every pair from node's subtree into root, trying key_0, key_1 and so on while
	 * findValue still finds the candidate. Example: with A and A_0 already in root, an incoming A
	 * is stored as A_1 and the result maps A to A_1. Only renamed keys enter the map, and a key
	 * renamed in several places keeps the last rename.
	 */
	public static Hashtable collectNames(PdfDictionary root, PdfDictionary node) throws PDFException {
		Hashtable renamedVals = new Hashtable();
		PdfArray names = (PdfArray) node.getResolved(NAMES_KEY);
		if (names != null) {
			// i + 1 < size drops an unpaired trailing key.
			for (int i = 0; i + 1 < names.size(); i += 2) {
				String key = ((PdfString) names.getObject(i)).getText();
				PdfObject value = names.getObject(i + 1);
				PdfString newKey = new PdfString(key);
				int sequence = 0;

				boolean encounteredDup = false;

				while (findValue(root, newKey) != null) {
					encounteredDup = true;
					newKey = new PdfString(key + "_" + sequence++);
				}

				insertEntry(root, newKey, value);
				if (encounteredDup) {
					renamedVals.put(key, newKey.stringValue());
				}
			}
		}

		PdfArray kids = (PdfArray) node.getResolved(KIDS_KEY);

		if (kids != null) {
			for (int i = 0; i < kids.size(); ++i) {
				renamedVals.putAll(collectNames(root, (PdfDictionary) kids.getObject(i)));
			}
		}
		
		return renamedVals;
	}
	
	/**
	 * A node with Names is searched as a leaf and its Kids are ignored; Kids are read only when
	 * Names is absent, and a node with neither yields null.
	 */
	public static PdfObject findValue(PdfDictionary node, PdfString key) throws PDFException {
		PdfArray limits = (PdfArray) node.getResolved(LIMITS_KEY);
		
		if (limits != null) {
			PdfString minKey = (PdfString)limits.getObject(0), 
			maxKey = (PdfString)limits.getObject(1);
			
			// Out-of-range keys return null without reading Names or Kids.
			if (key.compareTo(minKey) < 0 || key.compareTo(maxKey) > 0) {
				return null;
			}
		}
		
		PdfArray names = (PdfArray) node.getResolved(NAMES_KEY);
		if (names != null) {
			for (int i = 0; i < names.size(); i += 2) {
				PdfString thisName = (PdfString) names.getObject(i); 
				if (key.sameAs(thisName)) {
					return names.getObject(i + 1);
				}
			}
			
			return null;
		}
		
		PdfArray kids = (PdfArray) node.getResolved(KIDS_KEY);
		if (kids != null) {
			for (int i = 0; i < kids.size(); ++i) {
				PdfObject ret = findValue((PdfDictionary)kids.getObject(i), key);
				if (ret != null) {
					return ret;
				}
			}
			
			return null;
		}
		
		return null;
	}

	/**
	 * An equal key keeps its slot, a new key goes before the first larger one or at the end, and a
	 * node with neither array becomes a leaf with Limits [key, key]. Inner nodes pick the first
	 * kid whose upper limit is at least key, else the last kid; only the receiving leaf's Limits
	 * change.
	 */
	public static void insertEntry(PdfDictionary node, PdfString key, PdfObject value) throws PDFException {
		PdfArray names = (PdfArray) node.getResolved(NAMES_KEY);

		if (names != null) {
			for (int i = 0; i < names.size(); i += 2) {
				PdfString thisName = (PdfString) names.getObject(i); 
				
				if (key.compareTo(thisName) == 0) {
					// replace value.
					names.set(i, key);
					names.insertIndirect(i + 1, value);
					return;
				} else if (key.compareTo(thisName) < 0) {
					names.insert(key, i);
					names.insert(value, i + 1);
					// Only an insert at index 0 can lower the leaf's minimum.
					if (i == 0) {
						PdfArray limits = (PdfArray) node.getResolved(LIMITS_KEY);
						if (limits != null) {
							limits.set(0, key);
						}
					}
					return;
				}
			}
			names.add(key);
			names.addIndirect(value);
			PdfArray limits = (PdfArray) node.getResolved(LIMITS_KEY);
			if (limits != null) {
				limits.set(1, key);
			}
		} else {
			PdfArray kids = (PdfArray) node.getResolved(KIDS_KEY);
			if (kids != null) {
				for (int i = 0; i < kids.size(); ++i) {
					PdfDictionary kid = (PdfDictionary) kids.getObject(i);
					PdfArray limits = (PdfArray) kid.getResolved(LIMITS_KEY);
					// Every kid must carry Limits with its maximum at index 1.
					PdfString maxKey = (PdfString) limits.getObject(1);
					
					if (key.compareTo(maxKey) <= 0) {
						insertEntry(kid, key, value);
						return;
					}
				}
				
				insertEntry((PdfDictionary)kids.getObject(kids.size() - 1), key, value);
			} else {				
				PdfArray newNames = new PdfArray();
				node.put(NAMES_KEY, newNames);
				newNames.add(key);
				newNames.addIndirect(value);
				
				PdfArray newLimits = new PdfArray();
				newLimits.add(key);
				newLimits.add(key);
				node.put(LIMITS_KEY, newLimits);
			}
		}
	}
	
	/**
	 * Reports and removes in one step by passing the catalog's Names/JavaScript tree, both looked
	 * up case-insensitively, to removeXfaCheckScript; false if either is missing or not a
	 * dictionary.
	 */
	public static boolean hasXfaCheckScript(PdfDictionary catalog) throws PDFException{
		PdfObject namesObj = catalog.getResolvedIgnoreCase(NAMES_KEY);
		if(namesObj!=null && namesObj instanceof PdfDictionary){
			PdfDictionary namesDict = (PdfDictionary)namesObj;
			PdfObject js = namesDict.getResolvedIgnoreCase("JavaScript");
			if(js!=null && js instanceof PdfDictionary){
				return removeXfaCheckScript((PdfDictionary)js);
			}
		}
		return false;
	}
	
	/**
	 * Depth-first; stops at the first key that, lowercased, starts with !adbe and ends with
	 * xfacheck, deleting it and its value. Limits are neither checked nor updated.
	 */
	public static boolean removeXfaCheckScript(PdfDictionary node) throws PDFException {
		PdfArray names = (PdfArray) node.getResolved(NAMES_KEY);

		if (names != null) {
			for (int i = 0; i < names.size(); i += 2) {
				PdfObject key = names.getObject(i);
				if(key!=null){
					String keyValue = key.stringValue().toLowerCase(); 
				
					if (keyValue.startsWith("!adbe") && keyValue.endsWith("xfacheck")) {
						// Removing at i twice takes out the key, then the value that shifted into
						// its place.
						names.remove(i);
						names.remove(i);
						return true;
					}
				}
			}
			
			return false;
		} else {
			PdfArray kids = (PdfArray) node.getResolved(KIDS_KEY);
			if (kids != null) {
				for (int i = 0; i < kids.size(); ++i)
					if (removeXfaCheckScript((PdfDictionary)kids.getObject(i)))
						return true;
				
				return false;
			} else {				
				return false;
			}
		}
	}

	/**
	 * Follows findValue's search but deletes the matched pair; Limits stay as they were.
	 */
	public static boolean removeEntry(PdfDictionary node, PdfString key) throws PDFException{
		PdfArray limits = (PdfArray) node.getResolved(LIMITS_KEY);
		
		if (limits != null) {
			PdfString minKey = (PdfString)limits.getObject(0), 
			maxKey = (PdfString)limits.getObject(1);
			
			if (key.compareTo(minKey) < 0 || key.compareTo(maxKey) > 0) {
				return false;
			}
		}
		
		PdfArray names = (PdfArray) node.getResolved(NAMES_KEY);
		if (names != null) {
			for (int i = 0; i < names.size(); i += 2) {
				PdfString thisName = (PdfString) names.getObject(i); 
				if (key.sameAs(thisName)) {
					names.remove(i);
					names.remove(i);
					return true;
				}
			}
			
			return false;
		}
		
		PdfArray kids = (PdfArray) node.getResolved(KIDS_KEY);
		if (kids != null) {
			for (int i = 0; i < kids.size(); ++i) {
				if (removeEntry((PdfDictionary)kids.getObject(i), key)) {
					return true;
				}
			}
			
			return false;
		}
		
		return false;
	}

}
