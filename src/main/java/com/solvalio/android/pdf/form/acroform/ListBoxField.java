/*
 * Holds the chosen items of a list-box form field as a vector of strings and moves them between
 * three forms: XML "value" nodes, the field's /V entry in PDF output, and values handed in by
 * scripts. An empty or null selection counts as terminal, and isEmpty reports the same answer.
 */
package com.solvalio.android.pdf.form.acroform;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.ListField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.android.xml.DebugNode;

import java.io.IOException;
import java.util.Arrays;
import java.util.Stack;
import java.util.Vector;

import org.mozilla.javascript.NativeArray;

public class ListBoxField extends AbstractChoiceField implements ListField {

	public static final String LIST_TYPE = "List";

	public ListBoxField(AcroFormImpl acroForm, BaseFormField parent, PdfDictionary formFieldDict, PageResources pageResources, ResourceContext cs, int format,
			int lineWidth, Destinations destinations, boolean viewerPreferences, Stack<BaseFormField> parentStack) throws PDFException {
		super(acroForm, parent, formFieldDict, pageResources, cs, format, lineWidth, destinations, viewerPreferences, parentStack);
	}


	@Override
	protected void readXml(DebugNode fieldNode) throws PDFException {
		// Each non-null "value" child adds one entry in document order, so with no such children
		// the selection is replaced by an empty vector rather than left unchanged.
		Vector<DebugNode> valNodes = fieldNode.getChildrenNamed("value");
		Vector<String> newVals = new Vector<String>();
		if (valNodes != null) {
			for (int i = 0; i < valNodes.size(); i++) {
				DebugNode frmVal = valNodes.get(i);
				if (frmVal != null) {
					newVals.add(NumberParser.toStringSafe(frmVal.getText()));
				}
			}
		}
		setValues(newVals);
	}
	
	@Override
	protected void writeBody(CountingOutputStream bos) throws IOException {
		Vector<String> vals = getValues();
		// A null or empty selection writes no /V key at all, a single item is written as one
		// escaped string, and two or more go through the value-list writer.
		if (vals != null && vals.size() > 0) {
			if (vals.size() == 1) {
				byte[] bytes = FontEncoding.getDefault().encode(vals.get(0), false);
				bos.writeString("/V ");
				bos.write(PdfString.escape(bytes, true, false));
				bos.writeString("\n");
			} else {
				bos.writeString("/V\n");
				ValueListWriter.writeValues(vals, bos);
			}
		}

	}
	

	@Override
	public String getFieldTypeDesc() {
		return LIST_TYPE;
	}

	@Override
	protected boolean isTerminal() {
		Vector<String> val = getValues();
		// A null selection is treated like an empty one, so both make the field terminal.
		if (val != null) {
			return val.size() == 0;
		}
		return true;
	}
	
	/**
	 * True when no item is selected.
	 */
	@Override
	public boolean isEmpty() {
		return isTerminal();
	}

	@Override
	protected void setValue2(Object o) throws PDFException {
		Vector selVals = null;		
		// Java arrays and Rhino NativeArray values become a vector and are applied as a
		// multi-selection in one call. Any other value, such as a single number, becomes its
		// string form and is applied as one selection.
		if (o instanceof Object[]) {
			// We have an array.  Turn it into a vector
			 selVals = new Vector<>(Arrays.asList((Object[]) o));
		} else if (o instanceof NativeArray) {
			// we have a native array.  Turn it into a vector
			 selVals = new Vector<>(Arrays.asList(((NativeArray) o).toArray()));
		} else {
			// We don't have an array, we have probably an arbitrary object.
			// Convert it to a string
			String txtVal = NumberParser.toStringSafe(o);
			applySelection(txtVal, false, false, null);
			
			return;
		}
		
		applySelections(selVals, false, false, null);
	}
}
