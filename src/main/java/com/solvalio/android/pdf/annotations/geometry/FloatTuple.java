/*
 * Mutable, serializable pair of float coordinates whose negate, subtract and scaleAdd change the
 * tuple in place; it can be built from an array, a FloatTuple or a DoubleTuple.
 */
package com.solvalio.android.pdf.annotations.geometry;

import java.io.Serializable;

/**
 * A pair of float coordinates; the base of {@link FloatPoint} and {@link FloatVector}.
 */
public class FloatTuple implements Serializable {

	public float x;
	public float y;

	public FloatTuple() {
	}

	public FloatTuple(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public FloatTuple(float[] values) {
		// Only the first two entries are read; a shorter array throws
		// ArrayIndexOutOfBoundsException.
		this(values[0], values[1]);
	}

	public FloatTuple(FloatTuple t) {
		this(t.x, t.y);
	}

	public FloatTuple(DoubleTuple t) {
		// The double values are narrowed to float, which can lose precision.
		this((float) t.x, (float) t.y);
	}

	public final void negate() {
		x = -x;
		y = -y;
	}

	public final void subtract(FloatTuple t) {
		x -= t.x;
		y -= t.y;
	}

	/**
	 * Sets this tuple to s * this + t.
	 */
	public final void scaleAdd(float s, FloatTuple t) {
		// Example: (1, 2) with s = 3 and t = (4, 5) becomes (7, 11).
		x = s * x + t.x;
		y = s * y + t.y;
	}
}
