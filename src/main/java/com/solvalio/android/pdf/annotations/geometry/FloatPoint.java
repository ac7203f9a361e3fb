/*
 * Point type over FloatTuple, adding only a two-argument constructor.
 */
package com.solvalio.android.pdf.annotations.geometry;

/**
 * A point with float coordinates.
 */
public class FloatPoint extends FloatTuple {

	public FloatPoint(float x, float y) {
		super(x, y);
	}
}
