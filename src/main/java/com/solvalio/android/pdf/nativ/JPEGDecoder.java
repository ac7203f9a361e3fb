/*
 * Declares four native JPEG paths that differ in how the pixels reach the screen: onto a Canvas
 * with a decode array, or through an RGB, an ARGB or a colour-space painter.
 */
package com.solvalio.android.pdf.nativ;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.images.painters.ARGBPainter;
import com.solvalio.android.pdfViewer.images.painters.CSPainter;
import com.solvalio.android.pdfViewer.images.painters.RGBPainter;

import java.io.InputStream;

/**
 * Stand-in for the JNI bridge to a native JPEG decoder. No native library ships with this build,
 * so isNativeAvailable() answers false and JpegImage decodes through Android's BitmapFactory.
 */
public class JPEGDecoder {

	/**
	 * Always false, so none of the native methods below may be called; with no library registering
	 * them, each would throw UnsatisfiedLinkError.
	 */
	public static boolean isNativeAvailable() {
		return false;
	}

	public static native int decodeAndPaintDecode(InputStream in, double[] decode, Canvas canvas, int left, int top,
			int right, int bottom, Paint paint);

	public static native int decodeAndPaintRGB(InputStream in, RGBPainter painter, int left, int top, int right,
			int bottom);

	public static native int decodeAndPaintAlpha(InputStream in, ARGBPainter painter, int left, int top, int right,
			int bottom);

	public static native int decodeAndPaintRaster(InputStream in, CSPainter painter, int left, int top, int right,
			int bottom);
}
