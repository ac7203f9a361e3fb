package com.solvalio.android.pdf.output;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

/**
 * Cache holding its values through weak references, so the values can be
 * reclaimed by the garbage collector.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class WeakCache {
	// Entries are never removed; only the values can be reclaimed, leaving the key and an empty
	// reference.
	private Hashtable cache = new Hashtable();

	public Object get(Object key) {
		if (key != null) {
			WeakReference ref = (WeakReference)cache.get(key);
			if (ref != null) {
				// Returns null both for a missing key and for a reclaimed value.
				return ref.get();
			}
		}
		
		return null;
	}

	public void put(Object key, Object value) {
		cache.put(key, new WeakReference(value));
	}
}
