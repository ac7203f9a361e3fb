/*
 * Keeps one RGB_565 bitmap per tile slot and draws a slot's bitmap onto a canvas at an offset,
 * optionally scaled.
 */
package com.solvalio.viewer.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class TileBitmapCache implements BitmapCache {
	private Bitmap[] bitmaps;
	private Matrix tileMatrix = new Matrix();
	private Matrix baseMatrix = new Matrix();
	

	@Override
	public void render(Canvas c, int i, float s, int x, int y, Paint p) {
		tileMatrix.set(baseMatrix);
		// preTranslate after preScale applies the offset before the scale, so with s = 2 and x =
		// 10 the bitmap's left edge lands at 20.
		tileMatrix.preScale(s, s);
		tileMatrix.preTranslate(x, y);
		
		c.drawBitmap(bitmaps[i], tileMatrix, p);
	}

	@Override
	public void render(Canvas c, int i, int x, int y, Paint p) {
		tileMatrix.set(baseMatrix);
		tileMatrix.preTranslate(x, y);
		
		c.drawBitmap(bitmaps[i], tileMatrix, p);
	}

	/**
	 * Empty because getCachingBitmap hands out the stored bitmap itself, so drawing into it
	 * already updates the cache.
	 */
	@Override
	public void cacheBitmap(Bitmap b, int i) {
		
	}

	@Override
	public Bitmap getCachingBitmap(int i) {
		return bitmaps[i];
	}

	@Override
	public int init(int tileCount, int width, int height) {
		bitmaps = new Bitmap[tileCount];
		for(int ii = 0; ii < bitmaps.length; ii++)
		{
			bitmaps[ii] = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		}
		
		return 1;
	}
}
