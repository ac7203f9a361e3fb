/*
 * Exposes a PDF form field to Rhino scripts as a JavaScript Field object. Rhino maps each
 * jsFunction_, jsGet_ and jsSet_ method to a script method or property, and each call is forwarded
 * to the wrapped FormField or to its widget annotations. An instance is built either from a
 * FormField or from one Widget. Widget-level setters that use getTargetWidgets act on every widget
 * of the field in the first case and on that one widget in the second, while several getters read
 * only one widget through findWidget. Field-type properties branch on the concrete field class,
 * and most return a neutral default such as false, 0, -1, an empty string or null when the field
 * kind does not apply. Setting the value runs on the Android UI thread while the script thread
 * polls for completion, and the nested Border and Display classes hold the names and codes scripts
 * use for borderStyle and display.
 */
package com.solvalio.notes.javascript;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.Widget;
import com.solvalio.android.pdf.annotations.WidgetCheckBox;
import com.solvalio.android.pdf.annotations.WidgetText;
import com.solvalio.android.pdf.annotations.appearance.Annotation2;
import com.solvalio.android.pdf.annotations.appearance.RadioAnnotation;
import com.solvalio.android.pdf.form.CheckBoxField;
import com.solvalio.android.pdf.form.ChoiceField;
import com.solvalio.android.pdf.form.ComboField;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.ListField;
import com.solvalio.android.pdf.form.PushButtonField;
import com.solvalio.android.pdf.form.RadioButtonGroupField;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.form.acroform.AbstractChoiceField;
import com.solvalio.android.pdf.form.acroform.BaseFormField;
import com.solvalio.android.pdf.form.acroform.CheckBoxFieldImpl;
import com.solvalio.android.pdf.form.acroform.ComboBoxField;
import com.solvalio.android.pdf.form.acroform.ListBoxField;
import com.solvalio.android.pdf.form.acroform.PushButtonFormField;
import com.solvalio.android.pdf.form.acroform.RadioButtonGroup;
import com.solvalio.android.pdf.form.acroform.TextFieldWidget;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.actions.TriggerActions;
import com.solvalio.notes.javascript.scripting.JavaScriptEventBridge;
import com.solvalio.notes.javascript.scripting.ScriptValues;

import java.util.Arrays;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

/**
 * JavaScript interface to a PDF form field. What was not applicable to the
 * current viewer implementation either was not implemented, or no
 * functionality is executed.
 */
public class Field extends ScriptableObject {

	/** the form field that was used to construct this object */
	private FormField formField;

	/** the widget passed to the constructor, or null for the common case. */
	private Widget widget;

	/**
	 * Rhino uses this as the script-visible class name, and wrapField creates instances through
	 * the same name "Field", so the two must stay in step.
	 */
	public String getClassName() {
		return "Field"; //$NON-NLS-1$
	}

	/**
	 * Called by Rhino when a script or wrapField runs new Field(arg). A Widget argument also sets
	 * formField to that widget's field, so field-level properties still work. Any other argument
	 * leaves both fields null, and most methods then fail on formField.
	 */
	public void jsConstructor(Object fieldOrWidget) {
		if (fieldOrWidget instanceof FormField) {
			formField = (FormField) fieldOrWidget;
		} else if (fieldOrWidget instanceof Widget) {
			widget = (Widget) fieldOrWidget;
			formField = widget.getField();
		}
	}

	/**
	 * Returns the widget passed to the constructor, or else the first widget
	 * associated with this field.
	 */
	private Widget findWidget() {
		// A widget given to the constructor takes priority, so a per-widget Field reads its own
		// appearance. This returns null when the field has no widgets, and several callers use the
		// result directly, so they need at least one widget.
		if (widget != null)
			return widget;

		Vector<Widget> widgets = formField.getWidgets();
		if (widgets != null && widgets.size() > 0)
			return widgets.get(0);

		return null;
	}

	/**
	 * Returns the caption visible on the button. The current implementation
	 * returns the first widget caption.
	 */
	public String jsFunction_buttonGetCaption() {
		// Reads the caption from the constructor's widget or the field's first widget, so the
		// field must have at least one widget.
		Widget w = findWidget();
		return w.getCaption();
	}

	/**
	 * Sets the caption visible on the button. Only the 'up' face is supported.
	 */
	public void jsFunction_buttonSetCaption(String sCaption, Integer nFace) {
		// nFace == 0 maps to 'up' state
		Vector<Widget> targets = getTargetWidgets();
		// nFace is unboxed for the comparison, so it must not be null. Only face 0 changes
		// captions, and fields that are not push buttons are left untouched.
		for (int i = 0; i < targets.size(); ++i) {
			if (formField instanceof PushButtonFormField && nFace == 0)
				targets.get(i).setCaption(sCaption);
		}
	}

	/**
	 * Removes all items from a choice field.
	 */
	public void jsFunction_clearItems() {
		// Passing null for both the export and display lists empties the options. Any exception
		// from the library is printed and swallowed, so the script sees no error.
		try {
			if (formField instanceof ChoiceField)
				((ChoiceField) formField).setOptions(null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the entry at nIdx from the display list and, if there is one, from the export list,
	 * then writes both back with setOptions. An index out of range leaves the lists unchanged but
	 * still rewrites them. For example, display options [Red, Green, Blue] with nIdx 1 become
	 * [Red, Blue].
	 */
	public void jsFunction_deleteItemAt(Integer nIdx) {
		if (formField instanceof AbstractChoiceField) {
			ChoiceField cf = (ChoiceField) formField;
			int n = nIdx;
			Vector<String> vecDisplayValues = cf.getDisplayOptions();
			if (n > -1 && n < vecDisplayValues.size())
				vecDisplayValues.remove(n);
			Vector<String> vecExportValues = cf.getExportOptions();
			if (vecExportValues != null && n > -1 && n < vecExportValues.size())
				vecExportValues.remove(n);
			cf.setOptions(vecExportValues, vecDisplayValues);
		}
	}

	/**
	 * Return the Field objects for the kids of this field. If there are no
	 * kids, return an array with this field in it.
	 */
	public Field[] jsFunction_getArray() {
		// Each kid is wrapped through wrapField, which builds a Rhino Field object with this
		// object's scope rather than a plain Java instance.
		Vector<FormField> vecFormFields = formField.getKids();
		if (vecFormFields != null && vecFormFields.size() > 0) {
			Field rgField[] = new Field[vecFormFields.size()];
			for (int i = 0; i < vecFormFields.size(); ++i) {
				// This local shadows the formField member, which stays unchanged.
				FormField formField = vecFormFields.get(i);
				rgField[i] = wrapField(formField);
			}
			return rgField;
		}

		// A field with no kids yields a one-element array holding this object, so scripts can
		// iterate either kind of field the same way.
		return new Field[] { this };
	}

	public String jsFunction_getItemAt(Integer nIdx, Boolean bExportValue) {
		// nIdx defaults to 0 and bExportValue to false when a script omits them.
		int n = (nIdx != null ? nIdx : Integer.valueOf(0));
		boolean b = (bExportValue != null ? bExportValue : Boolean.FALSE);

		if (formField instanceof ChoiceField) {
			ChoiceField cf = (ChoiceField) formField;
			Vector<String> v = null;
			// Export values are used only when asked for and when the field has a non-empty export
			// list. Otherwise the display list is used, so a field with display options only
			// returns display text even when bExportValue is true.
			if (b && cf.getExportOptions() != null && cf.getExportOptions().size() > 0) {
				// -1 selects the last item, and any other index out of range yields an empty
				// string. For example, export options [r, g, b] give "b" for nIdx -1 and "" for
				// nIdx 3.
				if (n == -1)
					v = cf.getExportOptions();
				else if (n >= 0 && n < cf.getExportOptions().size())
					v = cf.getExportOptions();
				else
					return ""; //$NON-NLS-1$
				if (n == -1) {
					return v.get(cf.getExportOptions().size() - 1);
				}
				return v.get(n);
			} else if (cf.getDisplayOptions() != null && cf.getDisplayOptions().size() > 0) {
				if (n == -1)
					v = cf.getDisplayOptions();
				else if (n >= 0 && n < cf.getDisplayOptions().size())
					v = cf.getDisplayOptions();
				else
					return ""; //$NON-NLS-1$
				if (n == -1) {
					return v.get(cf.getDisplayOptions().size() - 1);
				}
				return v.get(n);
			}
		}
		// Non-choice fields, and choice fields with no options in the list consulted, return an
		// empty string.
		return ""; //$NON-NLS-1$
	}

	public void jsFunction_insertItemAt(String cName, String cExport, Integer nIdx) {
		if (formField instanceof ChoiceField) {
			ChoiceField cf = (ChoiceField) formField;
			Vector<String> displayValues = cf.getDisplayOptions();
			if (displayValues == null)
				displayValues = new Vector<String>();
			Vector<String> exportValues = cf.getExportOptions();
			// When the field has no separate export list, one is seeded from the current display
			// values before the insert, so both lists stay the same length and aligned by index.
			if (exportValues == null) {
				exportValues = new Vector<String>();
				exportValues.addAll(displayValues);
			}

			// A missing export value, including the string "undefined" a script may pass, makes
			// the export value equal the display name.
			if (cExport == null || cExport.equals("undefined")) //$NON-NLS-1$
				cExport = cName;

			// nIdx defaults to 0, which inserts at the front, and -1 appends at the end. An index
			// past the end, say 4 on a three-item list, skips the insert, but setOptions still
			// rewrites the lists.
			int n = (nIdx != null ? nIdx : 0);
			if (n == -1) {
				displayValues.insertElementAt(cName, displayValues.size());
				exportValues.insertElementAt(cExport, exportValues.size());
			} else if (n >= 0 && n <= displayValues.size()) {
				displayValues.insertElementAt(cName, n);
				exportValues.insertElementAt(cExport, n);
			}

			cf.setOptions(exportValues, displayValues);
		}
	}

	/**
	 * For check boxes nIdx is ignored, and any value other than "Off" (compared ignoring case)
	 * counts as checked. For radio groups nIdx picks the widget, and the box is checked only when
	 * the group value equals that widget's on value, so nIdx must be a valid widget index.
	 */
	public Boolean jsFunction_isBoxChecked(Integer nIdx) {
		if (formField instanceof CheckBoxField)
			return jsGet_value().toString().equalsIgnoreCase("Off") ? //$NON-NLS-1$
					Boolean.FALSE : Boolean.TRUE;
		else if (formField instanceof RadioButtonGroupField) {
			RadioButtonGroupField rbgf = (RadioButtonGroupField) formField;
			RadioAnnotation ra = (RadioAnnotation) rbgf.getWidgets().get(nIdx);
			if (rbgf.getValue() != null && rbgf.getValue().equals(ra.getOnValue()))
				return Boolean.TRUE;
			return Boolean.FALSE;
		}
		return Boolean.FALSE;
	}

	public void jsFunction_setAction(String sTrigger, String sScript) {
		TriggerActions ta = null;
		String sAction = null;
		// Keystroke, Validate, Calculate and Format are stored on the field's trigger actions,
		// while the mouse, focus and blur triggers go on the widget from findWidget. Trigger names
		// are matched ignoring case, and an unknown name does nothing.
		if (sTrigger.equalsIgnoreCase("Keystroke")) { //$NON-NLS-1$
			sAction = TriggerActions.KEYSTROKE;
			ta = getFieldTriggerActions();
		} else if (sTrigger.equalsIgnoreCase("Validate")) { //$NON-NLS-1$
			sAction = TriggerActions.VALIDATE;
			ta = getFieldTriggerActions();
		} else if (sTrigger.equalsIgnoreCase("Calculate")) { //$NON-NLS-1$
			sAction = TriggerActions.CALCULATE;
			ta = getFieldTriggerActions();
		} else if (sTrigger.equalsIgnoreCase("Format")) { //$NON-NLS-1$
			sAction = TriggerActions.FORMAT;
			ta = getFieldTriggerActions();
		} else if (sTrigger.equalsIgnoreCase("MouseUp")) { //$NON-NLS-1$
			sAction = TriggerActions.MOUSE_UP;
			ta = getWidgetTriggerActions();
		} else if (sTrigger.equalsIgnoreCase("MouseDown")) { //$NON-NLS-1$
			sAction = TriggerActions.MOUSE_DOWN;
			ta = getWidgetTriggerActions();
		} else if (sTrigger.equalsIgnoreCase("MouseEnter")) { //$NON-NLS-1$
			sAction = TriggerActions.MOUSE_ENTERED;
			ta = getWidgetTriggerActions();
		} else if (sTrigger.equalsIgnoreCase("MouseExit")) { //$NON-NLS-1$
			sAction = TriggerActions.MOUSE_EXITED;
			ta = getWidgetTriggerActions();
		} else if (sTrigger.equalsIgnoreCase("OnFocus")) { //$NON-NLS-1$
			sAction = TriggerActions.FOCUS;
			ta = getWidgetTriggerActions();
		} else if (sTrigger.equalsIgnoreCase("OnBlur")) { //$NON-NLS-1$
			sAction = TriggerActions.BLUR;
			ta = getWidgetTriggerActions();
		} else {
			return;
		}

		// Each call stores a fresh list holding only this script under the trigger key.
		Vector<JSAction> acts = new Vector<JSAction>();
		acts.add(new JSAction(sScript));
		ta.put(sAction, acts);
	}

	public void jsFunction_setItems(Object items) throws PDFException {
		if (!(formField instanceof ChoiceField))
			return;

		ChoiceField cf = (ChoiceField) formField;
		Vector<String> displayValues = new Vector<String>();
		Vector<String> exportValues = new Vector<String>();

		// Each entry is either a two-element [display, export] array, given as a JavaScript array
		// or a Java Object[], or a single value used for both. For example, [["Red","r"], "Blue"]
		// gives display [Red, Blue] and export [r, Blue].
		Object[] entries = null;

		// check the inputs, they should be arrays of [name,value] arrays or
		// elements
		if (items instanceof NativeArray)
			entries = ((NativeArray) items).toArray();
		else if (items instanceof Object[])
			entries = (Object[]) items;
		for (int i = 0; i < entries.length; ++i) {
			Object exportValue;
			if (entries[i] instanceof NativeArray) {
				Object temp[] = ((NativeArray) entries[i]).toArray();
				displayValues.add(temp[0].toString());
				exportValue = temp[1];
			} else if (entries[i] instanceof Object[]) {
				Object temp[] = (Object[]) entries[i];
				displayValues.add(temp[0].toString());
				exportValue = temp[1];
			} else {
				displayValues.add(entries[i].toString());
				exportValue = entries[i];
			}
			exportValues.add(exportValue.toString());
		}

		// The new lists replace the field's previous options as a whole.
		cf.setOptions(exportValues, displayValues);
	}

	/**
	 * Creates and attaches an empty TriggerActions when the field has none, so setAction can
	 * always store into the returned object.
	 */
	private TriggerActions getFieldTriggerActions() {
		TriggerActions ta = formField.getTriggerActions();
		if (ta == null) {
			ta = new TriggerActions();
			formField.setTriggerActions(ta);
		}
		return ta;
	}

	/**
	 * @return if the individual wiget was passed to the constructor, then it
	 *         returns that widget - otherwise, it returns all the widgets for
	 *         the field.
	 */
	private Vector<Widget> getTargetWidgets() {
		// The target widgets are either all the widgets associated with this
		// field or the single widget passed in during the constructor.
		Vector<Widget> targets = new Vector<Widget>();
		// A new vector is returned each time, so callers iterate over their own list rather than
		// the field's widget list.
		if (widget != null)
			targets.add(widget);
		else
			targets.addAll(formField.getWidgets());
		return targets;
	}

	/**
	 * Uses the same lazy creation as getFieldTriggerActions, but on the constructor's widget or
	 * the field's first widget, which must exist.
	 */
	private TriggerActions getWidgetTriggerActions() {
		Annotation ww = findWidget();
		TriggerActions ta = ww.getTriggerActions();
		if (ta == null) {
			ta = new TriggerActions();
			ww.setTriggerActions(ta);
		}
		return ta;
	}

	/**
	 * Maps the widget's one-letter border style to its Border name, and 'S' or any unrecognised
	 * letter reads as solid. The method returns null when the field has no widget.
	 */
	public String jsGet_borderStyle() {
		char c = 0;
		Annotation ww = findWidget();
		if (ww == null)
			return null;
		c = ww.getBorderStyle();
		switch (c) {
		case 'S':
		default:
			return Border.s;
		case 'D':
			return Border.d;
		case 'U':
			return Border.u;
		case 'I':
			return Border.i;
		case 'B':
			return Border.b;
		}
	}

	public Integer jsGet_borderWidth() {
		// borderWidth and lineWidth are aliases for the same widget border width.
		return jsGet_lineWidth();
	}

	/**
	 * Note: this is not to be confused with field tab order. This is
	 * calculation order. Returns the 0-based index of this field in the form's
	 * calculation order, or null if it is not found.
	 */
	public Integer jsGet_calcOrderIndex() {
		// Fields are matched by full name rather than by identity, so the index is found even if
		// the calculation order holds another object for the same field. For example, with the
		// order [total, tax, sum] and this field named tax, the result is 1.
		Vector<FormField> cc = ((BaseFormField) formField).getForm().getCalculationOrder();
		if (cc != null) {
			for (int i = 0; i < cc.size(); ++i) {
				if (cc.get(i).getFullFieldName().equals(formField.getFullFieldName()))
					return new Integer(i);
			}
			// not found
			return null;
		}

		// no calculation order
		return null;
	}

	public Integer jsGet_charLimit() {
		// Only TextFieldWidget fields report a limit, and other fields return null.
		if (formField instanceof TextFieldWidget)
			return new Integer(((TextFieldWidget) formField).getMaxLength());
		return null;
	}

	public Boolean jsGet_comb() {
		if (formField instanceof TextFieldWidget && ((TextFieldWidget) formField).isComb())
			return Boolean.TRUE;
		return Boolean.FALSE;
	}

	public Boolean jsGet_commitOnSelChange() {
		// Non-choice fields report false.
		if (formField instanceof AbstractChoiceField)
			return ((AbstractChoiceField) formField).isCommitOnSelChange();
		return Boolean.FALSE;
	}

	public Object jsGet_currentValueIndices() {
		// Converts the selected values to option indices. One selection returns a single Integer,
		// several return an Integer array, and no value list returns -1. For example, selections
		// at options 0 and 2 return [0, 2].
		if (formField instanceof AbstractChoiceField) {
			Vector<String> vecValues = ((AbstractChoiceField) formField).getValues();
			if (vecValues != null) {
				int[] rgValues = ((AbstractChoiceField) formField).getIndices(vecValues);
				if (rgValues.length == 1)
					return new Integer(rgValues[0]);
				Integer rgInts[] = new Integer[rgValues.length];
				for (int i = 0; i < rgValues.length; ++i) {
					rgInts[i] = new Integer(rgValues[i]);
				}
				return rgInts;
			}
		}
		return new Integer(-1);
	}

	public String jsGet_defaultValue() {
		// Each supported implementation class keeps its own default, and other field kinds return
		// null.
		if (formField instanceof CheckBoxFieldImpl)
			return ((CheckBoxFieldImpl) formField).getDefaultValue();
		if (formField instanceof RadioButtonGroup)
			return ((RadioButtonGroup) formField).getDefaultValue();
		if (formField instanceof AbstractChoiceField)
			return ((AbstractChoiceField) formField).getDefaultValue();
		if (formField instanceof TextFieldWidget)
			return ((TextFieldWidget) formField).getDefaultValue();
		return null;
	}

	/**
	 * Always false, and the matching setter has no effect.
	 */
	public Boolean jsGet_delay() {
		// not implemented
		return Boolean.FALSE;
	}

	/**
	 * Return the display. If the widget is hidden, return hidden. Otherwise,
	 * if the widget is not printable, return noPrint; if it is printable and
	 * not viewable, return noView; else return visible.
	 */
	public Integer jsGet_display() {
		// Hidden takes precedence over the print flags. For example, a printable widget returns
		// visible (0), a printable widget with no-view set returns noView (3), and a widget that
		// is not printable returns noPrint (2) even if no-view is set. Only one widget is read.
		Annotation w = findWidget();
		if (w.isHidden())
			return Display.hidden;
		else if (w.isPrintable()) {
			if (w.isNoView()) {
				return Display.noView;
			}
			return Display.visible;
		}
		return Display.noPrint;
	}

	public Boolean jsGet_doNotScroll() {
		if (formField instanceof TextFieldWidget && ((TextFieldWidget) formField).isDoNotScroll())
			return Boolean.TRUE;
		return Boolean.FALSE;

	}

	public Boolean jsGet_doNotSpellCheck() {
		if (formField instanceof TextFieldWidget)
			return ((TextFieldWidget) formField).isDoNotSpellCheck();
		// Combo boxes store the spell-check flag the other way round, so it is negated here.
		if (formField instanceof ComboBoxField)
			return !((ComboBoxField) formField).isSpellCheck();
		return Boolean.FALSE;
	}

	public Object jsGet_doc() {
		// returns null for now
		return null;
	}

	public Boolean jsGet_editable() {
		if (formField instanceof ComboBoxField && ((ComboBoxField) formField).isEditable())
			return Boolean.TRUE;
		return Boolean.FALSE;
	}

	public String[] jsGet_exportValues() {
		// Check boxes give each widget's on value in widget order, and every widget of the field
		// must be a WidgetCheckBox. Radio groups give their option list, and other fields return
		// an empty array.
		if (formField instanceof CheckBoxFieldImpl) {
			Vector<Widget> vecWidgets = ((CheckBoxFieldImpl) formField).getWidgets();
			String cRet[] = new String[vecWidgets.size()];
			for (int i = 0; i < vecWidgets.size(); ++i) {
				WidgetCheckBox wcb = (WidgetCheckBox) vecWidgets.get(i);
				cRet[i] = wcb.getOnValue();
			}
			return cRet;

		}
		if (formField instanceof RadioButtonGroup) {
			Vector<String> vecOptions = ((RadioButtonGroup) formField).getOptions();
			String cRet[] = new String[vecOptions.size()];
			for (int i = 0; i < vecOptions.size(); ++i)
				cRet[i] = vecOptions.get(i).toString();
			return cRet;
		}
		return new String[0];
	}

	public Boolean jsGet_fileSelect() {
		if (formField instanceof TextFieldWidget && ((TextFieldWidget) formField).isFileSelect())
			return Boolean.TRUE;
		return Boolean.FALSE;
	}

	public Object[] jsGet_fillColor() {
		Widget w = findWidget();
		// Converts the widget background into the script color array form through
		// Color.getJSColorArray.
		return Color.getJSColorArray(w.getBackground());
	}

	public Boolean jsGet_hidden() {
		// checks the single widget passed to the constructor, or all widgets.
		if (widget != null)
			return widget.isHidden();

		// Without a constructor widget, the field counts as hidden when at least one of its
		// widgets is hidden, and a field with no widgets gives false.
		boolean hidden = false;
		for (int i = 0; i < formField.getWidgets().size(); ++i) {
			Widget w = formField.getWidgets().get(i);
			if (w.isHidden())
				hidden = true;
		}
		return hidden;
	}

	public Integer jsGet_lineWidth() {
		Annotation w = findWidget();
		// The float border width is truncated to an int, so 1.5 reads back as 1.
		return (int) w.getBorderWidth();
	}

	public Boolean jsGet_multiline() {
		if (formField instanceof TextFieldWidget && ((TextFieldWidget) formField).isMultiLine())
			return Boolean.TRUE;
		return Boolean.FALSE;
	}

	public Boolean jsGet_multipleSelection() {
		if (formField instanceof ListBoxField && ((ListBoxField) formField).isMultiSelect())
			return Boolean.TRUE;
		return Boolean.FALSE;
	}

	public String jsGet_name() {
		// A Field built for one widget of a field with several widgets gets an index-suffixed
		// name, such as "phone.1" for the second widget of phone, and widgets are compared with
		// equals. Otherwise, or if the widget is not found, the plain full name is returned.
		if (widget != null && formField.getWidgets().size() > 1) {
			int i = 0;
			Vector<Widget> vecWidgets = formField.getWidgets();
			for (i = 0; i < vecWidgets.size(); ++i) {
				if (vecWidgets.get(i).equals(widget))
					return formField.getFullFieldName() + "." + i; //$NON-NLS-1$
			}
		}
		return formField.getFullFieldName();
	}

	public Integer jsGet_numItems() {
		// Counts the display options, and non-choice fields or fields without options give 0.
		if (formField instanceof AbstractChoiceField) {
			Vector<String> vecValues = ((AbstractChoiceField) formField).getDisplayOptions();
			if (vecValues != null)
				return new Integer(vecValues.size());
		}
		return new Integer(0);
	}

	public Object jsGet_page() throws PDFException {
		// One widget gives a single 0-based page index, several give an array with one entry per
		// widget in widget order, and no widget gives -1. Each widget must be an Annotation2 to be
		// asked for its page.
		Vector<Widget> vecWidgets = formField.getWidgets();
		if (vecWidgets != null && vecWidgets.size() == 1) {
			Annotation2 wa = (Annotation2) vecWidgets.get(0);
			return new Integer(wa.getPage().getPageIndex());
		}
		if (vecWidgets != null && vecWidgets.size() > 1) {
			Integer rgPages[] = new Integer[vecWidgets.size()];
			for (int i = 0; i < vecWidgets.size(); ++i) {
				Annotation2 wa = (Annotation2) vecWidgets.get(i);
				rgPages[i] = new Integer(wa.getPage().getPageIndex());
			}
			return rgPages;
		}

		return new Integer(-1);
	}

	public Boolean jsGet_password() {
		if (formField instanceof TextFieldWidget && ((TextFieldWidget) formField).isPasswordField())
			return Boolean.TRUE;
		return Boolean.FALSE;
	}

	public Boolean jsGet_readonly() {
		return formField.isReadOnly() ? Boolean.TRUE : Boolean.FALSE;
	}

	public Boolean jsGet_required() {
		if (formField.isRequired())
			return Boolean.TRUE;
		return Boolean.FALSE;
	}

	/**
	 * Returns the stroke color for the field, taken from the border color of
	 * its first widget.
	 */
	public Object[] jsGet_strokeColor() {
		Widget w = findWidget();
		return Color.getJSColorArray(w.getBorderColor());
	}

	public String jsGet_submitName() {
		// not implemented
		return ""; //$NON-NLS-1$
	}

	/**
	 * Returns the color of the text for the field.
	 */
	public Object[] jsGet_textColor() {
		// Reads the text color from the field's descriptor rather than from a widget, so it
		// applies to the whole field, and the field must be a BaseFormField.
		return Color.getJSColorArray((((BaseFormField) formField).getDescriptor()).getTextColor());
	}

	public String jsGet_type() {
		// The checks run in this order and the first matching interface decides the name, and any
		// other field gives "unknown".
		if (formField instanceof TextField)
			return "text"; //$NON-NLS-1$
		if (formField instanceof CheckBoxField)
			return "checkbox"; //$NON-NLS-1$
		if (formField instanceof RadioButtonGroupField)
			return "radiobutton"; //$NON-NLS-1$
		if (formField instanceof SignatureField)
			return "signature"; //$NON-NLS-1$
		if (formField instanceof ComboField)
			return "combobox"; //$NON-NLS-1$
		if (formField instanceof ListField)
			return "listbox"; //$NON-NLS-1$
		if (formField instanceof PushButtonField)
			return "button"; //$NON-NLS-1$

		return "unknown"; //$NON-NLS-1$
	}

	public String jsGet_userName() {
		return formField.getUserName();
	}

	/**
	 * Returns the value of field. Choice fields with several selected values
	 * return an array.
	 */
	public Object jsGet_value() {
		// Text values and single choice selections pass through ScriptValues.toScriptValue, while
		// check box and radio values come back as stored strings. A signed signature field reads
		// as "signature" and an unsigned one as null. A choice field with several selections
		// returns a plain Java array of them, and one with none returns null.
		if (formField instanceof TextField)
			return ScriptValues.toScriptValue(((TextField) formField).getValue());
		else if (formField instanceof CheckBoxField)
			return ((CheckBoxField) formField).getValue();
		else if (formField instanceof RadioButtonGroupField)
			return ((RadioButtonGroupField) formField).getValue();
		else if (formField instanceof SignatureField) {
			SignatureField sf = (SignatureField) formField;
			if (sf.hasBeenSigned()) {
				return "signature"; //$NON-NLS-1$
			} else {
				return null;
			}
		}

		else if (formField instanceof ChoiceField) {
			ChoiceField cf = (ChoiceField) formField;
			Vector<String> vecValues = cf.getValues();
			if (vecValues != null && vecValues.size() > 1) {
				return vecValues.toArray();
			} else if (vecValues != null && vecValues.size() == 1) {
				return ScriptValues.toScriptValue(vecValues.get(0).toString());
			}
		}

		return null;
	}

	/**
	 * Returns the value of field as a string.
	 */
	public String jsGet_valueAsString() {
		// Unlike value, no script conversion is applied, and a signature field returns "signature"
		// whether it is signed or not. Choice selections are joined by ScriptValues.joinValues,
		// with a missing list treated as empty.
		if (formField instanceof TextField)
			return ((TextField) formField).getValue();
		else if (formField instanceof CheckBoxField)
			return ((CheckBoxField) formField).getValue();
		else if (formField instanceof RadioButtonGroupField)
			return ((RadioButtonGroupField) formField).getValue();
		else if (formField instanceof SignatureField)
			return "signature"; //$NON-NLS-1$

		else if (formField instanceof ChoiceField) {
			ChoiceField cf = (ChoiceField) formField;
			Vector<String> vecValues = cf.getValues();
			return ScriptValues.joinValues(vecValues == null ? new Object[0] : vecValues.toArray());
		}
		return null;
	}

	public void jsSet_borderStyle(String bs) {
		Vector<Widget> targets = getTargetWidgets();
		// Unknown style names are ignored entirely. Valid names are turned back into their letter
		// code and applied to every target widget.
		if (!Border.validate(bs))
			return;
		for (int i = 0; i < targets.size(); ++i) {
			Widget w = targets.get(i);
			w.setBorderStyle(Border.getBorderStyleChar(bs));
		}
	}

	public void jsSet_borderWidth(Integer n) {
		jsSet_lineWidth(n);
	}

	public void jsSet_charLimit(Integer n) {
		// Sets the limit on the field and also on each of its text widgets, whatever widget was
		// passed to the constructor, so the field and its widgets keep the same maximum length.
		if (formField instanceof TextFieldWidget) {
			((TextFieldWidget) formField).setMaxLen(n);
			Vector<Widget> vecWidgets = formField.getWidgets();
			for (int i = 0; i < vecWidgets.size(); ++i) {
				if (vecWidgets.get(i) instanceof WidgetText) {
					WidgetText wt = (WidgetText) vecWidgets.get(i);
					wt.setMaxLength(n);
				}
			}
		}

	}

	public void jsSet_comb(Boolean b) {
		// A null argument is ignored.
		if (formField instanceof TextFieldWidget && b != null)
			((TextFieldWidget) formField).setComb(b.booleanValue());
	}

	public void jsSet_commitOnSelChange(Boolean b) {
		if (formField instanceof AbstractChoiceField)
			((AbstractChoiceField) formField).setCommitOnSelChange(b);
	}

	public void jsSet_currentValueIndices(Object indices) throws PDFException {
		// Accepts a single number, a Java Number array or a JavaScript array of numbers, and
		// ignores any other input. The indices are looked up with getValuesAt and passed to
		// setValues, so for example 2 selects the value of the third option.
		if (formField instanceof AbstractChoiceField) {
			AbstractChoiceField acf = (AbstractChoiceField) formField;
			int rgValues[] = null;
			if (indices instanceof Number) {
				rgValues = new int[1];
				rgValues[0] = ((Number) indices).intValue();
			} else if (indices instanceof Number[]) {
				Number rgIndices[] = (Number[]) indices;
				rgValues = new int[rgIndices.length];
				for (int i = 0; i < rgIndices.length; ++i)
					rgValues[i] = rgIndices[i].intValue();
			} else if (indices instanceof NativeArray) {
				Object temp[] = ((NativeArray) indices).toArray();
				rgValues = new int[temp.length];
				for (int i = 0; i < temp.length; ++i)
					rgValues[i] = ((Number) temp[i]).intValue();
			} else
				return;

			Vector<String> vecValues = acf.getValuesAt(rgValues);
			acf.setValues(vecValues);
		}
	}

	public void jsSet_defaultValue(String s) {
		// Routes to the same implementation classes as the getter, and other field kinds ignore
		// the call.
		if (formField instanceof CheckBoxFieldImpl)
			((CheckBoxFieldImpl) formField).setDefaultValue(s);
		else if (formField instanceof RadioButtonGroup)
			((RadioButtonGroup) formField).setDefaultValue(s);
		else if (formField instanceof AbstractChoiceField)
			((AbstractChoiceField) formField).setDefaultValue(s);
		else if (formField instanceof TextFieldWidget)
			((TextFieldWidget) formField).setDefaultValue(s);
	}

	public void jsSet_delay(Boolean b) {
		// not implemented
	}

	/**
	 * Sets the hidden flag if display is hidden, the no view flag if display
	 * is noView or hidden, and the print flag if display is visible or noView.
	 * Each flag is cleared otherwise.
	 */
	public void jsSet_display(Integer n) {
		// Each of the three flags is derived from the code, so one call fully defines a widget's
		// visibility. For example, noView (3) gives hidden false, no-view true and printable true.
		// noPrint (2), like any unrecognised code, clears all three flags.
		Vector<Widget> targets = getTargetWidgets();
		for (int i = 0; i < targets.size(); ++i) {
			Widget w = targets.get(i);
			w.setHidden(Display.hidden.equals(n));

			boolean nv = (Display.noView.equals(n) || Display.hidden.equals(n));
			targets.get(i).setNoView(nv);

			boolean printable = (Display.visible.equals(n) || Display.noView.equals(n));
			targets.get(i).setPrintable(printable);
		}
	}

	public void jsSet_doNotScroll(Boolean b) {
		if (formField instanceof TextFieldWidget && b != null)
			((TextFieldWidget) formField).setDoNotScroll(b.booleanValue());
	}

	public void jsSet_doNotSpellCheck(Boolean b) {
		// Combo boxes store the inverse flag, so b is negated for them.
		if (formField instanceof TextFieldWidget && b != null)
			((TextFieldWidget) formField).setDoNotSpellCheck(b);
		else if (formField instanceof ComboBoxField && b != null)
			((ComboBoxField) formField).setSpellCheck(!b.booleanValue());
	}

	public void jsSet_editable(Boolean b) {
		if (formField instanceof ComboBoxField && b != null)
			((ComboBoxField) formField).setEditable(b.booleanValue());
	}

	public void jsSet_exportValues(Object values) {
		Object[] rgValues = null;
		// values must be a JavaScript array or a Java Object array.
		if (values instanceof NativeArray) {
			rgValues = ((NativeArray) values).toArray();
		} else
			rgValues = (Object[]) values;

		if (formField instanceof CheckBoxField) {
			Vector<Widget> vecWidgets = ((CheckBoxField) formField).getWidgets();
			int max = Math.max(rgValues.length, vecWidgets.size());
			for (int i = 0; i < max; ++i) {
				// $TODO: The export value for a widget in a checkbox field is
				// not implemented yet
			}
		} else if (formField instanceof RadioButtonGroupField) {
			// The radio group's own option list is cleared and refilled in place, so the new
			// values replace the old options as a whole.
			Vector vecOptions = ((RadioButtonGroupField) formField).getOptions();
			vecOptions.removeAllElements();
			for (int i = 0; i < rgValues.length; ++i) {
				vecOptions.add(rgValues[i]);
			}
		}
	}

	public void jsSet_fileSelect(Boolean b) {
		if (formField instanceof TextFieldWidget && b != null)
			((TextFieldWidget) formField).setFileSelect(b.booleanValue());
	}

	public void jsSet_fillColor(Object o) {
		Vector<Widget> targets = getTargetWidgets();
		for (int i = 0; i < targets.size(); ++i) {
			// get target widget, set color.
			Widget w = targets.get(i);
			// The script color is turned into components by ScriptValues.toColorComponents and
			// then into a platform color by Color.getJavaColor, once for each target widget.
			w.setBackground(Color.getJavaColor(ScriptValues.toColorComponents(o)));
		}
	}

	public void jsSet_hidden(Boolean b) {
		// if the individual widget was passed to the constructor, then set the
		// flag for that widget. Otherwise, set for all
		// widgets.
		if (widget == null) {
			// Without a constructor widget every widget of the field changes, so jsGet_hidden then
			// reads the same flag from each of them.
			for (int i = 0; i < formField.getWidgets().size(); ++i) {
				Widget w = formField.getWidgets().get(i);
				w.setHidden(b);
			}
		} else
			widget.setHidden(b);
	}

	public void jsSet_lineWidth(Integer n) {
		Vector<Widget> targets = getTargetWidgets();
		for (int i = 0; i < targets.size(); ++i) {
			Widget w = targets.get(i);
			// n is unboxed to a float, so it must not be null, and every target widget gets the
			// same width.
			w.setBorderWidth(n.floatValue());
		}
	}

	public void jsSet_multipleSelection(Boolean b) {
		if (formField instanceof ListBoxField && b != null)
			((ListBoxField) formField).setMultiSelect(b);
	}

	public void jsSet_password(Boolean b) {
		if (formField instanceof TextFieldWidget && b != null)
			((TextFieldWidget) formField).setPassword(b.booleanValue());
	}

	public void jsSet_readonly(Boolean b) {
		// A null argument leaves the flag unchanged.
		if (b != null)
			formField.setReadOnly(b);
	}

	public void jsSet_required(Boolean b) {
		if (b != null)
			((BaseFormField) formField).setRequired(b);
	}

	/**
	 * Sets the stroke color for this field, as the border color of the target
	 * widgets.
	 */
	public void jsSet_strokeColor(Object o) {
		Vector<Widget> targets = getTargetWidgets();
		for (int i = 0; i < targets.size(); ++i) {
			Widget w = targets.get(i);
			w.setBorderColor(Color.getJavaColor(ScriptValues.toColorComponents(o)));
		}
	}

	public void jsSet_submitName(String s) {
		// not implemented.
	}

	public void jsSet_textColor(Object o) {
		// Only push button fields take the color here, and other kinds ignore the call.
		if (formField instanceof PushButtonFormField) {
			((PushButtonFormField) formField).setColor(Color.getJavaColor(ScriptValues.toColorComponents(o)));
		}
	}

	public void jsSet_userName(String s) {
		formField.setUserName(s);
	}

	public void jsSet_value(Object o) {
		// The value and the one-element done array are final so that the UI-thread Runnable can
		// capture them, and done[0] is the completion flag shared between the two threads.
		final Object value = o;
		final Integer done[] = {0};

		// The field change itself runs on the Android UI thread through the activity's
		// runOnUiThread, and done is handed to each apply method.
		JavaScriptEventBridge.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					String cValue = (value == null ? null : value.toString());
					// The dispatch checks interfaces but casts to implementation classes, so the
					// field must be the matching implementation class. A text value goes through
					// ScriptValues.asString, while the other kinds use the value's toString.
					if (formField instanceof TextField) {
						((TextFieldWidget) formField).applyValue(ScriptValues.asString(value), false, true, false, done);
					} else if (formField instanceof CheckBoxField) {
						((CheckBoxFieldImpl) formField).setValueChecked(cValue, true, done);
					} else if (formField instanceof RadioButtonGroupField) {
						((RadioButtonGroup) formField).applyValue(cValue, true, done);
					} else if (formField instanceof ChoiceField) {
						// A Java array or a JavaScript array is applied as a multiple selection,
						// and anything else as a single selection by its string.
						if (value instanceof Object[]) {
							Vector selections = new Vector(Arrays.asList((Object[]) value));
							((AbstractChoiceField) formField).applySelections(selections, true, false, done);
						} else if (value instanceof NativeArray) {
							Object temp[] = ((NativeArray) value).toArray();
							Vector selections = new Vector(Arrays.asList(temp));
							((AbstractChoiceField) formField).applySelections(selections, true, false, done);
						} else
							((AbstractChoiceField) formField).applySelection(cValue, true, false, done);
					} else {
						// Field kinds with nothing to apply here mark done at once, so the waiting
						// thread stops polling.
						done[0] = 1;
					}
				} catch (PDFException e) {
					e.printStackTrace();
				}
			}
		});

		// Block until the UI thread has set the value, for at most a minute.
		synchronized (this) {
			// Polls every 100 ms while holding this object's lock, until done[0] becomes 1, 60
			// seconds have passed, or the thread is interrupted.
			long millis = System.currentTimeMillis();
			while (done[0].intValue() != 1)
				try {
					Thread.sleep(100);
					if (System.currentTimeMillis() - millis > 60000)
						break;
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
		}
	}

	/**
	 * Border style names for the borderStyle property.
	 */
	public static class Border extends ScriptableObject {

		/**
		 * These are the values scripts read and write for borderStyle. getBorderStyleChar and
		 * validate compare against them exactly, so case matters.
		 */
		public static final String b = "beveled";
		public static final String d = "dashed";
		public static final String i = "inset";
		public static final String s = "solid";
		public static final String u = "underline";

		/**
		 * Unrecognised names, including "solid", map to 'S'. A null argument fails, so callers
		 * validate first, as jsSet_borderStyle does.
		 */
		public static char getBorderStyleChar(String s) {
			if (s.equals(Border.d))
				return 'D';
			if (s.equals(Border.b))
				return 'B';
			if (s.equals(Border.i))
				return 'I';
			if (s.equals(Border.u))
				return 'U';
			return 'S';
		}

		public static boolean validate(String s) {
			// Returns true only for one of the five exact names, and null or any other string
			// gives false.
			if (s != null
					&& (s.equals(Border.b) || s.equals(Border.d) || s.equals(Border.i) || s
							.equals(Border.s) || s.equals(Border.u)))
				return true;
			return false;
		}

		public String getClassName() {
			// Script-visible class name for the border constants object.
			return "Field.Border"; //$NON-NLS-1$
		}

		/**
		 * ‘beveled’ is the raised 3D border effect.
		 */
		public String jsGet_b() {
			return b;
		}

		/**
		 * Draws the border with a dashed line.
		 */
		public String jsGet_d() {
			return d;
		}

		/**
		 * ‘inset’ is the pushed in 3D border effect.
		 */
		public String jsGet_i() {
			return i;
		}

		/**
		 * ‘solid’ is a solid rectangular border.
		 */
		public String jsGet_s() {
			return s;
		}

		/**
		 * ‘underline’ draws a line at the bottom of the field.
		 */
		public String jsGet_u() {
			return u;
		}
	}

	/**
	 * Display values for the display property, defined as integers.
	 */
	public static class Display extends ScriptableObject {

		/** ‘visible’ is visible. */
		public final static Integer visible = new Integer(0);
		/**
		 * ‘hidden’ is invisible; does not print and cannot be viewed on the
		 * screen.
		 */
		public final static Integer hidden = new Integer(1);
		/** ‘noView’ is invisible; cannot be viewed on the screen. */
		public final static Integer noView = new Integer(3);
		/**
		 * ‘noPrint’ is visible; but cannot be printed.
		 */
		public final static Integer noPrint = new Integer(2);

		public String getClassName() {
			// Script-visible class name. The codes are 0 visible, 1 hidden, 2 noPrint and 3
			// noView, and jsGet_display and jsSet_display compare against these Integer objects
			// with equals.
			return "Field.Display"; //$NON-NLS-1$
		}

		/**
		 * ‘hidden’ is invisible; does not print and cannot be viewed on the
		 * screen.
		 */
		public Integer jsGet_hidden() {
			return hidden;
		}

		/**
		 * ‘noPrint’ is visible; but cannot be printed.
		 */
		public Integer jsGet_noPrint() {
			return noPrint;
		}

		/** ‘noView’ is invisible; cannot be viewed on the screen. */
		public Integer jsGet_noView() {
			return noView;
		}

		/** ‘visible’ is visible. */
		public Integer jsGet_visible() {
			return visible;
		}
	}

	private Field wrapField(FormField f) {
		// Builds a script-side Field by calling the registered "Field" constructor in this
		// object's parent scope, so Rhino runs jsConstructor with f and sets up the object's
		// prototype. The context is entered through JavaScriptEventBridge, and Context.exit runs
		// in finally, which keeps enter and exit balanced even if construction throws.
		Context cx = JavaScriptEventBridge.enterContext();
		try {
			Object[] args = { f };
			Field field = (Field) cx.newObject(getParentScope(), "Field", args); //$NON-NLS-1$
			return field;
		} finally {
			Context.exit();
		}

	}
}
