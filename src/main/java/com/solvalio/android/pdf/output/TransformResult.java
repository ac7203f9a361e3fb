/*
 * A plain mutable holder with public fields and no behaviour. Its size can hold negative
 * coordinates, so callers take absolute values to get the rotated box.
 */
package com.solvalio.android.pdf.output;

import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * A rotation built by NumberParser: the matrix, shifted back to non-negative coordinates, and
 * the box's far corner (width, height) as mapped by the rotation, whose absolute values are the
 * rotated box's size.
 */
public class TransformResult {
	public Matrix matrix;
	public PointF size;
}
