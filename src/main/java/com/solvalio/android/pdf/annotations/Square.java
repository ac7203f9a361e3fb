/*
 * Adds a flag for whether the rectangle is filled to the shape contract.
 */
package com.solvalio.android.pdf.annotations;

/**
 * A rectangle annotation.
 */
public interface Square extends ShapeAnnotation {
	boolean hasFillColor();

	void setHasFillColor(boolean hasFill);
}
