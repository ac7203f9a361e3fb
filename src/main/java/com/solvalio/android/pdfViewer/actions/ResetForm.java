/*
 * Has no state; its type string is its only content.
 */
package com.solvalio.android.pdfViewer.actions;

/**
 * Reset the fields of the form to their default values.
 */
public class ResetForm extends Action {

	@Override
	public String getActionType() {
		return "ResetForm";
	}
}
