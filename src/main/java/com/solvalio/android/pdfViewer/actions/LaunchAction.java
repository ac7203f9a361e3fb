/*
 * Holds the name of the file to open, as given and fixed at construction.
 */
package com.solvalio.android.pdfViewer.actions;

/**
 * Open a file.
 */
public class LaunchAction extends Action {
	private String fileName;

	public LaunchAction(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public String getActionType() {
		return "Launch";
	}

	public String getFileName() {
		return fileName;
	}
}
