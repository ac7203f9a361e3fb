/*
 * Keeps one field name and a flag, both set once: true hides the field's widgets and false shows
 * them.
 */
package com.solvalio.android.pdfViewer.actions;

/**
 * Hide or show the widgets of a field.
 */
public class HideShowAction extends Action {
	private String fieldName;
	private boolean hide;

	public HideShowAction(String fieldName, boolean hide) {
		this.fieldName = fieldName;
		this.hide = hide;
	}

	@Override
	public String getActionType() {
		return "Hide";
	}

	public String getFieldName() {
		return fieldName;
	}

	public boolean isHide() {
		return hide;
	}
}
