/*
 * Keeps a check box form field's state as one string. The string is read from the field
 * dictionary's V entry when widgets are set up, or is "Off" when V is absent, and is written back
 * as a V name whenever it changes. Public setters go through setValueChecked, which checks fill
 * permission and then calls applyValue to update the string, the dictionary and the dirty marks,
 * optionally recalculating. restoreState then mirrors the value into the bound XML node and the
 * widgets are refreshed. Config-driven paths (applyConfig, clearState) use setItemValue instead,
 * which accepts only the first configured item and skips the permission check.
 */
package com.solvalio.android.pdf.form.acroform;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissionException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.annotations.appearance.CheckBoxWidget;
import com.solvalio.android.pdf.form.CheckBoxField;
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

public class CheckBoxFieldImpl extends FormField2 implements CheckBoxField {

	public static final String CHECKBOX_TYPE = "CheckBox";
	
	/**
	 * Current value of the checkbox item.
	 */
	private String value;
	
	@Override
	public String getDefaultValue() {
		try {
			// DV is looked up ignoring case; a lookup failure is logged and treated like a missing
			// entry, so callers get a string or null.
			PdfObject defaultValue = dictionary.getResolvedIgnoreCase("DV");
			if (defaultValue != null) return defaultValue.getStringValue();
		} catch (PDFException e) {
			DebugFlags.log(e);
		}
		return null;
	}

	@Override
	public String getFieldTypeDesc() {
		return CHECKBOX_TYPE;
	}

	@Override
	public String getOnValue() throws PDFException {
		// Only the first widget is consulted; if it is not a CheckBoxWidget the field reports an
		// empty on-value.
		if (getWidgets().size() > 0 && getWidgets().get(0) instanceof CheckBoxWidget) {
			CheckBoxWidget widget = (CheckBoxWidget) getWidgets().get(0);
			return widget.getOnValue();
		}
		/*
		 * NOTE: There is no required default, but making this an empty string
		 */
		return "";
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	protected void clearState() throws PDFException {
		if (config == null)
			return;
		// Config defaults apply only while the value is blank, so a value already set, including
		// "Off" from initWidgets, is left alone.
		if (NumberParser.isBlank(getValue())) {
			DebugNode value = config.findChild ("Value");
			if (value != null && value.getChildCount () > 0) {
				// The first child of the config's Value node goes through setItemValue, so it
				// sticks only if it equals the first configured item; anything else stores "Off".
				applyValueWithCalc (value.getChildren ().get (0).getText ());
			}
		}
	}

	@Override
	public boolean isEmpty() {
		// Always false: a check box counts as holding a value even when it is null or "Off".
		return false;
	}

	@Override
	public void clear() throws PDFException {
		// Takes the full setValue path, so it can throw without fill permission, and it removes V
		// from the dictionary.
		setValue(null);
	}


	@Override
	public void reset() throws PDFException {
		super.reset();
		// With no DV entry the default is null, so this clears the value just as clear does.
		setValue(getDefaultValue());
	}

	@Override
	public boolean isTerminal() {
		// "Off" is not blank, so a box loaded from a dictionary without V does not count as
		// terminal.
		return NumberParser.isBlank(value);
	}

	@Override
	public void setDefaultValue(String defaultValue) {
		if (defaultValue != null) {
			// DV is stored as a string, while applyValue writes V as a name.
			dictionary.put("DV", new PdfString(defaultValue));
		} else {
			dictionary.removeIgnoreCase("DV");
		}
	}

	@Override
	public void setValue(String value) throws PDFException {
		// Public sets always run calculations and pass no dirty-field list.
		setValueChecked(value, true, null);
	}

	/**
	 * Sets the value to the given item if it matches the first item of the checkbox item list,
	 * otherwise to 'Off'.
	 * @param item An item caption from this checkbox's item list.  If null, the 'Off' state is selected.
	 * @throws PDFException 
	 */
	private void setItemValue(String item, boolean runCalculations) throws PDFException {		
		if (config == null) {
			return;
		}
		
		// Anything but the first configured item, including null or a missing items node, falls
		// back to "Off".
		String itemValue = "Off";
		DebugNode items = config.findChild("items");
		// The match ignores case but keeps the caller's spelling: with a first item of "Yes",
		// passing "yes" stores "yes", while "No" stores "Off".
		if (item != null && items != null && item.equalsIgnoreCase(items.getChildren().get(0).getText()))
			itemValue = item;
		
		applyValue(itemValue, runCalculations, null);
		notifyWidgets();
	}

	/**
	 * Sets the value and marks the field as dirty.  Calculations are run if the runCalculations parameter is true.
	 * @param value The value string.
	 * @param runCalculations True to run calculations.
	 * @param dirtyFields Passed on when marking the field as dirty; may be null.
	 * @throws PDFException 
	 */
	private void applyValue(String value, boolean runCalculations, Integer[] dirtyFields) throws PDFException {
		// An unchanged value still marks the field dirty, but it leaves the dictionary untouched
		// and runs no calculations.
		if (NumberParser.areEqual(value, this.value)) {
			markDirty(dirtyFields);
			return;
		}
		
		this.value = value;
		markDirty(dirtyFields);
		// A null value removes V rather than writing an empty name; with no dictionary only the
		// in-memory value changes.
		if (dictionary != null) {
			if (this.value != null)
				dictionary.put("V", new PdfName(value));
			else
				dictionary.removeIgnoreCase("V");
		}
		// Recalculation runs after the value and V are stored, so it sees the new value.
		if (runCalculations)
			getForm().getDocument().calculateNow(this);
	}
	
	/**
	 * Sets the item value and runs calculations.
	 * @param value The value as a string.
	 * @throws PDFException 
	 */
	private void applyValueWithCalc(String value) throws PDFException {
		setItemValue(value, true);
	}
	
	@Override
	protected void readXml(DebugNode fieldNode) throws PDFException {
		DebugNode valueNode = fieldNode.findChild("value");
		if (valueNode != null) {
			String valueStr = valueNode.getText();
			setValue(NumberParser.asString(valueStr));
		}
	}

	@Override
	protected void restoreState(final DebugNode acroNode) {
		if (config == null || acroNode == null) {
			return;
		}

		// The text is cleared first, so it ends up null when the chosen item slot is absent.
		acroNode.setText((String)null);
		String defValue = null;
		String itemValue = null;
		String selectedValue = null;
		
		// Item slots are read by position: child 0 is used for a value other than "Off", child 1
		// for "Off", and child 2 for a null value.
		DebugNode items = config.findChild("items");
		if (items != null) {
			itemValue = items.getChildren().get(0).getText();
			selectedValue = items.getChildCount() > 1 ? items.getChildren().get(1).getText() : null;
			defValue = items.getChildCount() > 2 ? items.getChildren().get(2).getText() : null;
		}

		if (value == null) {
			acroNode.setText(defValue);
		} else if ("Off".equalsIgnoreCase(value)) {
			acroNode.setText(selectedValue);
		} else {
			acroNode.setText(itemValue);
		}

		if (isGlobalBind()) {
			acroForm.runCalculations();
		}
	}

	@Override
	public void applyConfig (final DebugNode xfaField, DebugNode acroNode) throws PDFException {
		// A null XFA field leaves the value unchanged; otherwise its text goes through the
		// first-item check with calculations enabled.
		if (xfaField != null) {
			applyValueWithCalc(xfaField.getText());
		}
	}

	@Override
	protected void saveState(DebugNode rootNode) {
		DebugNode valueNode = new DebugNode("value");
		valueNode.setText(getValue());
		rootNode.addChild(valueNode);
	}

	@Override
	protected void setState(DebugNode formNode, boolean includeNoValue) {
		DebugNode fieldNode = new DebugNode(safeFieldName());
		fieldNode.setText(getValue());
		formNode.addChild(fieldNode);
	}

	public void setValueChecked(String value, boolean runCalculations, Integer[] dirtyFields) throws PDFException {
		// Equality is tested before permissions, so re-setting the current value only marks the
		// field dirty, even without fill permission.
		if (NumberParser.areEqual(value, this.value)) {
			markDirty(dirtyFields);
			return;
		}
		
		PDFPermissions permissions = getForm().getDocument().getPermissions();
		// Filling is refused only when permissions exist, no owner password was entered and form
		// filling is not allowed.
		if (permissions != null && !permissions.ownerPasswordEntered() && 
				!permissions.isFillFormFieldsAllowed()) {
			throw new PDFPermissionException("No permission to fill form fields");
		}
		applyValue(value, runCalculations, dirtyFields);
		// restoreState gets the inherited fieldNode and returns early when it or config is null.
		restoreState(fieldNode);
		notifyWidgets();
	}

	@Override
	protected void writeBody(CountingOutputStream fos) throws IOException {
		// A null value writes no /V entry at all.
		if (getValue() != null) {
			fos.writeString("/V ");
			PdfName.writeEscaped(fos, getValue());
			fos.writeString("\n");
		}		
	}

	@Override
	protected void initWidgets(BaseFormField rootField, PdfDictionary valueDict) throws PDFException
	{
		PdfObject obj = valueDict.getResolvedIgnoreCase("V");
		// Set directly, with no dirty marking, permission check or dictionary write, so loading
		// does not count as an edit.
		value = obj != null ? obj.getStringValue() : "Off";
	}

	@Override
	protected void setValue2(Object arg) throws PDFException{
		String str = NumberParser.asString(arg);
		// Unlike setValue, this path skips calculations.
		setValueChecked(str, false, null);
	}
	
	/**
	 * Appends this field as a URL-encoded name=value pair.
	 */
	@Override
	protected void appendValue(StringBuffer sb, boolean musthave) throws UnsupportedEncodingException
	{
		// For a field named "Check 1" holding "Off" this appends "Check+1=Off", since URLEncoder
		// turns spaces into '+'.
		sb.append(URLEncoder.encode(getFullFieldName(), "UTF-8"));
		sb.append("=");
		// A null value is sent as an empty string.
		sb.append(URLEncoder.encode(getValue() != null ? getValue() : "", "UTF-8"));
	}

	protected CheckBoxFieldImpl(AcroFormImpl acroForm, BaseFormField parent, PdfDictionary fdict, PageResources pageResources, ResourceContext resourceContext,
							int ffView, int ffEdit, Destinations d,  boolean resetParent, Stack<BaseFormField> parentStack) throws PDFException
	{
		super(acroForm, parent, fdict, pageResources, resourceContext, ffView, ffEdit, d, resetParent, parentStack);
	}
}
