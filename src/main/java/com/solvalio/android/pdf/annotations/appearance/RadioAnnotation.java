/*
 * Shows a radio button widget whose appearance state follows the value of its group field.
 */
package com.solvalio.android.pdf.annotations.appearance;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.WidgetRadioButton;
import com.solvalio.android.pdf.form.acroform.BaseFormField;
import com.solvalio.android.pdf.form.acroform.RadioButtonGroup;

public class RadioAnnotation extends ButtonAnnotation implements WidgetRadioButton {

	public RadioAnnotation(float height, BaseFormField field){
		super(height, field);
	}
	
	@Override
	public void fieldValueChanged() throws PDFException {
		String val = getFormField().getValue();
		// The state is "Off" unless the value equals this button's on value: with on value "Yes",
		// a field value of "Yes" gives "Yes", while "No" or null gives "Off". The state is set
		// before the base update runs.
		setAppearanceState(val == null || !val.equals(getOnValue())? "Off" : val);
		super.fieldValueChanged();
		fireDocumentChanged();
	}
	
	public RadioButtonGroup getFormField(){
		return (RadioButtonGroup) formField;
	}

}
