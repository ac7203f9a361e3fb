/*
 * Shared dictionary key names and small constants for shading painters. TEMP_INTS is a single
 * static array that every subclass can reach.
 */
package com.solvalio.android.pdfViewer.pattern;

public abstract class ShadingBase {
	protected static final String FUNCTION_KEY = "Function";
	protected static final String EXTEND_KEY = "Extend";
	protected static final String COORDS_KEY = "Coords";
	protected static final String DOMAIN_KEY = "Domain";
	protected static final int ZERO_INDEX = 0;
	protected static final int[] TEMP_INTS = new int[4];
}
