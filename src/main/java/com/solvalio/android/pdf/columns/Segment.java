/*
 * Contract for a piece of laid-out text: hit testing, mapping between points and Shape2.Index
 * positions, path and point collection, and plain or styled text output for whole segments or
 * index ranges. Separators between consecutive segments come from joinTo, which the styled output
 * reuses.
 */
package com.solvalio.android.pdf.columns;

import android.graphics.Path;
import android.graphics.PointF;
import android.text.SpannableStringBuilder;

import java.util.List;
import java.util.Vector;

/**
 * A piece of laid-out text that a {@link CompositeSegment} holds as a child: a run, a line, a
 * paragraph, a column or a group of them. Positions inside it are {@link Shape2.Index} values.
 */
public interface Segment {

	boolean containsPoint(double x, double y);

	PointF getOffsetTo(double x, double y);

	double distanceSquared(double x, double y);

	Shape2.Index indexAt(double x, double y);

	PointF pointOf(Shape2.Index index);

	/**
	 * Whether the segment holds visible text, that is a character other than whitespace.
	 */
	boolean isClosed();

	Bounds getBox();

	void addToPath(Path path, Shape2.Index start, Shape2.Index end);

	void appendTo(StringBuffer buffer);

	void appendRange(StringBuffer buffer, Shape2.Index start, Shape2.Index end);

	void appendSpanned(SpannableStringBuilder spannable, float spacing);

	void collectValues(List<Float> values);

	void collectPoints(Vector<PointF[]> points, Shape2.Index start, Shape2.Index end);

	/**
	 * Writes what separates this segment from the next one in reading order. Blocks end their
	 * line; runs of one line override this and write a space where there is a gap.
	 */
	default void joinTo(StringBuffer buffer, Segment next) {
		// Default separator between segments in reading order.
		buffer.append(Shape2.lineSeparator);
	}

	/**
	 * The styled form of {@link #joinTo}.
	 */
	default void joinSpanned(SpannableStringBuilder spannable, Segment next) {
		// Builds the plain separator first and appends it without styling, so overriding joinTo is
		// enough for both outputs.
		StringBuffer separator = new StringBuffer();
		joinTo(separator, next);
		spannable.append(separator);
	}
}
