/*
 * Free text annotation whose font, size and text colour are kept in three fields that mirror the
 * DA string of the annotation dictionary. The DA is parsed into the fields when a dictionary is
 * read, and every setter writes it back through writeDefaultAppearance. The same box, border-inset
 * and baseline arithmetic serves two outputs: getDrawingPicture records an Android Picture for the
 * screen, and render writes PDF content through a ContentWriter. Both outputs measure text with
 * createTextPaint, so line spacing agrees between them.
 */
package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.android.xml.DebugNode;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Free text annotation: its contents are drawn as lines of text inside a box with an optional
 * background (the interior colour) and border. The font, size and text colour are kept in the DA
 * entry. Font names are the standard ones in lower case: helvetica, courier and times-roman.
 */
public class LinearAnnotation extends LineEndedShapeAnnotation {
	/**
	 * Gap in each direction between the box edge, after the border width, and the text;
	 * TypewriterAnnotation repeats this 2 in its own size sum.
	 */
	private static final float PADDING = 2;

	/**
	 * Defaults give the DA "/Helv 12 Tf 0.0 0.0 0.0 rg" once a constructor calls
	 * writeDefaultAppearance.
	 */
	private String fontName = "helvetica";

	private int fontSize = 12;

	private int textColor = Color.BLACK;

	/**
	 * Both constructors write the DA at once, so a new annotation carries one even before any
	 * setter is called.
	 */
	public LinearAnnotation(float pageHeight) {
		super(pageHeight);
		writeDefaultAppearance();
	}

	public LinearAnnotation(String contents) {
		super(contents);
		writeDefaultAppearance();
	}

	/**
	 * Reads font, size and colour from the DA entry, for example "/Cour 10 Tf 0 0 1 rg".
	 */
	@Override
	protected void parseDictionary(PdfDictionary dict, ResourceContext resources, PageResources pageResources,
			Destinations destinations, float pageHeight) throws PDFException {
		// Only a string DA is read; any other value leaves the three fields at their defaults or
		// setter values.
		PdfObject da = dict.getResolvedIgnoreCase("DA");
		if (da instanceof PdfString) {
			// Every token is pushed here after it is examined, operators included, so each
			// operator reads its operands counted from the end.
			Vector<String> operands = new Vector<String>();
			StringTokenizer st = new StringTokenizer(((PdfString) da).getText(), " \t\r\n");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				try {
					// Trace for "/Cour 10 Tf 0 0 1 rg": at Tf the operands are [/Cour, 10], which
					// gives courier at size 10.
					if (token.equals("Tf") && operands.size() >= 2) {
						// substring(1) drops the leading slash of the resource name.
						fontName = toFontName(operands.get(operands.size() - 2).substring(1));
						// A fractional size is rounded, so 9.6 becomes 10.
						fontSize = Math.round(Float.parseFloat(operands.get(operands.size() - 1)));
					} else if (token.equals("rg") && operands.size() >= 3) {
						// Continuing the trace, at rg the operands end in 0 0 1, which gives red
						// 0, green 0 and blue 255. Later Tf or colour operators overwrite earlier
						// ones.
						textColor = Color.rgb(component(operands, 3), component(operands, 2), component(operands, 1));
					} else if (token.equals("g") && operands.size() >= 1) {
						int gray = component(operands, 1);
						textColor = Color.rgb(gray, gray, gray);
					}
				} catch (NumberFormatException e) {
					// a malformed operator keeps the values read so far
				}
				// The operator token is also added, so an operator directly after another sees
				// that operator as its last operand and fails the number parse, which the catch
				// ignores.
				operands.add(token);
			}
		}
		super.parseDictionary(dict, resources, pageResources, destinations, pageHeight);
	}

	private static int component(Vector<String> operands, int fromEnd) {
		// Maps a 0..1 PDF component to 0..255 by rounding, so 0.5 gives 128.
		return Math.round(Float.parseFloat(operands.get(operands.size() - fromEnd)) * 255);
	}

	private static String toFontName(String resourceName) {
		// Matches by prefix, so both Cour and Courier give courier; any unknown name falls back to
		// helvetica.
		if (resourceName.startsWith("Cour"))
			return "courier";
		if (resourceName.startsWith("TiRo") || resourceName.startsWith("Times"))
			return "times-roman";
		return "helvetica";
	}

	private String getResourceName() {
		// Inverse of toFontName; the same name keys the font resource that render adds.
		return fontName.equals("courier") ? "Cour" : fontName.equals("times-roman") ? "TiRo" : "Helv";
	}

	private String getBaseFont() {
		return fontName.equals("courier") ? "Courier" : fontName.equals("times-roman") ? "Times-Roman" : "Helvetica";
	}

	private void writeDefaultAppearance() {
		// The components are float divisions, so black is written as "0.0 0.0 0.0". The alpha of
		// textColor is not written.
		String da = "/" + getResourceName() + " " + fontSize + " Tf " + Color.red(textColor) / 255f + " "
				+ Color.green(textColor) / 255f + " " + Color.blue(textColor) / 255f + " rg";
		dictionary.put("DA", new PdfString(da));
		invalidate();
	}

	public String getFontName() {
		return fontName;
	}

	/**
	 * Sets the font by its display name: Courier, Times New Roman, or Helvetica for any other.
	 */
	public void setFont(String name) {
		// A null or unknown name gives helvetica, because the equals calls are made on the
		// literals.
		fontName = "Courier".equals(name) ? "courier" : "Times New Roman".equals(name) ? "times-roman" : "helvetica";
		writeDefaultAppearance();
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int size) {
		fontSize = size;
		writeDefaultAppearance();
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int color) {
		textColor = color;
		writeDefaultAppearance();
	}

	public void setIntent(String intent) {
		dictionary.put("IT", new PdfName(intent));
	}

	public void setLineWidth(float width) {
		// Line width and border width are one value here.
		setBorderWidth(width);
	}

	public int getBorderColor() {
		return getColor();
	}

	/**
	 * The text box, relative to the top left of the rectangle.
	 */
	RectF defaultRect() {
		return new RectF(0, 0, rectangle.width(), rectangle.height());
	}

	/**
	 * The lines of the text, split at line breaks; none for null text.
	 */
	protected Vector<String> splitLines(String text) {
		Vector<String> lines = new Vector<String>();
		if (text != null) {
			// The -1 limit keeps trailing empty strings, so "a\n" gives two lines, "a" and an
			// empty one, and "" gives one empty line. CRLF is listed first so it counts as a
			// single break.
			for (String line : text.split("\r\n|\r|\n", -1))
				lines.add(line);
		}
		return lines;
	}

	/**
	 * A paint for the text in the annotation's font, size and colour.
	 */
	protected Paint createTextPaint() {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(textColor);
		paint.setTextSize(fontSize);
		// The three font names map to Android's generic families, so screen glyphs can differ from
		// the Type1 font that render names.
		Typeface family = fontName.equals("courier") ? Typeface.MONOSPACE
				: fontName.equals("times-roman") ? Typeface.SERIF : Typeface.SANS_SERIF;
		paint.setTypeface(family);
		return paint;
	}

	protected void drawBackground(Canvas canvas) {
		if (hasInternalColor()) {
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(getInternalColor());
			canvas.drawRect(getTextRectOrDefaultBox(), paint);
		}
	}

	protected void drawBorder(Canvas canvas) {
		if (hasBorder()) {
			Paint paint = getBorderPaint();
			paint.setColor(getBorderColor());
			RectF box = new RectF(getTextRectOrDefaultBox());
			// A stroke is centred on its path, so insetting by half the width keeps the whole
			// border inside the box; width 2 insets 1.
			box.inset(getBorderWidth() / 2, getBorderWidth() / 2);
			canvas.drawRect(box, paint);
		}
	}

	private RectF getTextRectOrDefaultBox() {
		RectF box = defaultRect();
		// Falls back to the full rectangle only when defaultRect returns null.
		return box != null ? box : new RectF(0, 0, rectangle.width(), rectangle.height());
	}

	protected void drawText(Canvas canvas) {
		Paint paint = createTextPaint();
		RectF box = getTextRectOrDefaultBox();
		float lineHeight = paint.getFontSpacing();
		// ascent() is negative, so subtracting it moves down to the first baseline. With border 1
		// and ascent -11 the baseline is top + 2 + 1 + 11 = 14, and each later line adds the font
		// spacing.
		float y = box.top + PADDING + getBorderWidth() - paint.ascent();
		for (String line : splitLines(getContents())) {
			canvas.drawText(line, box.left + PADDING + getBorderWidth(), y, paint);
			y += lineHeight;
		}
	}

	@Override
	public Picture getDrawingPicture() {
		if (drawingPicture == null) {
			drawingPicture = new Picture();
			// The recorded size is rounded up so a fractional rectangle is not cropped.
			// Background, border and text are drawn in that order, so text lies on top.
			Canvas c = drawingPicture.beginRecording((int) Math.ceil(rectangle.width()), (int) Math.ceil(rectangle.height()));
			drawBackground(c);
			drawBorder(c);
			drawText(c);
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	/**
	 * Writes the background, the border and the text lines, with the font as a resource of the
	 * appearance stream.
	 */
	@Override
	public void render(ContentWriter writer, PdfStrokeStyle style) throws PDFException {
		RectF box = getTextRectOrDefaultBox();
		if (hasInternalColor()) {
			PDFPaint fill = new PDFPaint();
			fill.setFillColor(getInternalColor());
			fill.setStyle(PDFPaint.Style.FILL);
			writer.fillRect(fill, box.left, box.top, box.width(), box.height());
		}
		if (hasBorder()) {
			PDFPaint stroke = new PDFPaint();
			stroke.setStrokeColor(getBorderColor());
			stroke.setStrokeWidth(getBorderWidth());
			stroke.setStyle(PDFPaint.Style.STROKE);
			float half = getBorderWidth() / 2;
			// The stroke rectangle shrinks by the full width. A 100 by 50 box with border 2 gives
			// a rectangle at (1, 1) of 98 by 48.
			writer.fillRect(stroke, box.left + half, box.top + half, box.width() - getBorderWidth(), box.height() - getBorderWidth());
		}

		PdfDictionary font = new PdfDictionary();
		font.put("Type", new PdfName("Font"));
		font.put("Subtype", new PdfName("Type1"));
		font.put("BaseFont", new PdfName(getBaseFont()));
		font.put("Encoding", new PdfName("WinAnsiEncoding"));
		// An existing Resources and Font dictionary on the writer is reused, and only a missing
		// one is created, so fonts added before are kept.
		PdfDictionary resources = (PdfDictionary) writer.getResolvedIgnoreCase("Resources");
		if (resources == null) {
			resources = new PdfDictionary();
			writer.put("Resources", resources);
		}
		PdfDictionary fonts = (PdfDictionary) resources.getResolvedIgnoreCase("Font");
		if (fonts == null) {
			fonts = new PdfDictionary();
			resources.put("Font", fonts);
		}
		// Keyed by the same name that getResourceName puts in the DA, for example Helv for
		// Helvetica.
		fonts.put(getResourceName(), font);

		Paint paint = createTextPaint();
		// Same baseline arithmetic as drawText, with Android font metrics, so the written lines
		// are spaced like the screen drawing.
		float y = box.top + PADDING + getBorderWidth() - paint.ascent();
		for (String line : splitLines(getContents())) {
			Matrix m = new Matrix();
			// The baseline is passed negated as the y translation.
			m.setTranslate(box.left + PADDING + getBorderWidth(), -y);
			writer.showText(line, textColor, m, getResourceName(), fontSize);
			y += paint.getFontSpacing();
		}
	}

	@Override
	protected DebugNode toProperties() throws PDFException {
		DebugNode props = new DebugNode("freetext");
		PdfObject da = dictionary.getResolvedIgnoreCase("DA");
		if (da != null)
			props.put("defaultappearance", (Object) da.stringValue());
		return props;
	}

	@Override
	public String getSubtype() {
		return "FreeText";
	}

	@Override
	public String getDisplayName() {
		return "Free Text";
	}
}
