/*
 * Abstract base for AcroForm fields that turns PDF field dictionaries into a tree of fields, each
 * with kid fields and widget annotations. The static factory create picks a concrete subclass from
 * the FT entry and Ff bits. A top-level construction drains a stack of new fields, building each
 * field's kids and then applying its appearance. Optional XFA template and data nodes (config,
 * fieldNode) drive state restore and tab order. JavaScript keystroke, validate and calculate
 * actions run through the document's script engine, and setters copy changes back into the
 * dictionary and redraw widgets.
 */
package com.solvalio.android.pdf.form.acroform;

import android.util.Log;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.support.ActionUtil;
import com.solvalio.android.pdf.annotations.appearance.Annotation2;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.actions.TriggerActions;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.android.xml.DebugNode;
import com.solvalio.notes.javascript.Event;
import com.solvalio.notes.javascript.Field;
import com.solvalio.notes.javascript.scripting.JavaScriptEventBridge;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public abstract class BaseFormField implements FormField {
	protected AcroFormImpl acroForm;
	private BaseFormField parent;
	/**
	 * Annotation2 widgets that draw this field; created empty in init, so code after init can
	 * iterate it without a null check.
	 */
	protected Vector widgets;
	/**
	 * Child BaseFormField objects built by createKids or added through addChild; also created
	 * empty in init.
	 */
	protected Vector kids;
	private TriggerActions triggerActions;
	private String fieldName;
	/**
	 * XFA data node matched to this field; null when no match, which makes applyAppearance clear
	 * the state.
	 */
	protected DebugNode fieldNode;
	/**
	 * XFA template node; read for traversal, bind and x/y position, and null when no XFA form
	 * matched.
	 */
	protected DebugNode config;
	protected PageResources resources;

	private ResourceContext context;
	private int fieldFlags;
	/**
	 * -1 means no Q entry was found, so getHorzTextAlign falls back to the parent and then to the
	 * form.
	 */
	private int horzTextAlign = -1;
	/**
	 * Assigned only after the first initFromDictionary call in init, so it is still null during
	 * that call.
	 */
	protected PdfDictionary dictionary;

	/**
	 * Low bits of the Ff entry, tested and changed through getFlags and setFieldFlags.
	 */
	public final static int READ_ONLY_FLAG = 0x0001;
	public final static int REQUIRED_FLAG = 0x0002;
	public final static int NO_EXPORT_FLAG = 0x0004;

	/**
	 * Case-insensitive match; kids with a null name are skipped, the first match wins and -1 means
	 * no match.
	 */
	private int indexOfField(String fieldName, Vector<BaseFormField> possibles) {
		for (int i = 0; i < possibles.size(); i++) {
			BaseFormField fd = possibles.get(i);
			if (fd.getFieldName() != null && fieldName.equalsIgnoreCase(fd.getFieldName()))
				return i;
		}

		return -1;
	}

	/**
	 * Maps Q 0 to 2, 1 to 0 and 2 to 4; a missing Q or any other number, such as 3, gives -1.
	 * setHorzTextAlign applies the reverse mapping.
	 */
	public static int getTextAlign(PdfDictionary dictionary) throws PDFException {
		// map the PDF quadding value to a horizontal alignment constant
		if (dictionary.getResolvedIgnoreCase("Q") != null) {
			int q = NumberParser.parseInt(dictionary.getResolvedIgnoreCase("Q"));
			if (q == 0)
				return 2;
			else if (q == 1)
				return 0;
			else if (q == 2)
				return 4;
		}

		return -1;
	}

	/**
	 * Returns null without running anything when the value is null or empty, when there is no
	 * script engine or when there are no keystroke actions; also returns null when no action in
	 * the list is a JSAction.
	 */
	protected Event runKeystrokeScripts(String value) {
		if (NumberParser.isNullOrEmpty((Object) value))
			return null;

		JavaScriptEventBridge jse = getScriptEngine();

		if (jse == null || getTriggerActions() == null || getTriggerActions().getKeystrokeActions() == null)
			return null;

		Event evt = null;
		Vector keystrokeActions = getTriggerActions().getKeystrokeActions();

		String oldValue = value;
		String newValue = value;

		// Actions run in list order and each one receives the value left by the one before;
		// non-JavaScript actions are skipped.
		for (int i = 0; i < keystrokeActions.size(); i++) {
			if (keystrokeActions.get(i) instanceof JSAction) {
				Field f = jse.wrapFormField(this);
				JSAction action = (JSAction) keystrokeActions.get(i);
				// The selection passed runs from 0 to the current value's length, with the full
				// field name and the current value.
				evt = jse.fireKeystroke(action, f, new Integer(0),
						"", "", Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, new Integer(0), new Integer(oldValue.length()), getFullFieldName(), oldValue, Boolean.TRUE);
				// The first action that sets rc to false stops the chain, and its event is
				// returned so the caller can reject the input.
				if (!evt.jsGet_rc())
					return evt;
				newValue = evt.jsGet_value().toString();
				oldValue = newValue;
			}
		}
		return evt;
	}

	/**
	 * Strips any index suffix and keeps only letters, digits, '_', '-' and '.'. For example
	 * "total[0]" gives "total", "1st name!" gives "_1stname", and a name with no kept characters
	 * gives "InvalidName"; a null name gives "".
	 */
	protected String safeFieldName() {
		String s = fieldName;
		if (s == null)
			return "";
		int iLeftP = s.indexOf('[');
		int iRightP = s.indexOf(']');
		// The cut happens only when the first '[' comes before the first ']', so "a]b[c" keeps
		// every letter and becomes "abc".
		if (iLeftP != -1 && iRightP != -1 && iLeftP < iRightP) {
			s = s.substring(0, iLeftP);
		}
		char[] cs = new char[s.length()];
		int nLen = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isDigit(c))
				cs[nLen++] = c;
			else if (Character.isLetter(c))
				cs[nLen++] = c;
			else if (c == '_')
				cs[nLen++] = c;
			else if (c == '-')
				cs[nLen++] = c;
			else if (c == '.')
				cs[nLen++] = c;
		}
		s = new String(cs, 0, nLen);

		// A name must start with a letter or '_', so a leading digit, '-' or '.' gets a '_'
		// prefix.
		if (s.length() > 0) {
			char f = s.charAt(0);
			if (!Character.isLetter(f) && f != '_')
				s = "_" + s;
		}
		if (s.length() == 0)
			s = "InvalidName";
		return s;
	}

	public BaseFormField getParent() {
		return parent;
	}

	/**
	 * May be null when the document has no JavaScript handler; every script runner here checks for
	 * that.
	 */
	protected JavaScriptEventBridge getScriptEngine() {
		return getForm().getDocument().getJSHandler();
	}

	/**
	 * Depth-first search by object number and generation: this field's own widgets first, then
	 * each kid's subtree in Kids order.
	 */
	public static Annotation2 findWidget(BaseFormField field, int onum, int gen) {
		if (field == null)
			return null;

		int i = 0;
		Vector vw = field.getWidgets();
		for (i = 0; i < vw.size(); i++) {
			Annotation2 w = (Annotation2) vw.get(i);
			if (w.getObjectNumber() == onum && w.getGeneration() == gen) {
				return w;
			}
		}

		Vector vk = field.getKids();

		for (i = 0; i < vk.size(); i++) {
			BaseFormField childField = (BaseFormField) vk.get(i);
			Annotation2 wc = findWidget(childField, onum, gen);
			if (wc != null)
				return wc;
		}

		return null;
	}

	/**
	 * A case-insensitive match on the whole remaining name wins first. For "address.city" the head
	 * "address" must equal a kid's name exactly, including case, and that kid's kids are then
	 * searched for "city".
	 */
	private BaseFormField findField(String fullName, Vector<BaseFormField> fieldList) {
		// The part before the first dot must equal a kid's name to descend into that kid; if it
		// yields nothing, later siblings are tried. A kid with a null name is never descended into.
		int index = fullName.indexOf('.');
		String head = index != -1 ? fullName.substring(0, index) : fullName;
		for (int i = 0; i < fieldList.size(); i++) {
			BaseFormField f = fieldList.get(i);
			if (fullName.equalsIgnoreCase(f.getFieldName())) {
				return f;
			}
			else if (index != -1 && head.equals(f.getFieldName()) && f.getKids() != null) {
				BaseFormField found = findField(fullName.substring(index + 1), f.getKids());
				if (found != null)
					return found;
			}
		}

		return null;
	}

	/**
	 * Merges a new dictionary into this field and its named kids, then reloads derived values and
	 * state. A null dictionary does nothing.
	 */
	protected void populate(PdfDictionary pdfDictionary) throws PDFException {
		if (pdfDictionary == null) {
			return;
		}

		// Each key except Kids is copied as its resolved value, replacing any existing entry of
		// the same name.
		if (dictionary != null) {
			Enumeration<?> extraKeys = pdfDictionary.getKeys();
			while (extraKeys.hasMoreElements()) {
				String key = (String) extraKeys.nextElement();
				if (NumberParser.equalsName(key, "Kids")) {
					continue;
				}
				dictionary.put(key, pdfDictionary.getResolvedIgnoreCase(key));
			}
		}

		if (dictionary != null) {
			// Rereads name, flags, alignment, actions and widgets from the merged dictionary;
			// destinations are passed as null here.
			initFromDictionary(getParent(), dictionary, null, context);
		}
		else {
			initFromDictionary(getParent(), pdfDictionary, null, context);
		}

		PdfArray kids = (PdfArray) pdfDictionary.getResolvedIgnoreCase("Kids");
		if (kids != null && kids.size() > 0) {
			for (int i = 0; i < kids.size(); i++) {
				PdfDictionary kid = (PdfDictionary) kids.getObject(i);
				if (kid == null) {
					continue;
				}
				// Kids without a T string are skipped, and so are those whose name findChild does
				// not resolve among the existing kids.
				PdfString nameObj = (PdfString) kid.getResolvedIgnoreCase("T");
				if (nameObj == null || nameObj.getText() == null) {
					continue;
				}
				BaseFormField kidConfig = findChild(nameObj.getText());
				if (kidConfig != null)
					kidConfig.populate(kid);

			}
		}

		// State is restored from the XFA data node before the widgets redraw, so they show the
		// restored value.
		restoreState(fieldNode);
		notifyWidgets();
	}

	public void load(DebugNode node) throws PDFException {
		readXml(node);
	}

	abstract protected void readXml(DebugNode node) throws PDFException;

	protected abstract void applyConfig(DebugNode fieldNode, DebugNode config) throws PDFException;

	/**
	 * Tries three lookups in order and keeps the first hit: by the field object, by its partial
	 * name, then by its TM map name. The first two run only when the field has a name.
	 */
	private static TemplateNode resolveConfig(BaseFormField field, XfaData config) {

		TemplateNode tn = null;

		if (field.fieldName != null)
			tn = config.findNode(field);
		if (tn == null && field.fieldName != null)
			tn = config.findNodeByName(field.fieldName);
		String resolvedBind = field.getMapFieldName();
		if (tn == null && resolvedBind != null)
			tn = config.findNodeByName(resolvedBind);

		return tn;
	}

	protected abstract void setState(DebugNode n, boolean bUser);

	/**
	 * Works like runKeystrokeScripts but over the validate actions: each action validates the
	 * value left by the one before, and the first rc of false stops the chain and returns that
	 * event.
	 */
	protected Event runValidateScripts(String value) {
		if (NumberParser.isNullOrEmpty((Object) value))
			return null;

		JavaScriptEventBridge jse = getScriptEngine();

		if (jse == null || getTriggerActions() == null || getTriggerActions().getValidateActions() == null)
			return null;

		Event evt = null;
		Vector keystrokeActions = getTriggerActions().getValidateActions();

		String newValue = value;

		for (int i = 0; i < keystrokeActions.size(); i++) {
			if (keystrokeActions.get(i) instanceof JSAction) {
				Field f = jse.wrapFormField(this);
				JSAction action = (JSAction) keystrokeActions.get(i);
				evt = jse.fireValidate(action, f, newValue, newValue, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE,
						getFullFieldName(), newValue);
				if (!evt.jsGet_rc())
					return evt;
				newValue = evt.jsGet_value().toString();
			}
		}
		return evt;
	}

	/**
	 * Dereferences config without a check, so it may only be called after a template node has been
	 * matched.
	 */
	protected boolean isGlobalBind() {
		DebugNode ref = config.child("bind");
		return ref != null && "global".equalsIgnoreCase(ref.getAttribute("match"));
	}

	/**
	 * Factory that chooses the subclass. With no FT, a field whose parent also has no type becomes
	 * a container if it has Kids, and is otherwise dropped as null. With no FT under a typed
	 * parent, the parent's type and flags are used.
	 */
	private static BaseFormField create(AcroFormImpl acroForm, BaseFormField parent, PdfDictionary fieldDictionary,
			PageResources resources, ResourceContext context,
			int onum, int gen, Destinations destinations, boolean bSecondPass,
			Stack<BaseFormField> stFieldsToFixWidgets) throws PDFException {

		PdfName fieldType = (PdfName) fieldDictionary.getResolvedIgnoreCase("FT");
		int flags = NumberParser.parseInt(fieldDictionary.getResolvedIgnoreCase("Ff"));

		if (fieldType == null) {
			if (parent == null || parent.getFieldType() == null) {
				if (fieldDictionary.getResolvedIgnoreCase("Kids") != null) {
					// Only create a container if this field has kids.
					return new ContainerFormField(acroForm, parent, fieldDictionary, resources, context, onum, gen, destinations, bSecondPass,
							stFieldsToFixWidgets);
				}

				if (DebugFlags.isDebug()) {
					System.out.println("Invalid Acroform field - field type missing");
				}

				return null;
			}

			fieldType = new PdfName(parent.getFieldType());
			flags = parent.getFlags();
		}

		if (fieldType.matches("Btn")) {
			// The pushbutton bit is tested before the radio bit, so Ff 0x18000, with both bits
			// set, yields a PushButtonFormField. A Btn field with neither bit set becomes a check
			// box.
			if ((flags & 0x10000) > 0) {
				return new PushButtonFormField(acroForm, parent, fieldDictionary, resources, context, onum, gen, destinations, bSecondPass,
						stFieldsToFixWidgets);
			}

			if ((flags & 0x8000) > 0) {
				return new RadioButtonGroup(acroForm, parent, fieldDictionary, resources, context, onum, gen, destinations, bSecondPass, stFieldsToFixWidgets);
			}

			return new CheckBoxFieldImpl(acroForm, parent, fieldDictionary, resources, context, onum, gen, destinations, bSecondPass,
					stFieldsToFixWidgets);
		}
		else if (fieldType.matches("Tx")) {
			return new TextFieldWidget(acroForm, parent, fieldDictionary, resources, context, onum, gen, destinations, bSecondPass,
					stFieldsToFixWidgets);
		}
		else if (fieldType.matches("Ch")) {
			// Choice fields with bit 0x20000 set become combo boxes; all other choice fields
			// become list boxes.
			if ((flags & 0x20000) > 0)
				return new ComboBoxField(acroForm, parent, fieldDictionary, resources, context, onum, gen, destinations, bSecondPass,
						stFieldsToFixWidgets);
			else
				return new ListBoxField(acroForm, parent, fieldDictionary, resources, context, onum, gen, destinations, bSecondPass, stFieldsToFixWidgets);
		}
		else if (fieldType.matches("Sig")) {
			return new SignatureFormField(acroForm, parent, fieldDictionary, resources, context, onum, gen, destinations, bSecondPass,
					stFieldsToFixWidgets);

		}
		else
			throw new PDFException("Unknown field type: " + fieldType.getName());
	}

	/**
	 * Non-terminal fields return true whatever the argument; terminal fields return the supplied
	 * default.
	 */
	protected boolean isEnabledOr(boolean bDefaultValue) {
		return !isTerminal() || bDefaultValue;
	}

	/**
	 * Every widget is told the value changed so it can rebuild its appearance.
	 */
	protected void notifyWidgets() throws PDFException {
		for (int i = 0; i < widgets.size(); i++) {
			Annotation2 a = (Annotation2) widgets.get(i);
			a.fieldValueChanged();
		}
	}

	/**
	 * Passes true with a null stack, so the constructor builds its own stack and creates the whole
	 * subtree. Any checked exception is rethrown unwrapped through sneakyThrow without being
	 * declared.
	 */
	static BaseFormField createUnchecked(AcroFormImpl parentDoc,
			BaseFormField parent,
			PdfDictionary fieldDictionary,
			PageResources resources,
			ResourceContext context,
			int onum,
			int gen,
			Destinations destinations) {
		try {
			return create(parentDoc, parent, fieldDictionary, resources, context, onum, gen, destinations, true, null);
		}
		catch (Throwable er) {
			throw sneakyThrow(er);
		}
	}

	/**
	 * Names are resolved relative to this field's kids, so "a.b" means kid "a" and then its kid
	 * "b".
	 */
	public BaseFormField findChild(String name) {
		return findField(name, kids);
	}

	/* Builds the fully qualified field name from a field dictionary and its parents */
	public static String buildFullName(PdfDictionary fieldDictionary) throws PDFException {
		// Recurses up the Parent chain. With parent name "form" and T "name" the result is
		// "form.name"; if the parents have no names the result is just "name", with no leading
		// dot, and with no T the parent's name alone is returned.
		PdfObject nameObj = fieldDictionary.getResolvedIgnoreCase("T");
		String parentName = null;
		String name;
		if (nameObj != null)
			name = ((PdfString) fieldDictionary.getResolvedIgnoreCase("T")).stringValue();
		else
			name = null;

		if (fieldDictionary.getResolvedIgnoreCase("Parent") != null)
			parentName = buildFullName((PdfDictionary) fieldDictionary.getResolvedIgnoreCase("Parent"));

		StringBuffer sb = new StringBuffer();
		boolean hasParentName;
		if (!NumberParser.isNullOrEmpty((Object) parentName)) {
			sb.append(parentName);
			hasParentName = true;
		}
		else
			hasParentName = false;

		if (name != null) {
			if (hasParentName)
				sb.append(".");
			sb.append(name);
		}
		return sb.toString();
	}

	/**
	 * With firstPass true, init pushes this field onto a local stack, and each field popped has
	 * its kids created and its appearance applied. Kids created with firstPass false only push
	 * themselves onto that same stack, so the single loop reaches every descendant.
	 */
	protected BaseFormField(AcroFormImpl parentDoc,
			BaseFormField parent,
			PdfDictionary fieldDictionary,
			PageResources resources,
			ResourceContext context,
			int onum,
			int gen,
			Destinations destinations,
			boolean firstPass, Stack<BaseFormField> stFieldsToFixWidgets) throws PDFException {

		if (firstPass) {
			Stack<BaseFormField> stBFS = new Stack<BaseFormField>();
			init(parentDoc, parent, fieldDictionary, resources, context, onum, gen, destinations, firstPass, stBFS);

			// second pass -- create kids
			while (!stBFS.isEmpty()) {
				// The stack is last-in first-out, so a parent's appearance is applied before any
				// of its kids are popped, and the last kid created is processed first.
				BaseFormField f = stBFS.pop();
				createKids(f, destinations, stBFS);
				f.applyAppearance();
			}

		}
		else {
			// A non-first pass needs a non-null stack from the caller, because init pushes onto
			// it.
			init(parentDoc, parent, fieldDictionary, resources, context, onum, gen, destinations, firstPass, stFieldsToFixWidgets);
		}
	}

	/* Orders fields top to bottom, then left to right, by their template position */
	private static class PositionComparator implements Comparator {
		/**
		 * Compares y in millimetres first and x only on a tie. Pairs where either side is not a
		 * field or has no template count as equal, and Collections.sort keeps equal elements in
		 * their original order.
		 */
		@Override
		public int compare(Object o1, Object o2) {
			if (!(o1 instanceof BaseFormField) || !(o2 instanceof BaseFormField))
				return 0;
			BaseFormField f1 = (BaseFormField) o1;
			BaseFormField f2 = (BaseFormField) o2;
			DebugNode l1 = f1.config;
			DebugNode l2 = f2.config;
			if (l1 == null || l2 == null)
				return 0;
			double j1 = MeasurementParser.toMillimeters(l1.getAttribute("y"));
			double j2 = MeasurementParser.toMillimeters(l2.getAttribute("y"));
			if (j1 < j2)
				return -1;
			if (j1 > j2)
				return 1;
			j1 = MeasurementParser.toMillimeters(l1.getAttribute("x"));
			j2 = MeasurementParser.toMillimeters(l2.getAttribute("x"));
			if (j1 < j2)
				return -1;
			if (j1 > j2)
				return 1;
			return 0;
		}
	}

	protected abstract void saveState(DebugNode n);

	protected abstract void restoreState(DebugNode n);

	/**
	 * Appends a "field" element under state, with a name attribute only when the field is named,
	 * and lets the subclass write its value into it.
	 */
	protected void saveField(DebugNode state) {
		DebugNode fn = new DebugNode("field");
		state.addChild(fn);
		if (getFieldName() != null)
			fn.setAttribute("name", (Object) getFieldName());

		saveState(fn);
	}

	/**
	 * True when this field's template has a traverse entry or any descendant's template does.
	 */
	public boolean hasTraversal() {
		if (config != null) {
			DebugNode travs = config.child("traversal");
			if (travs != null && travs.child("traverse") != null)
				return true;
		}
		if (kids != null) {
			for (int i = 0; i < kids.size(); i++) {
				BaseFormField c = (BaseFormField) kids.get(i);
				if (c.hasTraversal())
					return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Returns the ref of the first traverse whose operation equals name, ignoring case. When
	 * bDefault is true, an entry with no operation also matches, so an earlier entry with no
	 * operation beats a later one marked "next".
	 */
	private static String findTraversalRef(DebugNode config, String name, boolean bDefault) {
		if (config == null)
			return null;
		DebugNode travs = config.child("traversal");
		if (travs != null) {
			Vector<DebugNode> list = travs.getChildren("traverse");
			for (int i = 0; i < list.size(); i++) {
				DebugNode t = list.get(i);
				String n = t.getAttribute("operation");
				if (name.equalsIgnoreCase(n) || (n == null && bDefault)) {
					return t.getAttribute("ref");
				}
			}
			return null; // no traversal with that name
		}
		else {
			return null;
		}
	}

	/* Returns fully qualified field name */
	@Override
	public String getFullFieldName() {
		// String concatenation turns a null name anywhere in the chain into the text "null", for
		// example "form.null".
		if (parent != null)
			return parent.getFullFieldName() + "." + getFieldName();
		else
			return getFieldName();
	}

	/* Returns the horizontal text alignment, inherited from the parent or the acroform if not set */
	public int getHorzTextAlign() {
		// The first ancestor with its own alignment wins, because the parent check recurses; the
		// form's quadding is the last fallback.
		if (horzTextAlign != -1)
			return horzTextAlign;
		else if (parent != null && parent.getHorzTextAlign() != -1)
			return parent.getHorzTextAlign();
		else
			return acroForm.getQuadding();
	}

	/* Returns field name */
	@Override
	public String getFieldName() {
		return fieldName;
	}

	/*
	 * Returns the user name for this field
	 */
	@Override
	public String getUserName() {
		// A PDFException while reading TU is logged and treated as absent, so the caller gets
		// null.
		try {
			PdfObject on = dictionary.getResolvedIgnoreCase("TU");
			if (on != null)
				return on.stringValue();
		}
		catch (PDFException er) {
			DebugFlags.logError(er);
		}
		return null;
	}

	/*
	 * Returns alternative field name
	 */
	@Override
	public String getAltFieldName() {
		try {
			PdfObject on = dictionary.getResolvedIgnoreCase("TU");
			if (on != null)
				return on.stringValue();
		}
		catch (PDFException er) {
			DebugFlags.logError(er);
		}
		return null;
	}

	/*
	 * Returns alternate field name for use with the XFA forms
	 */
	@Override
	public String getMapFieldName() {
		// The TM value is the third lookup in resolveConfig when matching this field to an XFA
		// node.
		try {
			PdfObject on = dictionary.getResolvedIgnoreCase("TM");
			if (on != null)
				return on.stringValue();
		}
		catch (PDFException er) {
			DebugFlags.logError(er);
		}
		return null;
	}

	/*
	 * Returns flags for this field
	 */
	public int getFlags() {
		return fieldFlags;
	}

	@Override
	public boolean isReadOnly() {
		// Each flag test is a bitwise AND against the cached Ff value, which the setters below
		// keep in step with the dictionary.
		return (getFlags() & READ_ONLY_FLAG) != 0;
	}

	@Override
	public boolean isRequired() {
		return (getFlags() & REQUIRED_FLAG) != 0;
	}

	@Override
	public boolean isNoExport() {
		return (getFlags() & NO_EXPORT_FLAG) != 0;
	}

	/* Returns PdfDictionary */
	public PdfDictionary getDictionary() {
		return dictionary;
	}

	/*
	 * Returns type of this field
	 */
	public abstract String getFieldType();

	/* Returns the text appearance for this field */
	public FormTextAppearance getDescriptor() {
		// A failure while reading the appearance falls back to a default FormTextAppearance, so no
		// PDFException reaches the caller.
		try {
			return new FormTextAppearance(dictionary, resources, context, acroForm.getDefaultAppearance());
		}
		catch (PDFException e) {
			return new FormTextAppearance();
		}
	}

	/* Returns containing acroform */
	public AcroFormImpl getForm() {
		return acroForm;
	}

	/*
	 * Returns widgets pointing to this field
	 */
	@Override
	public Vector getWidgets() {
		return widgets;
	}

	/*
	 * Returns kids for this field
	 */
	@Override
	public Vector getKids() {
		return kids;
	}

	/*
	 * Returns trigger actions for this field
	 */
	@Override
	public TriggerActions getTriggerActions() {
		return triggerActions;
	}

	/* Returns true if this field has widgets */
	public boolean hasWidgets() {
		return widgets != null && widgets.size() > 0;
	}

	/* Returns true if this field has kids */
	public boolean hasKids() {
		return kids != null && kids.size() > 0;
	}

	/*
	 * Resets the kids of this field
	 */
	@Override
	public void reset() throws PDFException {
		// Only recurses into kids here, so a field with no kids does nothing at this level.
		for (int i = 0; i < kids.size(); i++)
			((BaseFormField) kids.get(i)).reset();
	}

	protected abstract void clearState() throws PDFException;

	/*
	 * Returns whether this field is terminal or not
	 */
	abstract protected boolean isTerminal();

	/*
	 * Creates the kid fields and widgets listed in this field's Kids array
	 */

	private static void createKids(BaseFormField field,
			Destinations destinations, Stack<BaseFormField> stFieldsToFixWidgets) throws PDFException {
		// A missing Kids array does nothing. Each entry is cast to PdfReference, so entries must
		// be indirect references that supply object number and generation.
		PdfArray kids = (PdfArray) field.getDictionary().getResolvedIgnoreCase("Kids");
		if (kids == null)
			return;

		for (int i = 0; i < kids.size(); i++) {
			PdfReference r = (PdfReference) kids.get(i);
			PdfDictionary kid = (PdfDictionary) kids.getObject(i);
			BaseFormField child;

			if ((kid.getResolvedIgnoreCase("T") == null) && (kid.getResolvedIgnoreCase("Kids") == null)) {
				// a widget-only kid is attached to the nearest named ancestor
				BaseFormField namedAncestor = field.findNamedAncestor();
				if (namedAncestor != null) {
					Annotation2 widget = Annotation2.createWidget(namedAncestor, kid, field.context, destinations, field.resources,
							r.getObjectNumber(), r.getGeneration());
					if (widget != null) {
						namedAncestor.addWidget(widget);
					}
				}
				continue;
			}

			try {
				// Passing false makes the child push itself onto the shared stack, where the
				// constructor loop later creates its own kids.
				child = create(field.acroForm, field, kid, field.resources, field.context, r.getObjectNumber(), r.getGeneration(), destinations, false,
						stFieldsToFixWidgets);
			}
			catch (Exception er) {
				Log.e("error creating field", Log.getStackTraceString(er));
				child = null;
			}

			if (child == null) {
				if (DebugFlags.isDebug()) {
					System.out.println("Null Kid Field");
				}
				continue;
			}

			field.kids.add(child);
		}
	}

	private BaseFormField findNamedAncestor() {
		BaseFormField current = this;

		// Starts with this field itself and climbs only while getFieldType() returns the very same
		// object (==) as this field's, returning the first field that has a name.
		while (current != null && current.getFieldType() == getFieldType()) {
			if (current.getFieldName() != null)
				return current;
			current = current.getParent();
		}

		if (DebugFlags.isDebug())
			System.out.println("Trying to add a widget to an 'empty field' and parent 'real field' could not be found");

		return null;
	}

	abstract protected void writeBody(CountingOutputStream cos) throws PDFException, IOException;

	protected final void writeContent(PrintWriter out) throws PDFException {

	}

	/**
	 * Writes the escaped partial name as a literal string before the subclass body; a field named
	 * "a(b)" is written as "/T (a\(b\))".
	 */
	protected final void writeEntries(CountingOutputStream cos) throws PDFException, IOException {
		if (getFieldName() != null)
			cos.writeString("/T (" + escapeLiteral(getFieldName()) + ")\n");
		writeBody(cos);
	}

	// escapes the characters that would end or alter a PDF literal string
	protected static String escapeLiteral(String text) {
		// Backslash and both parentheses get a backslash prefix; all other characters, line breaks
		// included, pass through unchanged.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '\\' || ch == '(' || ch == ')') {
				sb.append('\\');
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Null or empty values write nothing; any other value is written as one XML attribute line
	 * with its text escaped by NumberParser.escape.
	 */
	protected void writeAttribute(PrintWriter out, String name, String value) {
		if (!NumberParser.isNullOrEmpty((Object) value))
			out.println(" " + name + "=\"" + NumberParser.escape(value, (Vector) null) + "\"");
	}

	/**
	 * With a template match, the data node is applied if there is one and the state is cleared if
	 * not. With no match, or a null config, the field is left unchanged.
	 */
	public void readXml(XfaData config) throws PDFException {
		if (config != null) {
			DebugNode aNode = null;
			TemplateNode tn = resolveConfig(this, config);
			if (tn != null) {
				this.config = tn.getTemplateNode();
				aNode = tn.getDataNode();
				fieldNode = aNode;

				if (aNode != null) {
					applyConfig(aNode, this.config);

				}
				else
					clearState();
			}
		}
	}

	abstract protected void appendValue(StringBuffer sb, boolean bExport) throws UnsupportedEncodingException;

	abstract protected void setValue2(Object value) throws PDFException;

	public void refresh() throws PDFException {
		notifyWidgets();
	}

	/**
	 * The caller passes a one-element array as an out flag; element 0 becomes 1, and a null array
	 * is ignored.
	 */
	protected void markDirty(Integer[] theseMark) {
		if (theseMark != null)
			theseMark[0] = 1;
	}

	/*
	 * Sets whether the field is hidden or not
	 */
	@Override
	public void setHidden(boolean hidden) {
		for (int i = 0; i < widgets.size(); i++)
			((Annotation2) widgets.get(i)).setHidden(hidden);
	}

	/**
	 * Each calculate JSAction fires with this field and, if given, the field whose change
	 * triggered the calculation (null otherwise).
	 */
	public void runCalculateScripts(FormField currentField) throws PDFException {

		JavaScriptEventBridge jse = getScriptEngine();
		if (jse == null || getTriggerActions() == null)
			return;

		Event evt = null;
		Vector cas = getTriggerActions().getCalculateActions();

		if (cas == null)
			return;
		for (int i = 0; i < cas.size(); i++) {
			Action a = (Action) cas.get(i);
			if (a instanceof JSAction) {
				Field f = null;
				if (currentField != null)
					f = jse.wrapFormField(currentField);

				evt = jse.fireCalculate((JSAction) a, jse.wrapFormField(this), f, getFullFieldName());
				// With rc true, a non-null result becomes the new value through setValue2;
				// otherwise only the widgets redraw. An rc of false skips the update and the loop
				// goes on to the next action.
				if (evt.jsGet_rc()) {
					// Apply updates
					if (evt.jsGet_value() != null) {
						setValue2(evt.jsGet_value());
					}
					else
						notifyWidgets();
				}
			}
		}
	}

	/*
	 * Updates the trigger actions
	 */
	@Override
	public void setTriggerActions(TriggerActions actions) {
		this.triggerActions = actions;
	}

	/*
	 * Adds kid to current field
	 */
	public void addChild(BaseFormField kid) {
		kids.add(kid);
	}

	/*
	 * Adds widget pointing to this field
	 */
	protected void addWidget(Annotation2 widget) {
		widgets.add(widget);
	}

	/*
	 * Reads name, flags, alignment and trigger actions from the field dictionary
	 */
	protected void initFromDictionary(BaseFormField parent, PdfDictionary fieldDictionary, Destinations destinations,
			ResourceContext context) throws PDFException {
		// A missing T keeps the previous name, which lets populate merge a dictionary that has no
		// name.
		PdfString nameObj = (PdfString) fieldDictionary.getResolvedIgnoreCase("T");
		if (nameObj != null)
			fieldName = nameObj.stringValue();

		if (fieldDictionary.getResolvedIgnoreCase("Ff") != null) {
			fieldFlags = NumberParser.parseInt(fieldDictionary.getResolvedIgnoreCase("Ff"));
		}
		else if (fieldFlags == 0) {
			// inherit the flags from the parent field
			BaseFormField parentField = this.parent;
			if (parentField != null)
				fieldFlags = parentField.getFlags();
		}

		// Reset on every call, so a dictionary without Q returns the field to the inherited
		// alignment.
		horzTextAlign = getTextAlign(fieldDictionary);

		// Each key in AA gets an action list, even when its value is not a dictionary and the list
		// stays empty. context must be non-null here because its draw state is read.
		PdfDictionary aaDict = (PdfDictionary) fieldDictionary.getResolved("AA");
		if (aaDict != null) {
			TriggerActions actions = new TriggerActions();
			Enumeration<?> keys = aaDict.getKeys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				PdfDictionary actionDict = (PdfDictionary) aaDict.getResolvedIgnoreCase(key);
				Vector actionList = new Vector();
				// When collectActions returns true, the document is marked as containing
				// JavaScript.
				if (actionDict != null && ActionUtil.collectActions(actionDict, actionList, destinations, context.getDrawState()))
					getForm().getDocument().setContainsJavaScript(true);
				actions.put(key, actionList);
			}
			triggerActions = actions;
		}

		initWidgets(parent, fieldDictionary);
	}

	abstract protected void initWidgets(BaseFormField parent, PdfDictionary fieldDictionary) throws PDFException;

	/*
	 * Sets field name for this field
	 */
	@Override
	public void setFieldName(String fieldName) {
		// The dictionary's T entry is updated too, so later writes use the new name.
		this.fieldName = fieldName;

		if (this.dictionary != null)
			dictionary.put("T", new PdfString(fieldName));
	}

	/*
	 * Sets field flags for this field
	 */
	@Override
	public void setFieldFlags(int flags) {
		fieldFlags = flags;
		if (this.dictionary != null)
			dictionary.put("Ff", new PdfInteger(fieldFlags));
	}

	/*
	 * Sets/clears the read only flag for this field
	 */
	@Override
	public void setReadOnly(boolean isReadOnly) {
		// Goes through setFieldFlags so Ff stays in step; flags 0x3 with setReadOnly(false) become
		// 0x2.
		if (isReadOnly) {
			setFieldFlags(getFlags() | READ_ONLY_FLAG);
		}
		else {
			setFieldFlags(getFlags() & ~READ_ONLY_FLAG);
		}

	}

	/*
	 * Sets/clears the required flag for this field
	 */
	@Override
	public void setRequired(boolean required) {
		if (required) {
			setFieldFlags(getFlags() | REQUIRED_FLAG);
		}
		else {
			setFieldFlags(getFlags() & ~REQUIRED_FLAG);
		}
	}

	/*
	 * Sets/clears the no-export flag for this field
	 */
	@Override
	public void setNoExport(boolean noExport) {
		if (noExport) {
			setFieldFlags(getFlags() | NO_EXPORT_FLAG);
		}
		else {
			setFieldFlags(getFlags() & ~NO_EXPORT_FLAG);
		}
	}

	/*
	 * Sets/clears the printable flag for this field
	 */
	@Override
	public void setPrintable(boolean isPrintable) {
		for (int i = 0; i < widgets.size(); i++)
			((Annotation2) widgets.get(i)).setPrintable(isPrintable);
	}

	/*
	 * Sets user name for this field
	 */
	@Override
	public void setUserName(String userName) {
		dictionary.put("TU", new PdfString(userName));
	}

	/*
	 * Sets alternate field name for this field
	 */
	@Override
	public void setAltFieldName(String name) {
		dictionary.put("TU", new PdfString(name));
	}

	/*
	 * Sets map field name for this field
	 */
	@Override
	public void setMapFieldName(String name) {
		dictionary.put("TM", new PdfString(name));
	}

	/*
	 * Sets the horizontal text alignment of this field
	 */
	public void setHorzTextAlign(int hta) throws PDFException {
		// An unchanged value returns early without touching the dictionary or redrawing the
		// widgets.
		if (horzTextAlign == hta) {
			return;
		}

		horzTextAlign = hta;
		if (dictionary != null) {
			// convert the alignment constant back to a PDF quadding value
			int justify = hta == 0 ? 1 : hta == 4 ? 2 : 0;

			dictionary.put("Q", new PdfInteger(justify));
		}

		// Update the display
		notifyWidgets();
	}

	/*
	 * Returns a map of fullnames to fields present in this field hierarchy
	 */
	public Hashtable getFieldMap() {
		// Keys are full names. When a descendant's full name repeats, the entry merged last
		// replaces the earlier one.
		Hashtable ret = new Hashtable();
		if (getFullFieldName() != null)
			ret.put(getFullFieldName(), this);

		for (int i = 0; i < kids.size(); i++)
			ret.putAll(((BaseFormField) kids.get(i)).getFieldMap());
		return ret;
	}

	public void collectInto(Hashtable ret) {
	}

	/**
	 * Without a template, kids are listed depth-first in Kids order. With one, kids are sorted by
	 * position, the first one is taken from the "first" traversal ref, and each later one comes
	 * from the previous kid's "next" ref.
	 */
	public void collectInTabOrder(Vector result) {
		if (!hasKids())
			return;

		if (config != null) {
			Vector possibles = new Vector();

			Vector temp = new Vector();
			temp.addAll(kids);

			Collections.sort(temp, new PositionComparator());
			possibles.addAll(temp);

			int nCurrent = 0;

			String sFirst = null;
			if (config.child("traversal") != null) {
				sFirst = findTraversalRef(config, "first", false);
				if (sFirst != null) {
					nCurrent = indexOfField(sFirst, possibles);
					// A "first" ref that names no kid falls back to the first kid in position
					// order.
					if (nCurrent == -1)
						nCurrent = 0;
				}
			}

			while (possibles.size() > 0) {
				BaseFormField f = (BaseFormField) possibles.remove(nCurrent);

				result.add(f);
				// The whole subtree of the chosen kid is appended before the next sibling is
				// chosen.
				f.collectInTabOrder(result);

				// After a removal the same index points to the kid that followed, so the order
				// moves along by position. From [A,B,C] at index 2, removing C leaves size 2,
				// which equals the index, so the walk wraps to A.
				if (nCurrent == possibles.size())
					nCurrent = 0;

				DebugNode fc = f.config;
				for (;;) {
					String sNext = BaseFormField.findTraversalRef(fc, "next", true);
					if (sNext != null) {
						int n = indexOfField(sNext, possibles);
						if (n != -1) {
							nCurrent = n;
							break;
						}
						else {
							// When the "next" ref names no remaining kid, the lookup retries with
							// this parent field's template traversal; no template, or a miss in
							// that template, ends the search.
							TemplateNode tn = resolveConfig(this, acroForm.getXfaForm());
							// The identity check allows only one retry, so a parent template that
							// also lacks the ref ends the loop instead of repeating the lookup.
							if (tn != null && fc != tn.getTemplateNode())
								fc = tn.getTemplateNode();
							else
								break;
						}
					}
					else {
						break;
					}
				}
			}
		}
		else {
			// Without template positions there is no traversal data, so Kids order is the tab
			// order.
			for (int i = 0; i < kids.size(); i++) {
				BaseFormField child = (BaseFormField) kids.get(i);
				result.add(child);
				child.collectInTabOrder(result);
			}
		}
	}

	@Override
	public String toString() {
		return "[Field FullName=" + getFullFieldName() + " Type=" + getFieldType() + "]";
	}

	/**
	 * Runs from the constructor loop after the kids exist: no data node clears the value,
	 * otherwise the matched data is applied with the template.
	 */
	private void applyAppearance() throws PDFException {
		if (fieldNode == null)
			clearState();
		else
			applyConfig(fieldNode, config);
	}

	private void init(AcroFormImpl parentDoc,
			BaseFormField parent,
			PdfDictionary fieldDictionary,
			PageResources resources,
			ResourceContext context,
			int onum,
			int gen,
			Destinations destinations,
			boolean firstPass, Stack<BaseFormField> stFieldsToFixWidgets)
			throws PDFException {

		this.acroForm = parentDoc;
		this.parent = parent;
		kids = new Vector<BaseFormField>();
		widgets = new Vector<Annotation2>();
		fieldFlags = 0;
		this.context = context;

		// Runs before dictionary is assigned, so subclass initWidgets must work from the
		// fieldDictionary argument.
		initFromDictionary(parent, fieldDictionary, destinations, context);

		dictionary = fieldDictionary;

		this.resources = resources;
		PdfObject drObj = fieldDictionary.getResolvedIgnoreCase("DR");
		if (drObj != null) {

			// DR entries are placed in front of the inherited resources. A DR that is not a
			// dictionary is removed from the field dictionary, and the inherited resources are
			// used unchanged.
			if (drObj instanceof PdfDictionary) {
				// merge page resources with default resources
				PageResources drPr = new PageResources(null, (PdfDictionary) drObj);
				this.resources = new PageResources(drPr, resources.getOrCreateResources(null, false));
			}
			else {
				fieldDictionary.remove("DR");
			}
		}

		// Only matches the XFA nodes here; applying them waits for applyAppearance, after the kids
		// are built.
		setConfig(acroForm.getXfaForm());

		PdfObject subType = fieldDictionary.getResolvedIgnoreCase("Subtype");
		// A dictionary whose Subtype is Widget serves as both field and widget, so it gets a
		// widget of its own.
		if (NumberParser.isNamed(subType, "Widget"))
			addWidget(Annotation2.createWidget(this, fieldDictionary, context, destinations, this.resources, onum, gen));

		// Pushing onto the stack queues this field for kid creation and appearance in the
		// first-pass constructor loop.
		stFieldsToFixWidgets.push(this);
	}

	/**
	 * Leaves config and fieldNode unchanged when there is no XFA form or no template match.
	 */
	private void setConfig(XfaData config) {
		if (config != null) {
			DebugNode aNode = null;
			TemplateNode tn = resolveConfig(this, config);
			if (tn != null) {
				this.config = tn.getTemplateNode();
				aNode = tn.getDataNode();
				fieldNode = aNode;
			}
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable propagates unchanged. The
		// method never returns normally, and its return type only lets callers write throw
		// sneakyThrow(er).
		throw (T) thrown;
	}
}
