/*
 * Collects the document-level JavaScript name tree into a table from name to script action. The
 * constructor reads the Names array as alternating name and action entries. Each action becomes a
 * JSAction when its JS entry is a stream or a string.
 */
package com.solvalio.android.pdfViewer.model;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfViewer.actions.JSAction;

import java.util.Hashtable;

public class JavaScriptNames {
	
	/**
	 * Keys are name strings and values are JSAction objects; a repeated name keeps the last action
	 * read.
	 */
	private Hashtable actions = new Hashtable();

	private JSAction parseJsAction(PdfObject obj) throws PDFException {
		if (obj instanceof PdfDictionary) {
			PdfObject actionObj = ((PdfDictionary)obj).getResolved("JS");
			if (actionObj == null) return null;
			if (actionObj instanceof PDFStream) {
				// A JS value that is neither a stream nor a string yields null, so the entry is
				// skipped.
				return new JSAction(((PDFStream)actionObj).getScript());
			} else if (actionObj instanceof PdfString){
				return new JSAction(actionObj.getText());
			}
		}
		return null;
	}

	public Hashtable getActions() {
		return actions;
	}

	private void loadNames(PdfDictionary namesDict) throws PDFException {
		PdfArray names = (PdfArray)namesDict.getResolved("Names");
		if (names != null){
			// Names come in (name, action) pairs, so the index steps by two and a trailing name
			// with no action is ignored.
			for (int i = 0; i < names.size(); i += 2) {
				PdfString name = (PdfString)names.getObject(i);
				if (names.size() > i + 1) {
					JSAction jsAction = parseJsAction(names.getObject(i+1));
					// Pairs with a missing name or an unusable action are dropped; Hashtable
					// accepts no null keys or values.
					if (name != null && jsAction != null) {
						actions.put(name.getText(), jsAction);
					}
				}
			}
		}

	}

	public JavaScriptNames(PdfDictionary namesDict) throws PDFException {
		loadNames(namesDict);
	}

}
