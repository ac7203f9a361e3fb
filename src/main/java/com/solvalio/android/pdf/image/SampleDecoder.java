/*
 * Base for grayscale sample decoders. It holds the packed sample bytes, the image size and the
 * palette, and create picks the subclass that unpacks a given bits-per-component value. Subclasses
 * decode either one row of palette colors at a time or the whole image.
 */
package com.solvalio.android.pdf.image;

import com.solvalio.android.pdf.PDFException;

public abstract class SampleDecoder {
	protected byte[] data;
	protected int width;
	protected int height;
	protected int[] palette;

	public int getWidth() {
		return width;
	}

	/**
	 * Accepts bpc 1, 2, 4, 8 or 16; any other value throws PDFException.
	 */
	public static SampleDecoder create(byte[] data, int width, int height, int[] palette, int bpc) throws PDFException {
		if (bpc == 1) {
			return new Gray1Decoder(data, width, height, palette);
		} else if (bpc == 2) {
			return new Gray2Decoder(data, width, height, palette);
		} else if (bpc == 4) {
			return new Gray4Decoder(data, width, height, palette);
		} else if (bpc == 8) {
			return new Gray8Decoder(data, width, height, palette);
		} else if (bpc == 16) {
			return new Gray16Decoder(data, width, height, palette);
		} else {
			throw new PDFException("Invalid BPC for grayscale image: " + bpc);
		}
	}

	/**
	 * Keeps references to data and palette without copying them.
	 */
	public SampleDecoder(byte[] data, int width, int height, int[] palette) {
		this.data = data;
		this.width = width;
		this.height = height;
		this.palette = palette;
	}

	public abstract void decodeRow(int line, int[] pixels);

	public abstract int[] toIntSamples();

	public abstract byte[] toByteSamples();

	public int getHeight() {
		return height;
	}

}
