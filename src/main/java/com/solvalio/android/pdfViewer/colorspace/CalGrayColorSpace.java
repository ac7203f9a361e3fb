/*
 * Converts a one-component calibrated gray value to an opaque Android ARGB color. The tint is
 * raised to gamma and used to blend linearly from blackPoint to whitePoint in XYZ. The shared
 * XYZ_TO_RGB table then maps that to linear RGB, which is clamped and encoded with a 1/2.2 power.
 * The int, pixel and plane entry points scale 0..255 samples to 0..1 and reuse that float path,
 * and the inner converter forwards to the outer instance.
 */
package com.solvalio.android.pdfViewer.colorspace;

import android.graphics.Color;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.output.NumberParser;

public class CalGrayColorSpace implements ColorSpace {

	double gamma;
	double[] whitePoint;
	double[] blackPoint;

	public CalGrayColorSpace(PdfArray whiteArray, PdfArray blackArray,
			PdfObject gammaObj) throws PDFException {
		// A missing WhitePoint or BlackPoint array becomes {0, 0, 0}. A present array must hold at
		// least three numbers.
		whitePoint = ColorSpaceFactory.parseDoubleArray(whiteArray, 3, 0);
		blackPoint = ColorSpaceFactory.parseDoubleArray(blackArray, 3, 0);

		// Gamma defaults to 1, which leaves the tint unchanged before interpolation.
		gamma = (gammaObj == null) ? 1 : NumberParser.toDouble(gammaObj);
	}

	/**
	 * Keeps the given arrays by reference. Each must have at least three entries, since toRgb
	 * reads indices 0 to 2.
	 */
	public CalGrayColorSpace(double[] whitePoint, double[] blackPoint,
			double gamma) {
		this.whitePoint = whitePoint;
		this.blackPoint = blackPoint;
		this.gamma = gamma;
	}

	@Override
	public int getComponentCount() {
		return 1;
	}

	@Override
	public int toRgb(float[] colorComponents) {
		// Apply gamma and interpolate between black and white points
		double A = Math.pow(colorComponents[0], gamma);

		// A tint of 0 yields blackPoint and a tint of 1 yields whitePoint. With gamma 1, a tint of
		// 0.5 lands halfway between them on each axis.
		double X = blackPoint[0] + A * (whitePoint[0] - blackPoint[0]);
		double Y = blackPoint[1] + A * (whitePoint[1] - blackPoint[1]);
		double Z = blackPoint[2] + A * (whitePoint[2] - blackPoint[2]);

		// Mult colors
		A = XYZ_TO_RGB[0] * X + XYZ_TO_RGB[3] * Y + XYZ_TO_RGB[6] * Z;
		// XYZ_TO_RGB is read column by column: entries 0, 3 and 6 weight X, Y and Z for red,
		// entries 1, 4 and 7 for green, and entries 2, 5 and 8 for blue.
		double B = XYZ_TO_RGB[1] * X + XYZ_TO_RGB[4] * Y + XYZ_TO_RGB[7] * Z;
		double C = XYZ_TO_RGB[2] * X + XYZ_TO_RGB[5] * Y + XYZ_TO_RGB[8] * Z;

		// Clamp, convert to sRGB as CalRGB does, and normalize
		A = 255 * Math.pow(Math.max(0, Math.min(1, A)), 1 / 2.2);
		// Example: a linear value of 0.5 becomes 0.5^(1/2.2) ≈ 0.730. Times 255 that is ≈ 186.07,
		// which the int cast truncates to 186.
		B = 255 * Math.pow(Math.max(0, Math.min(1, B)), 1 / 2.2);
		C = 255 * Math.pow(Math.max(0, Math.min(1, C)), 1 / 2.2);

		return Color.argb(255, (int) A, (int) B, (int) C);
	}

	@Override
	public int toRgb(int[] colorComponents) {
		// An 8-bit sample of 255 maps to tint 1.0. Values are not clamped here.
		return toRgb(new float[] { (float) (colorComponents[0] / 255.0) });
	}

	class CalGrayConverter implements ColorConverter {

		@Override
		public int toRgb(float[] colorComponents) {
			return CalGrayColorSpace.this.toRgb(colorComponents);
		}

		@Override
		public void toRgbPlanes(int[][] colorComponents, int[] output) {
			CalGrayColorSpace.this.toRgbPlanes(colorComponents, output);
		}
	}

	@Override
	public ColorConverter createConverter() {
		return new CalGrayConverter();
	}

	@Override
	public void toRgbPixels(int[] colorComponents, int componentOffset,
			int pixelCount, int[] output) {
		float[] converted = new float[1];

		for (int i = 0; i < pixelCount; i++) {
			// componentOffset advances one sample per pixel, so output[i] matches the i-th sample
			// after the starting offset.
			converted[0] = colorComponents[componentOffset++] / 255f;
			output[i] = toRgb(converted);
		}
	}

	@Override
	public void toRgbPlanes(int[][] colorComponents, int[] output) {
		int num = output.length;
		float[] converted = new float[1];

		for (int i = 0; i < num; i++) {
			// Only plane 0 is read. output.length sets the pixel count, so plane 0 must be at
			// least that long.
			converted[0] = colorComponents[0][i] / 255f;
			output[i] = toRgb(converted);
		}
	}

}
