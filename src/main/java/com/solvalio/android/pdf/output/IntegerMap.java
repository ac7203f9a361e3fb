/*
 * Maps int keys to int values over a Hashtable, boxing on each call. get returns -1 for a missing
 * key, so a stored -1 looks the same as an absent one.
 */
package com.solvalio.android.pdf.output;

import java.util.Hashtable;

public class IntegerMap {
	private Hashtable map;

	public IntegerMap() {
		map = new Hashtable();
	}

	public int get(int objNum) {
		Integer val = (Integer)map.get(new Integer(objNum));

		if (val != null)
			return val.intValue();
		return -1;
	}

	public void put(int key, int value) {
		map.put(new Integer(key), new Integer(value));
	}

	/**
	 * Hashtable rejects a null value with a NullPointerException.
	 */
	public void putInteger(int key, Integer value) {
		map.put(new Integer(key), value);
		
	}

	public void putIntegerKey(Integer key, int value) {
		map.put(key, new Integer(value));		
	}
}
