/*
 * Holds a radio group's selected value as a string, which may be an index into the field's Opt
 * list, and keeps it in step with the PDF dictionary, the XFA data node and the widgets.
 * initWidgets reads the PDF entries directly, while values from XFA data, configuration and
 * callers pass through applyValue. applyValue checks fill permissions, updates the V entry, writes
 * the XFA node via restoreState, notifies widgets and can trigger recalculation. Output goes to
 * the PDF body as /V, to XML state nodes and to URL-encoded submissions.
 */
package com.solvalio.android.pdf.form.acroform;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissionException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.annotations.appearance.RadioAnnotation;
import com.solvalio.android.pdf.form.RadioButtonGroupField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Stack;
import java.util.Vector;

/**
 * Represent a radio button group in an AcroForm
 * 
 */
public class RadioButtonGroup extends FormField2 implements RadioButtonGroupField {
	/**
	 * Key for the type of this field
	 */
	public static final String RADIO_GROUP_TYPE = "RadioButtonGroup";
	
	/**
	 * The key for the Opt entry in a RadioButtonGroup dictionary.
	 */
	public static final String OPT_KEY = "Opt";
	
	/**
	 * The selected value
	 */
	private String value;
	
	/**
	 * The default value
	 */
	private String defaultValue; 
	
	/**
	 * The list of options
	 */
	private Vector options;
	
	/** 
	 * Clear the value of this field
	 */
	@Override
	public void clearValue() throws PDFException {
		setValue(null);
	}
	
	@Override
	protected void restoreState(DebugNode valueNode) {
		// The data node gets option text rather than an index: with options ["Yes", "No"] and
		// value "1" it receives "No". A non-numeric or out-of-range value is caught, and the value
		// is written unchanged.
		if(valueNode != null) {
			boolean written = false;
			if (options != null && value != null) {
				try {
					int optIdx = Integer.parseInt(value);
					valueNode.setText((String)options.get(optIdx));
					written = true;
				} catch (Throwable t) {}
			}
			if (!written) {
				valueNode.setText(value);
			}
			// For a global binding, the whole form's calculations run again after the data node
			// changes.
			if (isGlobalBind()) {
				acroForm.runCalculations();
			}
		}
	}
	
	@Override
	protected void readXml(DebugNode data) throws PDFException {
		DebugNode valueNode = data.getChild("value");
		if (valueNode != null) {
			setValue(NumberParser.asString((Object) valueNode.getText()));	
		}
	}
	
	/**
	 * path is passed only to markDirty, which runs on every outcome, including an unchanged value
	 * and a refused change. recalc asks the document to run calculations with this field as the
	 * trigger.
	 */
	public void applyValue(final String newValue, boolean recalc, Integer[] path) throws PDFException {
		// Nothing to store if the value hasn't changed
		if (NumberParser.areEqual(newValue, value)) {
			markDirty(path);
			return;
		}
		
		PDFPermissions perms = getForm().getDocument().getPermissions();
		// Filling is refused only when permissions exist, the owner password was not entered and
		// form filling is not allowed.
		if (perms != null && !perms.ownerPasswordEntered() && !perms.isFillFormFieldsAllowed()) {
			markDirty(path);
			throw new PDFPermissionException("No permission to fill form fields");
		}
		
		value = newValue;
		markDirty(path);
		
		if (dictionary != null) {
			if (value != null) {
				// V is stored as a name object, while setDefaultValue stores DV as a string; a
				// null value removes V.
				dictionary.put("V", new PdfName(newValue));
			} else {
				dictionary.removeIgnoreCase("V");
			}
		}
		
		restoreState(fieldNode);
		notifyWidgets();
		
		if (recalc) {
			getForm().getDocument().calculateNow(this);
		}
	}
	
	@Override
	protected void applyConfig (DebugNode xfaNode, DebugNode templateNode) throws PDFException {
		if (xfaNode != null) {
			// XFA configuration supplies option text, which setValueByOption turns into an option
			// index.
			setValueByOption(xfaNode.getText());
		}
	}
	
	@Override
	protected void setState (DebugNode formNode, boolean recursive) {
		// recursive is not used; the value is added as one child of formNode, named with the
		// field's safe name.
		DebugNode node = new DebugNode(safeFieldName());
		node.setText(getValue());
		formNode.addChild(node);
	}
	
	@Override
	protected void writeBody(CountingOutputStream out) throws IOException {
		if (getValue() != null) {
			out.writeString("/V ");
			// /V carries the option text from getSelectedOption, not the stored index.
			PdfName.writeEscaped(out, getSelectedOption());
			out.writeString("\n");
		}
	}	
	
	@Override
	protected void initWidgets (BaseFormField parent, PdfDictionary widgetRoot) throws PDFException {
		PdfObject vobj = widgetRoot.getResolvedIgnoreCase("V");
		if (vobj != null) {
			value = vobj.getStringValue();
		}
		PdfObject ddvo = widgetRoot.getResolvedIgnoreCase("DV");
		if (ddvo != null) {
			defaultValue = ddvo.getStringValue();
		}
		
		// Each Opt entry is read as a PdfString, and the list keeps their order, so a stored value
		// "0" refers to the first entry.
		PdfArray optArr = (PdfArray)widgetRoot.getResolvedIgnoreCase(OPT_KEY);
		if (optArr != null) {
			options = new Vector();
			for (int i = 0; i < optArr.size(); i++) {
				PdfString ps = (PdfString)optArr.getObject(i);
				options.add(ps.getText());
			}
		}
	}
	
	@Override
	protected void setValue2(Object value) throws PDFException {
		// Unlike setValue, this path requests no recalculation.
		applyValue(NumberParser.asString(value), false, null);
	}
	
	/**
	 * The stored value is sent as-is, so with an Opt list this is the option index, not its text;
	 * export is not used.
	 */
	@Override
	protected void appendValue (StringBuffer values, boolean export) throws UnsupportedEncodingException {
		// A null value is sent as an empty string.
		values.append(URLEncoder.encode(getFullFieldName(), "UTF-8")).append("=").append(URLEncoder.encode(getValue() != null ? getValue() : "", "UTF-8"));
	}

	public RadioButtonGroup(AcroFormImpl acroForm, BaseFormField parent, PdfDictionary fieldDict, PageResources pageRes, ResourceContext rc, int idx,
			int flags, Destinations dests, boolean noDefaultAP, Stack<BaseFormField> loopCheck) throws PDFException {
		super(acroForm, parent, fieldDict, pageRes, rc, idx, flags, dests, noDefaultAP, loopCheck);
	}
	
	private void setValueByOption (String opt) throws PDFException {
		// With options ["A", "B"], "B" becomes "1" and an unknown text becomes null. Without
		// options, the text is kept unchanged.
		if (options != null) {
			boolean found = false;
			for (int i = 0; i < options.size(); i++) {
				if (NumberParser.matches(opt, options.get(i))) {
					opt = Integer.toString(i);
					found = true;
					break;
				}
			}
			
			if (!found) {
				opt = null;
			}
		}
		
		setValue(opt);
	}
	
	@Override
	protected void saveState (DebugNode target) {
		DebugNode valueNode = new DebugNode("value");
		valueNode.setText(getValue());
		target.addChild(valueNode);
	}
	
	/**
	 * Get the list of on values for this radio button group.
	 * @return the on values of the widgets
	 */
	public Vector getOnValues() {
		Vector values = new Vector();
		// Each widget is treated as a RadioAnnotation, giving one on value per widget in widget
		// order.
		for (int i = 0; i < widgets.size(); i++) {
			values.add(((RadioAnnotation)widgets.get(i)).getOnValue());
		}
		
		return values;
	}

	public String getSelectedOption() {
		// A value that is non-numeric or outside the list falls through to the raw value.
		if (options != null && value != null) {
			try {
				// The 'value' will be the index into the options vector.
				int optIdx = Integer.parseInt(value);
				return (String)options.get(optIdx);
			} catch (Throwable t) {}
		}
		
		return value;
	}
	
	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public String getFieldTypeDesc() {
		return RADIO_GROUP_TYPE;
	}

	@Override
	public Vector getOptions() {
		if (options != null) {
			return options;
		} else {
			// Without an Opt list, the widgets' on values serve as the options.
			return getOnValues();
		}
	}

	@Override
	public String getValue() {
		return value;
	}
	
	@Override
	public boolean isEmpty() {
		// Empty means the value is empty as NumberParser.isEmpty judges it, which is the same test
		// isTerminal applies.
		return isTerminal();
	}
	
	@Override
	protected void clearState() throws PDFException {
		// Only an empty value is replaced, taking the text of the first child of the
		// configuration's Value entry.
		if(config != null && NumberParser.isEmpty((Object) getValue())) {
			DebugNode valList = config.getChild("Value");
			if (valList != null && valList.getChildCount() > 0) {
				DebugNode sub = valList.getChildren().get(0);
				setValue(sub.getText());
			}
		}
	}
	
	@Override
	public void reset () throws PDFException {
		super.reset();
		// After the base reset, the default value is set again and a recalculation runs.
		setValue(getDefaultValue());
	}
	
	@Override
	protected boolean isTerminal() {
		return NumberParser.isEmpty((Object) value);
	}
	
	@Override
	public void setDefaultValue (String dv) {
		defaultValue = dv;
		// Only the stored default changes, not the current value; null removes DV from the
		// dictionary.
		if (dictionary != null) {
			if (dv != null) {
				dictionary.put("DV", new PdfString(dv));
			} else {
				dictionary.removeIgnoreCase("DV");
			}
		}
	}
	
	@Override
	public void setValue(String value) throws PDFException {
		// Public updates always request recalculation.
		applyValue(value, true, null);
	}
}
