/*
 * Maps the three components straight to the red, green and blue of an opaque ARGB int: floats are
 * clamped to 0..1 and scaled, while ints are shifted into place unchanged. The converter only
 * delegates, so the one shared instance serves every painter.
 */
package com.solvalio.android.pdfViewer.colorspace;

import android.graphics.Color;

/**
 * Device RGB; the single instance is reached through getInstance.
 */
public class RgbColorSpace implements ColorSpace {

	private static final RgbColorSpace INSTANCE = new RgbColorSpace();

	private RgbColorSpace() {
	}

	public static ColorSpace getInstance() {
		return INSTANCE;
	}

	@Override
	public int getComponentCount() {
		return 3;
	}

	@Override
	public int toRgb(float[] colorComponents) {
		return Color.argb(255, toByte(colorComponents[0]), toByte(colorComponents[1]), toByte(colorComponents[2]));
	}

	private static int toByte(float value) {
		// Truncates, so 0.5 becomes 127 and 1.0 becomes 255.
		return (int) (255 * Math.max(0, Math.min(1, value)));
	}

	@Override
	public int toRgb(int[] colorComponents) {
		// Nothing is masked, so each component must already be 0..255, or its bits reach into the
		// next channel.
		return 0xFF000000 | (colorComponents[0] << 16) | (colorComponents[1] << 8) | colorComponents[2];
	}

	class RgbConverter implements ColorConverter {

		@Override
		public int toRgb(float[] colorComponents) {
			return RgbColorSpace.this.toRgb(colorComponents);
		}

		@Override
		public void toRgbPlanes(int[][] colorComponents, int[] output) {
			RgbColorSpace.this.toRgbPlanes(colorComponents, output);
		}
	}

	@Override
	public ColorConverter createConverter() {
		return new RgbConverter();
	}

	@Override
	public void toRgbPixels(int[] colorComponents, int componentOffset, int pixelCount, int[] output) {
		for (int i = 0; i < pixelCount; i++) {
			// Interleaved: the pixel at offset o reads o, o+1 and o+2, and then the offset moves
			// on by 3.
			output[i] = 0xFF000000 | (colorComponents[componentOffset] << 16)
					| (colorComponents[componentOffset + 1] << 8) | colorComponents[componentOffset + 2];
			componentOffset += 3;
		}
	}

	@Override
	public void toRgbPlanes(int[][] colorComponents, int[] output) {
		int num = output.length;
		for (int i = 0; i < num; i++) {
			output[i] = 0xFF000000 | (colorComponents[0][i] << 16) | (colorComponents[1][i] << 8) | colorComponents[2][i];
		}
	}
}
