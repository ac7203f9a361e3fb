/*
 * Implements the shared part of every annotation. createAnnotation picks a subclass by Subtype and
 * IT, initialize copies rectangle, flags, colour, border, trigger actions and pop-up from the
 * dictionary before the subclass reads its own entries, and generateAppearance records an existing
 * appearance as a Picture. Most setters change the field, write the matching dictionary entry and
 * drop the cached drawing together, so the three stay in step. fireAppearanceEvent writes every
 * value back and renders a new normal appearance stream, while addToPage and removeFromPage keep
 * the page's Annots array and the page field in agreement.
 */
package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.common.PaintFactory;
import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.support.ActionUtil;
import com.solvalio.android.pdf.annotations.support.ObjectHolder;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfContainer;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.output.PdfConversions;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.TriggerActions;
import com.solvalio.android.pdfViewer.model.FormXObject;
import com.solvalio.android.pdfViewer.model.OptionalContentManager;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.android.xml.DebugNode;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Base of every annotation implementation. It holds the annotation dictionary and the values all
 * annotations share (rectangle, colour, border, flags, actions), keeps them in step with the
 * dictionary, and builds the appearance stream that is saved with the document.
 * <p>
 * Rectangles are kept in top-down page coordinates: y grows downward from the top of a page of
 * height pageHeight. The dictionary holds PDF coordinates, with y growing upward.
 */
public abstract class BaseAnnotation implements Annotation {
	/**
	 * Bit values of the F entry; the getters test one bit and setFlag sets or clears one, so bits
	 * combine, e.g. 4 | 32 = 36.
	 */
	static final int FLAG_INVISIBLE = 1;
	static final int FLAG_HIDDEN = 2;
	static final int FLAG_PRINT = 4;
	static final int FLAG_NO_ZOOM = 8;
	static final int FLAG_NO_ROTATE = 16;
	static final int FLAG_NO_VIEW = 32;
	static final int FLAG_READ_ONLY = 64;

	/**
	 * initialize replaces the constructor's new dictionary with the one read from the file, so
	 * values set afterwards go into the document's own object.
	 */
	protected PdfDictionary dictionary;

	/**
	 * getRectangle returns this object itself, so a caller that changes it must call
	 * revalidateRectangle to bring Rect and the drawing up to date.
	 */
	protected RectF rectangle = new RectF();

	/**
	 * Stays 0 while the page is not known, in which case initialize keeps the rectangle in PDF
	 * coordinates.
	 */
	protected float pageHeight;

	/** The recorded drawing of the annotation, rebuilt when it is null. */
	protected Picture drawingPicture;

	/**
	 * Replaced by a paint built from BS when one is read; applyBorderWidth keeps its width equal
	 * to borderWidth.
	 */
	protected Paint strokePaint = PaintFactory.createStroke(1);

	/**
	 * Read from the Popup entry; a PopupAnnotation never fills it, so pop-ups do not nest.
	 */
	protected PopupAnnotation popup;

	/**
	 * ARGB colour whose alpha follows the CA entry when CA is present.
	 */
	private int color = Color.BLACK;

	private float borderWidth = 1;

	/**
	 * First letter of the BS style name, S until one is read or set; it is written back as a
	 * one-letter name.
	 */
	private char borderStyle = 'S';

	private int flags;

	/**
	 * Actions from the AA dictionary, listed by trigger key; null when the dictionary has no AA.
	 */
	private TriggerActions triggerActions;

	/**
	 * Set only through onPageAttached; while it is null, removeFromPage does nothing.
	 */
	private PDFPage page;

	/**
	 * Creates an annotation with an empty dictionary of type Annot.
	 * 
	 * @param pageHeight
	 *            height of the page, used to convert between top-down and PDF coordinates
	 */
	public BaseAnnotation(float pageHeight) {
		this.pageHeight = pageHeight;
		dictionary = new PdfDictionary();
		// Subtype is not set here; saveToDictionary adds it from getSubtype when it is missing.
		dictionary.put("Type", new PdfName("Annot"));
	}

	/**
	 * Makes the annotation object for an entry of a page's Annots array, read from its dictionary
	 * with its appearance loaded. Widgets belong to the form fields and give null here, as do
	 * subtypes that are not supported.
	 * 
	 * @param pageHeight
	 *            height of the page the annotation is on
	 */
	public static BaseAnnotation createAnnotation(PdfDictionary annot, ResourceContext resCtx, PageResources pageResources,
			Destinations dests, float pageHeight) throws PDFException {
		// Keys are looked up ignoring case, but the subtype value below is compared exactly, so a
		// value of text matches no branch.
		PdfObject subtypeObj = annot.getResolvedIgnoreCase("Subtype");
		PdfObject intentObj = annot.getResolvedIgnoreCase("IT");
		// A missing Subtype becomes the empty string, which matches no branch and gives null.
		String subtype = subtypeObj != null ? subtypeObj.stringValue() : "";
		// A missing intent is passed as null to the constructors that take one.
		String intent = intentObj != null ? intentObj.stringValue() : null;

		BaseAnnotation annotation;
		if (subtype.equals("Text")) {
			annotation = new TextAnnotation(pageHeight);
		} else if (subtype.equals("Link")) {
			annotation = new LinkAnnotation(pageHeight);
		} else if (subtype.equals("FreeText")) {
			// Free text splits by intent: callout, typewriter, or any other intent or none, which
			// gives LinearAnnotation.
			if (NumberParser.equalsIgnoreCase2(intent, "FreeTextCallout"))
				annotation = new CalloutAnnotation(pageHeight);
			else if (NumberParser.equalsIgnoreCase2(intent, "FreeTextTypewriter"))
				annotation = new TypewriterAnnotation(pageHeight);
			else
				annotation = new LinearAnnotation(pageHeight);
		} else if (subtype.equals("Line")) {
			// The line keeps its end points itself, so they are read here from L.
			float[] l = new float[4];
			// A missing or short L leaves the remaining coordinates at 0.
			PdfArray la = (PdfArray) annot.getResolvedIgnoreCase("L");
			for (int i = 0; la != null && i < 4 && i < la.size(); i++)
				l[i] = NumberParser.toFloat(la.getObject(i));
			// Y values are flipped to top-down, e.g. on a page 792 high, L [10 700 200 700] gives
			// the points (10, 92) and (200, 92).
			annotation = new LineAnnotation(null, l[0], pageHeight - l[1], l[2], pageHeight - l[3], intent, pageHeight);
		} else if (subtype.equals("Square")) {
			annotation = new SquareAnnotation(pageHeight);
		} else if (subtype.equals("Circle")) {
			annotation = new CircleAnnotation(pageHeight);
		} else if (subtype.equals("Polygon")) {
			// Cloud polygons get their own class; any other intent is handed to PolygonAnnotation.
			if (NumberParser.equalsIgnoreCase2(intent, "PolygonCloud"))
				annotation = new PolygonCloudAnnotation(pageHeight);
			else
				annotation = new PolygonAnnotation(pageHeight, intent);
		} else if (subtype.equals("PolyLine")) {
			annotation = new PolylineAnnotation(pageHeight, intent);
		} else if (subtype.equals("Highlight") || subtype.equals("Underline") || subtype.equals("Squiggly")
				|| subtype.equals("StrikeOut")) {
			// All four markup subtypes share one class, and the dictionary read later keeps the
			// actual subtype name.
			annotation = new TextMarkup(pageHeight, intent);
		} else if (subtype.equals("Caret")) {
			annotation = new CaretAnnotation(pageHeight, intent, 0);
		} else if (subtype.equals("Ink")) {
			annotation = new InkAnnotation(pageHeight);
		} else if (subtype.equals("Stamp")) {
			annotation = new StampAnnotation(pageHeight);
		} else if (subtype.equals("FileAttachment")) {
			annotation = new FileAttachmentAnnotation(pageHeight);
		} else if (subtype.equals("Popup")) {
			annotation = new PopupAnnotation(pageHeight);
		} else {
			// Returns before initialize, so none of the dictionary is read for these.
			return null;
		}

		// A new context is made when none is given, so both calls below always receive one.
		if (resCtx == null)
			resCtx = new ResourceContext();
		// Order matters: generateAppearance uses the rectangle and the subclass state that
		// initialize sets.
		annotation.initialize(annot, resCtx, pageResources, dests, pageHeight);
		annotation.generateAppearance(annot, resCtx, pageResources, dests, pageHeight);
		return annotation;
	}

	/**
	 * Reads the shared entries of the dictionary, then lets the subclass read its own through
	 * parseDictionary. A page height of 0 keeps the rectangle in PDF coordinates, as widgets are
	 * read before their page is known; Annotation2.setPageHeight converts it later.
	 */
	void initialize(PdfDictionary annot, ResourceContext resCtx, PageResources pageResources, Destinations dests,
			float pageHeight) throws PDFException {
		// The given dictionary replaces the constructor's one, so later setters write into the
		// document's object.
		dictionary = annot;
		this.pageHeight = pageHeight;

		// top becomes pageHeight minus r.bottom and bottom becomes pageHeight minus r.top, e.g.
		// r.top 600 and r.bottom 700 on a page 792 high give top 92 and bottom 192; when toRect
		// gives null the rectangle keeps its prior value.
		RectF r = PdfConversions.toRect((PdfArray) annot.getResolvedIgnoreCase("Rect"));
		if (r != null) {
			if (pageHeight != 0)
				rectangle.set(r.left, pageHeight - r.bottom, r.right, pageHeight - r.top);
			else
				rectangle.set(r);
		}

		// All flag bits are taken at once, replacing any set before.
		flags = NumberParser.toInt(annot.getResolvedIgnoreCase("F"));

		try {
			color = AnnotationUtils.toColor((PdfArray) annot.getResolvedIgnoreCase("C"));
		} catch (InvalidColorException e) {
			// no colour entry: the default black stays
		}
		// CA replaces only the alpha, scaled from 0..1 to 0..255, e.g. CA 0.5 gives round(127.5) =
		// 128.
		PdfObject ca = annot.getResolvedIgnoreCase("CA");
		if (ca != null)
			color = Color.argb(Math.round(NumberParser.toFloat(ca) * 255), Color.red(color), Color.green(color), Color.blue(color));

		// BS takes priority over the older Border array; the third Border element is used as the
		// width only when BS is absent.
		PdfDictionary bs = (PdfDictionary) annot.getResolvedIgnoreCase("BS");
		PdfArray border = (PdfArray) annot.getResolvedIgnoreCase("Border");
		if (bs != null) {
			// Paint, width and style all come from BS; the style keeps only the first letter of
			// its name, e.g. D for a dashed style.
			strokePaint = AnnotationUtils.createPaint(bs);
			borderWidth = strokePaint.getStrokeWidth();
			PdfObject style = bs.getResolvedIgnoreCase("S");
			if (style != null && style.stringValue().length() > 0)
				borderStyle = style.stringValue().charAt(0);
		} else if (border != null && border.size() >= 3) {
			// Uses applyBorderWidth, which changes the drawing but not the dictionary, so reading
			// Border does not add a BS entry; the style keeps its default.
			applyBorderWidth(NumberParser.toFloat(border.getObject(2)));
		}

		// AA is looked up with exact case, unlike the other entries read here.
		PdfDictionary aa = (PdfDictionary) annot.getResolved("AA");
		if (aa != null) {
			OptionalContentManager ocm = resCtx != null ? resCtx.getDrawState() : null;
			TriggerActions actions = new TriggerActions();
			// Each trigger key maps to the list of its actions; a key whose value resolves to null
			// still gets an empty list.
			for (Enumeration keys = aa.getKeys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				PdfDictionary actionDict = (PdfDictionary) aa.getResolvedIgnoreCase(key);
				Vector actionList = new Vector();
				if (actionDict != null)
					runActions(actionDict, actionList, dests, ocm);
				actions.put(key, actionList);
			}
			triggerActions = actions;
		}

		// A pop-up never builds its own pop-up, so reading stops after one level.
		PdfDictionary popupDict = (PdfDictionary) annot.getResolvedIgnoreCase("Popup");
		if (popupDict != null && !(this instanceof PopupAnnotation)) {
			popup = new PopupAnnotation(pageHeight);
			popup.initialize(popupDict, resCtx, pageResources, dests, pageHeight);
		}

		// Subclass entries are read last, so parseDictionary can use and override every shared
		// value set above.
		parseDictionary(annot, resCtx, pageResources, dests, pageHeight);
	}

	/**
	 * Reads the entries of the annotation's own subtype. Called by initialize once the shared
	 * entries are read.
	 */
	protected void parseDictionary(PdfDictionary annot, ResourceContext resCtx, PageResources pageResources,
			Destinations dests, float pageHeight) throws PDFException {
	}

	/**
	 * Sets up the drawing from the appearance stream of the dictionary, when it has one.
	 */
	protected void generateAppearance(PdfDictionary annot, ResourceContext resCtx, PageResources pageResources,
			Destinations dests, float pageHeight) throws PDFException {
		// Without an AP entry drawingPicture stays null, and the base draw then paints nothing.
		PdfDictionary ap = (PdfDictionary) annot.getResolvedIgnoreCase(AnnotationUtils.APPEARANCE_KEY);
		if (ap != null)
			drawAppearance(AnnotationUtils.buildAppearance(ap, resCtx, pageResources, getRectangle()));
	}

	/**
	 * Records the drawing picture from the normal appearance of the holder.
	 */
	public void drawAppearance(ObjectHolder holder) {
		// Only a FormXObject held as the tertiary object is drawn; anything else leaves the
		// current picture as it is.
		if (holder == null || !(holder.getTertiary() instanceof FormXObject))
			return;
		Picture picture = new Picture();
		// The recording size rounds the rectangle up, e.g. 10.2 by 5 gives 11 by 5.
		Canvas c = picture.beginRecording((int) Math.ceil(rectangle.width()), (int) Math.ceil(rectangle.height()));
		try {
			((FormXObject) holder.getTertiary()).renderScaled(c, getRectangle());
		} catch (PDFException e) {
			// A rendering failure is only logged; the recording is still ended and kept, with
			// whatever was drawn before the failure.
			DebugFlags.logException(e);
		}
		picture.endRecording();
		drawingPicture = picture;
	}

	/**
	 * Calls the read actions into the list.
	 */
	protected void runActions(PdfDictionary dict, Vector actions, Destinations dests, OptionalContentManager octMgr)
			throws PDFException {
		ActionUtil.collectActions(dict, actions, dests, octMgr);
	}

	/**
	 * Writes the appearance content into the writer of the appearance stream. The writer's
	 * coordinates are top-down, with the origin at the top left of the rectangle.
	 */
	protected abstract void render(ContentWriter writer, PdfStrokeStyle style) throws PDFException;

	/**
	 * Describes the subtype's own properties as an XML node.
	 */
	protected abstract DebugNode toProperties() throws PDFException;

	/**
	 * Called before the appearance stream is built.
	 */
	protected void onPrepare() {
	}

	/**
	 * Builds the normal appearance stream from render and stores it as the AP entry of the
	 * dictionary, so that the saved document shows the annotation.
	 * 
	 * @return the new AP dictionary, or null when it cannot be built
	 */
	public PdfDictionary fireAppearanceEvent(PDFDocument doc, boolean forPrinting) {
		try {
			// onPrepare runs first so a subclass can settle its state before the values are
			// written and drawn.
			onPrepare();
			// The entries are written before rendering so that the stream and the dictionary
			// describe the same state.
			saveToDictionary(dictionary);
			// The stream's box is the rectangle moved to the origin, e.g. a rectangle 50 wide and
			// 20 high gives the box 0 0 50 20.
			PdfStrokeStyle style = new PdfStrokeStyle(doc, null, new RectF(0, 0, rectangle.width(), rectangle.height()));
			render(style.getWriter(), style);
			PdfDictionary ap = new PdfDictionary();
			// In the dictionary first, so that the stream is referenced in its document.
			dictionary.put(AnnotationUtils.APPEARANCE_KEY, ap);
			ap.putReference("N", style.toDictionary());
			// The returned AP is the same object now held in the dictionary.
			return ap;
		} catch (PDFException e) {
			// Any PDFException is logged and gives null; entries already written by
			// saveToDictionary stay in place.
			DebugFlags.logException(e);
			return null;
		}
	}

	/**
	 * Writes the shared values into the dictionary; subclasses add the entries of their subtype.
	 */
	public void saveToDictionary(PdfDictionary dict) throws PDFException {
		// An existing Subtype is kept, so an annotation read from a file keeps its subtype even
		// when getSubtype differs.
		if (dict.getResolvedIgnoreCase("Subtype") == null)
			dict.put("Subtype", new PdfName(getSubtype()));
		// Rect goes back to PDF coordinates through pageHeight.
		dict.put("Rect", PdfConversions.toRectArray(rectangle, pageHeight));
		dict.put(AnnotationUtils.FLAGS_KEY, new PdfInteger(flags));
		dict.put("C", AnnotationUtils.colorToArray(color));
		// CA is written only below full opacity, e.g. alpha 128 gives about 0.502.
		if (Color.alpha(color) != 255)
			dict.put(AnnotationUtils.OPACITY_KEY, new PdfNumber(Color.alpha(color) / 255f));
		// BS is created when missing or not a dictionary, and width and style are always written,
		// so a file that used only Border gains a BS on save.
		PdfDictionary bs = getBorderDictionary(dict);
		bs.put(AnnotationUtils.BORDER_WIDTH_KEY, new PdfNumber(borderWidth));
		bs.put(AnnotationUtils.STYLE_KEY, new PdfName(String.valueOf(borderStyle)));
	}

	/**
	 * The normal appearance stream of the dictionary, or null.
	 */
	protected PdfDictionary getBaseAppearance() throws PDFException {
		// Null when AP is absent or its N entry is not a dictionary.
		PdfDictionary ap = (PdfDictionary) dictionary.getResolvedIgnoreCase(AnnotationUtils.APPEARANCE_KEY);
		PdfObject n = ap != null ? ap.getResolvedIgnoreCase("N") : null;
		return n instanceof PdfDictionary ? (PdfDictionary) n : null;
	}

	/**
	 * Draws the annotation, with the canvas origin at the top left of its rectangle.
	 */
	public void draw(Canvas canvas, boolean forPrinting) {
		// The base version only replays the recorded picture; nothing appears until one has been
		// recorded.
		if (getDrawingPicture() != null)
			canvas.drawPicture(getDrawingPicture());
	}

	@Override
	public void paint(Canvas canvas, boolean forPrinting) {
		// Hidden always wins; otherwise printing checks the Print bit and screen drawing checks
		// NoView, e.g. flags 36 print but do not show on screen.
		if (isHidden() || (forPrinting ? !isPrintable() : isNoView()))
			return;
		draw(canvas, forPrinting);
	}

	public Picture getDrawingPicture() {
		return drawingPicture;
	}

	/**
	 * Drops the recorded drawing, so that it is built again from the current values.
	 */
	public void invalidate() {
		drawingPicture = null;
	}

	public PdfDictionary getDictionary() {
		return dictionary;
	}

	public void setSubtype(String subtype) {
		// Written straight to the dictionary, so saveToDictionary keeps this value instead of
		// getSubtype.
		dictionary.put("Subtype", new PdfName(subtype));
	}

	public String getContents() {
		// Always null here; any Contents entry is not read by this class.
		return null;
	}

	/**
	 * The intent (IT entry) of the annotation, or null.
	 */
	public String getIntent() {
		// Read from the dictionary on every call, so it follows changes to IT; a resolve failure
		// gives null.
		try {
			PdfObject it = dictionary.getResolvedIgnoreCase("IT");
			return it != null ? it.stringValue() : null;
		} catch (PDFException e) {
			return null;
		}
	}

	/**
	 * True for the measuring intents, whose names end in Dimension.
	 */
	public boolean isIntentDimension() {
		String intent = getIntent();
		// E.g. LineDimension and PolygonDimension match; a null intent does not.
		return intent != null && intent.endsWith("Dimension");
	}

	public String getDisplayName() {
		return getSubtype();
	}

	public String getTypeName() {
		return getSubtype();
	}

	public String getLabel() {
		return getDisplayName();
	}

	@Override
	public RectF getRectangle() {
		// Returns the live object; changing it skips the Rect update and the drawing reset until
		// revalidateRectangle or another setter runs.
		return rectangle;
	}

	public void setRectangle(RectF rect) {
		// Only the values are taken, so the caller may reuse rect afterwards.
		updateRectangle(rect.left, rect.top, rect.right, rect.bottom);
	}

	/**
	 * Sets the rectangle from its top left corner and its size.
	 */
	public void setBounds(float x, float y, float width, float height) {
		// E.g. x 10, y 20, width 30, height 40 give left 10, top 20, right 40, bottom 60.
		updateRectangle(x, y, x + width, y + height);
	}

	private void updateRectangle(float left, float top, float right, float bottom) {
		rectangle.set(left, top, right, bottom);
		writeRectangle();
	}

	private void writeRectangle() {
		if (dictionary != null)
			dictionary.put("Rect", PdfConversions.toRectArray(rectangle, pageHeight));
		// Any change of geometry drops the recorded drawing, so it no longer shows the old shape.
		invalidate();
	}

	/**
	 * Brings the Rect entry in line with the rectangle. Subtypes whose rectangle follows their
	 * points compute it here from them.
	 */
	public void revalidateRectangle() {
		writeRectangle();
	}

	public void shiftRectangle(float dx, float dy) {
		// Moves in top-down units, so a positive dy moves the annotation down the page.
		rectangle.offset(dx, dy);
		writeRectangle();
	}

	/**
	 * Sets the height of the page; the rectangle keeps its top-down position and the Rect entry is
	 * written for the new height.
	 */
	public void setPageHeight(float pageHeight) {
		// Unlike writeRectangle this keeps the drawing, since the top-down rectangle itself does
		// not change.
		this.pageHeight = pageHeight;
		if (dictionary != null)
			dictionary.put("Rect", PdfConversions.toRectArray(rectangle, pageHeight));
	}

	public boolean containsPoint(float x, float y) {
		// Top-down coordinates; RectF.contains includes the left and top edges but not the right
		// and bottom ones.
		return getRectangle().contains(x, y);
	}

	public float width() {
		return rectangle.width();
	}

	public float height() {
		return rectangle.height();
	}

	/**
	 * Copies the shared values to another annotation.
	 */
	public void copyTo(BaseAnnotation target) {
		// Each value goes through the target's setters, so the target's dictionary is updated and
		// its drawing dropped as well.
		target.setColor(getColor());
		target.setBorderWidth(getBorderWidth());
		target.setBorderStyle(getBorderStyle());
		target.setFlags(flags);
		// The rectangle comes last and its Rect entry is written with the target's own page
		// height.
		target.setRectangle(new RectF(getRectangle()));
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
		// C and CA are rewritten together; at full opacity CA is removed, so an earlier
		// transparency does not stay in the file.
		dictionary.put("C", AnnotationUtils.colorToArray(color));
		if (Color.alpha(color) != 255)
			dictionary.put(AnnotationUtils.OPACITY_KEY, new PdfNumber(Color.alpha(color) / 255f));
		else
			dictionary.removeIgnoreCase(AnnotationUtils.OPACITY_KEY);
		invalidate();
	}

	/**
	 * Sets the opacity, 0 to 255, keeping the colour.
	 */
	public void setAlpha(int alpha) {
		// E.g. alpha 128 on opaque red keeps the red and makes setColor write CA of about 0.502.
		setColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
	}

	@Override
	public float getBorderWidth() {
		return borderWidth;
	}

	/**
	 * Sets the border width of the drawing only, leaving the dictionary as it is.
	 */
	public void applyBorderWidth(float width) {
		// initialize uses this for the Border array, so loading a file does not change its
		// dictionary.
		borderWidth = width;
		strokePaint.setStrokeWidth(width);
		invalidate();
	}

	public void setBorderWidth(float width) {
		applyBorderWidth(width);
		// The drawing changes first, then the width is written into BS, which is created when
		// missing.
		getBorderDictionary(dictionary).put(AnnotationUtils.BORDER_WIDTH_KEY, new PdfNumber(width));
	}

	@Override
	public char getBorderStyle() {
		return borderStyle;
	}

	public void setBorderStyle(char style) {
		borderStyle = style;
		// Stored as a one-letter name under STYLE_KEY in BS, which is created when missing.
		getBorderDictionary(dictionary).put(AnnotationUtils.STYLE_KEY, new PdfName(String.valueOf(style)));
		invalidate();
	}

	private static PdfDictionary getBorderDictionary(PdfDictionary dict) {
		PdfObject bs = null;
		try {
			// A resolve failure is logged and handled like a missing BS, so a new dictionary
			// replaces the entry.
			bs = dict.getResolvedIgnoreCase("BS");
		} catch (PDFException e) {
			DebugFlags.logException(e);
		}
		// A BS that is present but not a dictionary is replaced as well.
		if (!(bs instanceof PdfDictionary)) {
			bs = new PdfDictionary();
			dict.put("BS", bs);
		}
		return (PdfDictionary) bs;
	}

	public boolean hasBorder() {
		// A width of 0 or below means no border, which drawBorderColor then skips.
		return borderWidth > 0;
	}

	/**
	 * A copy of the border paint in the annotation colour, with the border's width and dashes.
	 */
	public Paint getBorderPaint() {
		// A copy, so the stroke style and colour set here leave strokePaint unchanged.
		Paint paint = new Paint(strokePaint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color);
		return paint;
	}

	/**
	 * Strokes the border along the inside of the rectangle in the given colour.
	 */
	protected void drawBorderColor(ContentWriter writer, int borderColor) {
		if (!hasBorder())
			return;
		PDFPaint paint = new PDFPaint();
		paint.setStrokeColor(borderColor);
		paint.setStrokeWidth(borderWidth);
		paint.setStyle(PDFPaint.Style.STROKE);
		// The box is inset by half the width so the stroke stays inside the rectangle, e.g. width
		// 2 on a 50 by 20 box starts at (1, 1) with size 48 by 18.
		writer.fillRect(paint, borderWidth / 2, borderWidth / 2, rectangle.width() - borderWidth, rectangle.height() - borderWidth);
	}

	/**
	 * True when the appearance characteristics name an icon for the widget.
	 */
	protected boolean hasImage() {
		try {
			PdfDictionary mk = (PdfDictionary) dictionary.getResolvedIgnoreCase("MK");
			// A resolve failure counts as having no icon.
			return mk != null && mk.getResolvedIgnoreCase("I") != null;
		} catch (PDFException e) {
			return false;
		}
	}

	public int getFlags() {
		return flags;
	}

	private void setFlags(int flags) {
		// Private: single bits change through setFlag, and all bits at once only through copyTo.
		this.flags = flags;
		dictionary.put(AnnotationUtils.FLAGS_KEY, new PdfInteger(flags));
		invalidate();
	}

	private void setFlag(int flag, boolean set) {
		// E.g. flags 4 with setHidden(true) give 6; setPrintable(false) then gives 2.
		setFlags(set ? flags | flag : flags & ~flag);
	}

	public boolean isInvisible() {
		return (flags & FLAG_INVISIBLE) != 0;
	}

	@Override
	public boolean isHidden() {
		return (flags & FLAG_HIDDEN) != 0;
	}

	public void setHidden(boolean hidden) {
		setFlag(FLAG_HIDDEN, hidden);
	}

	@Override
	public boolean isPrintable() {
		return (flags & FLAG_PRINT) != 0;
	}

	public void setPrintable(boolean printable) {
		setFlag(FLAG_PRINT, printable);
	}

	public boolean isNoZoom() {
		return (flags & FLAG_NO_ZOOM) != 0;
	}

	public void setNoZoom(boolean noZoom) {
		setFlag(FLAG_NO_ZOOM, noZoom);
	}

	public boolean isNoRotate() {
		return (flags & FLAG_NO_ROTATE) != 0;
	}

	public void setNoRotate(boolean noRotate) {
		setFlag(FLAG_NO_ROTATE, noRotate);
	}

	@Override
	public boolean isNoView() {
		return (flags & FLAG_NO_VIEW) != 0;
	}

	public void setNoView(boolean noView) {
		setFlag(FLAG_NO_VIEW, noView);
	}

	@Override
	public TriggerActions getTriggerActions() {
		return triggerActions;
	}

	@Override
	public void setTriggerActions(TriggerActions actions) {
		triggerActions = actions;
	}

	/**
	 * The actions of the A entry, or null when it has none.
	 */
	public List<Action> getActions(PDFPage page) throws PDFException {
		// A is looked up with exact case; the page only supplies destinations and layers, and
		// without one both are passed as null.
		PdfDictionary a = (PdfDictionary) dictionary.getResolved("A");
		if (a == null)
			return null;
		Vector<Action> actions = new Vector<Action>();
		Destinations dests = page != null ? page.getDocument().getDestinations() : null;
		OptionalContentManager layers = page != null ? page.getDocument().getLayerManager() : null;
		ActionUtil.collectActions(a, actions, dests, layers);
		// An A from which no actions are collected also gives null rather than an empty list; each
		// call returns a new list.
		return actions.size() > 0 ? new ArrayList<Action>(actions) : null;
	}

	public PopupAnnotation getPopup() {
		return popup;
	}

	public boolean hasPopup() {
		// Checks the dictionary entry, not the popup field, so the two can differ, e.g. for a
		// PopupAnnotation, which never fills popup.
		return dictionary != null && dictionary.containsIgnoreCase("Popup");
	}

	public PdfContainer getPopupObject() {
		try {
			// Null when the entry is missing or cannot be resolved.
			return (PdfContainer) dictionary.getResolvedIgnoreCase("Popup");
		} catch (PDFException e) {
			return null;
		}
	}

	/**
	 * Puts the annotation on the page: its coordinates are taken as top-down on a page of the given
	 * height, its appearance stream is built, and its dictionary is added to the page's Annots,
	 * followed by its pop-up's.
	 */
	public void addToPage(PDFPage page, float pageHeight) throws PDFException {
		// The page height comes first so that the Rect written while building the appearance uses
		// it.
		setPageHeight(pageHeight);
		onPageAttached(page);
		// Built for the screen, not for printing; a failure only logs, so the annotation is still
		// added without a new AP.
		fireAppearanceEvent(page.getDocument(), false);

		PdfDictionary pageDict = page.getPageDict();
		PdfArray annots = (PdfArray) pageDict.getResolvedIgnoreCase("Annots");
		// A page without Annots gets a new array.
		if (annots == null) {
			annots = new PdfArray();
			pageDict.put("Annots", annots);
		}
		// Appended without checking for an existing entry, so calling this twice adds the
		// annotation twice; its pop-up follows right after it.
		annots.add(PdfReference.create(pageDict, dictionary));
		// P is set only when the page dictionary already has a reference.
		if (pageDict.getReference() != null)
			dictionary.put("P", pageDict.getReference());
		if (popup != null) {
			annots.add(PdfReference.create(pageDict, popup.getDictionary()));
			// Parent is set only when the annotation's dictionary has a reference.
			if (dictionary.getReference() != null)
				popup.getDictionary().put("Parent", dictionary.getReference());
			popup.onPageAttached(page);
		}
	}

	/**
	 * Takes the annotation and its pop-up off the page they are on.
	 */
	public void removeFromPage() throws PDFException {
		// Needs a page from addToPage or onPageAttached; without one nothing is removed.
		if (page == null)
			return;
		PdfArray annots = (PdfArray) page.getPageDict().getResolvedIgnoreCase("Annots");
		// Walks backwards so removing an entry does not shift the entries still to be checked;
		// entries are compared by identity with the two dictionaries.
		for (int i = annots != null ? annots.size() - 1 : -1; i >= 0; i--) {
			PdfObject entry = annots.getObject(i);
			if (entry == dictionary || (popup != null && entry == popup.getDictionary()))
				annots.remove(i);
		}
		// P is dropped, but the pop-up's Parent entry stays.
		dictionary.removeIgnoreCase("P");
		onPageAttached(null);
		if (popup != null)
			popup.onPageAttached(null);
	}

	public PDFPage getPage() {
		return page;
	}

	/**
	 * Called by the page the annotation is put on, or with null when it is taken off.
	 */
	public void onPageAttached(PDFPage page) {
		this.page = page;
	}

	public int getObjectNumber() {
		// -1 when there is no dictionary or it has no reference yet.
		return dictionary != null && dictionary.getReference() != null ? dictionary.getReference().getObjectNumber() : -1;
	}

	public int getGeneration() {
		// -1 under the same conditions as getObjectNumber.
		return dictionary != null && dictionary.getReference() != null ? dictionary.getReference().getGeneration() : -1;
	}
}
