/*
 * Extends the shape contract with access to the strokes, each stroke a Vertices list, under two
 * names.
 */
package com.solvalio.android.pdf.annotations;

/**
 * A free-hand (ink) annotation.
 */
public interface Ink extends ShapeAnnotation {
	Vertices addGesture();

	/**
	 * Same as addGesture.
	 */
	Vertices addPolyline();

	GestureList getGestures();

	GestureList getPolylines();
}
