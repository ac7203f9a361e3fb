/*
 * Models a PDF choice field (list or combo box) as two position-paired option lists, display texts
 * and export values, plus a selection of export values, all mirrored into the field dictionary's
 * Opt, V, I, DV and Tl entries. initWidgets loads the options from the field's own Opt, from a
 * parent choice field, or as empty lists, and takes the first selection from V or else DV. Changes
 * go from setValue/setValues through applySelection(s), which skip an unchanged selection, check
 * fill permission, and then either store at once or, when a script engine exists, run keystroke
 * and validate scripts on a worker thread and store on the UI thread. storeSelection writes the
 * dictionary, syncs the state node through restoreState and notifies widgets. The other methods
 * export the selection as a PDF body, URL-encoded form data, XML and state nodes, or read it back.
 */
package com.solvalio.android.pdf.form.acroform;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissionException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.form.ChoiceField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfContainer;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.android.xml.DebugNode;
import com.solvalio.notes.javascript.Event;
import com.solvalio.notes.javascript.scripting.JavaScriptEventBridge;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Stack;
import java.util.Vector;

/**
 * Every method shares selectedValues, displayValues and exportValues; the lookup methods pair the
 * two option lists by position, so index i in one names the same option in the other.
 */
public abstract class AbstractChoiceField extends BaseFormField implements ChoiceField {
	/**
	 * The field type used for choice fields.
	 */
	public static final String FIELD_TYPE = "Ch";

	/**
	 * Combo box flag
	 */
	public static final int COMBO_FLAG = 1 << (18 - 1);

	/**
	 * Editable flag
	 */
	public static final int EDIT_FLAG = 1 << (19 - 1);

	/**
	 * Sort flag
	 */
	public static final int SORT_FLAG = 1 << (20 - 1);

	/**
	 * Multiple selection flag
	 */
	public static final int MULTI_SELECT_FLAG = 1 << (22 - 1);

	/**
	 * Do not spell check flag
	 */
	public static final int DO_NOT_SPELL_CHECK_FLAG = 1 << (23 - 1);

	/**
	 * Commit on select change
	 */
	public static final int COMMIT_ON_SEL_CHANGE_FLAG = 1 << (27 - 1);

	/**
	 * Opt key
	 */
	public static final String OPTIONS_KEY = "Opt";

	/**
	 * Currently selected export values.
	 */
	protected java.util.Vector selectedValues;

	/**
	 * Option texts shown to the user, paired by position with exportValues; this may be the parent
	 * field's own Vector when initWidgets inherits options, or the very same Vector as
	 * exportValues after setOptions is given one null list.
	 */
	protected java.util.Vector displayValues;
	/**
	 * Option values matched by equals against the selection, so each lookup is an exact,
	 * case-sensitive string match.
	 */
	protected java.util.Vector exportValues;

	/**
	 * The index of the topmost option in the list currently visible.
	 */
	protected int topIndex;

	protected AbstractChoiceField(AcroFormImpl form, BaseFormField parent, PdfDictionary dictionary, PageResources pageResources, ResourceContext resourceContext,
			int pgIndex, int currentFieldIndex, Destinations destinations, boolean inheritedProperties, Stack<BaseFormField> parents) throws PDFException {
		super(form, parent, dictionary, pageResources, resourceContext, pgIndex, currentFieldIndex, destinations, inheritedProperties, parents);
	}

	/**
	 * Iterate through the exportValues mapping values in the passed in list to their index positions
	 */
	public int[] getIndices(Vector vals) {
		// Each slot holds the position of the matching export value or -1 when there is none; e.g.
		// exports [a, b, c] and vals [c, x] give [2, -1]. When exportValues is null, the array
		// keeps vals' size but stays all zeros.
		int[] is = new int[vals.size()];
		
		if (exportValues != null) {
			if (vals.size() > 0) {
				for (int i=0; i<vals.size(); i++) {
					is[i] = exportValues.indexOf(vals.get(i));
				}
				
				return is;
			}
		}
		
		return is;
	}

	/**
	 * Sets the index of the topmost option in the list currently visible.
	 * 
	 * @param topIdx
	 */
	public void setTopIndex(int topIdx) {
		topIndex = topIdx;

		// Tl is written back so the scroll position is kept in the dictionary, where initWidgets
		// reads it again at load.
		if (dictionary != null)
			dictionary.put("Tl", new PdfInteger(topIdx));
	}

	@Override
	public String getDefaultValue() {
		try {
			// DV is looked up case-insensitively and resolved; a read failure goes to
			// DebugFlags.handleException and null is returned, as when there is no default.
			PdfObject valueObj = dictionary.getResolvedIgnoreCase("DV");

			if (valueObj != null) {
				return valueObj.getStringValue();
			}
		} catch (PDFException e) {
			DebugFlags.handleException(e);
		}

		return null;
	}

	@Override
	public Vector getDisplayOptions() {
		return displayValues;
	}

	public String getDisplayOption(int index) {
		// An index at or past the end gives null instead of throwing.
		if (displayValues != null && index < displayValues.size())
			return (String) displayValues.elementAt(index);

		return null;
	}

	@Override
	public String getDisplayValue(String value) {
		if (exportValues != null) {
			// Maps export to display by shared position; e.g. exports [us, fr] with displays
			// [United States, France] turn "fr" into "France".
			int index = exportValues.indexOf(value);

			/*
			 * If we have display values and an index into the export array return the
			 * corresponding display value
			 */
			if (displayValues != null && index >= 0 && index < displayValues.size())
				return (String) displayValues.elementAt(index);
		}

		/*
		 * Otherwise the field's key is the value.
		 */
		return value;
	}

	@Override
	public Vector getExportOptions() {
		return exportValues;
	}

	protected int indexOfExportValue(String value) {
		// A null list or value gives -1, the same answer as a value that isn't an option.
		if (exportValues == null || value == null)
			return -1;
			
		return exportValues.indexOf(value);
	}

	@Override
	protected void clearState() throws PDFException {
		// Only when NumberParser.isEmpty reports the current first value empty does the first
		// child text of the config's Value node get applied, so an existing selection is left in
		// place.
		if (config != null && NumberParser.isEmpty(getValue())) {
			DebugNode valueNode = config.getChild("Value");

			if (valueNode != null && valueNode.getChildCount() > 0) {
				setValue(valueNode.getChildren().get(0).getText());
			}
		}
	}

	@Override
	public String getExportValue(String value) {
		if (displayValues != null) {
			// The reverse of getDisplayValue, except that an unknown display text yields null
			// rather than the input; applySelectionsAsync relies on that null to keep the typed
			// text.
			int index = displayValues.indexOf(value);

			/*
			 * If we have export values and an index into the display array return the
			 * corresponding export value
			 */
			if (exportValues != null && index >= 0 && index < exportValues.size())
				return (String) exportValues.elementAt(index);
		}

		return null;
	}

	public Vector getValuesAt(int[] indices) {
		if (exportValues != null) {
			Vector values = new Vector();

			// Out-of-range indices are skipped, so the result can be shorter than the input; e.g.
			// [1, 5] over three options yields only the second export value.
			for (int i = 0; i < indices.length; i++) {
				int index = indices[i];

				if (index >= 0 && index < exportValues.size())
					values.add(exportValues.elementAt(indices[i]));
			}

			return values;
		} else {
			return null;
		}
	}

	@Override
	public String getValue() {
		// Gives only the first selected value, which for a multi-select field is one of several.
		Vector values = getValues();

		if (values != null && values.size() > 0)
			return (String) values.elementAt(0);

		return null;
	}

	@Override
	public Vector getValues() {
		// A null selection yields a new empty Vector; otherwise the live selectedValues is
		// returned, so changes a caller makes to it alter the selection without touching V or I.
		if (selectedValues == null)
			return new Vector();

		return selectedValues;
	}

	@Override
	public boolean isCombo() {
		return (getFlags() & COMBO_FLAG) != 0;
	}

	@Override
	public boolean isEditable() {
		return (getFlags() & EDIT_FLAG) != 0;
	}

	@Override
	public boolean isMultiSelect() {
		return (getFlags() & MULTI_SELECT_FLAG) != 0;
	}

	@Override
	public boolean isSpellCheck() {
		// Inverted test: spell checking is on when the do-not-spell-check bit is clear.
		return (getFlags() & DO_NOT_SPELL_CHECK_FLAG) == 0;
	}

	public int getTopIndex() {
		return topIndex;
	}

	public boolean isSort() {
		return (getFlags() & SORT_FLAG) != 0;
	}

	@Override
	public String getFieldType() {
		return FIELD_TYPE;
	}

	@Override
	public void reset() throws PDFException {
		// The base reset runs first, then DV, or null when there is none, goes through setValue,
		// so the permission check and script path still apply.
		super.reset();

		/*
		 * Reset to default value
		 */
		setValue(getDefaultValue());
	}

	@Override
	public void clearValue() throws PDFException {
		// A null value becomes an empty selection, which storeSelection turns into removing V and
		// I.
		setValue(null);
	}

	@Override
	protected void saveState(DebugNode dbgNode) {
		// Adds one value child per selected entry, without clearing any children dbgNode already
		// has.
		Vector values = getValues();
		
		if (values != null) {
			for (int i=0; i<values.size(); i++) {
				DebugNode valueNode = new DebugNode("value");
				valueNode.setText(NumberParser.asString(values.elementAt(i)));
				dbgNode.addChild(valueNode);
			}
		}
	}

	@Override
	protected void restoreState(DebugNode dbgNode) {
		if (dbgNode != null) {
			// Multi-select fields keep their selection as value children of dbgNode, while
			// single-select fields keep it as the text of fieldNode; storeSelection calls this
			// after each store so the node matches selectedValues.
			if (isMultiSelect()) {
				// Wipe out any existing values first so we don't accumulate them.
				dbgNode.setText((String) null);
				Vector children = dbgNode.getChildren();
				
				if (children != null) {
					for (int i = 0; i < children.size(); i++) {
						dbgNode.removeChild((DebugNode) children.get(i));
					}
				}
				
				// Restore the values
				if (selectedValues != null) {
					for (int i = 0; i < selectedValues.size(); i++) {
						DebugNode valueNode = new DebugNode("value");
						valueNode.setText(selectedValues.elementAt(i).toString());
						dbgNode.addChild(valueNode);
					}
				}
			} else {
				if (selectedValues != null && selectedValues.size() > 0)
					fieldNode.setText(selectedValues.elementAt(0).toString());
				else
					fieldNode.setText((String)null);
			}

			// When isGlobalBind is true, the form's calculations rerun after every sync.
			if (isGlobalBind())
				acroForm.runCalculations();
		}
	}

	public void setCommitOnSelChange(boolean commit) {
		// Sets or clears only this bit, leaving the other flags as getFlags() returns them.
		setFieldFlags(commit ? getFlags() | COMMIT_ON_SEL_CHANGE_FLAG : getFlags() & (~COMMIT_ON_SEL_CHANGE_FLAG));
	}

	public boolean isCommitOnSelChange() {
		return (getFlags() & COMMIT_ON_SEL_CHANGE_FLAG) != 0;
	}

	@Override
	public void setDefaultValue(String value) {
		// DV changes only the default that reset uses, and that initWidgets uses at load when V is
		// absent; the current selection stays as it is.
		if (value != null)
			dictionary.put("DV", new PdfString(value));
		else
			dictionary.removeIgnoreCase("DV");
	}

	/**
	 * Set whether or not the field should be editable.
	 * 
	 * @param editable
	 */
	public void setEditable(boolean editable) {
		setFieldFlags(editable ? getFlags() | EDIT_FLAG : getFlags() & (~EDIT_FLAG));
	}

	/**
	 * Set the options available. Note this does not set the field's value.
	 */
	@Override
	public void setOptions(Vector display, Vector values) {
		// After the swap the first argument becomes exportValues and the second displayValues;
		// e.g. setOptions([us, fr], [United States, France]) stores exports [us, fr], and
		// setOptions(null, [a, b]) leaves both fields as the same [a, b] Vector.
		if (display == null && values == null) {
			display = new Vector();
			values = new Vector();
		} else {
			if (values == null)
				values = display;
			else if (display == null)
				display = values;

			// The callers (the script Field's setItems, insertItemAt, deleteItemAt) pass the export
			// values first and the display values second, so the two are swapped here. With one list
			// null, both sides share the same Vector.
			Vector temp = values;
			values = display;
			display = temp;
		}

		displayValues = display;
		exportValues = values;
		
		if (dictionary != null) {
			PdfArray options = new PdfArray();
			
			if (values != null) {
				// Opt gets one [export, display] pair per option, up to the shorter list's length,
				// so extra entries in the longer list are dropped; with no options an empty Opt
				// array is still written.
				int len = Math.min(values.size(), display.size());
				
				for (int i=0; i<len; i++) {
					PdfArray choice = new PdfArray();
					choice.add(new PdfString(NumberParser.asString(values.elementAt(i))));
					choice.add(new PdfString(NumberParser.asString(display.elementAt(i))));
					options.add(choice);
				}
			}
			
			dictionary.put(OPTIONS_KEY, options);
		}
	}

	public void setDoNotSpellCheck(boolean spellCheck) {
		setFieldFlags(spellCheck ? getFlags() | DO_NOT_SPELL_CHECK_FLAG : getFlags() & (~DO_NOT_SPELL_CHECK_FLAG));
	}

	public void setMultiSelect(boolean multiselect) {
		setFieldFlags(multiselect ? getFlags() | MULTI_SELECT_FLAG : getFlags() & (~MULTI_SELECT_FLAG));
	}

	@Override
	public void setValue(String value) throws PDFException {
		// Values set by a program are marked dirty but aren't treated as user input, so setting
		// the current value again doesn't notify widgets.
		applySelection(value, true, false, null);
	}
	
	@Override
	public void setValues(Vector<String> values) throws PDFException {
		applySelections(values, true, false, null);
	}

	/**
	 * Selects a single value.
	 * 
	 * @throws PDFException
	 */
	public void applySelection(String value, boolean markDirty, boolean isUserInput, Integer[] pageIndexes) throws PDFException {
		// An unchanged single value returns before the permission check, so reselecting the
		// current value succeeds even without fill permission; a null value never matches here and
		// becomes an empty selection below.
		if ((selectedValues != null && selectedValues.size() == 1 && selectedValues.elementAt(0).equals(value))) {
			// Value isn't being set to a different value.
			markDirty(pageIndexes);

			if (isUserInput)
				notifyWidgets();

			return;
		}
		
		PDFPermissions permissions = getForm().getDocument().getPermissions();

		// Filling is refused only when permissions exist, no owner password was entered and form
		// filling isn't allowed; the field is still marked dirty before the exception.
		if (permissions != null && !permissions.ownerPasswordEntered() && !permissions.isFillFormFieldsAllowed()) {
			markDirty(pageIndexes);
			throw new PDFPermissionException("No permission to fill form fields");
		}

		Vector<String> values = new Vector<String>();

		if (value != null)
			values.add(value);

		applySelections(values, markDirty, isUserInput, pageIndexes);
	}
	
	public void applySelections(Vector<String> values, boolean markDirty, boolean isUserInput, final Integer[] pageIndexes) throws PDFException {
		// The same selection again is no change. Throws NullPointerException when values is
		// null.
		if ((selectedValues != null && selectedValues.size() == values.size() && selectedValues.size() > 0 && selectedValues.equals(values))) {
			// Value isn't being set to a different value.
			markDirty(pageIndexes);

			if (isUserInput)
				notifyWidgets();

			return;
		}
		
		PDFPermissions permissions = getForm().getDocument().getPermissions();
		
		if (permissions != null && !permissions.ownerPasswordEntered() && !permissions.isFillFormFieldsAllowed()) {
			markDirty(pageIndexes);
			throw new PDFPermissionException("No permission to fill form fields");
		}
		
		// With a script engine the selection is stored later on another thread, so selectedValues
		// isn't updated yet when this returns; markDirty is passed on as the async path's
		// recalculate flag.
		if (getScriptEngine() != null)
			applySelectionsAsync(values, markDirty, pageIndexes);
		else
			storeSelection(values, pageIndexes);
	}

	private void applySelectionsAsync(final Vector<String> values, final boolean recalculate, final Integer[] pageIndexes) {
		new Thread(new Runnable() {
			public void run() {
				// Only editable combo boxes run scripts, and only on the first value: its display
				// text goes to the keystroke scripts, their result to the validate scripts, and
				// each event may replace the text.
				if (isCombo() && isEditable()) {
					if (values != null && values.size() > 0) {
						String currVal = getDisplayValue(values.get(0));

						Event keyStrokeEvent = runKeystrokeScripts(currVal);

						if (keyStrokeEvent != null)
							currVal = keyStrokeEvent.jsGet_value().toString();

						Event validateEvent = runValidateScripts(currVal);

						if (validateEvent != null)
							currVal = validateEvent.jsGet_value().toString();

						// This writes into the caller's Vector, which also becomes selectedValues
						// once stored: the export value of the scripts' display text.
						String exportVal = getExportValue(currVal);
						values.set(0, exportVal != null ? exportVal : currVal);

						// If either script sets rc to false, the rewritten value is not stored and
						// the field is only marked dirty.
						if ((keyStrokeEvent != null && !keyStrokeEvent.jsGet_rc()) || 
								(validateEvent != null && !validateEvent.jsGet_rc())) {
							markDirty(pageIndexes);
							return;
						}
					}
				}

				// Storing and calculation are posted to the UI thread because this code runs on
				// a worker thread.
				JavaScriptEventBridge.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						storeSelection(values, pageIndexes);

						if (getScriptEngine() != null && recalculate)
							getForm().getDocument().calculateNow(AbstractChoiceField.this);
					}
				});
			}
		}).start();
	}

	private void storeSelection(Vector<String> values, Integer[] pageIndexes) {
		selectedValues = values;
		markDirty(pageIndexes);

		if (dictionary != null) {
			if (values == null || values.size() == 0) {
				dictionary.removeIgnoreCase("V");
				dictionary.removeIgnoreCase("I");
			} else if (isMultiSelect()) {
				PdfArray valueArray = new PdfArray();
				for (int i = 0; i < values.size(); i++) {
					valueArray.add(new PdfString(NumberParser.toPdfText(values.get(i))));
				}
				dictionary.put("V", valueArray);
				dictionary.put("I", toIndexArray(values, dictionary));
			} else {
				dictionary.put("V", new PdfString(values.get(0)));
				dictionary.removeIgnoreCase("I");
			}
		}

		// fieldNode is synced with the new selection; a failure to notify widgets is printed and
		// swallowed, so the stored selection stands.
		restoreState(fieldNode);
		try {
			notifyWidgets();
		} catch (PDFException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void writeBody(CountingOutputStream out) throws IOException {
		// One value is written as an escaped literal string and several go to ValueListWriter; an
		// empty selection writes no V entry at all.
		Vector values = getValues();

		if (values != null && values.size() > 0) {
			if (values.size() == 1) {
				// The value is written between parentheses with backslash and parentheses escaped.
				out.writeString("/V (" + escapeLiteral(String.valueOf(values.get(0))) + ")\n");
			} else {
				out.writeString("/V\n");
				ValueListWriter.writeValues(values, out);
			}
		}
	}

	@Override
	protected void initWidgets(BaseFormField parent, PdfDictionary dictionary) throws PDFException {
		// Opt entries are either [export, display] pairs or single strings used as both; e.g.
		// [[us, United States], fr] gives exports [us, fr] and displays [United States, fr].
		PdfArray optionsArray = (PdfArray) dictionary.getResolvedIgnoreCase(AbstractChoiceField.OPTIONS_KEY);

		if (optionsArray != null) {
			Vector displays = new Vector();
			Vector exports = new Vector();

			for (int i = 0; i < optionsArray.size(); i++) {
				PdfObject nextObject = optionsArray.getObject(i);

				if (nextObject instanceof PdfArray) {
					PdfArray array = (PdfArray) nextObject;

					String exportValue = array.getObject(0).getStringValue();
					String displayValue = array.getObject(1).getStringValue();

					exports.add(exportValue);
					displays.add(displayValue);
				} else {
					String displayValue = nextObject.getStringValue();
					displays.add(displayValue);
					exports.add(displayValue);
				}
			}

			displayValues = displays;
			exportValues = exports;
		} else if (getParent() != null && getParent() instanceof AbstractChoiceField) {
			AbstractChoiceField pcu = (AbstractChoiceField) getParent();

			displayValues = pcu.getDisplayOptions();
			exportValues = pcu.getExportOptions();
		} else {
			if (displayValues == null)
				displayValues = new Vector();

			if (exportValues == null)
				exportValues = new Vector();
		}

		topIndex = NumberParser.toInt(dictionary.getResolvedIgnoreCase("Tl"));

		Vector valuesVec = null;

		try {
			// V wins over DV: an array gives several selected values and a single object one; with
			// neither, the method returns with selectedValues as it was, as it also stays after a
			// PDFException.
			PdfObject obj = dictionary.getResolvedIgnoreCase("V");

			if (obj != null) {
				valuesVec = new Vector();

				if (obj instanceof PdfArray) {
					PdfArray arr = (PdfArray) obj;
					for (int i = 0; i < arr.size(); i++) {
						valuesVec.add(arr.getObject(i).getStringValue());
					}
				} else {
					valuesVec.add(obj.getStringValue());
				}
			} else {
				// We don't have a value loaded. Check for default selection
				obj = dictionary.getResolvedIgnoreCase("DV");

				if (obj != null) {
					valuesVec = new Vector();
					valuesVec.add(obj.getStringValue());
				}
				else
					return;
			}
			this.selectedValues = valuesVec;
		} catch (PDFException e) {
		}
	}

	@Override
	protected void populate(PdfDictionary dictionary) throws PDFException {
		super.populate(dictionary);

		if (this.dictionary != null) {
			this.dictionary.put("I", toIndexArray(getValues(), this.dictionary));
		}
	}

	private PdfArray toIndexArray(Vector values, PdfContainer dict) {
		/*
		 * Builds the array of option indices for the given values.
		 */
		PdfArray indexArray = new PdfArray();
		// getIndices never returns null, so each selected value adds one integer, including -1 for
		// a value that matches no option.
		int[] indexes = getIndices(values);
		if (indexes != null) {
			for (int i = 0; i < indexes.length; i++) {
				indexArray.add(new PdfInteger(indexes[i]));
			}
		}

		return indexArray;
	}

	@Override
	protected void appendValue(StringBuffer buffer, boolean attPass) throws UnsupportedEncodingException {
		Vector values = getValues();

		if (values != null && values.size() > 0) {
			for (int i = 0; i < values.size(); i++) {
				if (i > 0)
					buffer.append("&");

				// Each selected value becomes its own name=value pair, joined by & and URL-encoded
				// as UTF-8; e.g. field "a b" with values x and y gives a+b=x&a+b=y.
				buffer.append(URLEncoder.encode(getFullFieldName(), "UTF-8") + "=" + URLEncoder.encode(values.get(i).toString(), "UTF-8"));
			}
		}
	}

	/**
	 * Read a value from an XML importer
	 * 
	 * @throws PDFException
	 */
	@Override
	protected void readXml(DebugNode node) throws PDFException {
		// The text of each value child becomes one entry, and the whole list replaces the
		// selection through setValues, with its permission check and script path.
		Vector valNodes = node.getChildrenNamed("value");
		
		if (valNodes != null) {
			Vector<String> newState = new Vector<String>();
			
			for (int i = 0; i < valNodes.size(); i++) {
				DebugNode valNode = (DebugNode) valNodes.get(i);
				if (valNode != null)
					newState.add(NumberParser.asString(valNode.getText()));
			}
			
			setValues(newState);
		}
	}

	@Override
	protected void applyConfig(DebugNode valueObj, DebugNode nameNode) throws PDFException {
		// Child nodes give a list of values; a node without children has its own text taken as a
		// single value.
		if (valueObj != null) {
			Vector children = valueObj.getChildren();

			if (children != null && children.size() > 0) {
				Vector<String> values = new Vector<String>();
				for (int i = 0; i < children.size(); i++) {
					DebugNode valNode = (DebugNode) children.get(i);
					values.add(valNode.getText());
				}
				setValues(values);
			} else {
				setValue(valueObj.getText());
			}
		}
	}

	@Override
	protected void setState(DebugNode stateInfo, boolean appendPrefix) {
		// Values are joined with commas into one text node, e.g. [a, b] becomes "a,b"; the node is
		// always added, and an empty selection gives it empty text.
		DebugNode valNode = new DebugNode(safeFieldName());
		Vector values = getValues();
		
		if (values != null) {
			StringBuffer buf = new StringBuffer();
			
			for (int i=0; i<values.size(); i++) {
				if (i > 0) 
					buf.append(",");
				
				buf.append(NumberParser.asString(values.get(i)));
			}
			valNode.setText(buf.toString());
		}
		
		stateInfo.addChild(valNode);
	}
}
