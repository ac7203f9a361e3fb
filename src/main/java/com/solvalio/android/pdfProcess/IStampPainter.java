/*
 * Gives a stamp one drawing routine for two targets: a PDF content canvas, which may throw, and an
 * Android canvas for the screen.
 */
package com.solvalio.android.pdfProcess;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;

/**
 * Draws the picture of a stamp within the given rectangle: into the stamp's appearance stream,
 * and on screen.
 */
public interface IStampPainter {

	public void draw(PDFCanvas canvas, RectF rect) throws PDFException;

	public void draw(Canvas canvas, RectF rect);
}
