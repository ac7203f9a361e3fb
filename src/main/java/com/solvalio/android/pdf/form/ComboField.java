package com.solvalio.android.pdf.form;

/**
 * A combo box: a drop down list of options, editable when the edit flag is set.
 */
public interface ComboField extends ChoiceField {
}
