package com.solvalio.android.pdfViewer.pattern;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Paints a pattern or shading into a path. The matrix maps pattern space to the canvas at the
 * time the pattern was set.
 */
public interface PatternPainter {

	/**
	 * Clips the canvas to the path and paints the pattern within it.
	 */
	void paintClipped(Path path, Canvas canvas, Matrix matrix, Paint paint);

	/**
	 * Paints the pattern over the bounds of the path, leaving clipping to the canvas.
	 */
	void paintUnclipped(Path path, Canvas canvas, Matrix matrix, Paint paint);
}
