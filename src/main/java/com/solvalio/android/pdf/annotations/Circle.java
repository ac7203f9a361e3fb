/*
 * Adds a switch for whether the ellipse is filled.
 */
package com.solvalio.android.pdf.annotations;

/**
 * An ellipse annotation.
 */
public interface Circle extends ShapeAnnotation {
	boolean hasFillColor();

	void setHasFillColor(boolean hasFill);
}
