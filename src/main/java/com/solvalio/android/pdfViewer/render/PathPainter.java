/*
 * Paints a path either onto a plain Canvas through drawPath or onto a ContentCanvas through
 * drawPathTo; DirectRenderer draws straight and ClipRenderer fills with a pattern.
 */
package com.solvalio.android.pdfViewer.render;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.solvalio.android.pdf.content.ContentCanvas;

public interface PathPainter {
	void drawPath(Path path, Canvas gg, Matrix matrix, Paint paint);

	void drawPathTo(Path path, ContentCanvas canvas, Matrix transform, Paint paint);
}
