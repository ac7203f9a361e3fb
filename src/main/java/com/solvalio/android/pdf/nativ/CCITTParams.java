/*
 * Mutable parameter bag in which only the width and height have to be given.
 */
package com.solvalio.android.pdf.nativ;

/**
 * The CCITTFaxDecode parameters of an image, with the defaults the PDF specification gives.
 */
public class CCITTParams {
	public int imgWidth;
	public int imgHeight;
	/**
	 * K=0 selects one-dimensional Group 3 coding, a negative K Group 4, and a positive K mixed
	 * coding.
	 */
	public int K = 0;
	public boolean encByteAlign = false;
	public int damagedRowsAllowed = 0;
	public boolean eolRequired = false;
	public boolean blackIs1 = false;
	public boolean endOfBlock = true;

	public CCITTParams(int width, int height) {
		imgWidth = width;
		imgHeight = height;
	}
}
