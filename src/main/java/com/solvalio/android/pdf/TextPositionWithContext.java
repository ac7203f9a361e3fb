/*
 * Adds two public mutable context strings to TextPosition. The constructor takes the page index
 * first and passes it to the super constructor last.
 */
package com.solvalio.android.pdf;

import android.graphics.PointF;
import android.graphics.drawable.shapes.Shape;

/**
 * A search hit together with the text around it, for listing hits with their context.
 */
public class TextPositionWithContext extends TextPosition {
	/** The text before the hit, led by the page tag, such as "(P2) ". */
	public String m_BeforeText;
	/** The text after the hit. */
	public String m_AfterText;

	public TextPositionWithContext(int pageIndex, String beforeText, String text, String afterText, Shape selectionShape,
			PointF[] quadrilateral, float angle) {
		super(text, selectionShape, quadrilateral, angle, pageIndex);
		m_BeforeText = beforeText;
		m_AfterText = afterText;
	}
}
