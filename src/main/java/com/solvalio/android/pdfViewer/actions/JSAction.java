/*
 * Holds either the script text or its raw bytes; only one constructor runs, so the other field
 * starts null.
 */
package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfString;

/**
 * Run a JavaScript. The script comes as text, or as the bytes of a stream that are decoded as a
 * PDF text string when the script is asked for.
 */
public class JSAction extends Action {
	private String script;
	private byte[] scriptBytes;

	public JSAction(String script) {
		this.script = script;
	}

	public JSAction(byte[] scriptBytes) {
		this.scriptBytes = scriptBytes;
	}

	@Override
	public String getActionType() {
		return "JavaScript";
	}

	public String getJavascript() throws PDFException {
		// Decoded once and cached in script; when neither was given, the result is null.
		if (script == null && scriptBytes != null)
			script = new PdfString(scriptBytes).getText();
		return script;
	}
}
