/*
 * Implementations take components as 0..1 floats or 0..255 ints, for one colour, an interleaved
 * run or a planar row, and return ARGB ints. createConverter gives an object each user keeps for
 * repeated conversion.
 */
package com.solvalio.android.pdfViewer.colorspace;

/**
 * A PDF colour space: converts colour components, given either as 0..1 floats or as 0..255 ints,
 * into packed ARGB colours.
 */
public interface ColorSpace {

	/**
	 * CIE XYZ to linear sRGB, stored column by column: the first three values are the column that
	 * multiplies X.
	 */
	double[] XYZ_TO_RGB = { 3.2406, -0.9689, 0.0557, -1.5372, 1.8758, -0.2040, -0.4986, 0.0415, 1.0570 };

	int getComponentCount();

	int toRgb(float[] colorComponents);

	int toRgb(int[] colorComponents);

	/**
	 * Converts pixelCount interleaved pixels, starting at componentOffset, into output.
	 */
	void toRgbPixels(int[] colorComponents, int componentOffset, int pixelCount, int[] output);

	/**
	 * Converts one row held as one plane per component into output.
	 */
	void toRgbPlanes(int[][] colorComponents, int[] output);

	ColorConverter createConverter();
}
