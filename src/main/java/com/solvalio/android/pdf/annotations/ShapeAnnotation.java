/*
 * Declares whether a shape has an interior colour, and reading and setting it.
 */
package com.solvalio.android.pdf.annotations;

/**
 * A markup annotation drawn as a shape with an optional interior colour.
 */
public interface ShapeAnnotation extends Annotation {
	boolean hasInternalColor();

	int getInternalColor();

	void setInternalColor(int color);
}
