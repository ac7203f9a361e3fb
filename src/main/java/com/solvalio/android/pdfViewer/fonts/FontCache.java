/*
 * Caches one loaded font per font dictionary object and hands out copies at the size asked for.
 * getFont is synchronized, so concurrent callers never load the same dictionary twice.
 */
package com.solvalio.android.pdfViewer.fonts;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

import java.util.IdentityHashMap;

/**
 * The fonts of a document, each read once from its font dictionary and then used at any size.
 */
public class FontCache {

	/**
	 * Keyed by object identity, so two distinct dictionary objects with equal contents are loaded
	 * and cached separately.
	 */
	private IdentityHashMap<PdfDictionary, PdfFont> fonts = new IdentityHashMap<PdfDictionary, PdfFont>();

	/**
	 * The font of a font dictionary at the given size. The colour is that of the text being
	 * drawn when the font is selected.
	 */
	public synchronized PdfFont getFont(PdfDictionary fontDictionary, float size, ResourceContext rc,
			PageResources resources, int color) throws PDFException {
		PdfFont font = fonts.get(fontDictionary);
		if (font == null) {
			font = FontFactory.loadFont(fontDictionary, size, rc, resources);
			fonts.put(fontDictionary, font);
		}
		// The cached font keeps the size of its first load; any other size gets a copy from
		// deriveFont. For example, a font first loaded at 12 and asked for at 9 returns a 9-point
		// copy, and the cache still holds the 12-point font.
		return font.getSize() == size ? font : font.deriveFont(size);
	}
}
