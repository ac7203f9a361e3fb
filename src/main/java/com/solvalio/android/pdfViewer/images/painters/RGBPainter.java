/*
 * Forces every pixel of the block opaque in place, which changes the caller's array, then draws it
 * without alpha.
 */
package com.solvalio.android.pdfViewer.images.painters;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Paints opaque RGB pixels.
 */
public class RGBPainter extends Painter2 {

	public RGBPainter(Canvas canvas, Paint paint) {
		super(canvas, paint);
	}

	@Override
	public void paint(int[] pixels, int x, int y, int width, int height) {
		for (int i = 0; i < width * height; i++)
			pixels[i] |= 0xFF000000;
		drawPixels(pixels, x, y, width, height, false);
	}
}
