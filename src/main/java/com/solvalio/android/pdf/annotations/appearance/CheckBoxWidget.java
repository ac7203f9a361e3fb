/*
 * Check-box widget that turns its field value into an appearance state and reports no
 * indeterminate state.
 */
package com.solvalio.android.pdf.annotations.appearance;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.WidgetCheckBox;
import com.solvalio.android.pdf.form.acroform.BaseFormField;
import com.solvalio.android.pdf.form.acroform.CheckBoxFieldImpl;

public class CheckBoxWidget extends ButtonAnnotation implements WidgetCheckBox {
	public CheckBoxWidget(float pageHeight, BaseFormField formField) {
		super(pageHeight, formField);
	}

	@Override
	public void fieldValueChanged() throws PDFException {
		String value = ((CheckBoxFieldImpl) formField).getValue();
		// A null value or any value other than the on value shows the "Off" state. The state is
		// set before the base handler runs, and fireDocumentChanged is called last.
		if (value == null || !value.equals(getOnValue())) {
			value = "Off";
		}
		setAppearanceState(value);
		super.fieldValueChanged();
		fireDocumentChanged();
	}

	@Override
	public boolean supportsIndeterminate() {
		return false;
	}
}
