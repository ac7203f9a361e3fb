/*
 * Builds stroking Paint objects in layers: the width-only overload sets style and width, the
 * cap-and-join overload adds those to its result, and the dashed overload adds a path effect on
 * top. Each call returns a new Paint, and the other Paint methods only forward to these three. The
 * matrix methods convert between PDF's six numbers and Android's nine values; buildMatrix and
 * matrixToArray use the same slots, so a round trip gives back the same six numbers.
 */
package com.solvalio.android.common;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import com.solvalio.android.geometry.GeometryUtil;
import com.solvalio.android.graphics.DashPathEffect2;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.output.NumberParser;

/**
 * Stroke paints for appearance drawing, and conversions between PDF matrices (a b c d e f) and
 * Android matrix values.
 */
public class PaintFactory {

	/**
	 * A stroking paint of the given line width, with Android's default butt caps and miter joins.
	 */
	public static Paint createStroke(float width) {
		Paint paint = new Paint();
		// Without STROKE the Paint keeps its default FILL style and would fill the path instead of
		// outlining it.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
		return paint;
	}

	public static Paint createStroke(float width, Paint.Cap cap, Paint.Join join) {
		Paint paint = createStroke(width);
		paint.setStrokeCap(cap);
		paint.setStrokeJoin(join);
		return paint;
	}

	/**
	 * A dashed stroke. An odd number of dash lengths is repeated once, as PDF dash arrays are; an
	 * empty or null array gives a solid line.
	 */
	public static Paint createStroke(float width, Paint.Cap cap, Paint.Join join, float[] dashes, float phase) {
		Paint paint = createStroke(width, cap, join);
		if (dashes != null && dashes.length > 0) {
			float[] intervals = dashes;
			// Android's DashPathEffect needs an even count of at least two, and doubling an odd
			// array meets this: [3] becomes [3, 3], and [2, 1, 4] becomes [2, 1, 4, 2, 1, 4].
			if (dashes.length % 2 != 0) {
				intervals = new float[dashes.length * 2];
				System.arraycopy(dashes, 0, intervals, 0, dashes.length);
				System.arraycopy(dashes, 0, intervals, dashes.length, dashes.length);
			}
			paint.setPathEffect(new DashPathEffect2(intervals, phase));
		}
		return paint;
	}

	public static Paint create(float width, Paint.Cap cap, Paint.Join join) {
		return createStroke(width, cap, join);
	}

	public static Paint createPaint(float width) {
		return createStroke(width);
	}

	public static Paint createStrokePaint(float width) {
		return createStroke(width);
	}

	public static float distance(PointF p1, PointF p2) {
		return GeometryUtil.distance(p1, p2);
	}

	/**
	 * The nine Android matrix values of the PDF matrix [a b c d e f].
	 */
	public static float[] buildMatrix(float a, float b, float c, float d, float e, float f) {
		// Android keeps the values row by row, so x' = a*x + c*y + e fills the first row; for [1 0
		// 0 1 10 20] the result is {1, 0, 10, 0, 1, 20, 0, 0, 1}.
		return new float[] { a, c, e, b, d, f, 0, 0, 1 };
	}

	public static float[] matrixValues(float a, float b, float c, float d, float e, float f) {
		return buildMatrix(a, b, c, d, e, f);
	}

	public static float[] toMatrixValues(float a, float b, float c, float d, float e, float f) {
		return buildMatrix(a, b, c, d, e, f);
	}

	/**
	 * Appends the matrix to the array as the six PDF numbers a b c d e f.
	 */
	public static void matrixToArray(PdfArray array, Matrix matrix) {
		float[] v = new float[9];
		matrix.getValues(v);
		// Reads the slots that buildMatrix writes, in PDF order; the three perspective values are
		// dropped, so any perspective in the matrix is lost.
		array.add(new PdfNumber(v[Matrix.MSCALE_X]));
		array.add(new PdfNumber(v[Matrix.MSKEW_Y]));
		array.add(new PdfNumber(v[Matrix.MSKEW_X]));
		array.add(new PdfNumber(v[Matrix.MSCALE_Y]));
		array.add(new PdfNumber(v[Matrix.MTRANS_X]));
		array.add(new PdfNumber(v[Matrix.MTRANS_Y]));
	}

	public static float[] toFloatArray(PdfArray array) throws PDFException {
		return NumberParser.toFloatArray(array);
	}
}
