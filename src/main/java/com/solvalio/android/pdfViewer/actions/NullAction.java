/*
 * Has no state; only its type string, Null, tells it apart.
 */
package com.solvalio.android.pdfViewer.actions;

/**
 * Stands for an action that is missing or not supported; it does nothing.
 */
public class NullAction extends Action {

	@Override
	public String getActionType() {
		return "Null";
	}
}
