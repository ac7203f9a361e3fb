/*
 * An identity table mapping each 8-bit sample value 0..255 to itself, filled once when the class
 * loads.
 */
package com.solvalio.android.pdfViewer.images;

/**
 * Sample lookup tables.
 */
public class Palettes {

	/**
	 * Maps each 8-bit sample to itself.
	 */
	public static final int[] GRAY_8BIT = new int[256];

	static {
		for (int i = 0; i < GRAY_8BIT.length; i++)
			GRAY_8BIT[i] = i;
	}
}
