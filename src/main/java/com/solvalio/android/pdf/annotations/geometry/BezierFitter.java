package com.solvalio.android.pdf.annotations.geometry;

import android.graphics.PointF;

import java.util.LinkedList;
import java.util.List;

/**
 * Approximates a point sequence with cubic Beziers. It fits one cubic per run and splits the run
 * at its worst point until every point is close enough.
 */
public class BezierFitter {

	private static final double TOLERANCE = 0.000001;

	/**
	 * Rows allocated for A in every estimateControlPoints call. A run of more than this many
	 * points throws ArrayIndexOutOfBoundsException.
	 */
	private static final int MAX_SAMPLES = 10000;

	/**
	 * Interface to mark curve segments.
	 * 
	 */
	public static interface CurveSegment {

		/**
		 * Get the initial point of the segment.
		 * 
		 * @return PointF with the initial point of the segment.
		 */
		public PointF getStart();

		/**
		 * Get the final point in the segment.
		 * 
		 * @return PointF with the final point in the segment.
		 */
		public PointF getEnd();

		/**
		 * Get the points defining the segment.
		 * 
		 * @return Array of PointF objects defining the segment.
		 */
		public PointF[] getPoints();

	}

	/**
	 * Encapsulates a cubic bezier curve
	 * 
	 */
	public static class CubicBezier implements CurveSegment {

		/**
		 * The constructor copies its points, so later changes to the caller's PointF objects do
		 * not move this curve.
		 */
		public PointF start;
		public PointF end;
		public PointF control1;
		public PointF control2;

		/**
		 * Constructor.
		 * 
		 * @param start
		 *            Initial point defining the cubic bezier segment.
		 * @param control1
		 *            First control point defining the cubic bezier segment.
		 * @param control2
		 *            Second control point defining the cubic bezier segment.
		 * @param end
		 *            Finale point defining the cubic bezier segment.
		 */
		public CubicBezier(PointF start, PointF control1, PointF control2, PointF end) {
			// Create copies of the points.
			this.start = new PointF(start.x, start.y);
			this.end = new PointF(end.x, end.y);
			this.control1 = new PointF(control1.x, control1.y);
			this.control2 = new PointF(control2.x, control2.y);
		}

		@Override
		public PointF getEnd() {
			return end;
		}

		@Override
		public PointF[] getPoints() {
			return new PointF[] { start, control1, control2, end };
		}

		@Override
		public PointF getStart() {
			return start;
		}

	}

	/**
	 * Encapsulates a line segment
	 * 
	 */
	public static class LineSegment implements CurveSegment {

		PointF start;
		PointF end;

		/**
		 * Constructor.
		 * 
		 * @param start
		 *            Initial point defining the line segment.
		 * @param end
		 *            Final point defining the line segment.
		 */
		public LineSegment(PointF start, PointF end) {
			// Stores the given references without copying.
			this.start = start;
			this.end = end;
		}

		@Override
		public PointF getEnd() {
			return end;
		}

		@Override
		public PointF[] getPoints() {
			return new PointF[] { start, end };
		}

		@Override
		public PointF getStart() {
			return start;
		}

	}

	/**
	 * Static class used to encapsulate points and other information needed on
	 * some of the steps.
	 * 
	 */
	public static class ControlPoint extends PointF {

		private static final long serialVersionUID = -1482403817370130793L;

		/**
		 * Constructor.
		 * 
		 * @param x
		 *            x coordinate of the control point.
		 * @param y
		 *            y coordinate of the control point.
		 */
		public ControlPoint(double x, double y) {
			super((float) x, (float) y);
		}

		/**
		 * Get a copy of this point used mostly for calculation purposes.
		 * 
		 * @return FloatTuple copy of this point.
		 */
		public FloatTuple getPointF() {
			return getPointF(this);
		}

		/**
		 * Constructor.
		 * 
		 * @param pF
		 *            PointF object defining the point.
		 */
		public ControlPoint(PointF pF) {
			super(pF.x, pF.y);
		}

		/**
		 * Get a copy of the given point used mostly for calculation purposes.
		 * 
		 * @return FloatTuple copy of this point.
		 */
		public static FloatTuple getPointF(PointF point) {
			return new FloatPoint(point.x, point.y);
		}

		/**
		 * Constructor.
		 * 
		 * @param p
		 *            FloatTuple defining the control point.
		 */
		public ControlPoint(FloatTuple p) {
			super(p.x, p.y);
		}

		/**
		 * Multiply the control point by a scalar. Note, it does not change the
		 * point copy and returns a new point with the new product.
		 * 
		 * @param scalar
		 *            the scalar to multiply the point coordinates by.
		 * @return the new control point with the scalar multiplied
		 *         coordinates.
		 */
		public ControlPoint scale(double scalar) {
			return new ControlPoint(x * scalar, y * scalar);
		}

		/**
		 * Add a scaled point to this one.
		 * 
		 * @param scalar
		 *            scalar to scale this point by
		 * @param p
		 *            PointF to add to the scaled coordinates
		 * @return this control point scaled and added
		 */
		public ControlPoint scaleAdd(double scalar, PointF p) {
			return new ControlPoint(x * scalar + p.x, y * scalar + p.y);
		}

		/**
		 * Substract point p to this point. Note that it does not change the
		 * point itself and returns a new point copy.
		 * 
		 * @param p
		 *            the point to substract to this one.
		 * @return copy of this point with point p substracted from it.
		 */
		public ControlPoint substract(PointF p) {
			return new ControlPoint(this.x - p.x, this.y - p.y);
		}
	}

	/**
	 * This function fits a set of points to cubic bezier curve segments.
	 * 
	 * @param points
	 *            Array of PointF objects to fit into the cubic bezier curve
	 *            segments.
	 * @param error
	 *            Double defining the maximum allowed error that the cubic
	 *            bezier curves will use to approximate the given point set.
	 * @return List of CurveSegment objects.
	 */
	public static List fitCurve(PointF[] points, double error) {
		// Needs at least two points, since the tangents read points[1] and points[last - 1]. Equal
		// neighbouring points make a tangent NaN.
		int last = points.length - 1; /* Index to last point */

		/* Unit tangent vectors at endpoints */

		FloatVector tHat1 = computeStartTangent(points, 0);
		// Points from the last point back toward its predecessor, into the curve. The split
		// tangent uses the same convention.
		FloatVector tHat2 = computeEndTangent(points, last);

		// Segments arrive left to right because the left half is always fitted first.
		LinkedList result = new LinkedList();
		fitRecursive(points, 0, last, tHat1, tHat2, error, result);
		return result;
	}

	/**
	 * This function fits a set of points to cubic bezier curve.
	 * 
	 * @param points
	 *            Array of arrays of double defining the points to fit into the
	 *            cubic bezier curve. This array of arrays is expected to have
	 *            the same format as the points in the paths described by
	 *            segments.
	 * @param error
	 *            Double defining the maximum allowed error that the cubic
	 *            bezier curves will use to approximate the given point set.
	 * @return List of CurveSegment objects.
	 */
	public static List fitCurve(double[][] points, double error) {

		PointF[] pointsF = new PointF[points.length];
		for (int i = 0; i < points.length; i++) {
			// Each inner array needs at least two entries; only [0] and [1] are read.
			pointsF[i] = new PointF((float) points[i][0], (float) points[i][1]);
		}

		return fitCurve(pointsF, error);
	}

	/**
	 * Fit a Bezier curve to a (sub)set of digitized points
	 * 
	 * @param d
	 *            Array of digitized points
	 * @param first
	 *            Index of first point in subset.
	 * @param last
	 *            Index of last point in subset.
	 * @param tHat1
	 *            Unit tangent vector at start point.
	 * @param tHat2
	 *            Unit tangent vector at end point.
	 * @param error
	 *            User-defined error.
	 * @param result
	 *            List of CubicBezier objects that contains the approximated
	 *            curve for the points.
	 */
	private static void fitRecursive(PointF[] d, int first, int last, FloatVector tHat1, FloatVector tHat2, double error, List result) {
		double u[]; /* Parameter values for point */
		double uPrime[]; /* Improved parameter values */
		double maxError; /* Maximum fitting error */
		int splitPoint; /* Point to split point set at */
		int nPts; /* Number of points in subset */
		double iterationError; /*
								 * Error below which you try iterating
								 */
		int maxIterations = 4; /* Max times to try iterating */
		FloatVector tHatCenter; /* Unit tangent vector at splitPoint */
		int i;

		// maxError is a squared distance. A fit is accepted below error and reparameterized below
		// error squared. With error 4 that happens below 16. With error at most 1 the iteration
		// branch never runs.
		iterationError = error * error;
		nPts = last - first + 1;

		SplitResult splitResult = new SplitResult();
		/* Use heuristic if region only has two points in it */
		if (nPts == 2) {
			// Two points: each inner control point sits a third of the chord along its tangent.
			// For a chord of 9 that is 3.
			double dist = pointDistance(d[first], d[last]) / 3.0;

			ControlPoint[] bezCurvePoint = new ControlPoint[4];
			bezCurvePoint[0] = new ControlPoint(d[first]);
			bezCurvePoint[3] = new ControlPoint(d[last]);

			bezCurvePoint[1] = new ControlPoint(tHat1).scaleAdd(dist, bezCurvePoint[0]);
			bezCurvePoint[2] = new ControlPoint(tHat2).scaleAdd(dist, bezCurvePoint[3]);

			result.add(new CubicBezier(bezCurvePoint[0], bezCurvePoint[1], bezCurvePoint[2], bezCurvePoint[3]));
			return;
		}

		/* Parameterize points, and attempt to fit curve */
		u = chordLengthParams(d, first, last);
		ControlPoint[] bezCurvePoint = estimateControlPoints(d, first, last, u, tHat1, tHat2);

		maxError = computeMaxError(d, first, last, bezCurvePoint, u, splitResult);
		splitPoint = splitResult.getIndex();
		if (maxError < error) {
			result.add(new CubicBezier(bezCurvePoint[0], bezCurvePoint[1], bezCurvePoint[2], bezCurvePoint[3]));
			return;
		}

		/*
		 * If error not too large, try some reparameterization and iteration
		 */
		if (maxError < iterationError) {
			// Up to four Newton passes, each followed by a refit. u advances only after a pass
			// fails.
			for (i = 0; i < maxIterations; i++) {
				uPrime = reparameterize(d, first, last, u, bezCurvePoint);
				bezCurvePoint = estimateControlPoints(d, first, last, uPrime, tHat1, tHat2);
				maxError = computeMaxError(d, first, last, bezCurvePoint, uPrime, splitResult);
				splitPoint = splitResult.getIndex();
				if (maxError < error) {
					result.add(new CubicBezier(bezCurvePoint[0], bezCurvePoint[1], bezCurvePoint[2], bezCurvePoint[3]));
					return;
				}
				u = uPrime;
			}
		}

		/*
		 * Fitting failed -- split at max error point and fit recursively
		 */
		tHatCenter = computeCenterTangent(d, splitPoint);
		fitRecursive(d, first, splitPoint, tHat1, tHatCenter, error, result);
		// The center tangent points backward, toward the previous point. Negating it makes it
		// point forward into the right half.
		tHatCenter.negate();
		fitRecursive(d, splitPoint, last, tHatCenter, tHat2, error, result);
	}

	/**
	 * Returns the distance between 2 points.
	 * 
	 * @param p1
	 *            First point of the distance measure.
	 * @param p2
	 *            Second point of the distance measure.
	 * @return Double value with the distance between the given points.
	 */
	static double pointDistance(PointF p1, PointF p2) {
		return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
	}

	/**
	 * Estimate the control points for the Bezier Curve.
	 * 
	 * @param d
	 *            points.
	 * @param first
	 *            First index to the array of points (comp to the start point).
	 * @param last
	 *            Last index to the array of points (comp to the end point)
	 * @param uPrime
	 *            Current estimation of the parameter.
	 * @param tHat1
	 *            First tangent vector.
	 * @param tHat2
	 *            Second tangent vector.
	 * @return Four points defining the Bezier curve approximation.
	 */
	static ControlPoint[] estimateControlPoints(PointF[] d, int first, int last, double[] uPrime, FloatVector tHat1,
			FloatVector tHat2) {
		int i;
		// Row i holds the two tangents weighted by B1 and B2 at u[i]. These are the columns of a
		// least-squares system for alpha_l and alpha_r.
		DoubleVector[][] A = new DoubleVector[MAX_SAMPLES][2]; /* Must be at least as long as (last - first + 1) */
		int nPts; /* Number of pts in sub-curve */
		double[][] C = new double[2][2]; /* Matrix C */
		double[] X = new double[2]; /* Matrix X */
		double det_C0_C1, /* Determinants of matrices */
				det_C0_X, det_X_C1;
		double alpha_l, /* Alpha values, left and right */
		alpha_r;

		ControlPoint[] bezCurvePoint = new ControlPoint[4];

		nPts = last - first + 1;
		/*
		 * Create the C and X matrices
		 */
		for (i = 0; i < nPts; i++) {
			DoubleVector v1 = new DoubleVector(tHat1);
			DoubleVector v2 = new DoubleVector(tHat2);
			v1.scale(bernsteinOne(uPrime[i]));
			v2.scale(bernsteinTwo(uPrime[i]));
			A[i][0] = v1;
			A[i][1] = v2;
		}

		C[0][0] = 0.0;
		C[0][1] = 0.0;
		C[1][0] = 0.0;
		C[1][1] = 0.0;
		X[0] = 0.0;
		X[1] = 0.0;

		for (i = 0; i < nPts; i++) {
			C[0][0] += A[i][0].dot(A[i][0]);
			C[0][1] += A[i][0].dot(A[i][1]);
			// C is symmetric, so the lower corner mirrors the upper one.
			C[1][0] = C[0][1];
			C[1][1] += A[i][1].dot(A[i][1]);

			// sum3 is d[first]*(B0+B1) + d[last]*(B2+B3). This is the cubic with both inner
			// control points on the endpoints.
			DoubleTuple tmp = new DoubleVector(ControlPoint.getPointF(d[last]));
			tmp.scale(bernsteinTwo(uPrime[i]));

			DoubleTuple tmp2 = new DoubleVector(ControlPoint.getPointF(d[last]));
			tmp2.scale(bernsteinThree(uPrime[i]));
			DoubleTuple sum = new DoubleVector(tmp);
			sum.add(tmp2);

			DoubleTuple tmp3 = new DoubleVector(ControlPoint.getPointF(d[first]));
			tmp3.scale(bernsteinOne(uPrime[i]));
			DoubleTuple sum2 = new DoubleVector(tmp3);
			sum2.add(sum);

			DoubleTuple tmp4 = new DoubleVector(ControlPoint.getPointF(d[first]));
			tmp4.scale(bernsteinZero(uPrime[i]));
			DoubleTuple sum3 = new DoubleVector(tmp4);
			sum3.add(sum2);

			DoubleVector tmpDub = new DoubleVector(ControlPoint.getPointF(d[first + i]));
			sum3.scale(-1.0);
			tmpDub.add(sum3);

			X[0] += A[i][0].dot(tmpDub);
			X[1] += A[i][1].dot(tmpDub);

		}

		/* Compute the determinants of C and X */
		det_C0_C1 = C[0][0] * C[1][1] - C[1][0] * C[0][1];
		det_C0_X = C[0][0] * X[1] - C[0][1] * X[0];
		det_X_C1 = X[0] * C[1][1] - X[1] * C[0][1];

		/* Finally, derive alpha values */
		alpha_l = det_C0_C1 == 0 ? 0.0 : det_X_C1 / det_C0_C1;
		alpha_r = det_C0_C1 == 0 ? 0.0 : det_C0_X / det_C0_C1;

		/*
		 * If an alpha is too small, use a heuristic instead (an alpha of 0
		 * gives coincident control points that lead to divide by zero in any
		 * subsequent newtonRaphsonStep() call).
		 */
		double segLength = pointDistance(d[first], d[last]);
		// The threshold scales with the chord: 300 units gives 0.0003. Negative alphas also fall
		// back, since they would aim the control points backward.
		double epsilon = 1.0e-6 * segLength;
		if (alpha_l < epsilon || alpha_r < epsilon) {
			/* fall back on standard (probably inaccurate) formula, and subdivide further if needed. */
			double dist = segLength / 3;
			bezCurvePoint[0] = new ControlPoint(d[first]);
			bezCurvePoint[3] = new ControlPoint(d[last]);
			FloatTuple tmp = new FloatVector(tHat1);
			tmp.scaleAdd((float) dist, bezCurvePoint[0].getPointF());
			bezCurvePoint[1] = new ControlPoint(tmp);
			tmp = new FloatVector(tHat2);
			tmp.scaleAdd((float) dist, bezCurvePoint[3].getPointF());
			bezCurvePoint[2] = new ControlPoint(tmp);
			return bezCurvePoint;
		}

		/*
		 * First and last control points of the Bezier curve are positioned
		 * exactly at the first and last data points. Control points 1 and 2 are
		 * positioned an alpha distance out on the tangent vectors, left and
		 * right, respectively
		 */
		bezCurvePoint[0] = new ControlPoint(d[first]);
		bezCurvePoint[3] = new ControlPoint(d[last]);
		FloatTuple tmp = new FloatVector(tHat1);
		tmp.scaleAdd((float) alpha_l, bezCurvePoint[0].getPointF());
		bezCurvePoint[1] = new ControlPoint(tmp);
		tmp = new FloatVector(tHat2);
		tmp.scaleAdd((float) alpha_r, bezCurvePoint[3].getPointF());
		bezCurvePoint[2] = new ControlPoint(tmp);

		return bezCurvePoint;
	}

	/**
	 * Find Maximum squared distance of digitized points to fitted curve.
	 * 
	 * @param d
	 *            points.
	 * @param first
	 *            First index to the array of points (comp to the start point).
	 * @param last
	 *            Last index to the array of points (comp to the end point)
	 * @param bezCurve
	 *            Fitted Bezier curve.
	 * @param u
	 *            Parameterization of points.
	 * @param splitPoint
	 *            Point of maximum error.
	 * @return Maximum error between d and bezCurve
	 */
	static double computeMaxError(PointF[] d, int first, int last, PointF[] bezCurve, double[] u, SplitResult splitPoint) {
		double maxDist, /* Maximum error */
		dist; /* Current error */
		PointF P; /* Point on curve */
		DoubleVector v; /* Vector from point to curve */
		int i;

		maxDist = 0.0;
		splitPoint.setIndex((last - first + 1) / 2);
		// Only interior points are measured, because the endpoints are interpolated exactly. With
		// >= a tie picks the later index.
		for (i = first + 1; i < last; i++) {
			// u is indexed relative to first.
			P = deCasteljau(3, bezCurve, u[i - first]);
			v = new DoubleVector(P.x - d[i].x, P.y - d[i].y);
			dist = v.lengthSquared();
			if (dist >= maxDist) {
				maxDist = dist;
				splitPoint.setIndex(i);
			}
		}
		return maxDist;
	}

	/**
	 * Improve the parameter approximation using Newton-Raphson. This Newton's
	 * method-based technique may be used to find roots of a nonlinear equation
	 * f(u). The technique is used iteratively. Each iteration involves the
	 * formula
	 * 
	 * <code>u, new = u, old - f(u, old)/f'(u, old)</code>
	 * 
	 * In this formula, f'(u, old) is the first derivative of f(u).
	 * 
	 * @param bezCurve
	 *            Current fitted curve.
	 * @param P
	 *            Digitized point.
	 * @param u
	 *            Parameter value for "P".
	 * @return Improved u
	 */
	static double newtonRaphsonStep(PointF[] bezCurve, PointF P, double u) {
		// One Newton step on (Q(u) - P) · Q'(u) = 0, which finds the curve point nearest P. A zero
		// denominator leaves u unchanged.
		int order = 3;
		double numerator, denominator;
		int i;

		PointF[] bezCurveFirst = new PointF[order];
		PointF[] bezCurveSecond = new PointF[order - 1];

		/* Compute Q(u) */
		PointF Q_u = deCasteljau(order, bezCurve, u);

		/* Generate control vertices for Q' */
		for (i = 0; i <= order - 1; i++) {
			// The derivative of a cubic has control points 3 * (V[i+1] - V[i]). The second
			// derivative uses 2 * differences of those.
			bezCurveFirst[i] = new PointF(((bezCurve[i + 1].x - bezCurve[i].x) * order),
					((bezCurve[i + 1].y - bezCurve[i].y) * order));
		}

		/* Generate control vertices for Q'' */
		for (i = 0; i <= order - 2; i++) {
			bezCurveSecond[i] = new PointF(((bezCurveFirst[i + 1].x - bezCurveFirst[i].x) * (order - 1)),
					((bezCurveFirst[i + 1].y - bezCurveFirst[i].y) * (order - 1)));
		}

		/* Compute Q'(u) and Q''(u) */
		PointF Q_PrimeU = deCasteljau(order - 1, bezCurveFirst, u);
		PointF Q_DoublePrimeU = deCasteljau(order - 2, bezCurveSecond, u);

		/* Compute f(u)/f'(u) */
		numerator = (Q_u.x - P.x) * (Q_PrimeU.x) + (Q_u.y - P.y) * (Q_PrimeU.y);
		denominator = (Q_PrimeU.x) * (Q_PrimeU.x) + (Q_PrimeU.y) * (Q_PrimeU.y)
				+ (Q_u.x - P.x) * (Q_DoublePrimeU.x) + (Q_u.y - P.y) * (Q_DoublePrimeU.y);

		/* u = u - f(u)/f'(u) */
		return denominator == 0 ? u : (u - (numerator / denominator));
	}

	/**
	 * Evaluate a Bezier curve at a particular parameter value. Use De
	 * Casteljau's algorithm.
	 * 
	 * @param degree
	 *            Value of the degree.
	 * @param V
	 *            Control points. The zero-th array member is the 0-th order
	 *            control point.
	 * @param t
	 *            Parametric value at which to find a point.
	 * @return Point on curve at parameter value t.
	 */
	static PointF deCasteljau(int degree, PointF[] V, double t) {
		int i, j;
		// Works on copies so the caller's control points are not altered.
		PointF[] Q = new PointF[degree + 1];
		/* Copy array */
		for (i = 0; i <= degree; i++) {
			Q[i] = new PointF(V[i].x, V[i].y);
		}

		/* Triangle computation */
		for (i = 1; i <= degree; i++) {
			for (j = 0; j <= degree - i; j++) {
				// Updating in place is valid because Q[j+1] is not yet overwritten at this level
				// when Q[j] reads it.
				Q[j].set((float) (Q[j].x * (1.0 - t) + Q[j + 1].x * t), (float) (Q[j].y * (1.0 - t) + Q[j + 1].y * t));
			}
		}
		return Q[0];
	}

	/**
	 * Compute the beginning tangent for the given set of points.
	 * 
	 * @param d
	 *            Array of digitized points.
	 * @param end
	 *            Index to "end" of tangent.
	 * @return Computed start tangent vector.
	 */
	static FloatVector computeStartTangent(PointF[] d, int end) {
		// Direction from d[end] toward d[end + 1], so the parameter is really the start index.
		// Equal points give NaN.
		FloatVector tHat = new FloatVector(ControlPoint.getPointF(d[end + 1]));
		tHat.subtract(ControlPoint.getPointF(d[end]));
		tHat.normalize();
		return tHat;
	}

	/**
	 * Compute the end tangent for the given set of points.
	 * 
	 * @param d
	 *            Array of digitized points.
	 * @param end
	 *            Index to "end" of tangent.
	 * @return Computed end tangent vector.
	 */
	static FloatVector computeEndTangent(PointF[] d, int end) {
		FloatVector tHat = new FloatVector(ControlPoint.getPointF(d[end - 1]));
		tHat.subtract(ControlPoint.getPointF(d[end]));
		tHat.normalize();
		return tHat;
	}

	/**
	 * Compute the tangent at a point in a set of points.
	 * 
	 * @param d
	 *            Array of digitized points.
	 * @param splitPoint
	 *            Index to point inside the array of digitized points.
	 * @return Computed center tangent vector.
	 */
	static FloatVector computeCenterTangent(PointF[] d, int splitPoint) {

		// Averages d[s-1]-d[s] and d[s]-d[s+1], which gives (d[s-1]-d[s+1])/2 pointing backward.
		// Needs neighbours on both sides of splitPoint.
		FloatTuple v1 = new FloatVector(ControlPoint.getPointF(d[splitPoint - 1]));
		v1.subtract(new ControlPoint(d[splitPoint]).getPointF());
		FloatTuple v2 = new FloatVector(ControlPoint.getPointF(d[splitPoint]));
		v2.subtract(ControlPoint.getPointF(d[splitPoint + 1]));
		FloatVector V = new FloatVector((v1.x + v2.x) / 2, (v1.y + v2.y) / 2);
		V.normalize();
		return V;
	}

	/**
	 * Assign parameter values to digitized points using relative distances
	 * between points.
	 * 
	 * @param d
	 *            Array of digitized points.
	 * @param first
	 *            Index to the first point in the array.
	 * @param last
	 *            Index to the last point in the array.
	 * @return Array of doubles for each point in the array with the parameter
	 *         value of the point.
	 */
	static double[] chordLengthParams(PointF[] d, int first, int last) {
		// Cumulative chord length scaled to [0, 1]. For (0,0), (3,4), (3,10) the sums are 0, 5, 11
		// and u is 0, 0.4545, 1. If all points coincide, the division by 0 gives NaN.
		double[] u; /* Parameterization */
		int i;

		u = new double[last - first + 1];

		u[0] = 0.0;
		for (i = (first + 1); i <= last; i++) {
			u[i - first] = u[i - first - 1] + pointDistance(d[i - 1], d[i]);
		}

		for (i = (first + 1); i <= last; i++) {
			u[i - first] = u[i - first] / u[last - first];
		}

		return u;
	}

	/**
	 * Given set of points and their parameterization, try to find a better
	 * parameterization.
	 * 
	 * @param d
	 *            Array of digitized points.
	 * @param first
	 *            Index to the first point in the array.
	 * @param last
	 *            Index to the last point in the array.
	 * @param u
	 *            Current parameter values.
	 * @param bezCurve
	 *            Current fitted curve.
	 * @return New parameter values.
	 */
	static double[] reparameterize(PointF[] d, int first, int last, double[] u, PointF[] bezCurve) {
		int i;
		double[] uPrime; /* Improved parameter values */

		uPrime = new double[last - first + 1];
		// Endpoints are refined too; a new array is returned and u is left as is.
		for (i = first; i <= last; i++) {
			uPrime[i - first] = newtonRaphsonStep(bezCurve, d[i], u[i - first]);
		}
		return uPrime;
	}

	/**
	 * Bernstein basis polynomials of a cubic Bezier curve, based on t, a value
	 * between 0 and 1: (1-t)^3, 3t(1-t)^2, 3t^2(1-t) and t^3. Each one weights
	 * one of the four control points of the curve.
	 */

	static double bernsteinZero(double u) {
		// The four weights always sum to 1. At u = 0.5 they are 0.125, 0.375, 0.375, 0.125.
		double tmp = (1.0 - u);
		return (tmp * tmp * tmp);
	}

	static double bernsteinOne(double u) {
		double tmp = (1.0 - u);
		return (3 * u * (tmp * tmp));
	}

	static double bernsteinTwo(double u) {
		double tmp = (1.0 - u);
		return (3 * u * u * tmp);
	}

	static double bernsteinThree(double u) {
		double tmp = (u * u * u);
		return (tmp);
	}

}
