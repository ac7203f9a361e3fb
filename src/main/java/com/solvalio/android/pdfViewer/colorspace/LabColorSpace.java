/*
 * Converts Lab to sRGB in three steps: clamp the components to their ranges, undo the Lab curve
 * into XYZ scaled by the D65 white, then multiply by XYZ_TO_RGB and gamma-encode each channel into
 * a byte. The 0..255 entry points first stretch the bytes over each component's range, then take
 * the float path. The converter only delegates, since nothing is kept between calls.
 */
package com.solvalio.android.pdfViewer.colorspace;

import android.graphics.Color;

/**
 * CIE L*a*b*: components are L (0..100), a and b (within their ranges, -100..100 when none is
 * given). Colours go through XYZ relative to the white point, so that the white point maps to white.
 */
public class LabColorSpace implements ColorSpace {

	private static final double D65_X = 0.9505;
	private static final double D65_Z = 1.089;

	private float[] rangeA = { -100, 100 };
	private float[] rangeB = { -100, 100 };

	public LabColorSpace(float[] whitePoint, float[] blackPoint, float[] rangeA, float[] rangeB) {
		if (rangeA != null)
			this.rangeA = rangeA;
		if (rangeB != null)
			this.rangeB = rangeB;
	}

	@Override
	public int getComponentCount() {
		return 3;
	}

	private static double inverse(double x) {
		// Inverse of the Lab curve: a cube above 6/29 and a straight line below it. L 100 gives m
		// 1 and y 1; L 0 gives m 4/29 and y 0.
		return x >= 6.0 / 29.0 ? x * x * x : (108.0 / 841.0) * (x - 4.0 / 29.0);
	}

	private static int gammaByte(double linear) {
		linear = Math.max(0, Math.min(1, linear));
		// Clamps before the power and truncates, so 0.5 gives 255 × 0.73 = 186.
		return (int) (255 * Math.pow(linear, 1 / 2.2));
	}

	@Override
	public int toRgb(float[] colorComponents) {
		double l = Math.max(0, Math.min(100, colorComponents[0]));
		double a = Math.max(rangeA[0], Math.min(rangeA[1], colorComponents[1]));
		double b = Math.max(rangeB[0], Math.min(rangeB[1], colorComponents[2]));

		double m = (l + 16) / 116;
		double x = inverse(m + a / 500) * D65_X;
		// Y of the white is 1, so only x and z are scaled; L 100, a 0, b 0 gives 0.9505, 1, 1.089,
		// which the matrix takes to about 1, 1, 1, white.
		double y = inverse(m);
		double z = inverse(m - b / 200) * D65_Z;

		double r = XYZ_TO_RGB[0] * x + XYZ_TO_RGB[3] * y + XYZ_TO_RGB[6] * z;
		double g = XYZ_TO_RGB[1] * x + XYZ_TO_RGB[4] * y + XYZ_TO_RGB[7] * z;
		double bl = XYZ_TO_RGB[2] * x + XYZ_TO_RGB[5] * y + XYZ_TO_RGB[8] * z;
		return Color.argb(255, gammaByte(r), gammaByte(g), gammaByte(bl));
	}

	@Override
	public int toRgb(int[] colorComponents) {
		float[] lab = new float[3];
		lab[0] = colorComponents[0] * 100f / 255f;
		// With the default range, byte 0 gives -100, 255 gives 100 and 128 about 0.39.
		lab[1] = rangeA[0] + colorComponents[1] * (rangeA[1] - rangeA[0]) / 255f;
		lab[2] = rangeB[0] + colorComponents[2] * (rangeB[1] - rangeB[0]) / 255f;
		return toRgb(lab);
	}

	class LabConverter implements ColorConverter {

		@Override
		public int toRgb(float[] colorComponents) {
			return LabColorSpace.this.toRgb(colorComponents);
		}

		@Override
		public void toRgbPlanes(int[][] colorComponents, int[] output) {
			LabColorSpace.this.toRgbPlanes(colorComponents, output);
		}
	}

	@Override
	public ColorConverter createConverter() {
		return new LabConverter();
	}

	@Override
	public void toRgbPixels(int[] colorComponents, int componentOffset, int pixelCount, int[] output) {
		int[] lab = new int[3];
		for (int i = 0; i < pixelCount; i++) {
			System.arraycopy(colorComponents, componentOffset, lab, 0, 3);
			componentOffset += 3;
			output[i] = toRgb(lab);
		}
	}

	@Override
	public void toRgbPlanes(int[][] colorComponents, int[] output) {
		int[] lab = new int[3];
		for (int i = 0; i < output.length; i++) {
			lab[0] = colorComponents[0][i];
			lab[1] = colorComponents[1][i];
			lab[2] = colorComponents[2][i];
			output[i] = toRgb(lab);
		}
	}
}
