/*
 * Holds the style and size every font shares and leaves to subclasses the PDF name and the font
 * dictionary that a page adds to its resources.
 */
package com.solvalio.android.pdfProcess;

import com.solvalio.android.pdf.objects.PdfDictionary;

/**
 * A font of a given style and size for writing text with a {@link PDFCanvas}.
 */
public abstract class PDFFont {

	/**
	 * Bold and italic combine only through BOLDITALIC, so code that wants either flag must test
	 * two values.
	 */
	public enum Style {
		NORMAL, BOLD, ITALIC, BOLDITALIC
	}

	protected final Style style;
	protected final float size;

	protected PDFFont(Style style, float size) {
		this.style = style;
		this.size = size;
	}

	public Style getStyle() {
		return style;
	}

	public float getSize() {
		return size;
	}

	/**
	 * The PDF name of the font, such as Helvetica-Bold.
	 */
	public abstract String getBaseFont();

	/**
	 * A new font dictionary for the resources of the content that uses this font.
	 */
	abstract PdfDictionary createFontDictionary();
}
