package com.solvalio.android.pdf.nativ;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.viewer.cache.BitmapCache;

/**
 * Stand-in for the JNI tile cache kept in native memory. No native library ships with this
 * build, so isNativeAvailable() answers false and PageCache keeps its tiles in a TileBitmapCache.
 */
public class NativeBitmapCache22 implements BitmapCache {

	public static boolean isNativeAvailable() {
		return false;
	}

	@Override
	public native void render(Canvas c, int i, float s, int x, int y, Paint p);

	@Override
	public native void render(Canvas c, int i, int x, int y, Paint p);

	@Override
	public native void cacheBitmap(Bitmap b, int i);

	@Override
	public native Bitmap getCachingBitmap(int i);

	@Override
	public native int init(int tileCount, int width, int height);
}
