package com.solvalio.android.pdf.annotations;

/**
 * A combo box widget.
 */
public interface WidgetCombo extends Widget {
}
