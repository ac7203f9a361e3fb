/*
 * Mutable, serializable pair of double coordinates with in-place set, add and scale that change
 * this object, and constructors that copy from an array, another tuple or a FloatTuple.
 */
package com.solvalio.android.pdf.annotations.geometry;

import java.io.Serializable;

/**
 * A pair of double coordinates; the base of {@link DoublePoint} and {@link DoubleVector}.
 */
public class DoubleTuple implements Serializable {

	public double x;
	public double y;

	public DoubleTuple() {
	}

	public DoubleTuple(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public DoubleTuple(double[] values) {
		// Only the first two entries are read; an array shorter than two throws
		// ArrayIndexOutOfBoundsException.
		this(values[0], values[1]);
	}

	public DoubleTuple(DoubleTuple t) {
		this(t.x, t.y);
	}

	/**
	 * Float values widen to double without loss.
	 */
	public DoubleTuple(FloatTuple t) {
		this(t.x, t.y);
	}

	public final void set(DoubleTuple t) {
		x = t.x;
		y = t.y;
	}

	public final void add(DoubleTuple t) {
		x += t.x;
		y += t.y;
	}

	public final void scale(double s) {
		x *= s;
		y *= s;
	}
}
