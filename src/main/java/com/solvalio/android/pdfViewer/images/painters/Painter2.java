/*
 * Base for painters that draw blocks of int colour pixels onto the canvas with the paint given at
 * construction; subclasses prepare the pixels and call drawPixels.
 */
package com.solvalio.android.pdfViewer.images.painters;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Receives blocks of decoded pixels from a native image decoder and paints them at their place
 * in image space.
 */
public abstract class Painter2 {

	protected Canvas canvas;
	protected Paint paint;

	protected Painter2(Canvas canvas, Paint paint) {
		this.canvas = canvas;
		this.paint = paint;
	}

	/**
	 * Paints width x height pixels, stored row by row, with their top left corner at (x, y).
	 */
	public abstract void paint(int[] pixels, int x, int y, int width, int height);

	protected void drawPixels(int[] pixels, int x, int y, int width, int height, boolean hasAlpha) {
		// The stride equals width, so pixels must be packed with no row padding; hasAlpha tells
		// the canvas whether the alpha byte counts.
		canvas.drawBitmap(pixels, 0, width, x, y, width, height, hasAlpha, paint);
	}
}
