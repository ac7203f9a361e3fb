/*
 * Edits and reads one page dictionary of a PDFDocument. For writing, canvasWriter appends a
 * content stream after the page's content. useExtGState and useFont add resources once and cache
 * their names, while addImage stores a new image on every call. addSignatureField links a widget
 * to both the page and the document's form. For reading, content streams are joined and fed to a
 * text renderer for search, or to a path handler for pictures and bitmaps. PDF space with y up,
 * display space from the crop box corner and annotation space from the media box top are converted
 * by pdfToDisplay and pageToDisplay.
 */
package com.solvalio.android.pdfProcess;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.WidgetSignature;
import com.solvalio.android.pdf.annotations.appearance.Annotation2;
import com.solvalio.android.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.android.pdf.columns.Item;
import com.solvalio.android.pdf.columns.ShapeBuilder;
import com.solvalio.android.pdf.columns.TextSelectionImpl;
import com.solvalio.android.pdf.content.ContentCanvas;
import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdf.content.PathContentHandler;
import com.solvalio.android.pdf.content.TextRenderer;
import com.solvalio.android.pdf.form.acroform.BaseFormField;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.output.PdfConversions;
import com.solvalio.android.pdf.output.PeekableInput;
import com.solvalio.android.pdf.output.TransformResult;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfViewer.model.PageNode;
import com.solvalio.android.pdfViewer.model.ResourceContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

/**
 * A page of a {@link PDFDocument}. Sizes are in points. The display area is the crop box; it is
 * addressed top-down, from its upper-left corner, without the page rotation. Annotations are
 * addressed top-down from the top of the media box.
 */
public class PDFPage extends PageNode {

	private final PDFDocument document;
	private final int pageIndex;

	/** Names of the graphics states made by useExtGState, by their settings. */
	private final Hashtable<String, String> extGStates = new Hashtable<String, String>();
	/** Names of the fonts added for drawText, by base font. */
	private final Hashtable<String, String> fonts = new Hashtable<String, String>();
	/**
	 * Set by the first canvasWriter call, so the page's content present then is wrapped in q and Q
	 * only once.
	 */
	private boolean contentsWrapped;
	/** The annotations of the page, read on first use. */
	private Vector<Annotation> annotations;

	protected PDFPage(PDFDocument document, PdfDictionary pageDict, PageNode parent, int pageIndex) throws PDFException {
		super(pageDict, parent, pageDict);
		this.document = document;
		this.pageIndex = pageIndex;
		// A page without a media box gets US Letter, the default of PDF readers.
		if (getMediaBox() == null)
			setMediaBox(new RectF(0, 0, 612, 792));
		// A missing crop box takes the whole media box, so getDisplayY then returns 0 and the
		// display area is the full page.
		if (getCropBox() == null)
			setCropBox(getMediaBox());
	}

	public PDFDocument getDocument() {
		return document;
	}

	/**
	 * The zero-based index of the page in its document, -1 for content that is no page.
	 */
	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * The clockwise rotation of the page when shown: 0, 90, 180 or 270.
	 */
	public int getPageRotation() {
		// The double modulo maps any integer, negative ones too, into 0..359; for example -90
		// gives ((-90 % 360) + 360) % 360 = 270. A value that is not a multiple of 90 passes
		// through as it is.
		return ((getRotate() % 360) + 360) % 360;
	}

	public void setPageRotation(int rotation) {
		// Both the node's value and the dictionary entry are set, so reads and the saved file
		// agree; the rotation is stored as given, without normalizing.
		setRotate(rotation);
		getPageDict().put("Rotate", new PdfInteger(rotation));
	}

	public float getDisplayWidth() {
		return getCropBox().width();
	}

	public float getDisplayHeight() {
		return getCropBox().height();
	}

	/**
	 * The left edge of the display area, in the page's x coordinates, which annotations share.
	 */
	public int getDisplayX() {
		// The cast truncates toward zero, so a crop box whose left edge is at 36.5 gives 36.
		return (int) getCropBox().left;
	}

	/**
	 * How far the display area lies below the page's top edge.
	 */
	public int getDisplayY() {
		// RectF bottom is the larger y, which is the upper edge in PDF space, so a media box up to
		// 792 and a crop box up to 750 give 792 - 750 = 42.
		return (int) (getMediaBox().bottom - getCropBox().bottom);
	}

	public float getPaperWidth() {
		// Paper size is the display size; any part of the media box outside the crop box is not
		// counted.
		return getDisplayWidth();
	}

	public float getPaperHeight() {
		return getDisplayHeight();
	}

	/**
	 * The order in which form fields are visited: the page's Tabs entry (R, C or S), or null.
	 */
	public String getTabbingOrder() throws PDFException {
		PdfObject tabs = getPageDict().getResolvedIgnoreCase("Tabs");
		// A Tabs entry of another type, such as a string, is treated as absent.
		return tabs instanceof PdfName ? tabs.stringValue() : null;
	}

	/**
	 * A canvas that draws over the page's content, in display coordinates.
	 */
	public PDFCanvas createCanvas() throws PDFException {
		return new PDFCanvas(this, canvasWriter());
	}

	/**
	 * The stream a new canvas draws into: a new content stream of the page, drawn after the
	 * others. The page's own content is put between q and Q first, so a transformation it leaves
	 * behind does not move the new drawing.
	 */
	protected ContentWriter canvasWriter() throws PDFException {
		PdfDictionary page = getPageDict();
		RectF crop = getCropBox();
		// The writer gets a translate by the crop height; it is combined with the origin matrix
		// below to place display coordinates.
		Matrix flip = new Matrix();
		flip.setTranslate(0, crop.height());
		ContentWriter writer = new ContentWriter(flip, this);
		// RectF top is the smaller y, so this moves the origin to the crop box's lower-left corner
		// in PDF space; a crop box at 0,0 writes no matrix.
		if (crop.left != 0 || crop.top != 0) {
			Matrix origin = new Matrix();
			origin.setTranslate(crop.left, crop.top);
			writer.writeMatrix(origin);
		}

		PdfArray contents = new PdfArray();
		// Both the raw entry and its resolved value are needed: a single stream keeps its original
		// reference, while the elements of an array are copied one by one into the new array.
		PdfObject old = page.getIgnoreCase("Contents");
		PdfObject resolved = page.getResolvedIgnoreCase("Contents");
		// With Contents as one stream S, the result is [q, S, Q, writer]. A second call finds an
		// array and copies it unchanged, giving [q, S, Q, writer, writer2]. A page without content
		// gets no q and Q at all.
		boolean wrap = !contentsWrapped && resolved != null;
		if (wrap)
			contents.add(PdfReference.create(page, operatorStream("q\n")));
		if (resolved instanceof PdfArray) {
			PdfArray array = (PdfArray) resolved;
			for (int i = 0; i < array.size(); i++)
				contents.add(array.get(i));
		} else if (old != null) {
			contents.add(old);
		}
		if (wrap)
			contents.add(PdfReference.create(page, operatorStream("Q\n")));
		// This is set even when nothing was wrapped, so a page that started empty never gets a q
		// and Q pair around the streams of earlier canvases.
		contentsWrapped = true;

		// The new array replaces Contents before the writer is added, so the writer's stream ends
		// up last and draws over everything before it.
		page.put("Contents", contents);
		contents.addIndirect(writer);
		return writer;
	}

	private static PDFStream operatorStream(String operators) {
		PDFStream stream = new PDFStream();
		stream.setData(operators.getBytes());
		return stream;
	}

	/**
	 * The name of a graphics state with the given stroke and fill alpha and, unless null, blend
	 * mode, added to the page's resources on first use.
	 */
	public String useExtGState(float strokeAlpha, float fillAlpha, String blendMode) throws PDFException {
		// The key joins the string forms of both alphas and the blend mode, with null written as
		// "null". So "0.5 1.0 null" and "0.5 1.0 Multiply" name different states, while equal
		// settings reuse one object.
		String key = strokeAlpha + " " + fillAlpha + " " + blendMode;
		String name = extGStates.get(key);
		if (name == null) {
			PdfDictionary gs = new PdfDictionary();
			gs.put("Type", new PdfName("ExtGState"));
			gs.put("CA", new PdfNumber(strokeAlpha));
			gs.put("ca", new PdfNumber(fillAlpha));
			if (blendMode != null)
				gs.put("BM", new PdfName(blendMode));
			// The state goes into the page's resources as an indirect object, and the returned
			// name is cached under its settings for later calls.
			name = getResources().rewriteExtGState(getPageDict(), PdfReference.create(getPageDict(), gs));
			extGStates.put(key, name);
		}
		return name;
	}

	/**
	 * The resource name of the font, added to the page's resources on first use.
	 */
	protected String useFont(PDFFont font) throws PDFException {
		// The cache is keyed by base font alone, so two fonts that differ only in size share one
		// resource, whose dictionary holds no size.
		String name = fonts.get(font.getBaseFont());
		if (name == null) {
			name = getResources().rewriteFont(getPageDict(), PdfReference.create(getPageDict(), font.createFontDictionary()));
			fonts.put(font.getBaseFont(), name);
		}
		return name;
	}

	/**
	 * Stores the bitmap as an image XObject of the page's resources and returns its name. Pixels
	 * that are not opaque are kept through a soft mask.
	 */
	protected String addImage(Bitmap bitmap, ImageParam param) throws PDFException {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// All pixels are held at once as ints; a 2000 x 2000 bitmap needs 4,000,000 entries before
		// the RGB or alpha copies.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		byte[] alpha = null;
		// The first pixel whose alpha is below 255 triggers copying every alpha value. A fully
		// opaque bitmap leaves alpha null and gets no soft mask.
		for (int i = 0; i < pixels.length; i++) {
			if (Color.alpha(pixels[i]) != 255) {
				alpha = new byte[pixels.length];
				for (int j = 0; j < pixels.length; j++)
					alpha[j] = (byte) Color.alpha(pixels[j]);
				break;
			}
		}

		PDFStream image = imageStream(width, height, "DeviceRGB");
		// The JPEG quality is the parameter's quality times 100, rounded, so 0.85 gives 85. The
		// JPEG bytes come from Bitmap.compress rather than from the pixel array, and any alpha
		// found above is still stored separately.
		if (param.getCompression() == ImageParam.COMPRESSION_JPEG) {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, Math.round(param.getQuality() * 100), jpeg);
			image.setFilteredData(jpeg.toByteArray(), "DCTDecode");
		} else {
			// This branch writes three bytes per pixel in R, G, B order, drops alpha, and deflates
			// the result for FlateDecode.
			byte[] rgb = new byte[pixels.length * 3];
			for (int i = 0; i < pixels.length; i++) {
				rgb[3 * i] = (byte) Color.red(pixels[i]);
				rgb[3 * i + 1] = (byte) Color.green(pixels[i]);
				rgb[3 * i + 2] = (byte) Color.blue(pixels[i]);
			}
			image.setFilteredData(deflate(rgb), "FlateDecode");
		}
		if (alpha != null) {
			// The mask has the image's size, with one gray byte per pixel: 0 is fully transparent
			// and 255 is opaque.
			PDFStream mask = imageStream(width, height, "DeviceGray");
			mask.setFilteredData(deflate(alpha), "FlateDecode");
			image.put("SMask", PdfReference.create(getPageDict(), mask));
		}
		return getResources().rewriteImage(getPageDict(), PdfReference.create(getPageDict(), image));
	}

	private static PDFStream imageStream(int width, int height, String colorSpace) {
		PDFStream image = new PDFStream();
		image.put("Type", new PdfName("XObject"));
		image.put("Subtype", new PdfName("Image"));
		image.put("Width", new PdfInteger(width));
		image.put("Height", new PdfInteger(height));
		image.put("ColorSpace", new PdfName(colorSpace));
		// Eight bits per component matches the single byte per channel written for both the RGB
		// data and the gray data.
		image.put("BitsPerComponent", new PdfInteger(8));
		return image;
	}

	private static byte[] deflate(byte[] data) throws PDFException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DeflaterOutputStream out = new DeflaterOutputStream(bytes);
			out.write(data);
			// close finishes the deflate stream and writes its last block; reading the bytes
			// before close would give truncated data.
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new PDFException(e.getMessage(), e);
		}
	}

	/**
	 * Adds an unsigned signature field of the given name whose widget covers rect, a rectangle
	 * of the display area. On a rotated page the field is turned with the page, so what is drawn
	 * into it stands upright when the page is shown.
	 */
	public void addSignatureField(String name, RectF rect) throws PDFException {
		PdfDictionary page = getPageDict();
		// With a crop box of 0,0,612,792 and a rect from 100,50 to 300,120, the widget's Rect
		// becomes 100,672 to 300,742. Taking min and max also accepts a rect whose corners are
		// swapped.
		RectF crop = getCropBox();
		// crop.bottom is the top edge in PDF space, where y grows upward
		RectF pdfRect = new RectF(crop.left + Math.min(rect.left, rect.right), crop.bottom - Math.max(rect.top, rect.bottom),
				crop.left + Math.max(rect.left, rect.right), crop.bottom - Math.min(rect.top, rect.bottom));

		PdfDictionary field = new PdfDictionary();
		field.put("Type", new PdfName("Annot"));
		field.put("Subtype", new PdfName("Widget"));
		field.put("FT", new PdfName("Sig"));
		field.put("T", new PdfString(name));
		// printable
		field.put("F", new PdfInteger(4));
		field.put("Rect", PdfConversions.toRectArray(pdfRect));
		// MK R gives the widget's rotation so its appearance turns with the page; a page at 0 gets
		// no MK entry.
		if (getPageRotation() != 0) {
			PdfDictionary mk = new PdfDictionary();
			mk.put("R", new PdfInteger(getPageRotation()));
			field.put("MK", mk);
		}
		PdfReference fieldRef = PdfReference.create(page, field);
		field.put("P", page.getReference());

		// Annots must be an array or absent; when it is absent, a new direct array is put on the
		// page.
		PdfArray annots = (PdfArray) page.getResolvedIgnoreCase("Annots");
		if (annots == null) {
			annots = new PdfArray();
			page.put("Annots", annots);
		}
		annots.add(fieldRef);

		// The same reference goes into the page's Annots and the form's Fields, so one dictionary
		// is both widget and field. AcroForm and Fields are created when missing.
		PdfDictionary catalog = document.getCatalog();
		PdfDictionary acroForm = (PdfDictionary) catalog.getResolvedIgnoreCase("AcroForm");
		if (acroForm == null) {
			acroForm = new PdfDictionary();
			catalog.put("AcroForm", acroForm);
		}
		PdfArray fields = (PdfArray) acroForm.getResolvedIgnoreCase("Fields");
		if (fields == null) {
			fields = new PdfArray();
			acroForm.put("Fields", fields);
		}
		fields.add(fieldRef);
		document.addSignatureField(fieldRef);
		// findWidget returns null unless a field of the document's form has this reference. The
		// cached list is extended only when it was already read, since a first read later finds
		// the entry in Annots anyway.
		Annotation2 widget = findWidget(field);
		if (annotations != null && widget != null)
			annotations.add(widget);
	}

	/**
	 * Puts the widgets of the document's form that the page holds on the page.
	 */
	void attachWidgets() throws PDFException {
		PdfObject annots = getPageDict().getResolvedIgnoreCase("Annots");
		// The instanceof test sits in the loop condition, so a missing or non-array Annots ends
		// the loop at once. Only findWidget's side effect is wanted: it attaches each found widget
		// to this page.
		for (int i = 0; annots instanceof PdfArray && i < ((PdfArray) annots).size(); i++) {
			PdfObject entry = ((PdfArray) annots).getObject(i);
			if (entry instanceof PdfDictionary && isWidget((PdfDictionary) entry))
				findWidget((PdfDictionary) entry);
		}
	}

	private static boolean isWidget(PdfDictionary annot) throws PDFException {
		PdfObject subtype = annot.getResolvedIgnoreCase("Subtype");
		// The Subtype value is compared case-sensitively, although the key is looked up ignoring
		// case.
		return subtype != null && "Widget".equals(subtype.stringValue());
	}

	/**
	 * The annotations of the page in the order of its Annots array; form field widgets are the
	 * ones of the document's form. The list is read once: whoever puts an annotation on the page
	 * or takes one off adds it to the list or removes it.
	 */
	public Vector<Annotation> getAnnotations() throws PDFException {
		if (annotations == null) {
			Vector<Annotation> list = new Vector<Annotation>();
			PdfObject annots = getPageDict().getResolvedIgnoreCase("Annots");
			if (annots instanceof PdfArray) {
				PdfArray array = (PdfArray) annots;
				// One ResourceContext is shared by all the non-widget annotations built during
				// this read.
				ResourceContext context = new ResourceContext(document.getLayerManager());
				for (int i = 0; i < array.size(); i++) {
					PdfObject entry = array.getObject(i);
					if (!(entry instanceof PdfDictionary))
						continue;
					PdfDictionary dict = (PdfDictionary) entry;
					// Widgets are taken from the form, so the page and the form share one object.
					// A widget that no field owns is dropped, not built as a plain annotation.
					if (isWidget(dict)) {
						Annotation2 widget = findWidget(dict);
						if (widget != null)
							list.add(widget);
						continue;
					}
					try {
						BaseAnnotation annotation = BaseAnnotation.createAnnotation(dict, context, getResources(),
								document.getDestinations(), getMediaBox().bottom);
						if (annotation != null) {
							annotation.onPageAttached(this);
							list.add(annotation);
						}
					} catch (PDFException e) {
						// an annotation that cannot be read is left out; the others stay
						DebugFlags.handleException(e);
					}
				}
			}
			annotations = list;
		}
		return annotations;
	}

	/**
	 * The widget of the document's form that the dictionary holds, put on this page when first
	 * found; null when no field of the form has it.
	 */
	private Annotation2 findWidget(PdfDictionary dict) {
		// A direct dictionary has no reference, so the loop does not run and null is returned.
		// Otherwise each field is searched for a widget with the same object number and
		// generation.
		PdfReference ref = dict.getReference();
		Vector fields = document.getAcroForm().getFieldList();
		for (int i = 0; ref != null && fields != null && i < fields.size(); i++) {
			Annotation2 widget = BaseFormField.findWidget((BaseFormField) fields.get(i), ref.getObjectNumber(),
					ref.getGeneration());
			if (widget != null) {
				// the widget turns its rectangle top-down on each call, so only once
				if (widget.getPage() == null) {
					// This passes the same upper edge of the media box that getAnnotations gives
					// to other annotations, so widgets and annotations share one coordinate
					// system.
					widget.setPageHeight(getMediaBox().bottom);
					widget.onPageAttached(this);
				}
				return widget;
			}
		}
		return null;
	}

	/**
	 * The uppermost visible annotation at the point, in annotation coordinates, that takes a tap:
	 * the widget of a read-only field does not, unless it is a signature's; null when there is
	 * none.
	 */
	public Annotation intersectsAnnot(float x, float y) throws PDFException {
		Vector<Annotation> list = getAnnotations();
		// The walk goes backward because getBitmap paints the list in order, later entries on top;
		// the first hit is therefore the uppermost.
		for (int i = list.size() - 1; i >= 0; i--) {
			Annotation annotation = list.get(i);
			// Widgets of read-only fields are passed over so the tap reaches what lies under them.
			// Signature widgets, and widgets without a field, still take the tap.
			if (annotation instanceof Annotation2 && !(annotation instanceof WidgetSignature)
					&& ((Annotation2) annotation).getField() != null && ((Annotation2) annotation).getField().isReadOnly())
				continue;
			// The point must be in annotation coordinates, which convPoint gives for a point of
			// the shown page.
			if (!annotation.isHidden() && annotation.getRectangle().contains(x, y))
				return annotation;
		}
		return null;
	}

	/**
	 * Turns a point of the page as it is shown, that is turned by the page rotation, into
	 * annotation coordinates.
	 */
	public PointF convPoint(float x, float y) {
		Matrix inverse = new Matrix();
		// Inverting undoes the page turn and then the display offset. If the matrix cannot be
		// inverted, Android leaves inverse as the identity, so the point comes back unchanged.
		pageToDisplay().invert(inverse);
		float[] point = { x, y };
		inverse.mapPoints(point);
		return new PointF(point[0], point[1]);
	}

	/**
	 * Maps annotation coordinates onto the page as it is shown.
	 */
	private Matrix pageToDisplay() {
		Matrix m = new Matrix(NumberParser.getPageTransform(getPageRotation(), getCropBox().width(),
				getCropBox().height()).matrix);
		// preTranslate makes the offset apply first: annotation coordinates, which start at the
		// media box top, move to the crop box corner before the page turn.
		m.preTranslate(-getDisplayX(), -getDisplayY());
		return m;
	}

	/**
	 * Maps PDF coordinates onto the display area.
	 */
	private Matrix pdfToDisplay() {
		RectF crop = getCropBox();
		Matrix display = new Matrix();
		display.setScale(1, -1);
		// The scale flips y, then the translate puts the crop box's left edge at x 0 and its top
		// edge at y 0. For example, with a crop box of 0,0,612,792, the point 100,700 maps to
		// 100,92.
		display.postTranslate(-crop.left, crop.bottom);
		return display;
	}

	/**
	 * The content streams of the page, decoded and joined.
	 */
	private byte[] getContentBytes() throws PDFException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PdfObject contents = getPageDict().getResolvedIgnoreCase("Contents");
		if (contents instanceof PdfArray) {
			PdfArray array = (PdfArray) contents;
			for (int i = 0; i < array.size(); i++)
				appendContent(bytes, array.getObject(i));
		} else {
			appendContent(bytes, contents);
		}
		return bytes.toByteArray();
	}

	private static void appendContent(ByteArrayOutputStream bytes, PdfObject stream) throws PDFException {
		// Array entries that are not streams, and a missing Contents, add no bytes, so a page
		// without content yields an empty array.
		if (stream instanceof PDFStream) {
			byte[] data = ((PDFStream) stream).getContent();
			bytes.write(data, 0, data.length);
			// streams of one page split between operators, never inside one
			bytes.write('\n');
		}
	}

	/**
	 * The text of the page arranged in lines and columns, with positions in the display area.
	 */
	TextSelectionImpl getTextSelection() throws PDFException {
		// The renderer gets pdfToDisplay, so text runs come out in display coordinates, with y
		// growing downward from the crop box top.
		TextRenderer renderer = new TextRenderer(getResources(), new ResourceContext(document.getLayerManager()),
				pdfToDisplay());
		renderer.processStream(new PeekableInput(getContentBytes()));
		Vector<ShapeBuilder> runs = renderer.getTextRuns();
		Collections.sort(runs);
		runs = ShapeBuilder.mergeRuns(runs, true);

		// The same y-flip matrix is given to every Item and to the selection, so all of them share
		// one transform.
		Matrix up = new Matrix();
		up.setScale(1, -1);
		List<Item> items = new ArrayList<Item>();
		for (ShapeBuilder run : runs)
			items.add(new Item(run, up));
		TextSelectionImpl selection = new TextSelectionImpl(items, getPageIndex());
		selection.setTransform(up);
		return selection;
	}

	/**
	 * Where the text occurs on the page, ignoring case; none when the page's text cannot be read.
	 */
	public Vector<TextPosition> findTextOccurrences(String text) {
		try {
			return getTextSelection().findText(text, false, false);
		} catch (PDFException e) {
			// A read failure is reported through DebugFlags and yields an empty vector, so callers
			// never get null.
			DebugFlags.handleException(e);
			return new Vector<TextPosition>();
		}
	}

	/**
	 * The content of the page recorded as it is shown, turned by the page rotation, one unit a
	 * point.
	 */
	public ContentCanvas getIPicture() throws PDFException {
		RectF crop = getCropBox();
		TransformResult turn = NumberParser.getPageTransform(getPageRotation(), crop.width(), crop.height());
		Matrix matrix = new Matrix(turn.matrix);
		// preConcat makes pdfToDisplay apply first and the page turn second. The canvas takes the
		// absolute size of the turned box, because the turn can give negative components.
		matrix.preConcat(pdfToDisplay());
		return drawContent(matrix, Math.abs(turn.size.x), Math.abs(turn.size.y));
	}

	/**
	 * Records the content of the page, mapped by the matrix from PDF coordinates, on a canvas of
	 * the given size.
	 */
	private ContentCanvas drawContent(Matrix matrix, float width, float height) throws PDFException {
		// The size is rounded to whole units; a crop width of 612.4 gives 612.
		ContentCanvas content = new ContentCanvas(Math.round(width), Math.round(height));
		content.concat(matrix);
		// Every Exception type is caught, so a runtime fault in the handler also returns the
		// partly drawn canvas instead of failing the call.
		try {
			new PathContentHandler(getResources(), new ResourceContext(document.getLayerManager()), content)
					.processStream(new PeekableInput(getContentBytes()));
		} catch (Exception e) {
			// a broken content stream keeps what was drawn before the fault
			PDFErrorHandling.addError(e, "Error in page content: ");
		}
		return content;
	}

	/**
	 * The display area drawn on white into a bitmap of the given size, with the annotations over
	 * the content, as they are shown, when withAnnotations is set.
	 */
	public Bitmap getBitmap(int width, int height, boolean withAnnotations) throws PDFException {
		RectF crop = getCropBox();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		// The crop box is fitted into the bitmap, and each axis may scale differently; a 612 x 792
		// crop drawn into 306 x 396 scales by 0.5 both ways.
		canvas.scale(width / crop.width(), height / crop.height());

		// The content is recorded at crop size in display coordinates and replayed under the scale
		// set above.
		drawContent(pdfToDisplay(), crop.width(), crop.height()).draw(canvas);

		if (withAnnotations) {
			// Annotation coordinates start at the media box, so shifting by the display offset
			// lays them over the crop box. Annotations are painted in list order, so later ones
			// land on top.
			canvas.translate(-getDisplayX(), -getDisplayY());
			for (Annotation annotation : getAnnotations()) {
				// Saving and restoring the canvas keeps each annotation's translate, and any state
				// its paint leaves behind, from affecting the next one.
				int saved = canvas.save();
				canvas.translate(annotation.getRectangle().left, annotation.getRectangle().top);
				annotation.paint(canvas, false);
				canvas.restoreToCount(saved);
			}
		}
		return bitmap;
	}
}
