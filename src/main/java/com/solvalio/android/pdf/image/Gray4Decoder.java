/*
 * Unpacks 4-bit grayscale rows, two pixels per byte, high nibble first, through a palette.
 */
package com.solvalio.android.pdf.image;

public class Gray4Decoder extends SampleDecoder {

	public Gray4Decoder(byte[] data, int width, int height, int[] palette) {
		super(data, width, height, palette);
	}

	/**
	 * dindex walks the packed source bytes, with a row stride of ceil(width / 2), and sindex walks
	 * the output pixels. An odd width takes its last pixel from the high nibble of the row's final
	 * byte.
	 */
	@Override
	public void decodeRow(int line, int[] pixels) {
		int a;
		int i;
		int size;
		int dindex = line * (int) Math.ceil(width / 2.0f);
		int sindex = 0;

		size = width / 2;
		for (i = 0; i < size; sindex += 2, dindex++, i++) {
			pixels[sindex] = palette[(data[dindex] & 0xf0) >> 4];
			pixels[sindex + 1] = palette[(data[dindex] & 0x0f)];
		}

		a = pixels.length % 2;
		if (a != 0) {
			pixels[sindex] = palette[(data[dindex] & 0xf0) >> 4];
		}
	}

	@Override
	public int[] toIntSamples() {
		//TODO: implement
		return null;
	}

	@Override
	public byte[] toByteSamples() {
		//TODO: implement
		return null;
	}
}
