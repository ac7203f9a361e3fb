/*
 * Declares what the viewer and the form scripts need from an annotation: its type name, rectangle,
 * visibility flags, border, trigger actions and painting onto a canvas.
 */
package com.solvalio.android.pdf.annotations;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.solvalio.android.pdfViewer.actions.TriggerActions;

/**
 * A PDF annotation as the viewer and the form scripts see it. Rectangles are in top-down page
 * coordinates.
 */
public interface Annotation {
	String getSubtype();

	RectF getRectangle();

	boolean isHidden();

	boolean isNoView();

	boolean isPrintable();

	/**
	 * The border style as the first letter of the BS style name: S, D, B, I or U.
	 */
	char getBorderStyle();

	float getBorderWidth();

	/**
	 * The actions are read and replaced as one whole TriggerActions object.
	 */
	TriggerActions getTriggerActions();

	void setTriggerActions(TriggerActions actions);

	/**
	 * Draws the annotation with the canvas origin at the top left of its rectangle. Hidden
	 * annotations, and those that are not shown in this mode, draw nothing.
	 */
	void paint(Canvas canvas, boolean forPrinting);
}
