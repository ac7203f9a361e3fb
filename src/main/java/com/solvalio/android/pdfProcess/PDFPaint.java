/*
 * Holds the settings that path painting reads: which of fill and stroke to paint, a packed ARGB
 * colour for each, line width, an optional dash and an optional blend mode. Every field is a plain
 * mutable value with a getter and a setter. The copy constructor lets a caller derive a changed
 * paint without touching the original, except for the dash array, which both paints share.
 */
package com.solvalio.android.pdfProcess;

import android.graphics.Color;

/**
 * How paths are painted into PDF content: fill and stroke colours (with their alpha), line width,
 * dash and blend mode.
 */
public class PDFPaint {

	/**
	 * Chooses whether painting fills the path, strokes its outline, or does both, each with its
	 * own colour.
	 */
	public enum Style {
		FILL, STROKE, FILLANDSTROKE
	}

	/**
	 * Blend modes other than Normal; a paint without one blends normally.
	 */
	public enum Composite {
		MULTIPLY
	}

	/**
	 * Defaults: filled, opaque black for both colours, width 1, a solid line and normal blending.
	 */
	private Style style = Style.FILL;
	private int fillColor = Color.BLACK;
	private int strokeColor = Color.BLACK;
	private float strokeWidth = 1;
	private float[] dashPattern;
	private float dashPhase;
	private Composite composite;

	public PDFPaint() {
	}

	/**
	 * Copies the settings of the other paint; the dash array is shared, not copied.
	 */
	public PDFPaint(PDFPaint other) {
		style = other.style;
		fillColor = other.fillColor;
		strokeColor = other.strokeColor;
		strokeWidth = other.strokeWidth;
		dashPattern = other.dashPattern;
		dashPhase = other.dashPhase;
		composite = other.composite;
	}

	public Style getStyle() {
		return style;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	public int getFillColor() {
		return fillColor;
	}

	public void setFillColor(int color) {
		fillColor = color;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(int color) {
		strokeColor = color;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(float width) {
		strokeWidth = width;
	}

	/**
	 * Dashes the stroke: the lengths of the dashes and gaps, and the offset into them the line
	 * starts at. A null pattern draws solid lines.
	 */
	public void setDashStyle(float[] pattern, float phase) {
		dashPattern = pattern;
		dashPhase = phase;
	}

	public float[] getDashPattern() {
		return dashPattern;
	}

	public float getDashPhase() {
		return dashPhase;
	}

	public Composite getComposite() {
		return composite;
	}

	public void setComposite(Composite composite) {
		this.composite = composite;
	}
}
