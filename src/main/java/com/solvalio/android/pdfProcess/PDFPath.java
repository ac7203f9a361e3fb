/*
 * Builds the operator text of a PDF path one segment at a time. Every drawing call sends its
 * points through point(), which flips y against the height, widens the running bounds and appends
 * the formatted coordinates; the operator letter follows them. The text grows in a StringBuilder
 * until getBytes() hands it out, so calls must come in drawing order.
 */
package com.solvalio.android.pdfProcess;

import android.graphics.RectF;

/**
 * A path recorded as PDF path operators. Points are given top-down, with y measured from the top
 * of an area of the given height, and written in PDF space, where y grows upward from the bottom.
 */
public class PDFPath {

	// Control point distance of a quarter circle drawn as one Bezier curve.
	private static final float KAPPA = 0.5522848f;

	private final float height;
	private final StringBuilder ops = new StringBuilder();
	private RectF bounds;

	public PDFPath(float height) {
		this.height = height;
	}

	public void moveTo(float x, float y) {
		point(x, y);
		ops.append("m\n");
	}

	public void lineTo(float x, float y) {
		point(x, y);
		ops.append("l\n");
	}

	public void addLine(float x1, float y1, float x2, float y2) {
		moveTo(x1, y1);
		lineTo(x2, y2);
	}

	public void addRect(float left, float top, float right, float bottom) {
		moveTo(left, top);
		lineTo(right, top);
		lineTo(right, bottom);
		lineTo(left, bottom);
		close();
	}

	public void addCircle(float cx, float cy, float radius) {
		// Each quarter arc runs between two axis points, with control points k along the tangents;
		// for radius 10, k is about 5.52.
		float k = radius * KAPPA;
		moveTo(cx + radius, cy);
		curveTo(cx + radius, cy + k, cx + k, cy + radius, cx, cy + radius);
		curveTo(cx - k, cy + radius, cx - radius, cy + k, cx - radius, cy);
		curveTo(cx - radius, cy - k, cx - k, cy - radius, cx, cy - radius);
		curveTo(cx + k, cy - radius, cx + radius, cy - k, cx + radius, cy);
		close();
	}

	private void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
		point(x1, y1);
		point(x2, y2);
		point(x3, y3);
		ops.append("c\n");
	}

	public void close() {
		ops.append("h\n");
	}

	/**
	 * The box around every point of the path in PDF space; empty for an empty path.
	 */
	public RectF getBounds() {
		// Returns a copy, so a caller can't move the stored box. Curve control points count too,
		// so the box can reach past a curve.
		return bounds == null ? new RectF() : new RectF(bounds);
	}

	/**
	 * The path operators, without a painting operator.
	 */
	public byte[] getBytes() {
		return ops.toString().getBytes();
	}

	private void point(float x, float y) {
		// Example: with height 800, the point (10, 50) is written as 10 750.
		float pdfY = height - y;
		if (bounds == null)
			bounds = new RectF(x, pdfY, x, pdfY);
		else
			bounds.union(x, pdfY);
		ops.append(number(x)).append(' ').append(number(pdfY)).append(' ');
	}

	// at most two decimal places, independent of the locale
	private static String number(float value) {
		// Rounds to hundredths: 2.5 gives 250, written 2.5; 0.05 gives 5, written 0.05; -1.237
		// gives -124, written -1.24.
		long hundredths = Math.round(value * 100.0);
		String sign = hundredths < 0 ? "-" : "";
		hundredths = Math.abs(hundredths);
		long fraction = hundredths % 100;
		if (fraction == 0)
			return sign + (hundredths / 100);
		return sign + (hundredths / 100) + (fraction < 10 ? ".0" : ".") + (fraction % 10 == 0 ? fraction / 10 : fraction);
	}
}
