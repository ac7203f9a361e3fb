/*
 * Stores the two end points by reference; the PointF objects passed in are not copied, so later
 * changes to them show through the getters.
 */
package com.solvalio.android.geometry;

import android.graphics.PointF;

/**
 * A straight piece between a start and an end point.
 */
public class Segment {
	protected final PointF start;
	protected final PointF end;

	public Segment(PointF start, PointF end) {
		this.start = start;
		this.end = end;
	}

	public PointF getStart() {
		return start;
	}

	public PointF getEnd() {
		return end;
	}
}
