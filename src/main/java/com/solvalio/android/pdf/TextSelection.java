package com.solvalio.android.pdf;

import android.graphics.PointF;
import android.graphics.drawable.shapes.Shape;

import java.util.Vector;

/**
 * Text selected on a page, from where the selection was begun to where it was extended.
 */
public interface TextSelection {

	/** The selected text, empty when nothing is selected. */
	String getText();

	/** One quadrilateral for each selected piece of text. */
	Vector<PointF[]> getQuadrilaterals();

	/** The outline of the selected text. */
	Shape getSelectionShape();
}
