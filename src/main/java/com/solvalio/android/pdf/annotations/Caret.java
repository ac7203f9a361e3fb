/*
 * Adds an int width, readable and settable, to Annotation.
 */
package com.solvalio.android.pdf.annotations;

/**
 * A caret annotation, marking where text is to be inserted.
 */
public interface Caret extends Annotation {
	int getWidth();

	void setWidth(int width);
}
