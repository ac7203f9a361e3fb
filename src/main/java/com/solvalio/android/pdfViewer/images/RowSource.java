/*
 * Supplies rows of int pixels, copied into a caller's array, plus a width.
 */
package com.solvalio.android.pdfViewer.images;

/**
 * A source of pixel rows.
 */
public interface RowSource {

	int getWidth();

	/**
	 * Copies the row at (x, y) into destination and returns it.
	 */
	int[] readRow(int x, int y, int[] destination);
}
