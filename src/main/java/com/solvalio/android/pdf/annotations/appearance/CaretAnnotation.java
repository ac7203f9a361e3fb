package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Caret;
import com.solvalio.android.pdf.annotations.support.AnnotationIcon;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

/**
 * A caret annotation displays a symbol to indicate the location in text where something should be inserted.
 * <p>
 * The width and height given to setRectangle are replaced by the size of the caret icon.
 */
public class CaretAnnotation extends ContentAnnotation implements Caret {

	/**
	 * Intent of the caret, empty if not set.
	 */
	private String intent = "";

	/**
	 * Caret width, also selects the icon style.
	 */
	protected int width;

	/**
	 * Creates a new CaretAnnotation
	 * 
	 * @param p
	 *            page height
	 * @param intentstring
	 *            the intent
	 * @param width
	 *            the caret width
	 */
	public CaretAnnotation(float p, String intentstring, int width) {
		super(p);
		this.width = width;
		setBorderWidth(1);
		setIntent(intentstring);
	}

	@Override
	public void draw(Canvas canvas, boolean forPrinting) {
		if (getDrawingPicture() != null) {
			canvas.drawPicture(getDrawingPicture());
		} else {
			Paint paint = new Paint();
			// Without a recorded picture the icon is drawn at the canvas origin with a black
			// outline.
			getCaretStyle().drawWithPaint(canvas, 0, 0, getColor(), Color.BLACK, false, paint);
		}
	}

	/**
	 * Creates a new CaretAnnotation
	 * 
	 * @param contents
	 *            the text contents
	 * @param intentstring
	 *            the intent
	 * @param width
	 *            the caret width
	 */

	public CaretAnnotation(String contents, String intentstring, int width) {
		super(0);
		this.width = width;
		setBorderWidth(1);
		setContents(contents);
		setIntent(intentstring);
	}

	/**
	 * Draws the caret at the given offset.
	 * 
	 * @param canvas
	 *            a drawing target
	 * @param x
	 *            where to start
	 * @param y
	 *            where to start
	 */
	protected void drawAt(Canvas canvas, boolean forPrinting, int x, int y) {
		if (getDrawingPicture() != null) {
			canvas.drawPicture(getDrawingPicture());
		} else {
			Paint paint = new Paint();
			getCaretStyle().drawWithPaint(canvas, x, y, getColor(), Color.BLACK, false, paint);
		}
	}

	@Override
	public void render(ContentWriter writer, PdfStrokeStyle context) {
	}

	protected static void writeSubtype(DebugNode node, PdfDictionary dictionary) {
		dictionary.put("Subtype", new PdfName("Caret"));
	}

	private AnnotationIcon getCaretStyle() {

		return AnnotationIcon.createScaled(width);
	}

	@Override
	protected void parseDictionary(PdfDictionary dictionary, ResourceContext resourceContext, PageResources resources,
			Destinations dests, float pageHeight) throws PDFException {
		// The stored rectangle width is reused as the caret width, which also picks the icon
		// style.
		width = (int) rectangle.width();

		if (getDrawingPicture() == null) {
			AnnotationIcon caretStyle = getCaretStyle();
			// Without an appearance picture, the bounds are reset to the icon size plus one unit
			// of margin on each side, keeping the parsed top-left corner.
			super.setBounds(rectangle.left, rectangle.top, caretStyle.getWidth() + 2, caretStyle.getHeight() + 2);
		}

		super.parseDictionary(dictionary, resourceContext, resources, dests, pageHeight);
	}

	@Override
	protected DebugNode toProperties() throws PDFException {
		DebugNode node = new DebugNode("caret");

		return node;
	}

	@Override
	public Picture getDrawingPicture() {
		return drawingPicture;
	}

	@Override
	public String getIntent() {
		return intent;
	}

	@Override
	public String getSubtype() {
		return "Caret";
	}

	@Override
	public int getWidth() {
		return width;
	}

	/*
	 * Sets the intent; empty values are ignored.
	 */
	public void setIntent(String intentstring) {
		// An empty or null intent leaves both the dictionary and the previous value untouched, so
		// the intent stays "" until a real value is given.
		if (dictionary != null && !NumberParser.isEmpty((Object) intentstring)) {
			dictionary.put("IT", new PdfName(intentstring));
			intent = intentstring;
		}
	}

	@Override
	public String getDisplayName() {
		return "Insert text";
	}

	public BaseAnnotation copyCaret() {
		// An empty intent is passed so setIntent ignores it; copyTo then carries over the
		// remaining state.
		CaretAnnotation newSS = new CaretAnnotation(getContents(), "", getWidth());
		copyTo(newSS);
		return newSS;
	}

	@Override
	public PopupAnnotation getPopup() {
		if( popup == null && dictionary != null && dictionary.getReference() != null && !NumberParser.isEmpty( (Object) dictionary.getReference().toString() ) ) {
			getIntent().equals("Replace");
		}
		return popup;
	}

	public void refreshCaret() {
	}

	@Override
	public void setRectangle(RectF rect) {
		AnnotationIcon caretStyle = getCaretStyle();
		// Only the top-left of the rectangle is kept; its size always comes from the icon, without
		// the 2-unit margin used when parsing.
		super.setBounds(rect.left, rect.top, caretStyle.getWidth(), caretStyle.getHeight());
	}

	@Override
	public void setWidth(int inWidth) {
		width = inWidth;
		// Reapplying the current rectangle resizes it to the icon chosen by the new width.
		setRectangle(rectangle);
	}

}
