/*
 * Unpacks 2-bit grayscale rows, four pixels per byte, and maps each value through a four-entry
 * palette.
 */
package com.solvalio.android.pdf.image;

public class Gray2Decoder extends SampleDecoder {

	public Gray2Decoder(byte[] data, int width, int height, int[] palette) {
		super(data, width, height, palette);
	}

	/**
	 * The row stride is ceil(width / 4) bytes, and the highest bit pair of each byte is the
	 * leftmost pixel.
	 */
	@Override
	public void decodeRow(int line, int[] pixels) {

		int x, i, size;
		int a;
		int srcIndex = line * (int) Math.ceil(width / 4.0f);
		int dstIndex = 0;

		size = width / 4;
		for (i = 0; i < size; dstIndex += 4, i++) {
			// Get bits 0-1, then 2-3, then 4-5, then 6-7
			pixels[dstIndex] = palette[(data[srcIndex + i] & 0xc0) >> 6];
			pixels[dstIndex + 1] = palette[(data[srcIndex + i] & 0x30) >> 4];
			pixels[dstIndex + 2] = palette[(data[srcIndex + i] & 0x0c) >> 2];
			pixels[dstIndex + 3] = palette[(data[srcIndex + i] & 0x03)];
		}

		// Leftover pixels, counted from pixels.length, come from the last byte. Mask k starts at
		// 0xC0 and shift n at 6, and both move down two bits per pixel, so width 6 reads bits 7-6
		// and then 5-4.
		a = pixels.length % 4;
		if (a != 0) {
			int n = 6;
			int k = 192;
			for (x = 0; x < a; x++) {
				pixels[dstIndex + x] = palette[(data[srcIndex + size] & k) >> n];
				k >>= 2;
				n -= 2;
			}
		}
	}

	@Override
	public int[] toIntSamples() {
		//TODO: implement for 2 BPC grayscale
		return null;
	}

	@Override
	public byte[] toByteSamples() {
		//TODO: implement for 2 BPC grayscale
		return null;
	}
}
