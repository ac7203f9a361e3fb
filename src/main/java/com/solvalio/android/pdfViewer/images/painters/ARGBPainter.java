/*
 * Writes mask alpha into a block of pixels in place, then draws it with alpha enabled.
 */
package com.solvalio.android.pdfViewer.images.painters;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.images.AlphaRowWriter;

/**
 * Paints RGB pixels whose alpha comes from an image mask.
 */
public class ARGBPainter extends Painter2 {

	private AlphaRowWriter alphaMask;

	public ARGBPainter(Canvas canvas, Paint paint, AlphaRowWriter alphaMask) {
		super(canvas, paint);
		this.alphaMask = alphaMask;
	}

	@Override
	public void paint(int[] pixels, int x, int y, int width, int height) {
		// The writer takes end coordinates rather than sizes, so x + width and y + height are
		// passed, with width as the scanline length.
		alphaMask.writeAlphaRect(x, y, x + width, y + height, width, pixels);
		drawPixels(pixels, x, y, width, height, true);
	}
}
