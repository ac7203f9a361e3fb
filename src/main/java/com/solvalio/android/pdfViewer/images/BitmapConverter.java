/*
 * Reads a bitmap one row at a time and packs each pixel's luminance into a byte array of width ×
 * height entries.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Converts bitmaps into 8-bit gray samples.
 */
public class BitmapConverter {

	/**
	 * One byte per pixel, row by row: the luminance of each pixel.
	 */
	public static byte[] toBytes(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] row = new int[width];
		byte[] gray = new byte[width * height];
		for (int y = 0; y < height; y++) {
			bitmap.getPixels(row, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				int c = row[x];
				// The weights 299, 587 and 114 per mille sum to 1000, so white gives 255 and alpha
				// is ignored. Stored values above 127 read back negative unless masked with 0xFF.
				gray[y * width + x] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
			}
		}
		return gray;
	}
}
