/*
 * Holds the two settings read when a bitmap is written: the compression code, which defaults to
 * Flate, and a quality that starts at 1 and applies to JPEG.
 */
package com.solvalio.android.pdfProcess;

/**
 * How a bitmap is stored in the PDF: losslessly (Flate) or as JPEG of the given quality.
 */
public class ImageParam {

	public static final int COMPRESSION_FLATE = 0;
	public static final int COMPRESSION_JPEG = 1;

	private int compression = COMPRESSION_FLATE;
	private float quality = 1f;

	public ImageParam() {
	}

	/**
	 * Any int is accepted, but only the two constants above are defined.
	 */
	public ImageParam(int compression) {
		this.compression = compression;
	}

	public int getCompression() {
		return compression;
	}

	public void setCompression(int compression) {
		this.compression = compression;
	}

	/**
	 * The JPEG quality from 0 (smallest) to 1 (best).
	 */
	public float getQuality() {
		return quality;
	}

	public void setQuality(float quality) {
		this.quality = quality;
	}
}
