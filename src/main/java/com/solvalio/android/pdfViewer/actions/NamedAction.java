/*
 * Keeps the viewer action's name as given; the type is always Named, and the name tells which
 * action.
 */
package com.solvalio.android.pdfViewer.actions;

/**
 * A predefined viewer action such as NextPage, PrevPage, FirstPage or LastPage.
 */
public class NamedAction extends Action {
	private String actionName;

	public NamedAction(String actionName) {
		this.actionName = actionName;
	}

	@Override
	public String getActionType() {
		return "Named";
	}

	public String getActionName() {
		return actionName;
	}
}
