/*
 * Declares the markup kind, a getter and setter for its quads, a subtype setter and a call that
 * sets the rectangle from the quads.
 */
package com.solvalio.android.pdf.annotations;

import android.graphics.PointF;

import java.util.Vector;

/**
 * A text markup annotation: highlight, underline, squiggly or strike-out.
 */
public interface MarkUpText extends Annotation {
	/**
	 * 0 highlight, 1 underline, 2 squiggly, 3 strike-out, -1 another subtype.
	 */
	int getMarkupType();

	/**
	 * The quads, each four corner points in top-down page coordinates.
	 */
	Vector getQuadList();

	/**
	 * Quads go in typed, as arrays of points, but come back from getQuadList as a raw Vector.
	 */
	void setQuadList(Vector<PointF[]> quads);

	void setRectangleFromQuads();

	void setSubtype(String subtype);
}
