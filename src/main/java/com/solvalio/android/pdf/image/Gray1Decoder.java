/*
 * Unpacks 1-bit-per-pixel rows, where each row starts on a byte boundary and the most significant
 * bit is the leftmost pixel. A clear bit selects palette[0] and a set bit selects palette[1].
 * decodeRow produces one row of palette colors. toIntSamples and toByteSamples produce the whole
 * image in row-major order, as opaque gray ARGB values or as raw bytes.
 */
package com.solvalio.android.pdf.image;

import android.graphics.Color;

public class Gray1Decoder extends SampleDecoder {

	/**
	 * Masks for pixel positions 0 to 7 within a byte, leftmost first.
	 */
	private static final int[] bitMasks = new int[] { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };

	public Gray1Decoder(byte[] data, int width, int height, int[] palette) {
		super(data, width, height, palette);
	}

	/**
	 * Fills pixels for row line. The row stride is ceil(width / 8) bytes. For width 10 the stride
	 * is 2: the first byte gives 8 pixels, and the top two bits of the second byte give the last
	 * 2.
	 */
	@Override
	public void decodeRow(int line, int[] pixels) {

		int a;
		int i;
		// Rounding up to whole bytes puts each row at the start of a new byte.
		int srcIndex = line * (int) Math.ceil(width / 8.0f);
		int dstIndex = 0;
		// Palette entries are read once per row instead of once per pixel.
		int pixel0 = palette[0];
		int pixel1 = palette[1];

		int size = width / 8;
		for (i = 0; i < size; dstIndex += 8, i++) {
			pixels[dstIndex] = (data[srcIndex + i] & bitMasks[0]) == 0 ? pixel0 : pixel1;
			pixels[dstIndex + 1] = (data[srcIndex + i] & bitMasks[1]) == 0 ? pixel0 : pixel1;
			pixels[dstIndex + 2] = (data[srcIndex + i] & bitMasks[2]) == 0 ? pixel0 : pixel1;
			pixels[dstIndex + 3] = (data[srcIndex + i] & bitMasks[3]) == 0 ? pixel0 : pixel1;
			pixels[dstIndex + 4] = (data[srcIndex + i] & bitMasks[4]) == 0 ? pixel0 : pixel1;
			pixels[dstIndex + 5] = (data[srcIndex + i] & bitMasks[5]) == 0 ? pixel0 : pixel1;
			pixels[dstIndex + 6] = (data[srcIndex + i] & bitMasks[6]) == 0 ? pixel0 : pixel1;
			pixels[dstIndex + 7] = (data[srcIndex + i] & bitMasks[7]) == 0 ? pixel0 : pixel1;
		}

		// The leftover pixel count comes from pixels.length, not width, so this assumes pixels is
		// exactly width long.
		a = pixels.length % 8;
		if (a != 0) {
			for (i = 0; i < a; i++) {
				pixels[dstIndex + i] = palette[(data[srcIndex + size] & bitMasks[i]) == 0 ? 0 : 1];
			}
		}

	}

	/**
	 * Each palette entry is cut to its low byte and used as the red, green and blue of an opaque
	 * color, so the palette is read as gray levels.
	 */
	@Override
	public int[] toIntSamples() {
		int[] pixels = new int[width * height];
		int x, y, size, i, a;
		int dstIndex, srcIndex;
		byte pixel0, pixel1;

		for (y = 0; y < height; y++) {

			srcIndex = y * (int) Math.ceil(width / 8.0f);
			pixel0 = (byte) palette[0];
			pixel1 = (byte) palette[1];
			dstIndex = 0;
			size = width / 8;

			// sy is the first index of this row in the width * height output.
			int sy = y * width;
			// x counts source bytes, while dstIndex moves 8 pixels per byte.
			for (x = 0; x < size; dstIndex += 8, x++) {
				pixels[sy + dstIndex] = Color.argb(255, (data[srcIndex + x] & bitMasks[0]) == 0 ? pixel0 : pixel1,
						(data[srcIndex + x] & bitMasks[0]) == 0 ? pixel0 : pixel1,
						(data[srcIndex + x] & bitMasks[0]) == 0 ? pixel0 : pixel1);

				pixels[sy + dstIndex + 1] = Color.argb(255, (data[srcIndex + x] & bitMasks[1]) == 0 ? pixel0 : pixel1,
						(data[srcIndex + x] & bitMasks[1]) == 0 ? pixel0 : pixel1,
						(data[srcIndex + x] & bitMasks[1]) == 0 ? pixel0 : pixel1);

				pixels[sy + dstIndex + 2] = Color.argb(255, (data[srcIndex + x] & bitMasks[2]) == 0 ? pixel0 : pixel1,
						(data[srcIndex + x] & bitMasks[2]) == 0 ? pixel0 : pixel1,
						(data[srcIndex + x] & bitMasks[2]) == 0 ? pixel0 : pixel1);

				pixels[sy + dstIndex + 3] = Color.argb(255, (data[srcIndex + x] & bitMasks[3]) == 0 ? pixel0 : pixel1,
						(data[srcIndex + x] & bitMasks[3]) == 0 ? pixel0 : pixel1,
						(data[srcIndex + x] & bitMasks[3]) == 0 ? pixel0 : pixel1);

				pixels[sy + dstIndex + 4] = Color.argb(255, (data[srcIndex + x] & bitMasks[4]) == 0 ? pixel0 : pixel1,
						(data[srcIndex + x] & bitMasks[4]) == 0 ? pixel0 : pixel1,
						(data[srcIndex + x] & bitMasks[4]) == 0 ? pixel0 : pixel1);

				pixels[sy + dstIndex + 5] = Color.argb(255, (data[srcIndex + x] & bitMasks[5]) == 0 ? pixel0 : pixel1,
						(data[srcIndex + x] & bitMasks[5]) == 0 ? pixel0 : pixel1,
						(data[srcIndex + x] & bitMasks[5]) == 0 ? pixel0 : pixel1);

				pixels[sy + dstIndex + 6] = Color.argb(255, (data[srcIndex + x] & bitMasks[6]) == 0 ? pixel0 : pixel1,
						(data[srcIndex + x] & bitMasks[6]) == 0 ? pixel0 : pixel1,
						(data[srcIndex + x] & bitMasks[6]) == 0 ? pixel0 : pixel1);

				pixels[sy + dstIndex + 7] = Color.argb(255, (data[srcIndex + x] & bitMasks[7]) == 0 ? pixel0 : pixel1,
						(data[srcIndex + x] & bitMasks[7]) == 0 ? pixel0 : pixel1,
						(data[srcIndex + x] & bitMasks[7]) == 0 ? pixel0 : pixel1);
			}

			// Pixels after the last full byte come from the high bits of byte srcIndex + size, one
			// mask per pixel.
			a = width % 8;
			if (a != 0) {
				for (i = 0; i < a; i++) {
					pixel0 = (byte) palette[(data[srcIndex + size] & bitMasks[i]) == 0 ? 0 : 1];
					pixels[sy + dstIndex + i] = Color.argb(255, pixel0, pixel0, pixel0);
				}
			}
		}
		return pixels;
	}

	/**
	 * Same traversal as toIntSamples, but it stores the low byte of the chosen palette entry, one
	 * byte per pixel.
	 */
	@Override
	public byte[] toByteSamples() {
		byte[] pixels = new byte[width * height];
		int x, y, size, i, a;
		int dstIndex, srcIndex;
		byte pixel0, pixel1;

		for (y = 0; y < height; y++) {
			srcIndex = y * (int) Math.ceil(width / 8.0f);
			pixel0 = (byte) palette[0];
			pixel1 = (byte) palette[1];
			dstIndex = 0;
			size = width / 8;

			int sy = y * width;
			for (x = 0; x < size; dstIndex += 8, x++) {
				pixels[sy + dstIndex] = (data[srcIndex + x] & bitMasks[0]) == 0 ? pixel0 : pixel1;

				pixels[sy + dstIndex + 1] = (data[srcIndex + x] & bitMasks[1]) == 0 ? pixel0 : pixel1;

				pixels[sy + dstIndex + 2] = (data[srcIndex + x] & bitMasks[2]) == 0 ? pixel0 : pixel1;

				pixels[sy + dstIndex + 3] = (data[srcIndex + x] & bitMasks[3]) == 0 ? pixel0 : pixel1;

				pixels[sy + dstIndex + 4] = (data[srcIndex + x] & bitMasks[4]) == 0 ? pixel0 : pixel1;

				pixels[sy + dstIndex + 5] = (data[srcIndex + x] & bitMasks[5]) == 0 ? pixel0 : pixel1;

				pixels[sy + dstIndex + 6] = (data[srcIndex + x] & bitMasks[6]) == 0 ? pixel0 : pixel1;

				pixels[sy + dstIndex + 7] = (data[srcIndex + x] & bitMasks[7]) == 0 ? pixel0 : pixel1;
			}

			a = width % 8;
			if (a != 0) {
				for (i = 0; i < a; i++) {
					pixels[sy + dstIndex + i] = (byte) palette[(data[srcIndex + size] & bitMasks[i]) == 0 ? 0 : 1];
				}
			}
		}
		return pixels;
	}
}
