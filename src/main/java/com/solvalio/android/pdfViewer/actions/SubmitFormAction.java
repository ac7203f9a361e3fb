/*
 * Keeps the target URL and the Flags entry from construction, plus an optional field array set
 * afterwards; fields stays null, meaning all fields, until setFields is called.
 */
package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdf.objects.PdfArray;

/**
 * Send the field values, or the whole document, to a URL.
 */
public class SubmitFormAction extends Action {
	private String submitURL;
	private int flags;
	private PdfArray fields;

	public SubmitFormAction(String submitURL, int flags) {
		this.submitURL = submitURL;
		this.flags = flags;
	}

	@Override
	public String getActionType() {
		return "SubmitForm";
	}

	public String getSubmitURL() {
		return submitURL;
	}

	/**
	 * @return the Flags entry of the action
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * @return the fields to include or exclude, or null for all fields
	 */
	public PdfArray getFields() {
		return fields;
	}

	public void setFields(PdfArray fields) {
		this.fields = fields;
	}
}
