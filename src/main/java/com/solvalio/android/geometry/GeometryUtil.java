/*
 * Computes Euclidean distance; the PointF overload unpacks the coordinates into the float one.
 */
package com.solvalio.android.geometry;

import android.graphics.PointF;

/**
 * Distances between points.
 */
public class GeometryUtil {

	public static float distance(PointF p1, PointF p2) {
		return distance(p1.x, p1.y, p2.x, p2.y);
	}

	public static float distance(float x1, float y1, float x2, float y2) {
		// hypot avoids overflow in the squared terms.
		return (float) Math.hypot(x2 - x1, y2 - y1);
	}
}
