/*
 * Defines the shared base for widget annotations that show AcroForm fields on a page. createWidget
 * picks a concrete widget for the field's class and then calls initialize. initialize reads the
 * highlight mode, the MK colours, caption and rotation, and the default-appearance font. The
 * widget then records its appearance into a Picture and draws it with an optional field highlight.
 * Mouse, focus, blur, keystroke and format events go to the document's JavaScript handler. Changes
 * to state, hidden and printable flags are written back into the widget dictionary.
 */
package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.common.PaintFactory;
import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.annotations.Widget;
import com.solvalio.android.pdf.annotations.support.ActionUtil;
import com.solvalio.android.pdf.annotations.support.ObjectHolder;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.acroform.BaseFormField;
import com.solvalio.android.pdf.form.acroform.CheckBoxFieldImpl;
import com.solvalio.android.pdf.form.acroform.ComboBoxField;
import com.solvalio.android.pdf.form.acroform.FormTextAppearance;
import com.solvalio.android.pdf.form.acroform.ListBoxField;
import com.solvalio.android.pdf.form.acroform.PushButtonFormField;
import com.solvalio.android.pdf.form.acroform.RadioButtonGroup;
import com.solvalio.android.pdf.form.acroform.SignatureFormField;
import com.solvalio.android.pdf.form.acroform.TextFormField;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.fonts.FontInfo;
import com.solvalio.android.pdfViewer.fonts.PdfFont;
import com.solvalio.android.pdfViewer.model.FormXObject;
import com.solvalio.android.pdfViewer.model.OptionalContentManager;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.notes.javascript.Event;
import com.solvalio.notes.javascript.Field;
import com.solvalio.notes.javascript.scripting.JavaScriptEventBridge;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public abstract class Annotation2 extends BaseAnnotation implements Widget {
	/**
	 * Light blue fill drawn in MULTIPLY mode, so it tints the field and the content underneath
	 * stays visible.
	 */
	public static final Paint HIGHLIGHT_PAINT;
	
	/**
	 * Red two-pixel outline drawn over editable fields whose flags have bit value 2 set.
	 */
	public static final Paint BORDER_PAINT;
	
	/**
	 * Formats font sizes for the DA string with at least one and at most seven fraction digits, so
	 * 12 becomes "12.0" and 12.4 stays "12.4". Locale.US keeps the decimal separator a period, as
	 * PDF content syntax needs.
	 */
	public static final DecimalFormat DECIMAL_FORMAT;
	
	protected PageResources pageResources;
	
	protected BaseFormField formField;
	
	/**
	 * Name of the entry to pick from an appearance subdictionary; setAppearanceState also mirrors
	 * it into the AS key.
	 */
	protected String appearanceState;
	
	private int borderColor;
	
	private int background;
	
	private String caption;
	
	private int mouseState;
	
	/**
	 * Lazily built appearance holder that buildDrawingAppearance caches; it stays null when the
	 * dictionary has no AP entry or building it fails.
	 */
	protected ObjectHolder drawingAppearance;
	
	/**
	 * Default-appearance operator string, such as "/Helv 12.4 Tf 0 g", produced by
	 * setupDefaultAppearance, updateFontSize or setTextColor.
	 */
	private String appearanceString;
	
	private FontInfo fontInfo;
	
	/**
	 * Appearance parsed from the widget's own DA entry; it stays null when the widget has none,
	 * and getFieldAppearance then falls back to the field's descriptor.
	 */
	private FormTextAppearance fieldAppearance;
	
	/**
	 * Rotation passed to createWidget; it is separate from rotationAngle2, which comes from the MK
	 * R entry and drives font sizing.
	 */
	private int rotation;
	
	protected final int ZERO_A = 0;
	
	protected final int ZERO_B = 0;
	
	protected final int ZERO_C = 0;
	
	/**
	 * Highlight mode from the H key: O gives 2, P gives 3, T gives 4, and any other name or a
	 * missing key gives 0.
	 */
	private int hl;
	
	/**
	 * -1 means the widget dictionary gave no alignment, so getHorzTextAlign defers to the field.
	 */
	private int textAlign = -1;
	
	protected int rotationAngle2;
	
	/**
	 * Share of the field height used as the automatic font size, for example 0.62 × 20 = 12.4
	 * points.
	 */
	protected static final double FONT_SIZE_RATIO = 0.62;

	static {
		HIGHLIGHT_PAINT = new Paint();
		HIGHLIGHT_PAINT.setColor(Color.rgb(205, 213, 255));
		HIGHLIGHT_PAINT.setStyle(Paint.Style.FILL);
		HIGHLIGHT_PAINT.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		BORDER_PAINT = new Paint();
		BORDER_PAINT.setColor(Color.rgb(255, 0, 0));
		BORDER_PAINT.setStyle(Paint.Style.STROKE);
		BORDER_PAINT.setStrokeWidth(2);

		DECIMAL_FORMAT = new DecimalFormat("0.0######", new DecimalFormatSymbols(Locale.US)); //$NON-NLS-1$
	}

	public Annotation2(float initialRotation, BaseFormField field) {
		super(initialRotation);
		setField(field);
	}
	
	/**
	 * Renders this Widget annotation
	 * 
	 * @param c
	 */
	@Override
	public void draw(Canvas c, boolean selected) {
		// Draw the drawing picture
		if (getDrawingPicture() != null) {
			// The canvas is expected to be positioned at the widget, because the highlight
			// rectangles are drawn from the origin out to the rectangle's width and height.
			c.drawPicture(getDrawingPicture());
		}

		// Highlighting applies only when render hints ask for it and the field is not read-only.
		if (PDFRenderHints.isHighlightFields() && isEditableWidget()) {
			c.drawRect(0, 0, rectangle.width(), rectangle.height(), HIGHLIGHT_PAINT);
			if (isHighlighted()) {
				c.drawRect(0, 0, rectangle.width(), rectangle.height(), BORDER_PAINT);
			}
		}
	}

	/**
	 * Sets the drawing appearance of the form field
	 * 
	 * @param drawingAppearance
	 */
	@Override
	public void drawAppearance(ObjectHolder drawingAppearance) {
		// An appearance whose tertiary value is a Hashtable holds one FormXObject per state name,
		// so the entry for the current appearance state is rendered; all other appearances go to
		// the base class.
		if (drawingAppearance != null && drawingAppearance.getTertiary() instanceof Hashtable<?, ?>
				&& getAppearanceState() != null) {
			FormXObject xObj = (FormXObject) ((Hashtable<?, ?>) drawingAppearance.getTertiary())
					.get(getAppearanceState());
			if (xObj != null) {
				drawingPicture = new Picture();
				// The recording surface is the rectangle size truncated to whole pixels, and
				// renderScaled fits the form XObject to that rectangle.
				Canvas c = drawingPicture.beginRecording((int) getRectangle().width(), (int) getRectangle().height());
				try {
					xObj.renderScaled(c, getRectangle());
				} catch (PDFException e) {
					Log.d("Exception on appearance stream geneeration", Log.getStackTraceString(e)); //$NON-NLS-1$
				}
				// endRecording runs even after a logged render failure, so the Picture is always
				// closed and can still be drawn, possibly empty.
				drawingPicture.endRecording();
			}
		} else {
			super.drawAppearance(drawingAppearance);
		}
	}

	/**
	 * Merges resources from the field to the appearance stream.
	 * 
	 * @param stream
	 * @param field
	 * @throws PDFException
	 */
	protected void mergeResources(PDFStream stream, PdfDictionary field) throws PDFException {
		if (field == null)
			return;

		// Stream resources win. When the stream has no Resources, the field's resources are put in
		// as a copy; otherwise the field entries are merged into the existing dictionary.
		PdfDictionary apResources = (PdfDictionary) stream.getResolvedIgnoreCase("Resources"); //$NON-NLS-1$
		if (apResources == null) {
			stream.put("Resources", field.copy()); //$NON-NLS-1$
		} else {
			PdfDictionary.merge(apResources, field);
		}
	}

	private void setupDefaultAppearance(PdfDictionary d, PageResources r, ResourceContext resCtx) throws PDFException {
		// Check if the form field has a default appearance
		PdfString da = (PdfString) d.getResolvedIgnoreCase("DA");
		// Without a DA entry on the widget, fieldAppearance keeps its value and the field
		// descriptor supplies the font.
		if (da != null) {
			fieldAppearance = new FormTextAppearance(d, r, resCtx, null);
		}

		FontInfo finfo = getFieldAppearance().getFont();
		// A size of 0 asks for auto-sizing. A single-line field 20 high gets min(42, 20 × 0.62) =
		// 12.4. A multi-line field is capped at 12 instead.
		if (finfo.getSize() == 0) {
			float rectWidth = (float) (getRectangle().height() * FONT_SIZE_RATIO);
			// Only angles such as 90, 270 or -90 pass both tests; 0 and 180 keep the height.
			// rotationAngle2 must already be read from MK before this runs.
			if (getRotationAngle() % 90 == 0 && getRotationAngle() % 180 != 0)
				// width becomes height if it's rotated 90 or -90
				rectWidth = (float) (getRectangle().width() * FONT_SIZE_RATIO);

			float ffSize = 42;
			if (formField instanceof TextFormField && ((TextFormField) formField).isMultiLine())
				ffSize = 12;

			ffSize = Math.min(ffSize, rectWidth);

			// Adjust the font size based on the size of the form field.
			fontInfo = finfo.deriveFont(ffSize);
			updateFontSize(ffSize);
		} else {
			fontInfo = finfo;
			// An explicit size keeps the DA string exactly as written.
			appearanceString = getFieldAppearance().getDefaultAppearance();
		}
	}

	
	/**
	 * Getting reference to font info to accommodate form text
	 * 
	 * @return the fontInfo
	 */
	public FontInfo getFontInfo() {
		return fontInfo;
	}

	/**
	 * Sets the font info.
	 * 
	 * @param fontInfo
	 *            the fontInfo to set
	 */
	public void setFontInfo(FontInfo fontInfo) {
		this.fontInfo = fontInfo;
	}

	/**
	 * The widget's font as a PDF font.
	 */
	public PdfFont getFont() {
		// The cast succeeds only when the stored font info is a PdfFont.
		return (PdfFont) fontInfo;
	}

	public void setFont(PdfFont font) {
		fontInfo = font;
	}

	/**
	 * Returns the font info used to accommodate form text flattening
	 * 
	 * @return the fontInfo
	 */
	public FontInfo getFontInfoCopy() {
		return fontInfo;
	}

	@Override
	public boolean containsPoint(float x, float y) {
		// Read-only widgets never report a hit, so they receive no pointer interaction.
		if (!isEditable()) {
			return false;
		}

		return super.containsPoint(x, y);
	}

	/**
	 * @return the appearanceString
	 */
	public String getAppearanceString() {
		return appearanceString;
	}

	/**
	 * @param appearanceString
	 *            the appearanceString to set
	 */
	public void setAppearanceString(String appearanceString) {
		this.appearanceString = appearanceString;
	}

	/**
	 * Moves the rectangle into the coordinate space of a page with the given
	 * height by flipping it vertically.
	 * 
	 * @param pageHeight
	 */
	public void setPageHeight(float pageHeight) {
		// Flips the rectangle within the page. With pageHeight 800, top 100 and height 50, top
		// becomes 800 - 150 = 650 and bottom becomes 700; the height is kept.
		float height = rectangle.height();
		rectangle.top = pageHeight - (rectangle.top + height);
		rectangle.bottom = rectangle.top + height;
		this.pageHeight = pageHeight;
	}

	/**
	 * Sets the default color to use when rendering the text in the text field.
	 * 
	 * @param textColor
	 *            must be RGB color space
	 */
	public void setTextColor(int textColor) {
		// Builds an RGB fill operator from 0–255 channels, for example Color.rgb(255, 0, 0) gives
		// "1.0 0.0 0.0 rg".
		StringBuilder tc = new StringBuilder();
		tc.append(Color.red(textColor) / 255.0);
		tc.append(" ");
		tc.append(Color.green(textColor) / 255.0);
		tc.append(" ");
		tc.append(Color.blue(textColor) / 255.0);
		tc.append(" ");
		tc.append("rg");
		FormTextAppearance da = formField.getDescriptor();
		String da_str = da.getDefaultAppearance();
		// With no DA string on the descriptor, appearanceString is left unchanged. Otherwise the
		// colour is appended when the descriptor's content stream text is empty, or else replaces
		// that text.
		if (da_str != null) {
			if (NumberParser.isEmpty(da.getContentStream()))
				appearanceString = da_str + " " + tc.toString();
			else
				appearanceString = da_str.replace(da.getContentStream(), tc.toString());
		}
	}

	protected void updateFontSize(float newSize) {
		// Update the font size.
		FormTextAppearance fieldAppearance = getFieldAppearance();
		String da_str = fieldAppearance.getDefaultAppearance();
		// With no DA string, a minimal font operator is built, such as "/Helv 12.4 Tf".
		if (da_str == null) {
			da_str = "/" + fieldAppearance.getFontName() + " "
					+ DECIMAL_FORMAT.format(newSize) + " Tf";
		} else {
			// For "/Helv 0 Tf 0 g" with font name Helv, fontstart is 1 and Tfpos is 7. The result
			// is "/" + "Helv 12.4" + " Tf 0 g", which gives "/Helv 12.4 Tf 0 g".
			int fontstart = da_str.indexOf(getFieldAppearance().getFontName());
			int Tfpos = da_str.indexOf(" Tf");

			// When the font name is not found, everything before " Tf" is replaced by the font
			// name and the new size.
			if (fontstart == -1) {
				String append = "/" + fieldAppearance.getFontName() + " "
						+ DECIMAL_FORMAT.format(newSize);
				append += da_str.substring(Tfpos);
				da_str = append;
			} else {
				da_str = da_str.substring(0, fontstart) + getFieldAppearance().getFontName() + " "
						+ DECIMAL_FORMAT.format(newSize) + da_str.substring(Tfpos);
			}
		}
		appearanceString = da_str;

		// Update the font to the new size
		fontInfo = fontInfo.deriveFont(newSize);
	}

	protected String formatWithJavaScript(String value) {
		// call the global format function for this value

		JavaScriptEventBridge jsh = ((BaseFormField) getField()).getForm().getDocument().getJSHandler();
		// The value comes back unchanged unless there is a JavaScript handler and at least one
		// format action.
		if (jsh != null && getField().getTriggerActions() != null
				&& getField().getTriggerActions().getFormatActions() != null
				&& getField().getTriggerActions().getFormatActions().size() > 0) {

			Field fld = jsh.wrapFormField(getField());
			Event f = null;
			Vector frmactions = getField().getTriggerActions().getFormatActions();
			String origValue = value;

			// Format actions run in order, and each gets the previous action's output as its
			// value, so the last JSAction decides the result. Non-JavaScript actions are skipped.
			for (int i = 0; i < frmactions.size(); i++) {
				if (frmactions.get(i) instanceof JSAction) {
					f = jsh.fireFormat((JSAction) frmactions.get(i), fld, new Integer(0),
							getField().getFullFieldName(), Boolean.FALSE, origValue);

					origValue = NumberParser.toStr(f.jsGet_value());

				}
			}

			return origValue;
		}

		return value;
	}

	@Override
	public String getDisplayText() {
		return "";
	}

	public void reset() {
	}

	@Override
	public PdfDictionary fireAppearanceEvent(PDFDocument pdfDoc, boolean showMessage) {
		try {
			// Rendering happens only on request and only for visible widgets. Failures are logged,
			// and the method returns null in every case.
			if (showMessage && isHidden() == false) {
				render(null, null);
			}
		} catch (PDFException e) {
			DebugFlags.logException(e);
		}
		return null;
	}

	public void setRotation(int r) {
		rotation = r;
	}

	@Override
	void initialize(PdfDictionary annot, ResourceContext resCtx, PageResources pageResources, Destinations dests,
			float initialRotation) {
		try {
			// The base class initializes first, so the rectangle and annotation flags exist before
			// the widget-specific keys are read.
			super.initialize(annot, resCtx, pageResources, dests, initialRotation);
			
			this.pageResources = pageResources;
			
			PdfName hi = (PdfName) annot.getResolvedIgnoreCase("H");
			if (hi != null) {
				if (hi.matches("I")) { // Invert
					hl = 0;
				} else if (hi.matches("O")) { // Outline
					hl = 2;
				} else if (hi.matches("P")) { // Push
					hl = 3;
				} else if (hi.matches("T")) { // Toggle
					hl = 4;
				} else // N or no key uses None
				{
					hl = 0;
				}
			} else { // No key uses the default None
				hl = 0;
			}
			// The widget's own alignment is stored here; -1 defers to the field.
			textAlign = BaseFormField.getTextAlign(annot);
			
			// Appearance characteristics
			PdfDictionary mk = (PdfDictionary) annot.getResolved("MK");
			if (mk != null) {
				try {
					PdfArray bc = (PdfArray) mk.getResolved("BC");
					// If the colour cannot be converted, borderColor keeps its earlier value, and
					// the stroke-width step below is skipped too.
					borderColor = AnnotationUtils.toColor(bc);
					
					// check if border width has been set
					float bw = getBorderWidth();
					// A border width of -1 or 0 is treated as unset, and the stroke falls back to
					// 1.
					if (bw == -1 || bw == 0) {
						if (strokePaint == null) {
							strokePaint = PaintFactory.createStrokePaint(1);
						} else {
							strokePaint.setStrokeWidth(1);
						}
					}
				} catch (AppearanceException e) {
				}

				try {
					PdfArray bg = (PdfArray) mk.getResolved("BG");
					// A BG entry that cannot be converted leaves the background at its earlier
					// value.
					background = AnnotationUtils.toColor(bg);
				} catch (AppearanceException e) {
				}

				if (mk.getResolved("CA") != null) {
					caption = ((PdfString) mk.getResolved("CA")).getText();
				}
				
				if (mk.getResolved("R") != null) {
					rotationAngle2 = ((PdfInteger) mk.getResolved("R")).getValue();
				}
				
			}
			

			// This must follow the MK block, because auto-sizing reads the R rotation parsed just
			// above.
			setupDefaultAppearance(annot, pageResources, resCtx);
			// The forced appearance is built once the font and rotation are set up.
			if (formField.getForm().getNeedAppearances()) {
				fireAppearanceEvent(null, true);
			}
		} catch (Throwable t) {
			// The overridden method declares no checked exceptions, so any Throwable, including
			// PDFException, is rethrown unchecked.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Factory method to create a Widget annotation from the given Form Field
	 * 
	 * @param field
	 * @param formField
	 * @param localRes
	 * @param dests
	 * @param pageResources
	 * @param mouseState
	 * @param rotation
	 * @return Widget
	 * @throws PDFException
	 */
	public static Annotation2 createWidget(BaseFormField field, PdfDictionary formField, ResourceContext localRes,
			Destinations dests, PageResources pageResources, int mouseState, int rotation) throws PDFException {
		String subtype = field.getFieldType();

		Annotation2 annotation = null;
		// A field with no type yields null instead of a widget. A type that matches none of the
		// known field classes raises PDFException.
		if (subtype != null) {
			if (field instanceof RadioButtonGroup) {
				annotation = new RadioAnnotation(0F, field);
			} else if (field instanceof CheckBoxFieldImpl) {
				annotation = new CheckBoxWidget(0F, field);
			} else if (field instanceof PushButtonFormField) {
				if (((PushButtonFormField) field).hasImage())
					annotation = new PushButtonWidget2(0F, field);
				else
					annotation = new PushButtonWidget(0F, field);
			} else if (field instanceof TextFormField) {
				annotation = new TextFieldWidget(0F, field);
			} else if (field instanceof ComboBoxField) {
				annotation = new ComboBoxWidget(0F, field);
			} else if (field instanceof ListBoxField) {
				annotation = new ListBoxWidget(0F, field);
			} else if (field instanceof SignatureFormField) {
				annotation = new SignatureWidget(0F, field);
			} else {
				throw new PDFException("Unsupported widget type: " + subtype); //$NON-NLS-1$
			}
		}

		if (annotation == null)
			return null;

		// This is assigned before initialize so that anything reading dictionary during setup
		// finds this dictionary.
		annotation.dictionary = formField;

		// The rotation is set only after initialize. Any appearance rendered during initialize
		// therefore still sees the constructor default of 0 for getRotationValue.
		annotation.initialize(formField, localRes, pageResources, dests, 0F);
		annotation.setMouseState(mouseState);
		annotation.setRotation(rotation);
		
		annotation.generateAppearance(formField, localRes, pageResources, dests, 0F);
		
		// An existing AP entry is recorded after generateAppearance, so the stored appearance is
		// what gets drawn.
		PdfDictionary ap = (PdfDictionary) formField.getResolvedIgnoreCase("AP");
		if (ap != null) {
			annotation.drawAppearance(AnnotationUtils.buildAppearance(ap, localRes, pageResources, annotation.getRectangle()));
		}
		
		return annotation;
	}

	public String validateKeystroke(String textToCommit, String origString, String oldNewString, int selStart) {
		/*
		 * Apply JavaScript
		 */
		// call the keystroke function for this value
		JavaScriptEventBridge jsh = getJSHandler2();
		Event f = null;
		String change;
		// Without a handler or a keystroke action list, the committed text passes through
		// unchanged.
		if (jsh != null && getField().getTriggerActions() != null
				&& getField().getTriggerActions().getKeystrokeActions() != null) {
			Vector keystrokeActions = getField().getTriggerActions().getKeystrokeActions();
			change = textToCommit;

			// Each keystroke action gets the change produced by the one before it. The first
			// action that sets rc to false rejects the keystroke, and "" is returned at once.
			// selStart is passed as both selection start and end.
			for (int i = 0; i < keystrokeActions.size(); i++) {
				if (keystrokeActions.get(i) instanceof JSAction) {
					f = jsh.fireKeystroke((JSAction) keystrokeActions.get(i), jsh.wrapFormField(getField()),
							new Integer(0), change, origString, Boolean.FALSE,
							Boolean.FALSE, Boolean.FALSE, new Integer(selStart), new Integer(selStart),
							getField().getFullFieldName(), oldNewString, Boolean.FALSE);

					if (f.jsGet_rc()) {
						change = f.jsGet_change();
					} else {
						return "";
					}
				}
			}
		} else
			return textToCommit;

		return change;
	}

	public String formatText(String origString, String commitedString, int nSel) {
		// Runs the keystroke actions with the original string as the change, an empty original
		// value, and the committed string in the new-string slot.
		return validateKeystroke(origString, "", commitedString, nSel);
	}

	public void setMouseState(int mouseState) {
		this.mouseState = mouseState;
	}

	public int getMouseState() {
		return mouseState;
	}

	public void fireMouseExited(Boolean cance, Boolean hidden) {
		JavaScriptEventBridge jsh = getJSHandler2();
		// Mouse-exit JavaScript actions fire in order with the widget wrapper as the target; other
		// action types are ignored.
		if (jsh != null && getTriggerActions() != null && getTriggerActions().getMouseExitedActions() != null) {
			Vector mouseActions = getTriggerActions().getMouseExitedActions();
			for (int i = 0; i < mouseActions.size(); i++) {
				if (mouseActions.get(i) instanceof JSAction) {
					jsh.fireMouseExit((JSAction) mouseActions.get(i), jsh.wrapWidget(this), cance, hidden,
							getField().getFullFieldName());
				}
			}
		}
	}

	public void fireMouseEntered(Boolean cance, Boolean hidden) {
		JavaScriptEventBridge jsh = getJSHandler2();
		// Same dispatch as mouse exit, using the mouse-enter actions.
		if (jsh != null && getTriggerActions() != null && getTriggerActions().getMouseEnteredActions() != null) {
			Vector mouseActions = getTriggerActions().getMouseEnteredActions();
			for (int i = 0; i < mouseActions.size(); i++) {
				if (mouseActions.get(i) instanceof JSAction) {
					jsh.fireMouseEnter((JSAction) mouseActions.get(i), jsh.wrapWidget(this), cance, hidden,
							getField().getFullFieldName());
				}
			}
		}
	}

	public void fireBlur() {
		// The handler is final so the background thread can capture it.
		final JavaScriptEventBridge jsh = getJSHandler2();
		if (jsh != null && getTriggerActions() != null && getTriggerActions().getBlurActions() != null) {

			// Blur scripts run on a new thread, so the caller returns before they finish. The
			// action list is read again inside the thread.
			Thread runBlur = new Thread(new Runnable() {

				@Override
				public void run() {
					Vector blurActions = getTriggerActions().getBlurActions();

					for (int i = 0; i < blurActions.size(); i++) {
						if (blurActions.get(i) instanceof JSAction) {

							jsh.fireBlur((JSAction) blurActions.get(i), jsh.wrapWidget(Annotation2.this), Boolean.FALSE,
									Boolean.FALSE, getField().getFullFieldName());
						}
					}
				}
			});
			runBlur.start();
		}
	}

	public void fireFocus() {
		JavaScriptEventBridge jsh = getJSHandler2();
		if (jsh != null && getTriggerActions() != null && getTriggerActions().getFocusActions() != null) {

			Vector focusActions = getTriggerActions().getFocusActions();

			// Focus actions fire in order on the calling thread, unlike blur.
			for (int i = 0; i < focusActions.size(); i++) {
				if (focusActions.get(i) instanceof JSAction) {

					jsh.fireFocus((JSAction) focusActions.get(i), jsh.wrapWidget(this), Boolean.FALSE,
							Boolean.FALSE, getField().getFullFieldName());

				}
			}
		}
	}

	public void fireMouseDown(Boolean cancel, Boolean hidden) {
		JavaScriptEventBridge jsh = getJSHandler2();
		// Returns early when there is no handler, no trigger actions or no mouse-down list.
		if (jsh == null || getTriggerActions() == null || getTriggerActions().getMouseDownActions() == null)
			return;

		Vector mouseActions = getTriggerActions().getMouseDownActions();
		for (int i = 0; i < mouseActions.size(); i++) {
			if (mouseActions.get(i) instanceof JSAction) {
				jsh.fireMouseDown((JSAction) mouseActions.get(i), jsh.wrapWidget(this), cancel, hidden,
						getField().getFullFieldName());
			}
		}
	}

	public void fireMouseUp(Boolean cancel, Boolean hidden) {

		JavaScriptEventBridge jsh = getJSHandler2();
		if (jsh != null) {
			Vector mouseActions = new Vector();

			List actions;
			try {
				// Actions from getActions for the page take priority. Only when that call returns
				// null or fails do the trigger's mouse-up actions run. An empty non-null list runs
				// nothing.
				actions = getActions(getPage());
			} catch (PDFException e) {
				if (DebugFlags.isEnabled())
					e.printStackTrace();
				actions = null;
			}

			if (actions == null) {
				if (getTriggerActions() != null && getTriggerActions().getMouseUpActions() != null) {
					actions = getTriggerActions().getMouseUpActions();
					mouseActions.addAll(actions);
				}
			} else
				mouseActions.addAll(actions);

			for (int i = 0; i < mouseActions.size(); i++) {
				if (mouseActions.get(i) instanceof JSAction) {
					jsh.fireMouseUp((JSAction) mouseActions.get(i), jsh.wrapWidget(this), cancel, hidden,
							getField().getFullFieldName());
				}
			}
		}
	}

	protected boolean isEditableWidget() {
		return isEditable();
	}

	protected ObjectHolder buildDrawingAppearance() {
		// Built once; later calls return the cached holder, even if it is null.
		if (drawingAppearance == null) {
			if (dictionary != null) {
				try {
					// Get appearance dictionary
					PdfDictionary ap = (PdfDictionary) dictionary.getResolvedIgnoreCase("AP");
					if(ap != null) {
						// A new empty ResourceContext is used here, unlike createWidget, which
						// passes the caller's local resources.
						drawingAppearance = AnnotationUtils.buildAppearance(ap, new ResourceContext(), pageResources, getRectangle());
					}
				} catch (PDFException e) {}
			}
		}

		return drawingAppearance;
	}

	@Override
	public String getAppearanceState() {
		return appearanceState;
	}

	@Override
	public int getBackground() {
		return background;
	}

	@Override
	public int getBorderColor() {
		return borderColor;
	}

	@Override
	public String getCaption() {
		return caption;
	}

	@Override
	public Picture getDrawingPicture() {
		// The Picture is built lazily on first access. draw calls this twice, and the second call
		// returns the cached Picture.
		if (drawingPicture == null) {
			drawAppearance(buildDrawingAppearance());
		}

		return drawingPicture;
	}

	@Override
	public FormField getField() {
		return formField;
	}

	@Override
	public int getHighlightMode() {
		return hl;
	}

	@Override
	public int getHorzTextAlign() {
		// -1 means the widget set no alignment, so the field's own alignment applies.
		if (textAlign == -1) {
			return formField.getHorzTextAlign();
		}
		return textAlign;
	}

	@Override
	public String getSubtype() {
		return "Widget";
	}

	@Override
	public boolean canEdit() {
		BaseFormField bff = (BaseFormField) getField();

		PDFDocument doc = bff.getForm().getDocument();
		if (doc != null) {
			PDFPermissions pe = doc.getPermissions();

			// Editing is refused only when the owner password was not entered and the permissions
			// forbid filling form fields. Without a document, editing is allowed.
			return (!pe.ownerPasswordEntered() && !pe.isFillFormFieldsAllowed()) ? false : true;
		}
		return true;
	}

	@Override
	public boolean isEditable() {
		// read-only flag of the form field
		return (formField.getFlags() & 1) == 0;
	}

	public PDFStream getAppearanceStream() throws PDFException {
		if (dictionary == null)
			return null;

		// Get the Appearance dictionary.
		PdfDictionary ap = (PdfDictionary) dictionary.getResolvedIgnoreCase("AP");
		if (ap == null)
			return null;

		// Get the appearance stream.
		PdfObject aps = ap.getResolvedIgnoreCase("N");
		// N is either one stream or a subdictionary of streams keyed by appearance state. The
		// stream for the current state is returned, and null if it is absent or not a stream.
		if (aps instanceof PDFStream) {
			return (PDFStream) aps;
		} else if (aps instanceof PdfDictionary) {
			// If we have a dictionary then we must be dealing with
			// the appearance state provider.
			PdfDictionary apdict = (PdfDictionary) aps;

			// Get the appearance state of the stream.
			aps = apdict.getResolvedIgnoreCase(getAppearanceState());
			if (aps instanceof PDFStream)
				return (PDFStream) aps;
		}
		return null;
	}

	public boolean isHighlighted() {
		int hi = formField.getFlags();
		// Tests bit value 2 of the field flags, not the highlight mode hl.
		return (hi & 2) != 0;
	}

	/**
	 * Gets the appearance for this field
	 * 
	 * @return field appearance
	 */
	public FormTextAppearance getFieldAppearance() {
		if (fieldAppearance != null)
			return fieldAppearance;
		return formField.getDescriptor();
	}

	protected JavaScriptEventBridge getJSHandler2() {
		return ((BaseFormField) getField()).getForm().getDocument().getJSHandler();
	}
	
	public int getRotationAngle() {
		return rotationAngle2;
	}
	
	@Override
	public void setAppearanceState(String states) {
		appearanceState = states;
		if (dictionary != null) {
			// Mirrors the state into AS so the dictionary stays in step with appearanceState.
			dictionary.put("AS", new PdfName(states)); 
		}
	}
	
	@Override
	public void setBackground(int bg) {
		background = bg;
	}
	
	@Override
	public void setBorderColor(int bc) {
		borderColor = bc;
	}
	
	@Override
	public void setCaption(String capt) {
		caption = capt;
	}
	
	@Override
	public void setField(FormField field) {
		formField = (BaseFormField) field;
	}
	
	@Override
	public void setHidden(boolean hidden) {
		super.setHidden(hidden);
	
		if (dictionary != null) {
			// F is rewritten from getFlags after the base class updates the hidden bit.
			dictionary.put("F", new PdfInteger(getFlags()));
		}
		
		fireDocumentChanged();
	}
	
	@Override
	public void setHighlightMode(int hl) {
		this.hl = hl;
	}
	
	@Override
	public void setPrintable(boolean printable) {
		super.setPrintable(printable);
		
		if (dictionary != null) {
			dictionary.put("F", new PdfInteger(getFlags()));
		}
	}
	
	protected void fireDocumentChanged() {
		PDFDocument pdfDoc = ((BaseFormField) getField()).getForm().getDocument();
		// Without a page no event can be built, since the event carries the page index.
		if (getPage() == null)
			return;
		// Posts a document event of type 17 for this page, with this widget as its source.
		DocumentEvent evt = new DocumentEvent(pdfDoc,
				17, getPage().getPageIndex(), this);
		((BaseFormField) getField()).getForm().getDocument().fireDocumentEvent(evt);
	}
	
	public void setRotationAngle(int r) {
		rotationAngle2 = r;
	}
	
	public int getRotationValue() {
		return rotation;
	}
	
	@Override
	public void fieldValueChanged() throws PDFException {
		try {
			// invalidate runs before render, and any PDFException from either is swallowed.
			this.invalidate();
			
			render(null, null);
		} catch (PDFException e) {}
	}

	@Override
	protected void runActions(PdfDictionary dict, Vector actions, Destinations dests, OptionalContentManager octMgr)
			throws PDFException {
		// When collectActions reports a JavaScript action, the document is marked as containing
		// JavaScript.
		if (ActionUtil.collectActions(dict, actions, dests, octMgr)) {
			// If we got a JavaScript action, let's open the container for
			// scripting.
			((BaseFormField)getField()).getForm().getDocument().setContainsJavaScript(true);
		}
	}
	
	@Override
	protected DebugNode toProperties() throws PDFException {
		return null;
	}
	
	@Override
	protected PdfDictionary getBaseAppearance() throws PDFException {
		// The normal appearance stream returned here serves as the base appearance, and it is null
		// when there is none.
		return getAppearanceStream();
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// After erasure the cast does no check, and T is inferred as RuntimeException at the call
		// site. A checked exception therefore escapes undeclared, and the method never returns
		// normally.
		throw (T) thrown;
	}
}
