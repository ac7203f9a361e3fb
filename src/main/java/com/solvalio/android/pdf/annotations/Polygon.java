/*
 * Declares the closed shape's point list and a setter for its border effect entry.
 */
package com.solvalio.android.pdf.annotations;

/**
 * A closed polygon annotation.
 */
public interface Polygon extends ShapeAnnotation {
	Vertices getVertices();

	/**
	 * Sets the BE (border effect) entry, for example style C (cloudy) with an intensity.
	 */
	void setBorderEffect(String style, int intensity);
}
