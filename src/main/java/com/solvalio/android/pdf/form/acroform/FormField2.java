/*
 * Shared base of the button field kinds: the constructor only forwards to BaseFormField, and
 * getFieldType answers "Btn" for all of them, so telling a check box from a radio group or a push
 * button has to rest on the subclass.
 */
package com.solvalio.android.pdf.form.acroform;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

import java.util.Stack;

/**
 * Base of the button fields ("Btn"): check boxes, radio button groups and push buttons.
 */
public abstract class FormField2 extends BaseFormField {

	/**
	 * The /FT value that button fields carry in a PDF.
	 */
	public static final String FIELD_TYPE = "Btn";

	protected FormField2(AcroFormImpl acroForm, BaseFormField parent, PdfDictionary fieldDictionary, PageResources resources,
			ResourceContext context, int onum, int gen, Destinations destinations, boolean firstPass, Stack<BaseFormField> stFieldsToFixWidgets)
			throws PDFException {
		super(acroForm, parent, fieldDictionary, resources, context, onum, gen, destinations, firstPass, stFieldsToFixWidgets);
	}

	@Override
	public String getFieldType() {
		return FIELD_TYPE;
	}
}
