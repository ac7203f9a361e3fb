/*
 * Colors single-index samples by direct lookup in a precomputed ARGB table, such as the one
 * buildIndexedLookup produces from a palette. Every entry point, including the converter, indexes
 * that table. Sample values must therefore lie between 0 and the table length minus one, or the
 * array access throws.
 */
package com.solvalio.android.pdfViewer.colorspace;

public class IndexedColorSpace implements ColorSpace {

	private int[] lookup;

	public IndexedColorSpace(int[] lookup) {
		// Keeps the caller's array, and getLookup hands out the same reference.
		this.lookup = lookup;
	}

	public int lookupEntry(int entryNumber) {
		return lookup[entryNumber];
	}
	
	public int[] getLookup() {
		return lookup;
	}

	@Override
	public int getComponentCount() {
		return 1;
	}
	
	@Override
	public int toRgb(float[] colorComponents) {
		// The float is truncated, not scaled: 3.7 selects entry 3, unlike the 0..1 floats other
		// spaces take.
		return lookup[(int) colorComponents[0]];
	}

	@Override
	public int toRgb(int[] colorComponents) {
		return lookup[colorComponents[0]];
	}

	class IndexedConverter implements ColorConverter {

		@Override
		public int toRgb(float[] colorComponents) {
			return IndexedColorSpace.this.toRgb(colorComponents);
		}

		@Override
		public void toRgbPlanes(int[][] colorComponents, int[] output) {
			IndexedColorSpace.this.toRgbPlanes(colorComponents, output);

		}
	}
	
	@Override
	public ColorConverter createConverter() {
		return new IndexedConverter();
	}
	
	@Override
	public void toRgbPixels(int[] colorComponents, int componentOffset,
			int pixelCount, int[] output) {
		for (int i = 0; i < pixelCount; i++) {
			// One sample per pixel, starting at componentOffset.
			output[i] = lookup[colorComponents[i + componentOffset]];
		}
	}

	@Override
	public void toRgbPlanes(int[][] colorComponents, int[] output) {
		int num = output.length;
		for (int i = 0; i < num; i++) {
			output[i] = lookup[colorComponents[0][i]];
		}
	}

}
