/*
 * Holds the text value of a text form field and keeps it in step with the field's PDF dictionary,
 * its XML config node and its widgets. A new value passes a permission check and is then stored at
 * once or, when a script engine exists, on a worker thread after keystroke and validate scripts
 * have run. The config node also drives display details: parseDateFormat turns a picture clause
 * into a SimpleDateFormat and a FormatType, and the line-spacing and inset helpers convert
 * millimetre measures to points. Setters for field flags flip single bits in the field's flag
 * word.
 */
package com.solvalio.android.pdf.form.acroform;

import android.app.Activity;
import android.util.Log;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissionException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.android.xml.DebugNode;
import com.solvalio.notes.javascript.DateTimeField;
import com.solvalio.notes.javascript.Event;
import com.solvalio.notes.javascript.scripting.JSFormatDetector;
import com.solvalio.notes.javascript.scripting.JavaScriptEventBridge;
import com.solvalio.notes.javascript.scripting.ScriptValues;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class TextFieldWidget extends BaseFormField implements TextField, DateTimeField, TextFormField {

	/**
	 * Single-bit masks in the field flag word. For example, 1 << 12 is 4096, which is bit 13 when
	 * the PDF field flags are counted from 1.
	 */
	private static final int DO_NOT_SPELL_CHECK_FLAG = 1 << 22;
	private static final int MULTILINE_FLAG = 1 << 12;
	private static final int COMB_FLAG = 1 << 24;
	private static final int PASSWORD_FLAG = 1 << 13;
	private static final int FILE_SELECT_FLAG = 1 << 20;
	private static final int DO_NOT_SCROLL_FLAG = 1 << 23;

	/**
	 * Read from /MaxLen when the widgets are initialised and changed through setMaxLen.
	 */
	private int maxLength;
	/**
	 * Current text, with null meaning no value. storeValue writes it, and getValue, writeBody and
	 * the date helpers read it.
	 */
	private String value;
	private FormatType formatType;
	/**
	 * Only parseDateFormat assigns this, and only in its dateTimeEdit branch, so it stays null for
	 * other field kinds.
	 */
	private SimpleDateFormat dateFormat;
	String pictureFormat;
	private JSFormatType jsFormat;
	/**
	 * Guards storedSeq so that the check against it and the store that follows run as one step
	 * across worker threads.
	 */
	private final Object storeLock = new Object();
	/**
	 * Rises by one for each asynchronous apply and stamps that request with its order.
	 */
	private final AtomicInteger applySeq = new AtomicInteger();
	private int storedSeq;

	public static final String FIELD_TYPE = "Tx";
	public static final String TYPE_DESC = "TextField";

	/**
	 * The order here matters because findFirstChild returns the first of these names that the ui
	 * node contains.
	 */
	private static final String[] UI_EDIT_TYPES = { "textEdit", "numericEdit", "dateTimeEdit", "passwordEdit",
			"barcode", "button", "checkButton", "choiceList", "defaultUi", "imageEdit", "signature" };

	public void setPassword(boolean isPassword) {
		setFieldFlags(isPassword ? getFlags() | PASSWORD_FLAG : getFlags() & ~PASSWORD_FLAG);
	}

	@Override
	public void setValue(String text) throws PDFException {
		setValueInternal(text, true);
	}

	public void setValueInternal(String text, boolean acquireLock) throws PDFException {
		applyValue(text, acquireLock, true, false, null);
	}

	/**
	 * Runs the scripts on a new thread, so the caller returns before the value is stored. A value
	 * rejected by either script only marks the nodes dirty.
	 */
	private void applyValueAsync(final String value, final boolean wantsUpdate, final Integer[] dirtyNodes) {
		final int seq = applySeq.incrementAndGet();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String value2 = value;
				// The keystroke script may rewrite the value, and the validate script then sees
				// that rewritten value.
				Event keyStroke = runKeystrokeScripts(value2);
				if (keyStroke != null) {
					value2 = keyStroke.jsGet_value().toString();
				}

				Event valid = runValidateScripts(value2);
				if (valid != null) {
					value2 = valid.jsGet_value().toString();
				}
				if ((keyStroke != null && !keyStroke.jsGet_rc())
						|| (valid != null && !valid.jsGet_rc())) {
					markDirty(dirtyNodes);
					return;
				}
				synchronized (storeLock) {
					// Only a value applied after the last stored one is stored, so a stale value
					// cannot overwrite a newer one, while a value a later script rejected still is.
					if (seq < storedSeq) {
						return;
					}
					storedSeq = seq;
					storeValue(value2, dirtyNodes);
				}
				// A recalculation runs only when the caller asked for an update. It is posted to
				// the UI thread of the activity held by the event bridge.
				if (getScriptEngine() != null && wantsUpdate) {
					Activity atty = JavaScriptEventBridge.getActivity();
					atty.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							getForm().getDocument().calculateNow(TextFieldWidget.this);

						}
					});
				}
			}
		});
		t.start();
	}

	/**
	 * When the text matches the current one, nothing is stored and widgets are refreshed only if
	 * invalidatePage is set. Otherwise the value is stored directly without a script engine, or
	 * asynchronously with one.
	 */
	public void applyValue(String value, boolean acquireLock, boolean wantsUpdate, boolean invalidatePage, Integer dirtyNode[])
			throws PDFException {

		if (NumberParser.valueEquals(value, this.value)) {
			// the value didn't change just mark dirty.
			markDirty(dirtyNode);
			// update any widget annotations if any
			if (invalidatePage)
				notifyWidgets();
			return;
		}
		PDFPermissions permissions = getForm().getDocument().getPermissions();
		if (permissions != null) {
			// Filling is refused only when there are permissions, no owner password has been
			// entered and filling is not allowed. The nodes are still marked dirty before the
			// exception is thrown.
			if (!permissions.ownerPasswordEntered() && !permissions.isFillFormFieldsAllowed()) {
				markDirty(dirtyNode);
				throw new PDFPermissionException("No permission to fill form fields");
			}
		}

		if (getScriptEngine() == null) {
			storeValue(value, dirtyNode);
		} else {
			applyValueAsync(value, wantsUpdate, dirtyNode);
		}

	}

	/**
	 * Updates the in-memory value first, then /V, then the config node's text, and finally the
	 * widgets. A failure while notifying widgets is printed and does not undo the earlier steps.
	 */
	private void storeValue(String value, Integer[] dirtyNode) {
		this.value = value;

		markDirty(dirtyNode);

		if (dictionary != null) {
			// Password text is kept only in memory: it is never put into /V or into the config
			// node, while a null value removes /V.
			if (!isPasswordField()) {
				if (value != null) {
					dictionary.put("V", new PdfString(value));
				} else {
					dictionary.removeIgnoreCase("V");
				}
			}
		}

		if (!isPasswordField()) {
			restoreState(fieldNode);
		}
		try {
			notifyWidgets();
		} catch (PDFException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	protected void initWidgets(BaseFormField parent, PdfDictionary formFieldDict) throws PDFException {
		if (formFieldDict != null) {
			PdfObject v = formFieldDict.getResolvedIgnoreCase("V");
			if (v != null) {
				value = v.getStringValue();
			}
			PdfObject maxLenObj = formFieldDict.getResolvedIgnoreCase("MaxLen");
			maxLength = NumberParser.toInt(maxLenObj);
		}
	}

	/**
	 * @see com.solvalio.android.pdf.form.TextField#isMultiLine()
	 */
	@Override
	public boolean isMultiLine() {
		// A result above zero means the bit is set. Comparing with zero works because none of
		// these masks reaches the sign bit.
		return (getFlags() & MULTILINE_FLAG) > 0;
	}

	public boolean isPasswordField() {
		return (getFlags() & PASSWORD_FLAG) > 0;
	}

	public boolean isFileSelect() {
		return (getFlags() & FILE_SELECT_FLAG) > 0;
	}

	public boolean isDoNotSpellCheck() {
		return (getFlags() & DO_NOT_SPELL_CHECK_FLAG) > 0;
	}

	public boolean isDoNotScroll() {
		return (getFlags() & DO_NOT_SCROLL_FLAG) > 0;
	}

	public boolean isComb() {
		return (getFlags() & COMB_FLAG) > 0;
	}

	@Override
	public int getMaxLength() {
		return maxLength;
	}

	public void setDoNotSpellCheck(boolean doNotCheckSpell) {
		setFieldFlags(doNotCheckSpell ? getFlags() | DO_NOT_SPELL_CHECK_FLAG : getFlags() & ~DO_NOT_SPELL_CHECK_FLAG);
	}

	public void setComb(boolean comb) {
		setFieldFlags(comb ? getFlags() | COMB_FLAG : getFlags() & ~COMB_FLAG);
	}

	public void setDoNotScroll(boolean doNotScroll) {
		setFieldFlags(doNotScroll ? getFlags() | DO_NOT_SCROLL_FLAG : getFlags() & ~DO_NOT_SCROLL_FLAG);
	}

	public void setFileSelect(boolean fileSelect) {
		setFieldFlags(fileSelect ? getFlags() | FILE_SELECT_FLAG : getFlags() & ~FILE_SELECT_FLAG);
	}

	/**
	 * @see com.solvalio.android.pdf.form.TextField#setMaxLen(int)
	 */
	@Override
	public void setMaxLen(int maxLen) {
		// Set max len then update the PDF Reference appropriately
		this.maxLength = maxLen;
		// The field length is changed even when there is no dictionary. /MaxLen is only written
		// when a dictionary exists.
		if (dictionary != null) {
			dictionary.put("MaxLen", new PdfInteger(maxLen));
		}
	}

	@Override
	protected void saveState(DebugNode fieldElem) {
		// Stores the current value under a fixed "value" child, which readXml later looks up by
		// the same name.
		DebugNode valElem = new DebugNode("value");
		valElem.setText(getValue());
		fieldElem.addChild(valElem);
	}

	@Override
	protected void setState(DebugNode fieldNode, boolean dirty) {
		// Unlike saveState, this names the child after the field's safe name instead of "value".
		DebugNode fieldVal = new DebugNode(safeFieldName());
		fieldVal.setText(getValue());		
		fieldNode.addChild(fieldVal);
	}

	@Override
	protected void restoreState(DebugNode fieldXML) {
		if (fieldXML != null) {
			fieldXML.setText(value);

			// Under a global bind, one field's new text can change other fields, so the whole
			// form's calculations run again.
			if (isGlobalBind()) {
				acroForm.runCalculations();
			}
		}
	}

	@Override
	protected void readXml(DebugNode fieldNode) throws PDFException {
		DebugNode vNode = fieldNode.getChild("value");
		if (vNode != null) {
			setValue(NumberParser.toStringSafe(vNode.getText()));
		}

	}

	@Override
	protected void applyConfig(DebugNode fieldNode, DebugNode fieldVal) throws PDFException {
		if (fieldNode != null) {
			// setValue is called only when the text differs, which avoids a needless apply and
			// recalculation. The date format is parsed again in either case.
			if (!NumberParser.textEquals(value, fieldNode.getText())) {
				setValue(fieldNode.getText());
			}
		}
		parseDateFormat();
	}

	@Override
	protected void writeBody(CountingOutputStream out) throws IOException {
		String value = getValue();
		if (value != null) {
			byte[] bytes = FontEncoding.getDefault().encode(value, false);
			out.writeString("/V ");
			out.write(PdfString.escape(bytes, true, false));
			out.writeString("\n");
		}
	}

	@Override
	protected boolean isTerminal() {
		return NumberParser.isNullOrEmpty(value);
	}

	/**
	 * @see com.solvalio.android.pdf.form.acroform.BaseFormField#clearState()
	 */
	@Override
	protected void clearState() throws PDFException {
		if (config != null) {
			// Only an empty field is filled, and it takes the text of the first child element
			// under the config's "Value" node.
			if (NumberParser.isNullOrEmpty(getValue())) {
				DebugNode valueNode = config.getChild("Value");
				if (valueNode != null && valueNode.getChildCount() > 0) {
					Vector<DebugNode> values = valueNode.getChildElements();
					String enteredVal = values.get(0).getText();
					if (!NumberParser.textEquals(value, enteredVal)) {
						setValue(enteredVal);
					}
				}
			}
		}
		parseDateFormat();
	}

	public TextFieldWidget(AcroFormImpl acroForm, BaseFormField parent, PdfDictionary formFieldDict, PageResources pageResources,
			ResourceContext resourceContext, int format, int lineWidth, Destinations destinations, boolean viewerPreferences, Stack<BaseFormField> parentStack) throws PDFException {
		super(acroForm, parent, formFieldDict, pageResources, resourceContext, format, lineWidth, destinations, viewerPreferences, parentStack);
	}

	@Override
	public String getFieldType() {
		return FIELD_TYPE;
	}

	public double getLineSpacing(double defaultValue) {

		DebugNode uiConfig = config;
		double lineHeight = defaultValue;
		if (uiConfig != null) {
			DebugNode para = uiConfig.getChild("para");
			if (para != null) {

				String lineHeightStr = para.getAttribute("lineHeight");

				// The lineHeight attribute is read as millimetres and scaled by 72 / 25.4 into
				// points, so "5mm" gives about 14.17 points. Without a para node or the attribute,
				// defaultValue is returned.
				if (lineHeightStr != null) {

					// lineheights are stored as mm
					lineHeight = MeasurementParser.toMillimeters(lineHeightStr);
					// convert from mm to inches
					lineHeight /= 25.4;
					// convert from inches to points.
					lineHeight *= 72;
				}
			}
		}
		return lineHeight;
	}

	/**
	 * With no config, defaultValue comes back unchanged. With a config, "middle" gives 0, "bottom"
	 * gives 3, and anything else, including a missing para node or attribute, gives 1.
	 */
	public int getVerticalAlignment(int defaultValue) {
		DebugNode uiConfig = config;
		int alignment = defaultValue;
		if (uiConfig != null) {
			DebugNode para = uiConfig.getChild("para");
			if (para != null) {
				String vAlign = para.getAttribute("vAlign");
				if (vAlign != null) {
					if (vAlign.equalsIgnoreCase("middle")) {
						return 0;
					}
					if (vAlign.equalsIgnoreCase("bottom")) {
						return 3;
					}
				}
			}
			alignment = 1;
		}
		return alignment;
	}

	public void setDateTimeValue(int day, int month, int year, int hour, int minute, int second) throws PDFException {
		Calendar cal = Calendar.getInstance();
		// Calendar counts months from zero, so callers pass 0 for January. The call needs
		// dateFormat to have been set by parseDateFormat.
		cal.set(year, month, day, hour, minute, second);
		setValue(dateFormat.format(cal.getTime()));
	}

	private DebugNode findUiNode() {
		DebugNode uiConfig = config;
		DebugNode ui = null;
		if (uiConfig != null) {
			DebugNode uiNode = uiConfig.getChild("ui");
			if (uiNode != null) {
				ui = findFirstChild(uiNode, UI_EDIT_TYPES);
			}
		}
		return ui;
	}

	/**
	 * Returns null when the ui node has none of the given children.
	 */
	private DebugNode findFirstChild(DebugNode uiElem, String[] uiEditTypes) {
		DebugNode child = null;
		for (int i = 0; i < uiEditTypes.length; i++) {
			child = uiElem.getChild(uiEditTypes[i]);
			if (child != null) {
				break;
			}
		}

		return child;
	}

	/**
	 * formatType is reset to NORMAL on every call, while dateFormat keeps its old value unless a
	 * dateTimeEdit ui is found. A numericEdit ui wins over dateTimeEdit when both are present.
	 */
	private void parseDateFormat() {
		formatType = FormatType.NORMAL;

		DebugNode uiConfig = config;
		if (uiConfig != null) {
			DebugNode uiNode = uiConfig.getChild("ui");
			if (uiNode != null) {
				DebugNode uiElem = null;
				if ((uiElem = uiNode.getChild("numericEdit")) != null) {
					formatType = FormatType.NUMERIC;
				}

				else if ((uiElem = uiNode.getChild("dateTimeEdit")) != null) {
					// This is the fallback pattern when no picture clause is found or it names the
					// medium or default date.
					dateFormat = new SimpleDateFormat("MMM d, yyyy");
					formatType = FormatType.DATE;

					pictureFormat = readPictureFormat();

					if (NumberParser.isNullOrEmpty(pictureFormat)) {
						return;
					} else if (pictureFormat.equals("date.short{}")) {
						dateFormat = new SimpleDateFormat("MM/dd/yy");
					} else if (pictureFormat.equals("date.medium{}")) {
						// the default date format already applies
					} else if (pictureFormat.equals("date.default{}")) {
						// the default date format already applies
					} else if (pictureFormat.equals("date.long{}")) {
						dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
					} else if (pictureFormat.equals("date.full{}")) {
						dateFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy");
					} else if (pictureFormat.equals("time.short{}")) {
						dateFormat = new SimpleDateFormat("hh:mm a");
						formatType = FormatType.TIME;
					} else if (pictureFormat.equals("time.medium{}")) {
						dateFormat = new SimpleDateFormat("hh:mm:ss a");
						formatType = FormatType.TIME;
					} else if (pictureFormat.equals("time.default{}")) {
						dateFormat = new SimpleDateFormat("hh:mm:ss a");
						formatType = FormatType.TIME;
					} else if (pictureFormat.equals("time.long{}")) {
						dateFormat = new SimpleDateFormat("hh:mm:ss a");
						formatType = FormatType.TIME;
					} else if (pictureFormat.equals("time.full{}")) {
						dateFormat = new SimpleDateFormat("hh:mm:ss a Z");
						formatType = FormatType.TIME;
					} else if (pictureFormat.equals("datetime.default{}")) {
						dateFormat = new SimpleDateFormat("MMM d, yyyy hh:mm:ss a");
						formatType = FormatType.DATETIME;
					} else if (pictureFormat.equals("datetime.medium{}")) {
						dateFormat = new SimpleDateFormat("MMM d, yyyy hh:mm:ss a");
						formatType = FormatType.DATETIME;
					} else if (pictureFormat.equals("datetime.short{}")) {
						dateFormat = new SimpleDateFormat("MM/dd/yy hh:mm a");
						formatType = FormatType.DATETIME;
					} else if (pictureFormat.equals("datetime.long{}")) {
						dateFormat = new SimpleDateFormat("MMMM dd, yyyy hh:mm:ss a");
						formatType = FormatType.DATETIME;
					} else if (pictureFormat.equals("datetime.full{}")) {
						dateFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy hh:mm:ss a Z");
						formatType = FormatType.DATETIME;
					} else {

						// Picture clauses that do not match a named style are rewritten into
						// SimpleDateFormat syntax. Every H first becomes h, so 24-hour input is
						// shown in 12-hour form.
						String picture = pictureFormat.replaceAll("H", "h");
						// As an example, "time{HH:MM:SS A}" becomes "hh:MM:SS A" and then
						// "hh:mm:ss a". M becomes minutes here because a time-only picture has no
						// month.
						if (picture.startsWith("time{")) {
							formatType = FormatType.TIME;
							picture = picture.replace("time", "");
							picture = picture.replace("{", "");
							picture = picture.replace("}", "");
							// swap out M & S so they don't interfere with date
							// patterns
							picture = picture.replaceAll("A", "a");
							picture = picture.replaceAll("S", "s");
							picture = picture.replaceAll("M", "m");
							try {

								dateFormat = new SimpleDateFormat(picture);
							} catch (Throwable t) {
								dateFormat = new SimpleDateFormat("hh:mm:ss a");
								Log.e("error", Log.getStackTraceString(t));
							}
						} else if (picture.startsWith("h:") || picture.startsWith("hh:")) {
							formatType = FormatType.TIME;
							// swap out M & S so they don't interfere with date
							// patterns
							picture = picture.replaceAll("A", "a");
							picture = picture.replaceAll("S", "s");
							picture = picture.replaceAll("M", "m");
							try {

								dateFormat = new SimpleDateFormat(picture);
							} catch (Throwable t) {
								dateFormat = new SimpleDateFormat("hh:mm:ss a");
								Log.e("error", Log.getStackTraceString(t));
							}
						} else if(picture.contains("time")) {
							formatType = FormatType.DATETIME;
							// Only an M after the first "time" becomes minutes, so
							// "date{MM/DD/YYYY} time{HH:MM}" gives "MM/dd/yyyy hh:mm", with the
							// month M kept upper case.
							int iTimeLoc = picture.indexOf("time");
							// swap M depending on the location relative to 'time'.
							char[] carr = picture.toCharArray();
							for (int i = 0; i < carr.length; i++) {
								if (carr[i] == 'M' && i > iTimeLoc) {
									carr[i] = 'm';
								}
							}
							picture = new String(carr);
							// swap out M & S so they don't interfere with date
							// patterns
							picture = picture.replaceAll("Y", "y");
							picture = picture.replaceAll("D", "d");
							picture = picture.replaceAll("A", "a");
							picture = picture.replaceAll("S", "s");								
							picture = picture.replace("time", "");
							picture = picture.replace("date", "");
							picture = picture.replace("{", "");
							picture = picture.replace("}", "");
								try {

								dateFormat = new SimpleDateFormat(picture);
							} catch (Throwable t) {
								dateFormat = new SimpleDateFormat("MMM d, yyyy hh:mm:ss a");
								Log.e("error", Log.getStackTraceString(t));
							}

						} else {
							// Any other picture counts as a date. For example, "date{MM/DD/YYYY}"
							// becomes "MM/dd/yyyy". If the pattern is rejected, "MMM d, yyyy" is
							// used instead.
							formatType = FormatType.DATE;
							picture = picture.replace("date", "");
							picture = picture.replace("{", "");
							picture = picture.replace("}", "");
							picture = picture.replaceAll("Y", "y");
							picture = picture.replaceAll("D", "d");
							try {
								dateFormat = new SimpleDateFormat(picture);
							} catch (Throwable t) {
								dateFormat = new SimpleDateFormat("MMM d, yyyy");
								Log.e("error", Log.getStackTraceString(t));
							}
						}
					}

				}
			}
		}
	}

	/**
	 * Looks in "format/picture" first, then in "ui/picture". The second step assumes the "ui"
	 * node exists: no "ui" node causes a null dereference.
	 */
	private String readPictureFormat() {
		String image = "";
		DebugNode format = config.getChild("format");
		if (format != null && format.getChild("picture") != null) {
			image = format.getChild("picture").getText();
		}
		if (NumberParser.isNullOrEmpty(image)) {
			DebugNode uiElem = config.getChild("ui").getChild("picture");
			if (uiElem != null) {
				image = uiElem.getText();
			}
		}

		return image;
	}

	public SimpleDateFormat getDateFormat() {
		return dateFormat;
	}

	@Override
	public String getDefaultValue() {
		try {
			// A lookup failure is logged and treated the same as a missing /DV, so the result is
			// null.
			PdfObject defaultValue = dictionary.getResolvedIgnoreCase("DV");
			if (defaultValue != null) {
				return defaultValue.getStringValue();
			}
		} catch (PDFException e) {
			DebugFlags.logError(e);
		}
		return null;
	}

	@Override
	public void setDefaultValue(String defaultValue) {
		if (defaultValue != null) {
			dictionary.put("DV", new PdfString(defaultValue));
		} else {
			dictionary.removeIgnoreCase("DV");
		}
	}

	@Override
	public void reset() throws PDFException {
		// After the base reset, the value becomes /DV. When /DV is absent this sets null, which
		// storeValue turns into removing /V.
		super.reset();
		setValue(getDefaultValue());
	}

	@Override
	public boolean isEmpty() {
		return isTerminal();
	}

	@Override
	public void clear() throws PDFException {
		setValue("");
	}

	@Override
	public String getFieldTypeDesc() {
		return "TextField";
	}

	@Override
	public JSFormatType getJSFormat() {
		// The result is computed once and cached. Detection runs only when there is exactly one
		// keystroke action and it is a JSAction, and a failure to read its script leaves NORMAL.
		if (jsFormat == null) {
			jsFormat = JSFormatType.NORMAL;
			if (getTriggerActions() != null) {
				Vector formatActions = getTriggerActions().getKeystrokeActions();
				if (formatActions != null && formatActions.size() == 1) {
					Object act = formatActions.get(0);
					if (act instanceof JSAction) {
						String formatJS;
						try {
							formatJS = ((JSAction) act).getJavascript();
							jsFormat = JSFormatDetector.detectFormat(formatJS);
						} catch (PDFException e) {
						}
					}
				}
			}
		}
		return jsFormat;
	}

	public boolean hasDateTimeFormat() {
		// Any detected format other than plain or numeric counts as date or time.
		return !getJSFormat().equals(JSFormatType.NORMAL) && !getJSFormat().equals(JSFormatType.NUMERIC);
	}

	@Override
	public FormatType getFormatType() {
		return formatType;
	}

	public void setDateTime(String str, Calendar cal) throws PDFException {
		setValue(str);
	}

	public Calendar getDateValue() {
		Calendar cal = null;
		// Returns null when there is no format, the value is empty, or parsing fails, so callers
		// must check for null.
		if (dateFormat != null && !NumberParser.isNullOrEmpty(value)) {
			Date dt;
			try {
				dt = dateFormat.parse(value);
				if (dt != null) {
					cal = Calendar.getInstance();
					cal.setTime(dt);
				}
			} catch (ParseException Pexception) {
			}
		}
		return cal;
	}

	@Override
	protected void appendValue(StringBuffer fdfContent, boolean appendAdobe) throws UnsupportedEncodingException {
		String value = getValue();
		if (value == null) {
			value = "";
		}
		// Produces one URL-encoded name=value pair, with a null value sent as empty. For example,
		// field "a b" with value "x&y" gives "a+b=x%26y".
		fdfContent.append(URLEncoder.encode(getFullFieldName(), "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"));
	}

	@Override
	protected void setValue2(Object value) throws PDFException {
		// A script-set value asks for a widget refresh through invalidatePage, but not for a
		// recalculation afterwards.
		applyValue(ScriptValues.asString(value), true, false, true, null);
	}

	public double getPadding(double defaultValue) {
		return resolveInset(defaultValue, "leftInset", 3);
	}

	public double getInset(double defaultValue) {
		return resolveInset(defaultValue, "topInset", 0);
	}

	/**
	 * The result is in points. A margin attribute on the ui node wins over everything else, and
	 * defaultVal is used only when there is no ui node.
	 */
	private double resolveInset(double defaultVal, String insetCode, int edgeIndex) {
		double inset = defaultVal;
		DebugNode elem = findUiNode();
		if (elem != null) {
			DebugNode marginElem = elem.getChild("margin");
			if (marginElem != null) {
				String inStr = marginElem.getAttribute(insetCode);
				if (inStr != null) {
					double insetVal = MeasurementParser.toMillimeters(inStr);
					// A value in millimetres becomes points by dividing by 25.4 and multiplying by
					// 72, so 2mm gives about 5.67 points.
					inset = (insetVal / 25.4) * 72;
					return inset;
				}
			}
			// is there a border?
			DebugNode border = elem.getChild("border");
			
			if (border != null && !NumberParser.textEquals(border.getAttribute("presence"), "hidden")) {				
				Vector<DebugNode> edges = border.getChildrenNamed("edge");	
				// calculate the margin around the border
				double marginAroundBorder = 0.17638888888888887; // 0.5pt in mm
				if (edges != null && edges.size() > 0) {
					// grab a hold of the side edge
					if (edgeIndex >= edges.size()) {
						edgeIndex = edges.size() - 1;
					}
					DebugNode edge = edges.get(edgeIndex);
					// get edge thickness
					marginAroundBorder = MeasurementParser.toMillimeters(edge.getAttributeOrDefault("thickness", "0.5pt"));
					String type = edge.getAttributeOrDefault("stroke", "solid");
					if (type.equalsIgnoreCase("embossed") || type.equalsIgnoreCase("etched") || type.equalsIgnoreCase("lowered") || type.equalsIgnoreCase("raised") ) {
						// These four stroke styles double the thickness, so a 0.5pt embossed edge
						// counts as 1pt.
						marginAroundBorder *= 2;
					}
				}
				// The border margin counts on both sides of the line. So 0.5pt gives 1 point of
				// inset, or 2 points for the doubled styles.
				inset = (marginAroundBorder / 25.4) * 2 * 72;
			} else {
				// A hidden border, or a ui node with no border and no margin, gives an inset of
				// zero, not the default.
				inset = 0;
			}
		}

		return inset;
	}
}
