/*
 * Adds a query for a third, indeterminate state to button widgets.
 */
package com.solvalio.android.pdf.annotations;

/**
 * A check box widget.
 */
public interface WidgetCheckBox extends WidgetButton {
	boolean supportsIndeterminate();
}
