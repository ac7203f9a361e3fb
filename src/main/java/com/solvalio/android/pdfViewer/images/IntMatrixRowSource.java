/*
 * Supplies image rows from an int matrix: readRow copies the first width entries of matrix row
 * y*stride+x into destination, so y=2, stride=3, x=1 reads row 7.
 */
package com.solvalio.android.pdfViewer.images;

public class IntMatrixRowSource implements RowSource {

	private int[][] rows;
	private int stride;
	private int width;

	public IntMatrixRowSource(int[][] rows, int stride, int width) {
		this.rows = rows;
		this.stride = stride;
		this.width = width;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int[] readRow(int x, int y, int[] destination) {
		int index = (y * stride) + x;

		for (int i = 0; i < width; i++) {
			destination[i] = rows[index][i];
		}

		return destination;
	}

}
