/*
 * Maps one-component gray values to opaque Android ARGB colors by copying the level into red,
 * green and blue. Float inputs are scaled from 0..1, and int inputs are taken as 0..255 directly.
 * The pixel and plane loops repeat the int rule inline. The private constructor together with
 * getInstance keeps a single shared instance.
 */
package com.solvalio.android.pdfViewer.colorspace;

import android.graphics.Color;

public class GrayColorSpace implements ColorSpace {

	private static final GrayColorSpace INSTANCE = new GrayColorSpace();

	private GrayColorSpace() {

	}

	@Override
	public int getComponentCount() {
		return 1;
	}
	
	@Override
	public int toRgb(float[] colorComponents) {
		float gray_val = colorComponents[0];
		// The cast truncates, so 0.5 gives 127 on each channel.
		return Color.argb(255, (int) (255 * gray_val),
				(int) (255 * gray_val), (int) (255 * gray_val));

	}

	@Override
	public int toRgb(int[] colorComponents) {
		int r = colorComponents[0];
		// Example: 128 becomes 0xFF808080. The value is not clamped, so it must already be in
		// 0..255.
		return 0xFF000000 | (r << 16) | (r << 8) | r;
	}

	class GrayConverter implements ColorConverter {

		@Override
		public int toRgb(float[] colorComponents) {
			return GrayColorSpace.this.toRgb(colorComponents);
		}

		@Override
		public void toRgbPlanes(int[][] colorComponents, int[] output) {
			GrayColorSpace.this.toRgbPlanes(colorComponents, output);
		}
	}
	
	@Override
	public ColorConverter createConverter() {
		return new GrayConverter();
	}

	@Override
	public void toRgbPixels(int[] colorComponents, int componentOffset,
			int pixelCount, int[] output) {
		int r;
		for (int i = 0; i < pixelCount; i++) {
			// One sample per pixel, starting at componentOffset.
			r = colorComponents[componentOffset + i];
			output[i] = 0xFF000000 | (r << 16) | (r << 8) | r;
		}
		
	}

	@Override
	public void toRgbPlanes(int[][] colorComponents, int[] output) {
		int num = output.length;
		int r;
		for (int i = 0; i < num; i++) {
			r = colorComponents[0][i];
			output[i] = 0xFF000000 | (r << 16) | (r << 8) | r;
		}
		
	}
	
	public static GrayColorSpace getInstance()
	{
		return INSTANCE;
	}


}
