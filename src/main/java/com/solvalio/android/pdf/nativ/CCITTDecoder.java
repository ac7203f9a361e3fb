package com.solvalio.android.pdf.nativ;

import com.solvalio.android.pdfViewer.images.painters.Painter2;

import java.io.InputStream;

/**
 * Stand-in for the JNI bridge to a native CCITT fax decoder. No native library ships with this
 * build, so isNativeAvailable() answers false and CCITTImage draws through its Java path.
 */
public class CCITTDecoder {

	public static boolean isNativeAvailable() {
		return false;
	}

	public static native int decodeAndPaint(InputStream in, Painter2 painter, CCITTParams params, int left, int top,
			int right, int bottom);
}
