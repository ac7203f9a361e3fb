package com.solvalio.android.pdf.annotations;

/**
 * A radio button widget.
 */
public interface WidgetRadioButton extends WidgetButton {
}
