/*
 * Fills a path with a pattern. On a plain Canvas it clips to the path and lets the PatternPainter
 * paint inside that clip. On a ContentCanvas it hands the path and painter to fillWithPattern.
 */
package com.solvalio.android.pdfViewer.render;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.solvalio.android.pdf.content.ContentCanvas;
import com.solvalio.android.pdfViewer.pattern.PatternPainter;

public class ClipRenderer implements PathPainter {

	private PatternPainter renderer;

	@Override
	public void drawPath(Path path, Canvas canvas, Matrix matrix, Paint paint) {
		// The save/restore pair keeps this clip from limiting anything drawn afterwards.
		canvas.save();
		canvas.clipPath(path);
		renderer.paintClipped(path, canvas, matrix, paint);
		canvas.restore();
	}

	public ClipRenderer(PatternPainter patternRenderer) {
		renderer = patternRenderer;
	}

	@Override
	public void drawPathTo(Path path, ContentCanvas contentCanvas, Matrix matrix,
			Paint paint) {
		contentCanvas.fillWithPattern(path, renderer, matrix, paint);
	}

}
