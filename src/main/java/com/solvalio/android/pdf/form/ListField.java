package com.solvalio.android.pdf.form;

/**
 * A list box: a scrollable list of options, with several selections when multi select is set.
 */
public interface ListField extends ChoiceField {
}
