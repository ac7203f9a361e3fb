package com.solvalio.android.pdf.annotations.geometry;

import java.io.Serializable;

/**
 * Two-component double vector that mirrors FloatVector in double precision.
 */
public class DoubleVector extends DoubleTuple implements Serializable {

	/** Default constructor */
	public DoubleVector() {
	}

	/**
	 * Constructor used to explicitly set x and y
	 * 
	 * @param x
	 * @param y
	 */
	public DoubleVector(double x, double y) {
		super(x, y);
	}

	/**
	 * Constructor used to promote a FloatVector
	 * 
	 * @param v
	 *            FloatVector
	 */
	public DoubleVector(FloatVector v) {
		super(v);
	}

	/**
	 * Constructor used to copy a vector
	 * 
	 * @param v
	 *            DoubleVector to copy
	 */
	public DoubleVector(DoubleVector v) {
		super(v);
	}

	/**
	 * Constructor used to project a Tuple
	 * 
	 * @param t
	 *            FloatTuple to copy
	 */
	public DoubleVector(FloatTuple t) {
		super(t);
	}

	/**
	 * Constructor used to project a Tuple
	 * 
	 * @param t
	 *            DoubleTuple to copy
	 */
	public DoubleVector(DoubleTuple t) {
		super(t);
	}

	/**
	 * Constructor used to set x and y from a double[]
	 * 
	 * @param values
	 *            double[]
	 */
	public DoubleVector(double[] values) {
		super(values);
	}

	/**
	 * Set this DoubleVector to the normalized value of the passed in DoubleVector
	 * 
	 * @param v1
	 */
	public final void setNormalizedFrom(DoubleVector v1) {
		// A zero-length v1 divides by zero and leaves both components NaN. normalize behaves the
		// same.
		double len = 1.0 / Math.sqrt(v1.x * v1.x + v1.y * v1.y);
		x = v1.x * len;
		y = v1.y * len;
	}

	/**
	 * Compute the angle between this vector and vector v in radians
	 * 
	 * @param v
	 *            DoubleVector to measure angle to
	 * @return the angle between this and v in radians
	 */
	public final double angleTo(DoubleVector v) {
		double dot = this.dot(v);
		double divisor = this.length() * v.length();
		// A zero-length vector makes this NaN. The clamps below let NaN through, and acos returns
		// NaN.
		double ratio = dot / divisor;

		// Rounding can put the ratio slightly outside [-1, 1], where acos is NaN. For parallel
		// vectors it returns 0.
		if (ratio < -1.0) {
			ratio = -1.0;
		}
		if (ratio > 1.0) {
			ratio = 1.0;
		}

		return Math.acos(ratio);
	}

	/**
	 * Compute the dot product of this DoubleVector and DoubleVector v
	 * 
	 * @param v
	 *            DoubleVector to dot this
	 * @return dot product of this and v
	 */
	public final double dot(DoubleVector v) {
		return x * v.x + y * v.y;
	}

	/**
	 * Compute the squared length of this vector
	 * 
	 * @return squared length of this vector
	 */
	public final double lengthSquared() {
		return x * x + y * y;
	}

	/**
	 * Compute the length of this vector
	 * 
	 * @return the length of this vector
	 */
	public final double length() {
		return Math.sqrt(x * x + y * y);
	}

	/**
	 * Normalize this vector
	 */
	public final void normalize() {
		double len = 1.0 / Math.sqrt(x * x + y * y);
		x *= len;
		y *= len;
	}

}
