/*
 * isNativeAvailable always answers false, so decodeAndPaintBA must not be called; without a loaded
 * library that provides it, the call throws UnsatisfiedLinkError.
 */
package com.solvalio.android.pdf.nativ;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Stand-in for the JNI bridge to a native JPEG 2000 decoder. No native library ships with this
 * build, so isNativeAvailable() answers false and Jpeg2000Image draws its placeholder.
 */
public class JPEG2000Decoder {

	public static boolean isNativeAvailable() {
		return false;
	}

	public static native int decodeAndPaintBA(byte[] data, Canvas canvas, int left, int top, int right, int bottom,
			Paint paint, int[] palette);
}
