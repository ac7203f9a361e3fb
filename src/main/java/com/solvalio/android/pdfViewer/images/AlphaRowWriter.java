package com.solvalio.android.pdfViewer.images;

/**
 * Writes mask alpha values into ARGB pixels as an image is painted.
 */
public interface AlphaRowWriter {

	/**
	 * Sets the alpha of one row of pixels; frames holds that row's colour components, one array
	 * per component.
	 */
	void writeAlphaPixels(int row, int[][] frames, int[] picture);

	/**
	 * Sets the alpha of the pixels in rows y to height and columns x to width, stored with the
	 * given scanline size.
	 */
	void writeAlphaRect(int x, int y, int width, int height, int scanlineSize, int[] picture);
}
