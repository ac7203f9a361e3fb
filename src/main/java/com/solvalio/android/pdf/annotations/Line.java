/*
 * Declares a line annotation's two end points as separate x and y values with getters and setters,
 * its start and end styles, an arrow intent query and a fill flag.
 */
package com.solvalio.android.pdf.annotations;

/**
 * A line annotation. Line ending styles are indices into the names None, Square, Circle, Diamond,
 * OpenArrow, ClosedArrow and Butt.
 */
public interface Line extends ShapeAnnotation {
	int getLineStartStyle();

	int getLineEndStyle();

	/**
	 * Styles are set by name but read back as an index into the list above.
	 */
	void setLineStartStyle(String style);

	void setLineEndStyle(String style);

	float getX1();

	float getY1();

	float getX2();

	float getY2();

	void setX1(float x);

	void setY1(float y);

	void setX2(float x);

	void setY2(float y);

	boolean isIntentArrow();

	boolean hasFillColor();

	void setHasFillColor(boolean hasFill);
}
