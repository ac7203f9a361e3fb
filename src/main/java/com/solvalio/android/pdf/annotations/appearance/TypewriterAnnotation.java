/*
 * Free text annotation with the FreeTextTypewriter intent and no border, which can grow or shrink
 * its rectangle to fit its text as measured with the parent's text paint.
 */
package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Paint;

/**
 * Free text written like on a typewriter: plain text lines without a box.
 */
public class TypewriterAnnotation extends LinearAnnotation {

	public TypewriterAnnotation(float pageHeight) {
		super(pageHeight);
		setIntent("FreeTextTypewriter");
		// Border width 0 makes hasBorder-dependent drawing and the text inset rely on padding
		// only.
		setBorderWidth(0);
	}

	/**
	 * Fits the rectangle to the text: the longest line and the number of lines in the current font,
	 * plus the padding. The top left corner stays where it is.
	 */
	public void resizeToText() {
		Paint paint = createTextPaint();
		float width = 0;
		int lines = 0;
		for (String line : splitLines(getContents())) {
			width = Math.max(width, paint.measureText(line));
			lines++;
		}
		// Padding on both sides: 2 of text padding plus the border width. With border 0, lines
		// measuring 14 and 28 at font spacing 14 give width 28 + 4 = 32 and height 2 * 14 + 4 =
		// 32.
		float padding = 2 * (2 + getBorderWidth());
		// Empty or null contents still keep the height of one line.
		setBounds(rectangle.left, rectangle.top, width + padding, Math.max(1, lines) * paint.getFontSpacing() + padding);
	}

	@Override
	public String getDisplayName() {
		return "Typewriter";
	}
}
