/*
 * Handles 8-bit grayscale samples, one byte per pixel.
 */
package com.solvalio.android.pdf.image;

public class Gray8Decoder extends SampleDecoder {

	public Gray8Decoder(byte[] data, int width, int height, int[] pal) {
		super(data, width, height, pal);

	}

	/**
	 * Each sample byte, read as 0-255, indexes palette.
	 */
	@Override
	public void decodeRow(int line, int[] pixels) {
		int srcIndex = line * width;

		for (int i = 0; i < width; i++) {
			pixels[i] = palette[(data[srcIndex + i] & 0xff)];
		}
	}

	/**
	 * Returns the raw sample values, not palette colors. Source and output share the stride width,
	 * so j and k are always equal. Any exception, such as data shorter than width * height, is
	 * printed and null is returned.
	 */
	@Override
	public int[] toIntSamples() {
		try {
			int[] pixels = new int[getWidth() * getHeight()];
			int b = 0;
			int j;
			int k;
			for (int i = 0; i < getHeight(); ++i) {
				j = getWidth() * i;
				k = getWidth() * i;
				for (b = 0; b < getWidth(); ++b) {
					pixels[j + b] = data[k + b] & 0xff;
				}
			}
			return pixels;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	/**
	 * Copies the raw sample bytes in the same layout, with the same exception handling.
	 */
	@Override
	public byte[] toByteSamples() {
		try {
			byte[] pixels = new byte[getWidth() * getHeight()];
			int b = 0;
			int j;
			int k;
			for (int i = 0; i < getHeight(); ++i) {
				j = getWidth() * i;
				k = getWidth() * i;
				for (b = 0; b < getWidth(); ++b) {
					pixels[j + b] = data[k + b];
				}
			}
			return pixels;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

}
