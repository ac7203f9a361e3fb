package com.solvalio.android.pdfViewer.actions;

/**
 * A PDF action, run when a link, bookmark, field or document event triggers it.
 */
public abstract class Action {

	/**
	 * @return the action type as written in the S entry of the action dictionary
	 */
	public abstract String getActionType();
}
