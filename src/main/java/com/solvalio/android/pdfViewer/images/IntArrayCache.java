/*
 * Maps int arrays to integers by content, in a size-bounded map kept in access order so that the
 * least recently used entry is evicted first. Keys are compared element by element.
 */
package com.solvalio.android.pdfViewer.images;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An LRU cache for arrays of integers.
 *
 */
public class IntArrayCache {
	private LruMap cache;
	
	public Integer get(int[] key) {
		return (Integer) cache.get(new IntArrayKey(key));
	}
	
	public void put(int[] key, int value) {
		int[] newKey = new int[key.length];
		// The key is copied so that later changes to the caller's array cannot alter a stored key.
		// get wraps its array without copying, because that wrapper lives only for the lookup.
		System.arraycopy(key, 0, newKey, 0, key.length);
		IntArrayKey cacheKey = new IntArrayKey(newKey);
		cache.put(cacheKey, new Integer(value));
	}
	
	private static class IntArrayKey {
		int[] values;
		
		public IntArrayKey(int[] values) {
			super();
			this.values = values;
		}

		public boolean equals(Object o) {
			IntArrayKey o2 = (IntArrayKey) o;

			return Arrays.equals(values, o2.values);
		}
		
		public int hashCode() {
			// XOR of all elements. Arrays holding the same values in any order share a hash, and
			// equals then tells them apart.
			int hash = values[0];

			for (int i = 1; i < values.length; ++i) {
				hash ^= values[i];
			}

			return hash;
		}
	}

	private static class LruMap extends LinkedHashMap {
		int capacity;

		public LruMap(int capacity) {
			// Passing true orders entries by access, so get moves an entry to the end and the
			// eldest entry is the least recently used.
			super(capacity, 0.75f, true);
			this.capacity = capacity;
		}

		protected boolean removeEldestEntry(Map.Entry eldest) {
			return size() >= capacity;
		}
	}

	public IntArrayCache(int capacity) {
		this.cache = new LruMap(capacity);
	}
}
