/*
 * Holds a target file name and a page number, both fixed at construction; the file name is kept as
 * given.
 */
package com.solvalio.android.pdfViewer.actions;

/**
 * Go to a page of another document.
 */
public class GotoPageRemoteAction extends Action {
	private String fileName;
	private int pageNumber;

	/**
	 * @param pageNumber the page, counted from 1
	 */
	public GotoPageRemoteAction(String fileName, int pageNumber) {
		this.fileName = fileName;
		this.pageNumber = pageNumber;
	}

	@Override
	public String getActionType() {
		return "GoToR";
	}

	public String getFileName() {
		return fileName;
	}

	public int getPageNumber() {
		return pageNumber;
	}
}
