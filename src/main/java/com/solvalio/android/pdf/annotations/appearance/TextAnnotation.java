package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Text;
import com.solvalio.android.pdf.annotations.support.AnnotationIcon;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

public class TextAnnotation extends ContentAnnotation implements Text {

	/*
	 * Name of the icon, default Note.
	 */
	private String iconName = "Note";

	/*
	 * Whether the popup is shown.
	 */
	private boolean popupVisible = false;

	/*
	 * Whether the popup is initially open.
	 */
	private boolean initialOpen;

	private String state;
	private String stateModel;

	private AnnotationIcon icon;

	/**
	 * Creates a new TextAnnotation
	 * 
	 * @param p
	 *            page height
	 */
	public TextAnnotation(float p) {
		super(p);
		// Yellow by default.
		setColor( Color.YELLOW );
		setNoZoom( true );
		setNoRotate( true );
		icon = AnnotationIcon.DEFAULT_ICON;
		// Passing the current rectangle back through setRectangle lets the base class settle
		// bounds after the icon is chosen.
		setRectangle(rectangle);
	}

	@Override
	public void draw(Canvas canvas, boolean forPrinting) {
		if (getDrawingPicture() != null && !isInvisible()) {
			canvas.drawPicture(getDrawingPicture());
		}
	}

	/**
	 * Sets the position of the upper left corner of the icon.
	 */
	public void setPosition(float x, float y) {
		// The rectangle is sized to the icon plus margin, so only the upper-left position comes
		// from the caller.
		super.setRectangle(new RectF(x, y, x + getIconWidth(), y + getIconHeight()));
	}

	@Override
	protected DebugNode toProperties() throws PDFException {
		DebugNode node = new DebugNode("text");

		return node;
	}

	/**
	 * Creates a new TextAnnotation
	 * 
	 * @param inComment
	 *            the text contents
	 * @param inInitialOpen
	 *            true if this note is initially shown open and false if it is initially shown closed
	 * @param inIconName
	 *            name of the icon
	 */
	public TextAnnotation(String inComment, boolean inInitialOpen, String inIconName) {
		super(0);
		setContents(inComment);
		setInitialOpen(inInitialOpen);
		setIconName(inIconName);
		// Yellow by default.
		setColor( Color.YELLOW );
		setNoZoom( true );
		setNoRotate( true );
		icon = AnnotationIcon.DEFAULT_ICON;
		setRectangle(rectangle);
	}

	/**
	 * Copies the state, including the initial open flag, into another text annotation.
	 */
	@Override
	public void copyTo(BaseAnnotation newAnnot) {
		super.copyTo(newAnnot);
		((TextAnnotation) newAnnot).setInitialOpen(isInitialOpen());
	}

	@Override
	public void parseDictionary(PdfDictionary dictionary, ResourceContext resourceContext, PageResources resources,
			Destinations dests, float height) throws PDFException {

		initialOpen = NumberParser.toBoolean(dictionary.getResolvedIgnoreCase("Open"), false);
		// A missing Name falls back to Note, matching the field default.
		iconName = dictionary.getResolvedIgnoreCase("Name") != null ? dictionary.getResolvedIgnoreCase("Name").stringValue() : "Note";

		PdfObject oStateModel = dictionary.getResolvedIgnoreCase("StateModel");
		if (oStateModel != null)
			stateModel = oStateModel.stringValue();

		PdfObject oState = dictionary.getResolvedIgnoreCase("State");

		if (oState != null)
			state = oState.stringValue();

		super.parseDictionary(dictionary, resourceContext, resources, dests, height);

		if (dictionary.getResolvedIgnoreCase("AP") == null) {
			// Without an appearance stream the bounds become icon-sized, keeping the parsed
			// top-left corner.
			super.setBounds(rectangle.left, rectangle.top, getIconWidth(), getIconHeight());
		}
	}

	public void setPopupVisible(boolean flag) {
		popupVisible = flag;
	}

	@Override
	public void render(ContentWriter writer, PdfStrokeStyle context) {
		// The path is built against the rectangle height so its coordinates are flipped the same
		// way as the page.
		PDFPath path = new PDFPath(getRectangle().height());
		// draw outline
		path.moveTo(1, 1);
		path.lineTo(17, 1);
		path.lineTo(17, 15);
		path.lineTo(12, 20);
		path.lineTo(1, 20);
		path.lineTo(1, 1);

		PDFPath path1 = new PDFPath(getRectangle().height());
		// write the outline
		path1.moveTo(1, 1);
		path1.lineTo(17, 1);
		path1.lineTo(17, 15);
		path1.lineTo(12, 20);
		path1.lineTo(1, 20);
		path1.lineTo(1, 1);

		// draw lines
		path1.moveTo(4, 5);
		path1.lineTo(13, 5);

		path1.moveTo(4, 9);
		path1.lineTo(13, 9);

		path1.moveTo(4, 13);
		path1.lineTo(10, 13);

		// draw "folds"
		path1.moveTo(17, 15);
		path1.lineTo(12, 15);
		path1.lineTo(12, 20);

		PDFPaint paint = new PDFPaint();
		paint.setFillColor(getColor());
		// The stroke is black but keeps the fill colour's alpha, so a translucent note gets a
		// border equally translucent.
		paint.setStrokeColor(Color.argb(Color.alpha(getColor()), 0, 0, 0));
		paint.setStyle(PDFPaint.Style.FILL);
		writer.writeWithPaint(path.getBytes(), paint);

		paint.setStyle(PDFPaint.Style.STROKE);
		writer.writeWithPaint(path1.getBytes(), paint);
	}

	protected static void writeSubtype(DebugNode node, PdfDictionary dictionary) {
		dictionary.put("Subtype", new PdfName("Text"));
	}

	@Override
	public Picture getDrawingPicture() {
		// The picture is recorded once and cached; later colour or size changes are not reflected
		// until drawingPicture is cleared.
		if (drawingPicture == null) {

			drawingPicture = new Picture();
			if (icon != null) {
				Canvas picCanvas = drawingPicture.beginRecording((int) getRectangle().width(), (int) getRectangle().height());
				icon.draw(picCanvas, 0, 0, getColor(), Color.BLACK, false);
			}

			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	@Override
	public String getIconName() {
		return iconName;
	}

	@Override
	public String getState() {
		return state;
	}

	@Override
	public String getStateModel() {
		return stateModel;
	}

	@Override
	public String getSubtype() {
		return "Text";
	}

	public BaseAnnotation copyText() {
		TextAnnotation newTa = new TextAnnotation(null, false, "Note");
		copyTo(newTa);
		return newTa;
	}

	@Override
	public boolean isInitialOpen() {
		return initialOpen;
	}

	@Override
	public boolean isPrintable() {
		return false;
	}

	public boolean isPopupVisible() {
		return popupVisible;
	}

	public float getIconWidth() {
		// Icon size plus 2 units of margin, matching the bounds set while parsing.
		return icon.getWidth() + 2;
	}

	public void refreshIcon() {
	}

	public float getIconHeight() {
		return icon.getHeight() + 2;
	}

	@Override
	public String getDisplayName() {
		return "Text";
	}

	/**
	 * Sets the name of the icon
	 */
	@Override
	public void setIconName(String val) {
		iconName = val;

		if (dictionary != null) {
			if (val != null) {
				dictionary.put("Name", new PdfName(val));
			} else {
				dictionary.removeIgnoreCase("Name");
			}
		}
	}

	/**
	 * Sets whether the pop-up window should be initially open or closed
	 */
	@Override
	public void setInitialOpen(boolean open) {
		initialOpen = open;

		if (dictionary != null)
			dictionary.put("Open", new PdfBoolean(open));
	}

	/**
	 * Stores the annotation state; null removes it.
	 * 
	 * @param aState
	 *            The state to store in the annotation
	 */
	@Override
	public void setState(String aState) {
		// Unlike the other setters there is no null check on the dictionary, so this needs one to
		// exist.
		if (aState != null) {
			dictionary.put("State", new PdfString(aState));
		} else {
			dictionary.removeIgnoreCase("State");
		}

		state = aState;
	}

	/**
	 * Stores the annotation state model; null removes it.
	 * 
	 * @param aStateModel
	 *            The state model to apply to the annotation
	 */
	@Override
	public void setStateModel(String aStateModel) {
		if (aStateModel != null) {
			dictionary.put("StateModel", new PdfString(aStateModel));
		} else {
			dictionary.removeIgnoreCase("StateModel");
		}

		stateModel = aStateModel;
	}
}
