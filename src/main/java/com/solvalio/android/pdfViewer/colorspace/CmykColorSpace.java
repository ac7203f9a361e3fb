/*
 * Converts four-component CMYK values to opaque Android ARGB colors with a simple subtractive
 * rule. Each of C, M and Y has K added, is clamped, and is subtracted from full intensity. Float
 * inputs use the 0..1 scale and int inputs the 0..255 scale. The pixel and plane loops repeat the
 * int arithmetic inline instead of calling toRgb, and getInstance returns one shared instance.
 */
package com.solvalio.android.pdfViewer.colorspace;

import android.graphics.Color;

public class CmykColorSpace implements ColorSpace {
	
	/**
	 * Holds no state, so one shared instance can serve every caller.
	 */
	private static final CmykColorSpace INSTANCE = new CmykColorSpace();

	@Override
	public int getComponentCount() {
		return 4;
	}

	public float getComponentMin(int component) {
		return 0;
	}

	public float getComponentMax(int component) {
		return 1;
	}

	public String getSpaceName(int component) {
		return "CMYKColorSpace";
	}

	@Override
	public int toRgb(float[] colorComponents) {
		// Example: C = 0.2 and K = 0.3 sum to 0.5, giving 255 × 0.5 = 127.5, truncated to 127. Any
		// sum of 1 or more gives 0.
		int r = (int) (255 * (1 - Math.max(0, Math.min(1, colorComponents[0]
				+ colorComponents[3]))));
		int g = (int) (255 * (1 - Math.max(0, Math.min(1, colorComponents[1]
				+ colorComponents[3]))));
		int b = (int) (255 * (1 - Math.max(0, Math.min(1, colorComponents[2]
				+ colorComponents[3]))));

		return Color.argb(255, r, g, b);
	}

	@Override
	public int toRgb(int[] colorComponents) {
		// Example: C = 100 and K = 200 sum to 300, which clamps to 255, so red becomes 0. The max
		// with 0 keeps negative sums from producing values above 255.
		int r = 255 - Math.max(0, Math.min(255, colorComponents[0] + colorComponents[3]));
		int g = 255 - Math.max(0, Math.min(255, colorComponents[1] + colorComponents[3]));
		int b = 255 - Math.max(0, Math.min(255, colorComponents[2] + colorComponents[3]));
		// Packs opaque alpha with red, green and blue in the 0xAARRGGBB layout.
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}

	class CmykConverter implements ColorConverter {

		@Override
		public int toRgb(float[] colorComponents) {
			return CmykColorSpace.this.toRgb(colorComponents);
		}

		@Override
		public void toRgbPlanes(int[][] colorComponents, int[] output) {
			CmykColorSpace.this.toRgbPlanes(colorComponents, output);

		}
	}
	
	@Override
	public ColorConverter createConverter() {
		return new CmykConverter();
	}

	@Override
	public void toRgbPixels(int[] colorComponents, int componentOffset,
			int pixelCount, int[] output) {
		for (int i = 0; i < pixelCount; i++) {
			// Calculate 0,255 based on 4 components
			int k = colorComponents[componentOffset + 3];
			int r = 255 - Math.max(
					0,
					Math.min(255, colorComponents[componentOffset] + k));
			int g = 255 - Math.max(
					0,
					Math.min(255, colorComponents[componentOffset + 1] + k));
			int b = 255 - Math.max(
					0,
					Math.min(255, colorComponents[componentOffset + 2] + k));
			// Advance past the four samples of this pixel.
			componentOffset += 4;

			// Adding the shifted fields gives the same result as OR here, because each channel
			// stays within 0..255 and sits in its own byte.
			output[i] = 0xFF000000 + (r << 16) + (g << 8) + (b);
		}
	}

	@Override
	public void toRgbPlanes(int[][] colorComponents, int[] output) {
		// Four planes hold C, M, Y and K separately. output.length sets the pixel count.
		int num = output.length;
		int r, g, b;
		for (int i = 0; i < num; i++) {
			// Calculate 0,255 based on 4 components
			r = 255 - Math.max(0,
					Math.min(255, colorComponents[0][i] + colorComponents[3][i]));
			g = 255 - Math.max(0,
					Math.min(255, colorComponents[1][i] + colorComponents[3][i]));
			b = 255 - Math.max(0,
					Math.min(255, colorComponents[2][i] + colorComponents[3][i]));

			output[i] = 0xFF000000 + (r << 16) + (g << 8) + (b);
		}

	}
	
	public static CmykColorSpace getInstance() {
		return INSTANCE;
	}

}
