/*
 * Draws a path straight onto a plain Canvas, or onto the Canvas held by a ContentCanvas, with the
 * given paint and without using the matrix; GraphicsState uses it as its default renderer.
 */
package com.solvalio.android.pdfViewer.render;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.solvalio.android.pdf.content.ContentCanvas;

public class DirectRenderer implements PathPainter {

	@Override
	public void drawPath(Path path, Canvas canvas, Matrix matrix, Paint paint) {
		canvas.drawPath(path, paint);
	}

	@Override
	public void drawPathTo(Path path, ContentCanvas canvas, Matrix matrix,
			Paint paint) {
		canvas.canvas.drawPath(path,  paint);
	}

}
