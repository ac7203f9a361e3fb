/*
 * Base class for button widget annotations. Parsing its dictionary records the on-state name,
 * taken from the keys of the normal appearance dictionary, and the current state from AS. The on
 * value can later be read or replaced, and rendering writes no content.
 */
package com.solvalio.android.pdf.annotations.appearance;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.WidgetButton;
import com.solvalio.android.pdf.form.acroform.BaseFormField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

import java.util.Enumeration;

public abstract
class ButtonAnnotation extends Annotation2 implements WidgetButton{

	protected String onValue;

	/**
	 * Returns the first normal appearance state name other than Off, or null.
	 */
	protected static String getOnStateName(PdfDictionary dictionary)
			throws PDFException {
		if (dictionary != null) {
			// AP is cast without a type check, so it must be absent or a dictionary. N is tested
			// with instanceof because it may also be a single stream.
			PdfDictionary ap = (PdfDictionary) dictionary.getResolvedIgnoreCase("AP");
			if (ap != null) {
				PdfObject states = ap.getResolvedIgnoreCase("N");
				if (states != null && states instanceof PdfDictionary) {
					Enumeration statesEnum = ((PdfDictionary) states).getKeys();

					while (statesEnum.hasMoreElements()) {
						String cur = (String) statesEnum.nextElement();

						// Keys are read in the dictionary's enumeration order. With states Off and
						// Yes the result is Yes; with only Off the loop ends and null is returned.
						if (!NumberParser.matches(cur, "Off"))
							return cur;
					}
				}
			}
		}

		return null;
	}

	@Override
	protected void parseDictionary(PdfDictionary dictionary, ResourceContext resourceContext, PageResources resources,
			Destinations dests, float pageHeight) throws PDFException {
		onValue = getOnStateName(dictionary);
		// Without AS the previous appearanceState is left unchanged.
		PdfName as = (PdfName) dictionary.getResolvedIgnoreCase("AS");
		if (as != null)
			appearanceState = as.getName();
	}

	public ButtonAnnotation(float p, BaseFormField field) {
		super(p, field);
	}

	@Override
	protected void render(ContentWriter writer, PdfStrokeStyle context) throws PDFException {
	}

	@Override
	public String getOnValue() {
		return onValue;
	}

	@Override
	public void setOnValue(String inOnValue) {
		onValue = inOnValue;
	}

}
