/*
 * Turns a destination object into a page plus numeric view parameters. A name or string is first
 * replaced by the array or dictionary it names, and a dictionary gives way to its D entry. The
 * first element of the resulting array is then matched to a loaded page of the owning document, by
 * object identity or by index, so the result depends on the pages that document has loaded.
 */
package com.solvalio.android.pdfProcess;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.NameTree;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfViewer.model.PageGeometry;

/**
 * Resolves the destinations of links, bookmarks and actions of a document to the page and view
 * they lead to.
 */
public class Destinations {

	/** The destination types, in the order of their codes. */
	private static final String[] TYPES = { "XYZ", "Fit", "FitH", "FitV", "FitB", "FitBH", "FitBV", "FitR" };

	private final PDFDocument document;

	public Destinations(PDFDocument document) {
		this.document = document;
	}

	/**
	 * The destination as a page with the bounds {type code, parameters...}: XYZ gives
	 * {0, left, top, zoom}, FitR {7, left, bottom, right, top}; missing parameters are 0. A named
	 * destination is looked up in the catalog's Dests and in the Dests name tree. Returns null when
	 * the destination leads nowhere.
	 */
	public PageGeometry resolveDest(PdfObject dest) throws PDFException {
		if (dest != null)
			dest = dest.resolve();
		PdfDictionary catalog = document.getCatalog();
		// A name is looked up only in the catalog's Dests dictionary. A string tries that
		// dictionary first and then the name tree.
		if (dest instanceof PdfName || dest instanceof PdfString) {
			PdfObject named = null;
			PdfDictionary dests = (PdfDictionary) catalog.getResolvedIgnoreCase("Dests");
			if (dests != null)
				named = dests.getResolved(dest.stringValue());
			PdfDictionary names = (PdfDictionary) catalog.getResolvedIgnoreCase("Names");
			if (named == null && names != null && dest instanceof PdfString) {
				PdfDictionary tree = (PdfDictionary) names.getResolvedIgnoreCase("Dests");
				if (tree != null)
					named = NameTree.findValue(tree, (PdfString) dest);
			}
			// A name found nowhere leaves dest null, and the method returns null below.
			dest = named != null ? named.resolve() : null;
		}
		if (dest instanceof PdfDictionary)
			dest = ((PdfDictionary) dest).getResolvedIgnoreCase("D");
		if (!(dest instanceof PdfArray) || ((PdfArray) dest).size() < 2)
			return null;

		PdfArray array = (PdfArray) dest;
		PDFPage page = findPage(array.getObject(0));
		PdfObject type = array.getObject(1);
		if (page == null || !(type instanceof PdfName))
			return null;
		// bounds[0] stays -1 when the type is none of TYPES.
		double[] bounds = new double[5];
		bounds[0] = -1;
		for (int i = 0; i < TYPES.length; i++) {
			if (type.matches(TYPES[i]))
				bounds[0] = i;
		}
		// At most four parameters are read, into bounds[1] to bounds[4]. Example: [page /FitR 10
		// 20 300 400] gives {7, 10, 20, 300, 400}.
		for (int i = 2; i < array.size() && i < 6; i++) {
			bounds[i - 1] = NumberParser.toFloat(array.getObject(i));
			// A null top (XYZ, FitH, FitBH) keeps the top of the page.
			boolean top = bounds[0] == 0 && i == 3 || (bounds[0] == 2 || bounds[0] == 5) && i == 2;
			if (top && !(array.getObject(i).resolve() instanceof PdfNumber))
				bounds[i - 1] = page.getCropBox().bottom;
		}
		return new PageGeometry(page, bounds);
	}

	/**
	 * The page a destination names, by its dictionary or, in a destination of another file, by
	 * its index.
	 */
	private PDFPage findPage(PdfObject target) throws PDFException {
		// Pages are compared by identity, so the target must be the very dictionary object a page
		// holds; the search is linear over all pages.
		if (target instanceof PdfDictionary) {
			for (int i = 0; i < document.getPageCount(); i++) {
				if (document.getPage(i).getPageDict() == target)
					return document.getPage(i);
			}
			return null;
		}
		// An index outside the page count gives null.
		int index = NumberParser.toInt(target);
		return index >= 0 && index < document.getPageCount() ? document.getPage(index) : null;
	}
}
