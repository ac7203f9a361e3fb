package com.solvalio.android.pdf.annotations.geometry;

import java.io.Serializable;

/**
 * Two-component float vector with length, dot product, angle and normalization.
 */
public class FloatVector extends FloatTuple implements Serializable {

	/** Default constructor */
	public FloatVector() {
	}

	/**
	 * Constructor used to explicitly set x and y
	 * 
	 * @param x
	 * @param y
	 */
	public FloatVector(float x, float y) {
		super(x, y);
	}

	/**
	 * Constructor used to copy from another FloatVector. Used to translate
	 * vectors
	 * 
	 * @param v
	 *            FloatVector to copy
	 */
	public FloatVector(FloatVector v) {
		super(v);
	}

	/**
	 * Constructor used to promote a DoubleVector
	 * 
	 * @param v
	 *            DoubleVector
	 */
	public FloatVector(DoubleVector v) {
		super(v);
	}

	/**
	 * Constructor used to project a Tuple. Could be used to translate vectors
	 * 
	 * @param t
	 *            FloatTuple to copy
	 */
	public FloatVector(FloatTuple t) {
		super(t);
	}

	/**
	 * Constructor used to project a Tuple. Could be used to translate vectors
	 * 
	 * @param t
	 *            DoubleTuple to project
	 */
	public FloatVector(DoubleTuple t) {
		super(t);
	}

	/**
	 * Constructor used to set x and y from a float[]
	 * 
	 * @param values
	 *            float[]
	 */
	public FloatVector(float[] values) {
		super(values);
	}

	/**
	 * Compute the dot product of this FloatVector and FloatVector v
	 * 
	 * @param v
	 *            FloatVector to dot this
	 * @return dot product of this and v
	 */
	public final float dot(FloatVector v) {
		return x * v.x + y * v.y;
	}

	/**
	 * Set this FloatVector to the normalized value of the passed in FloatVector
	 * 
	 * @param v1
	 *            normalize this vector
	 */
	public final void setNormalizedFrom(FloatVector v1) {
		// A zero-length v1 gives 1/0 = Infinity, which leaves both components NaN. normalize
		// behaves the same.
		float len = (float) (1.0 / Math.sqrt(v1.x * v1.x + v1.y * v1.y));
		x = v1.x * len;
		y = v1.y * len;
	}

	/**
	 * Compute the angle between this vector and vector v in radians
	 * 
	 * @param v
	 *            FloatVector to measure angle to
	 * @return the angle between this and v in radians
	 */
	public final float angleTo(FloatVector v) {
		float dot = this.dot(v);
		float divisor = this.length() * v.length();
		// Float division, then widened. A zero-length vector gives NaN, which both clamps let
		// through, so acos returns NaN.
		double ratio = dot / divisor;

		// Rounding can push the ratio just past ±1, where acos would return NaN.
		if (ratio < -1.0) {
			ratio = -1.0;
		}
		if (ratio > 1.0) {
			ratio = 1.0;
		}

		return (float) Math.acos(ratio);
	}

	/**
	 * Compute the length of this vector
	 * 
	 * @return the length of this vector
	 */
	public final float length() {
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Normalize this vector
	 */
	public final void normalize() {
		float len = (float) (1.0 / Math.sqrt(x * x + y * y));
		x *= len;
		y *= len;
	}

	/**
	 * Compute the squared length of this vector
	 * 
	 * @return squared length of this vector
	 */
	public final float lengthSquared() {
		return x * x + y * y;
	}

}
