/*
 * Maps 16-bit grayscale samples to colors through a palette.
 */
package com.solvalio.android.pdf.image;

public class Gray16Decoder extends SampleDecoder {

	public Gray16Decoder(byte[] data, int width, int height, int[] palette) {
		super(data, width, height, palette);
	}

	/**
	 * Rows are width * 2 bytes. Each big-endian sample indexes palette directly, so full-range
	 * samples need 65536 palette entries.
	 */
	@Override
	public void decodeRow(int line, int[] pixels) {
		int x;
		int srcIndex = line * width * 2;

		// Each sample takes two bytes, high byte first
		for (x = 0; x < width; x++) {
			pixels[x] = palette[((data[srcIndex + 2 * x] & 0xff) << 8) + (data[srcIndex + 2 * x + 1] & 0xff)];
		}
	}

	@Override
	public int[] toIntSamples() {
		//TODO: implement for 16 BPC grayscale
		return null;
	}

	@Override
	public byte[] toByteSamples() {
		//TODO: implement for 16 BPC grayscale
		return null;
	}
}
