/*
 * Converts each line of a block of interleaved colour-space components into RGB pixels and draws
 * the block one line at a time without alpha.
 */
package com.solvalio.android.pdfViewer.images.painters;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.colorspace.ColorSpace;

/**
 * Paints pixels given as interleaved 8-bit components of a colour space.
 */
public class CSPainter extends Painter2 {

	private ColorSpace colorSpace;
	private int[] row;

	public CSPainter(Canvas canvas, Paint paint, ColorSpace colorSpace, int imageWidth) {
		super(canvas, paint);
		this.colorSpace = colorSpace;
		row = new int[imageWidth];
	}

	@Override
	public void paint(int[] components, int x, int y, int width, int height) {
		// Grows the row buffer when a block is wider than the image width given at construction.
		if (row.length < width)
			row = new int[width];
		// Components are interleaved, so each line of the block spans width × component count
		// entries.
		int stride = width * colorSpace.getComponentCount();
		for (int line = 0; line < height; line++) {
			colorSpace.toRgbPixels(components, line * stride, width, row);
			drawPixels(row, x, y + line, width, 1, false);
		}
	}
}
