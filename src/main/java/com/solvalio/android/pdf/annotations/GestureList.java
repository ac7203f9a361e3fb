/*
 * Declares how the strokes of an ink annotation are counted, fetched by index and appended.
 */
package com.solvalio.android.pdf.annotations;

/**
 * The strokes of an ink annotation.
 */
public interface GestureList {
	Vertices addGesture();

	Vertices getGesture(int index);

	int getGestureCount();
}
