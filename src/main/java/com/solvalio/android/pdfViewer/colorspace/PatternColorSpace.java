/*
 * Wraps an optional base space for pattern colors and forwards every conversion to it. With no
 * base, one component is reported, toRgb(float[]) gives opaque black, and toRgb(int[]) gives 0. In
 * that case the pixel and plane methods leave output untouched.
 */
package com.solvalio.android.pdfViewer.colorspace;

import android.graphics.Color;

/**
 * Implements the PatternColorSpace for a PDF
 * 
 */
public class PatternColorSpace implements ColorSpace {

	/**
	 * May be null, as for a bare /Pattern name.
	 */
	private ColorSpace base;

	public PatternColorSpace(ColorSpace base) {
		this.base = base;
	}

	@Override
	public int getComponentCount() {
		if (base != null) {
			return base.getComponentCount();
		} else {
			return 1;
		}
	}

	@Override
	public int toRgb(float[] colorComponents) {
		if (base != null) {
			return base.toRgb(colorComponents);
		} else {
			return Color.BLACK;
		}
	}

	@Override
	public int toRgb(int[] colorComponents) {
		if (base != null) {
			return base.toRgb(colorComponents);
		} else {
			// As a packed ARGB value, 0 has every channel and alpha at zero. It therefore differs
			// from the opaque Color.BLACK of the float path.
			return 0;
		}
	}

	class PatternConverter implements ColorConverter {

		@Override
		public int toRgb(float[] colorComponents) {
			return PatternColorSpace.this.toRgb(colorComponents);
		}

		@Override
		public void toRgbPlanes(int[][] colorComponents, int[] output) {
			PatternColorSpace.this.toRgbPlanes(colorComponents, output);

		}
	}

	@Override
	public ColorConverter createConverter() {
		return new PatternConverter();
	}

	@Override
	public void toRgbPixels(int[] colorComponents, int componentOffset,
			int pixelCount, int[] output) {
		// Without a base, output keeps whatever values it already held.
		if (base != null) {
			base.toRgbPixels(colorComponents, componentOffset, pixelCount,
					output);
		}
	}

	@Override
	public void toRgbPlanes(int[][] colorComponents, int[] output) {
		if (base != null) {
			base.toRgbPlanes(colorComponents, output);
		}
	}

	public ColorSpace getBase() {
		return base;
	}

}
