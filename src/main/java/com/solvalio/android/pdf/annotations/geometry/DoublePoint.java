package com.solvalio.android.pdf.annotations.geometry;

import java.io.Serializable;

/**
 * Point with double coordinates that adds distance measures to DoubleTuple.
 */
public class DoublePoint extends DoubleTuple implements Serializable {
	/** Default constructor */
	public DoublePoint() {
	}

	/**
	 * Constructor
	 * 
	 * @param x
	 * @param y
	 */
	public DoublePoint(double x, double y) {
		super(x, y);
	}

	/**
	 * Constructor
	 * 
	 * @param p
	 *            DoublePoint to copy
	 */
	public DoublePoint(DoublePoint p) {
		super(p);
	}

	/**
	 * Constructor
	 * 
	 * @param t
	 *            FloatTuple to copy
	 */
	public DoublePoint(FloatTuple t) {
		super(t);
	}

	/**
	 * Constructor
	 * 
	 * @param t
	 *            DoubleTuple to copy
	 */
	public DoublePoint(DoubleTuple t) {
		super(t);
	}

	/**
	 * Constructor
	 * 
	 * @param p
	 *            FloatPoint to copy
	 */
	public DoublePoint(FloatPoint p) {
		super(p);
	}

	/**
	 * Constructor
	 * 
	 * @param fa
	 *            double[] to copy
	 */
	public DoublePoint(double[] fa) {
		super(fa);
	}

	/**
	 * Compute the distance from this Point to Point p measured as the max
	 * component difference
	 * 
	 * @param p
	 *            DoublePoint to measure to
	 * @return distance from this to p
	 */
	public final double chebyshevDistance(DoublePoint p) {
		// From (0,0) to (3,4) this gives 4. Manhattan gives 7, distance 5 and squaredDistance 25.
		return Math.max(Math.abs(x - p.x), Math.abs(y - p.y));
	}

	/**
	 * Compute the distance from this Point to Point p measured as the sum of
	 * the component differences
	 * 
	 * @param p
	 *            DoublePoint to measure to
	 * @return distance from this to p
	 */
	public final double manhattanDistance(DoublePoint p) {
		return Math.abs(x - p.x) + Math.abs(y - p.y);
	}

	/**
	 * Compute the distance from this Point to Point p
	 * 
	 * @param p
	 *            DoublePoint to measure to
	 * @return distance from this to p
	 */
	public final double distance(DoublePoint p) {
		double dx = x - p.x;
		double dy = y - p.y;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Compute the square of the distance from this Point to Point p
	 * 
	 * @param p
	 *            DoublePoint to measure to
	 * @return square of the distance from this to p
	 */
	public final double squaredDistance(DoublePoint p) {
		// Skips the square root. It orders points the same way as distance, so it suits
		// comparisons.
		double dx = x - p.x;
		double dy = y - p.y;
		return dx * dx + dy * dy;
	}
}
