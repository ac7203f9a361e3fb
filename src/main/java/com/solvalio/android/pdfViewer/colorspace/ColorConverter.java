/*
 * Offers only the single-colour float conversion and the planar row conversion, with the same
 * meaning as in ColorSpace.
 */
package com.solvalio.android.pdfViewer.colorspace;

/**
 * Converts colours of one colour space; unlike the colour space itself it may keep state between
 * calls, so each painter uses its own converter.
 */
public interface ColorConverter {

	int toRgb(float[] colorComponents);

	void toRgbPlanes(int[][] colorComponents, int[] output);
}
