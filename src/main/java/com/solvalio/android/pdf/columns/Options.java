/*
 * Geometry, hit testing and plain-text output contract of a laid-out shape; several break and
 * blank-line defaults delegate to writeTo and isClosed, so overriding those two changes them
 * together.
 */
package com.solvalio.android.pdf.columns;

import android.graphics.Matrix;

/**
 * The geometry and text output of a laid-out shape, as {@link Shape2} and its subclasses provide
 * them.
 */
public interface Options extends Segment {

	Bounds getBounds();

	/**
	 * The union of the boxes of the shape's text; another name for {@link #getBox()}.
	 */
	default Bounds getExtent() {
		// Shared with Segment.getBox, so the two always agree.
		return getBox();
	}

	double getWidth();

	double getHeight();

	double getBoundsHeight();

	double getStrokeWidth();

	boolean hitTest(double x, double y);

	boolean intersects(Bounds bounds);

	Matrix getMatrix();

	Matrix getInverseMatrix();

	boolean isNonNegative();

	/**
	 * Writes what ends this shape in plain text.
	 */
	void writeTo(Appendable appendable);

	/**
	 * Writes what separates this shape from the next one.
	 */
	void writeTo(Appendable appendable, Options next);

	/**
	 * Writes a paragraph break before the next shape.
	 */
	default void appendSpace(Appendable appendable, Options next) {
		writeTo(appendable, next);
	}

	default boolean hasText() {
		// Text counts as present exactly when isClosed is true, so useBlankLines and isSeparated
		// follow isClosed too.
		return isClosed();
	}

	/**
	 * Whether a blank line goes before this shape when it starts a new paragraph.
	 */
	default boolean useBlankLines() {
		// Both blank-line rules default to hasText, so only shapes with visible characters get
		// blank lines.
		return hasText();
	}

	/**
	 * Whether a blank line goes before this shape when it follows a group of blocks.
	 */
	default boolean isSeparated() {
		return hasText();
	}
}
