/*
 * Tile bitmaps are fetched by slot through getCachingBitmap to draw into, and then drawn onto a
 * canvas by slot index.
 */
package com.solvalio.viewer.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A fixed number of tile bitmaps, addressed by slot index.
 */
public interface BitmapCache {
	/**
	 * Creates the slots; returns -1 when they cannot be had.
	 */
	public int init(int tileCount, int width, int height);

	/**
	 * Draws slot i at (x, y), both scaled by s along with the bitmap.
	 */
	public void render(Canvas c, int i, float s, int x, int y, Paint p);

	/**
	 * Same as the scaled render, with the bitmap and the position left at scale 1.
	 */
	public void render(Canvas c, int i, int x, int y, Paint p);

	public void cacheBitmap(Bitmap b, int i);

	/**
	 * The bitmap of slot i, to render a tile into.
	 */
	public Bitmap getCachingBitmap(int i);
}
