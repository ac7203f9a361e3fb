/*
 * Names one of the built-in Type1 families in a given style and size, so no font data is embedded.
 * StandardFontTF turns family and style into the PDF name and also gives the matching screen
 * Typeface. A page puts the small dictionary that createFontDictionary builds into its resources.
 */
package com.solvalio.android.pdfProcess;

import android.graphics.Typeface;

import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;

/**
 * One of the standard fonts every PDF reader has, so it is referred to by name and not embedded.
 * Text is encoded as WinAnsiEncoding.
 */
public class PDFFontStandard extends PDFFont {

	public enum PDFFontFamily {
		HELVETICA("Helvetica"), TIMES("Times"), COURIER("Courier");

		private final String name;

		PDFFontFamily(String name) {
			this.name = name;
		}
	}

	private final PDFFontFamily family;

	public PDFFontStandard(PDFFontFamily family, Style style, float size) {
		super(style, size);
		this.family = family;
	}

	/**
	 * The same font in another size.
	 */
	public PDFFontStandard deriveFont(float size) {
		// Family and style are kept, so getBaseFont, which is what PDFPage caches font resources
		// by, stays the same for the new size.
		return new PDFFontStandard(family, style, size);
	}

	/**
	 * The standard name of the font, such as Helvetica-Bold or Times-Roman.
	 */
	@Override
	public String getBaseFont() {
		// Bold is set for BOLD and BOLDITALIC, and italic for ITALIC and BOLDITALIC, so NORMAL
		// passes false, false.
		return StandardFontTF.styled(family.name, style == Style.BOLD || style == Style.BOLDITALIC,
				style == Style.ITALIC || style == Style.BOLDITALIC);
	}

	/**
	 * The typeface that measures and draws like this font on screen.
	 */
	public Typeface getTypeFace() {
		return StandardFontTF.getTypeface(getBaseFont());
	}

	@Override
	PdfDictionary createFontDictionary() {
		// Type, Subtype Type1, BaseFont and Encoding are the only entries written; no widths or
		// font file are given.
		PdfDictionary font = new PdfDictionary();
		font.put("Type", new PdfName("Font"));
		font.put("Subtype", new PdfName("Type1"));
		font.put("BaseFont", new PdfName(getBaseFont()));
		font.put("Encoding", new PdfName("WinAnsiEncoding"));
		return font;
	}
}
