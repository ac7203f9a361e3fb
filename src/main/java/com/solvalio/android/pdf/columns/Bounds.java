/*
 * Wraps an Android RectF as an axis-aligned box, built from a Path's bounds, with size, edge,
 * containment, union and intersection queries. union and intersection return new Bounds, while
 * unionWith changes this box in place.
 */
package com.solvalio.android.pdf.columns;

import android.graphics.Path;
import android.graphics.RectF;

public class Bounds {
	private RectF bounds;

	public Bounds(Path shape) {
		RectF r = new RectF();
		shape.computeBounds(r, false);
		bounds = r;
	}

	public double getWidth() {
		return bounds.width();
	}

	public double getHeight() {
		return bounds.height();
	}

	@Override
	public Bounds clone() {
		return new Bounds(bounds);
	}

	/**
	 * Copies the rectangle's values, so the new Bounds and the source never share one RectF.
	 */
	private Bounds(RectF bounds) {
		this.bounds = new RectF();
		this.bounds.set(bounds);
	}

	public Bounds union(Bounds other) {
		Bounds u = new Bounds(this.bounds);
		u.bounds.union(other.bounds);
		return u;
	}

	public boolean intersects(Bounds B2) {
		return RectF.intersects(B2.bounds, this.bounds);
	}

	public void unionWith(Bounds B2) {
		this.bounds.union(B2.bounds);
	}

	public Bounds intersection(Bounds other) {
		Bounds u = new Bounds(this.bounds);
		// On no overlap RectF.intersect returns false and leaves the copy as it was, so an empty
		// rectangle is put in instead.
		if (!u.bounds.intersect(other.bounds))
			u.bounds = new RectF();
		return u;
	}

	public boolean containsPoint(float x, float y) {
		return this.bounds.contains(x, y);
	}

	public boolean containsCoords(float[] coords) {
		return containsPoint(coords[0], coords[1]);
	}

	public double getBottom() {
		return bounds.bottom;
	}

	public double getRight() {
		return bounds.right;
	}

	public double getTop() {
		return bounds.top;
	}

	public float[] getCorners() {
		// Corners are x,y pairs in the order left-top, left-bottom, right-top, right-bottom.
		return new float[] { this.bounds.left, this.bounds.top, this.bounds.left, this.bounds.bottom, this.bounds.right,
				this.bounds.top, this.bounds.right, this.bounds.bottom };
	}

	public double getLeft() {
		return bounds.left;
	}

	public double getMinX() {
		return bounds.left;
	}

	public double getMaxX() {
		return bounds.right;
	}

	public double getMinY() {
		return bounds.top;
	}

	public double getMaxY() {
		return bounds.bottom;
	}
}
