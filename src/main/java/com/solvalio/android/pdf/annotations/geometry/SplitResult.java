/*
 * Mutable holder through which a split index is returned from a curve fit.
 */
package com.solvalio.android.pdf.annotations.geometry;

/**
 * Holds the index of the point at which a curve fit is split.
 */
public class SplitResult {

	/**
	 * Starts at 0 until setIndex is called.
	 */
	private int index;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
