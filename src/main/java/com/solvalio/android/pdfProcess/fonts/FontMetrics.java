/*
 * Plain public fields with no checks; an advance of 500 at font size 12 is 500 × 12 / 1000 = 6
 * units.
 */
package com.solvalio.android.pdfProcess.fonts;

/**
 * Metrics of a single-byte font in glyph space units (1000 to the em).
 */
public class FontMetrics {
	public int m_Ascent;
	public int m_Descent;
	public int m_MaxAscent;
	public int m_MaxDescent;
	/** Advance widths indexed by character code. */
	public int[] m_Advance;
}
