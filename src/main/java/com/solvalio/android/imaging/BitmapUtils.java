/*
 * Decodes an image stream through BitmapFactory after choosing a sample size that keeps the
 * decoded pixel count within a limit, and recycles a bitmap only when it is not already recycled.
 */
package com.solvalio.android.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;

import java.io.InputStream;

/**
 * Decoding of compressed image streams (JPEG and the other formats that BitmapFactory reads) and
 * release of bitmaps.
 */
public class BitmapUtils {
	/** Larger images are decoded at a power-of-two fraction of their size. */
	private static final long MAX_PIXELS = 4096L * 4096L;

	/**
	 * Decodes the stream's data, taken with every filter applied before filterName, into a bitmap.
	 * Returns null when BitmapFactory cannot read it.
	 */
	public static Bitmap decodeImage(int width, int height, String filterName, PDFStream imageStream)
			throws PDFException {
		if (imageStream == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Halves both sides until the product fits: 8000 x 6000 is 48,000,000 pixels, so the size
		// doubles to 2, giving 4000 x 3000 = 12,000,000. A zero width or height never enters the
		// loop.
		while ((long) (width / options.inSampleSize) * (height / options.inSampleSize) > MAX_PIXELS) {
			options.inSampleSize *= 2;
		}
		InputStream in = imageStream.getStreamUpToFilter(filterName, null);
		if (in == null) {
			return null;
		}
		return BitmapFactory.decodeStream(in, null, options);
	}

	public static void recycle(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
