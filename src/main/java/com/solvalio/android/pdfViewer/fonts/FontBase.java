/*
 * Two protected integer fields, ascent and descent, that subclasses set and read; the class has no
 * behaviour of its own.
 */
package com.solvalio.android.pdfViewer.fonts;

/**
 * Metrics of a built-in font, in 1000 units per em.
 */
public class FontBase {
	protected int ascent;
	protected int descent;
}
