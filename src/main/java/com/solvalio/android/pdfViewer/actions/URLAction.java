/*
 * Holds the URI to open, as given and fixed at construction; the type is always URI.
 */
package com.solvalio.android.pdfViewer.actions;

/**
 * Open a URI.
 */
public class URLAction extends Action {
	private String url;

	public URLAction(String url) {
		this.url = url;
	}

	@Override
	public String getActionType() {
		return "URI";
	}

	public String getURL() {
		return url;
	}
}
