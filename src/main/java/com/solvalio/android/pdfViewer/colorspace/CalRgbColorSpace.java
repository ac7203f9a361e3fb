/*
 * Converts three-component calibrated RGB values to opaque Android ARGB colors. Each component is
 * raised to its own gamma and combined through the 3x3 matrix into XYZ. XYZ_TO_RGB then maps that
 * to linear RGB, which is clamped to 0..1 and encoded with a 1/2.2 power before scaling to 0..255.
 * The int, interleaved-pixel and planar entry points divide 8-bit samples by 255 and feed the
 * float path, and the inner converter forwards to the outer instance.
 */
package com.solvalio.android.pdfViewer.colorspace;

import android.graphics.Color;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.output.NumberParser;

public class CalRgbColorSpace implements ColorSpace {

	private double[] gamma;
	private double[] matrix;

	public CalRgbColorSpace(PdfArray whitePoint, PdfArray blackPoint,
			PdfArray gamma, PdfArray matrix) throws PDFException {
		// Without a Gamma array each channel gets gamma 1, so the values pass through unchanged.
		this.gamma = ColorSpaceFactory.parseDoubleArray(gamma, 3, 1);

		// A Matrix array must hold nine numbers. When it is absent the identity is used, so the
		// gamma-adjusted values pass straight through as XYZ.
		if (matrix != null) {
			this.matrix = new double[9];
			for (int i = 0; i < 9; i++) {
				this.matrix[i] = NumberParser.toDouble(matrix.getObject(i));
			}
		} else {
			this.matrix = new double[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
		}
	}

	@Override
	public int getComponentCount() {
		return 3;
	}

	/**
	 * Every component shares the nominal range 0 to 1, so the index argument is not consulted here
	 * or in getComponentMax.
	 */
	public float getComponentMin(int component) {
		return 0;
	}

	public float getComponentMax(int component) {
		return 1;
	}

	public String getSpaceName(int component) {
		return "CalRGB";
	}

	@Override
	public int toRgb(float[] colorComponents) {
		// Apply gamma, then transform into XYZ with the matrix
		colorComponents[0] = (float) Math.pow(colorComponents[0], gamma[0]);
		colorComponents[1] = (float) Math.pow(colorComponents[1], gamma[1]);
		colorComponents[2] = (float) Math.pow(colorComponents[2], gamma[2]);

		// Entries 0, 3 and 6 weight the three components for the first XYZ value, entries 1, 4 and
		// 7 for the second, and entries 2, 5 and 8 for the third.
		double A = matrix[0] * colorComponents[0] + matrix[3]
				* colorComponents[1] + matrix[6] * colorComponents[2];
		double B = matrix[1] * colorComponents[0] + matrix[4]
				* colorComponents[1] + matrix[7] * colorComponents[2];
		double C = matrix[2] * colorComponents[0] + matrix[5]
				* colorComponents[1] + matrix[8] * colorComponents[2];

		// Convert XYZ to linear RGB
		double X = XYZ_TO_RGB[0] * A + XYZ_TO_RGB[3] * B + XYZ_TO_RGB[6] * C;
		double Y = XYZ_TO_RGB[1] * A + XYZ_TO_RGB[4] * B + XYZ_TO_RGB[7] * C;
		double Z = XYZ_TO_RGB[2] * A + XYZ_TO_RGB[5] * B + XYZ_TO_RGB[8] * C;

		// Clip values
		X = Math.max(0, Math.min(1, X));
		Y = Math.max(0, Math.min(1, Y));
		Z = Math.max(0, Math.min(1, Z));

		// Convert to sRGB spec
		X = Math.pow(X, 1 / 2.2);
		Y = Math.pow(Y, 1 / 2.2);
		Z = Math.pow(Z, 1 / 2.2);

		// The cast truncates: a channel of 1.0 gives 255, and a linear 0.5 gives about 186.
		return Color.argb(255, (int) (X * 255), (int) (Y * 255),
				(int) (Z * 255));
	}

	@Override
	public int toRgb(int[] colorComponents) {
		float[] converted = new float[] { (float) (colorComponents[0] / 255.0),
				(float) (colorComponents[1] / 255.0),
				(float) (colorComponents[2] / 255.0) };
		return toRgb(converted);
	}

	class CalRgbConverter implements ColorConverter {

		@Override
		public int toRgb(float[] colorComponents) {
			return CalRgbColorSpace.this.toRgb(colorComponents);
		}

		@Override
		public void toRgbPlanes(int[][] colorComponents, int[] output) {
			CalRgbColorSpace.this.toRgbPlanes(colorComponents, output);

		}
	}

	@Override
	public ColorConverter createConverter() {
		return new CalRgbConverter();
	}

	@Override
	public void toRgbPixels(int[] colorComponents, int componentOffset,
			int pixelCount, int[] output) {
		float[] converted = new float[3];

		for (int i = 0; i < pixelCount; i++) {
			// Samples are interleaved three per pixel, so componentOffset advances by 3 for each
			// output entry.
			converted[0] = colorComponents[componentOffset++] / 255f;
			converted[1] = colorComponents[componentOffset++] / 255f;
			converted[2] = colorComponents[componentOffset++] / 255f;

			output[i] = toRgb(converted);
		}

	}

	@Override
	public void toRgbPlanes(int[][] colorComponents, int[] output) {
		// Reads three planes with one sample per pixel in each. output.length sets how many pixels
		// are converted.
		int num = output.length;
		float[] converted = new float[3];

		for (int i = 0; i < num; i++) {
			converted[0] = colorComponents[0][i] / 255f;
			converted[1] = colorComponents[1][i] / 255f;
			converted[2] = colorComponents[2][i] / 255f;

			output[i] = toRgb(converted);
		}

	}
}
