/*
 * Concrete combo box: the choice-field base does the parsing and the selection handling, while
 * this class supplies the type description, the spell-check setter and the rules for emptiness and
 * for values set from scripts.
 */
package com.solvalio.android.pdf.form.acroform;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.ComboField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

import java.util.Stack;

/**
 * A combo box holds a single selection, which an editable combo box also takes as free text.
 */
public class ComboBoxField extends AbstractChoiceField implements ComboField {

	public static final String COMBO_TYPE = "Combo";

	public ComboBoxField(AcroFormImpl acroForm, BaseFormField parent, PdfDictionary formFieldDict, PageResources pageResources, ResourceContext cs, int format,
			int lineWidth, Destinations destinations, boolean viewerPreferences, Stack<BaseFormField> parentStack) throws PDFException {
		super(acroForm, parent, formFieldDict, pageResources, cs, format, lineWidth, destinations, viewerPreferences, parentStack);
	}

	@Override
	public String getFieldTypeDesc() {
		return COMBO_TYPE;
	}

	/**
	 * Passing true clears the do-not-spell-check bit.
	 */
	public void setSpellCheck(boolean spellCheck) {
		// setDoNotSpellCheck stores the inverse flag, so passing false sets that bit.
		setDoNotSpellCheck(!spellCheck);
	}

	@Override
	protected boolean isTerminal() {
		// Terminal here means the value is null or empty, so a combo with no selection counts as
		// terminal, and isEmpty, which reuses this test, answers true for it.
		return NumberParser.isNullOrEmpty(getValue());
	}

	@Override
	public boolean isEmpty() {
		return isTerminal();
	}

	@Override
	protected void setValue2(Object o) throws PDFException {
		// A script value is taken as the text of the single selection, without recalculation.
		applySelection(NumberParser.toStringSafe(o), false, false, null);
	}
}
