/*
 * Adds no state or behavior to Segment; only its type marks the baseline use.
 */
package com.solvalio.android.geometry;

import android.graphics.PointF;

/**
 * The segment of a text run's baseline, from its first to its last point.
 */
public class LineSegment extends Segment {

	public LineSegment(PointF start, PointF end) {
		super(start, end);
	}
}
