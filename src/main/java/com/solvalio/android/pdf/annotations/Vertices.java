/*
 * Declares appending points by coordinates, reading them by index and count, and setting the
 * change flag.
 */
package com.solvalio.android.pdf.annotations;

import android.graphics.PointF;

/**
 * A list of points in top-down page coordinates that records whether it changed.
 */
public interface Vertices {
	PointF addVertex(float x, float y);

	PointF getVertex(int index);

	int getVertexCount();

	void setModified(boolean modified);
}
