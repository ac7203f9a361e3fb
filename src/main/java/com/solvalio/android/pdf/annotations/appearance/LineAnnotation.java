/*
 * Models a PDF line annotation and keeps two views of it in step: endpoints in Android
 * coordinates, and the PDF dictionary entries L, LE, LL, LLE, Cap and IT. Each setter changes the
 * fields, then calls updatePdfCoordinates, which writes L with y flipped against pageHeight, and
 * revalidateRectangle. revalidateRectangle rebuilds the Android path through buildDrawPath to get
 * padded bounds; that call also stores the shifted endpoints and the tail and head ending paths.
 * getDrawingPicture records that Android path into a cached Picture for display. render writes a
 * separate path, relative to the rectangle, through ContentWriter. For the dimension intent, every
 * rebuild also resets the contents to the formatted measured length.
 */
package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.common.PaintFactory;
import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Line;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;
import com.solvalio.android.pdfViewer.render.GraphicsState;
import com.solvalio.android.pdfViewer.fonts.FontInfo;
import com.solvalio.android.pdfViewer.fonts.FontFactory;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.android.pdfViewer.model.TextState;

/**
 * Basic Line annotations
 */
public class LineAnnotation extends LineEndedShapeAnnotation implements Line {

	/**
	 * Intent as passed to applyIntent; may be null, and unrecognised values are kept as they are.
	 */
	private String intent;
	/**
	 * Shared, unmodified text state, used only to measure caption width with the default font.
	 */
	private static final TextState textMeasureOptions = new TextState();
	private static final Paint defaultPaint = PaintFactory.createPaint(1.0f);
	private static final Matrix identityMatrix = new Matrix();
	static {
		identityMatrix.setScale(1f, 1f);
	}
	/**
	 * Endpoints in Android page coordinates with y pointing down; the PDF L array stores
	 * pageHeight minus each y.
	 */
	private float x1, x2, y1, y2;
	private float arrowLength = 0f;
	private float arrowWidth = 0f;
	/**
	 * Both intent flags are set only by applyIntent, and at most one of them is true.
	 */
	private boolean intentArrow;
	private boolean intentDimension;
	private boolean caption;
	
	// the adjusted x1, y1, x2, y2 are parameter that offset the the actual x1,y1,x2,y2 if an arrow length is used
	// these are different, because the drawing uses the arrow length, but the measurements ignore it.
	private float adjustedX1, adjustedY1, adjustedX2, adjustedY2;
	
	/**
	 * Delegates with a border width of 0.
	 */
	public LineAnnotation(String content, float x1, float y1, float x2, float y2, String intent) {
		this(content, x1, y1, x2, y2, intent, 0);
	}

	public void setEndPoint(float x2, float y2) {
		// Returns early when nothing changed, which skips the costly path rebuild.
		if (x2 == this.x2 && y2 == this.y2)
			return;
		
		this.x2 = x2;
		this.y2 = y2;
		updatePdfCoordinates();
		
		revalidateRectangle(); // for rectangle
	}
	
	public void setArrowLength(float length){
		// The sign of the length chooses which side of the line the drawn line is shifted to, so a
		// negative value is meaningful.
		arrowLength = length;
		updateArrowDimensions();
		revalidateRectangle();
	}
	
	@Override
	public String getTypeName() {
		// Dimension is tested first, but applyIntent never sets both flags, so the order does not
		// change the result.
		return isIntentDimension() ? "Distance" : isIntentArrow() ? "Arrow" : "Line";
	}
	
	/**
	 * Creates a new line appearance where start point is at x1, y1 and end point is at x2, y2
	 * 
	 * @param contents
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 */
	public LineAnnotation(String contents, float x1, float y1, float x2, float y2, String intent, float width) {
		// applyIntent below calls dictionary.put without a null check, so the dictionary must
		// exist once this superclass constructor returns.
		super(width);
		this.contents = contents;
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
		updatePdfCoordinates();
		
		// Must run before revalidateRectangle, because the dimension intent sets the arrow sizes
		// that change the drawn path and bounds.
		applyIntent(intent);

		revalidateRectangle();
	}

	@Override
	public String getSubtype() {
		return "Line";
	}

	/**
	 * Draw the Line caption in PDF, which is really a pathway definition, not a block like in Android
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @param path
	 */
	private void appendCaptionedLine(float x1, float y1, float x2, float y2, PDFPath path) {
		// Midpoint of the line; diff is half the caption gap, measured along the line, and stays
		// zero without a caption, so both segments meet and the line looks unbroken.
		PointF c = new PointF((x1 + x2) / 2f, (y1 + y2) / 2f);
		PointF diff = new PointF();
		
		if (caption && getContents() != null) {
			FontInfo font = FontFactory.defaultFont();
			// Half the caption text width plus a margin of 2.
			float width = (float) (font.getStringWidth(getContents().toCharArray(), textMeasureOptions) / 2.0 + 2.0);
			if (x1 != x2) {
				float m = (y2 - y1) / (x2 - x1);
				// Scales the slope direction to length L = width + border: dx = L / sqrt(m² + 1).
				// For L = 10 and m = 0.75, dx = 8 and dy = 6, and the vector's length is 10.
				diff.x = (float) Math.sqrt(Math.pow(width + getBorderWidth(), 2) / (Math.pow(m, 2) + 1));
				// The square root is never negative, so the sign of x2 - x1 turns the vector
				// toward the end point.
				diff.x *= signOf(x2 - x1);
				diff.y = m * diff.x;
			} else {
				diff.x = 0;
				diff.y = (width + getBorderWidth()) * signOf(y2 - y1);
			}
		}
		
		// Two subpaths: start to the near edge of the gap, then the far edge of the gap to the
		// end.
		path.moveTo(x1, y1);
		path.lineTo(c.x - diff.x, c.y - diff.y);
		path.moveTo(c.x + diff.x, c.y + diff.y);
		path.lineTo(x2, y2);
	}

	/**
	 * Builds the line as two segments, leaving a gap in the middle for the caption.
	 */
	private Path createCaptionedLine(float x1, float y1, float x2, float y2) {
		PointF c = new PointF((x1 + x2) / 2f, (y1 + y2) / 2f);
		PointF diff = new PointF();
		
		if (caption && getContents() != null) {
			FontInfo font = FontFactory.defaultFont();
			float width = (float) (font.getStringWidth(getContents().toCharArray(), textMeasureOptions) / 2.0 + 2.0);
			if (x1 != x2) {
				float m = (y2 - y1) / (x2 - x1);
				diff.x = (float) Math.sqrt(Math.pow(width + getBorderWidth(), 2) / (Math.pow(m, 2) + 1));
				diff.x *= signOf(x2 - x1);
				diff.y = m * diff.x;
			} else {
				diff.x = 0;
				diff.y = (width + getBorderWidth()) * signOf(y2 - y1);
			}
		}
		
		Path path = new Path();
		path.moveTo(x1, y1);
		path.lineTo(c.x - diff.x, c.y - diff.y);
		path.moveTo(c.x + diff.x, c.y + diff.y);
		path.lineTo(x2, y2);
		return path;
	}
		
	/**
	 * Point-to-segment distance. If the point projects before the start, it is the distance to the
	 * start. Otherwise the vector is re-measured from the end, and u becomes the squared
	 * projection length, or 0 past the end. Segment (0,0)-(10,0), point (5,3): u = 50²/100 = 25,
	 * and d2 = 25 + 9 - 25 = 9, giving 3.
	 */
	public double distanceToSegment(double x, double y) {
		float x1 = getX1(), y1 = getY1();
		float x2 = getX2(), y2 = getY2();
		
		float xx = x2 - x1, yy = y2 - y1;

		double px = x - x1, py = y - y1;
		double u;
		double d2;
		// A zero-length segment makes this dot product 0, so the result is the plain distance to
		// the start point.
		if ((px * xx + py * yy <= 0)) {
			u = 0;
		} else {
			// measure from the end point instead
			px = xx - px;
			py = yy - py;
			u = xx * px + yy * py;
			if (u <= 0)
				u = 0;
			else
				u = (u * u) / (xx * xx + yy * yy);
		}
		d2 = px * px + py * py - u;
		
		// Rounding can make d2 slightly negative, and sqrt of a negative gives NaN.
		if (d2 < 0)
			d2 = 0;
		return Math.sqrt(d2);
	}
	
	@Override
	protected DebugNode toProperties() throws PDFException {
		DebugNode properties = new DebugNode("line");
		
		// Reads the stored L array, so start and end are reported in PDF coordinates, not the
		// Android fields.
		PdfArray lineCoordinates = (PdfArray)dictionary.getResolvedIgnoreCase("L");
		properties.put("start", AnnotationUtils.DECIMAL_FORMAT.format(NumberParser.toDouble(lineCoordinates.getObject(0))) + ","
				+ AnnotationUtils.DECIMAL_FORMAT.format(NumberParser.toDouble(lineCoordinates.getObject(1))));
		properties.put("end", AnnotationUtils.DECIMAL_FORMAT.format(NumberParser.toDouble(lineCoordinates.getObject(2))) + ","
				+ AnnotationUtils.DECIMAL_FORMAT.format(NumberParser.toDouble(lineCoordinates.getObject(3))));
		properties.put("head", this.getStartStyleName());
		properties.put("tail", this.getEndStyleName());
		
		// Written as "no" first and overwritten when a caption is shown, so the key is always
		// present.
		properties.put("caption", "no");
		if (caption)
			properties.put("caption", "yes");
		
		// When neither intent flag is set, no IT entry is added.
		if(isIntentArrow()) {
			properties.put("IT", "LineArrow");
		}
		else if (isIntentDimension()) {
			properties.put("IT", "LineDimension");
		}
		
		return properties;
	}

	public void setPoints(float x1, float y1, float x2, float y2) {
		// The rebuild runs only if at least one coordinate differs.
		if (x1 != this.x1 || y1 != this.y1 || x2 != this.x2 || y2 != this.y2) {
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			updatePdfCoordinates();
			revalidateRectangle();
		}
	}

	public void moveBy(float dx, float dy) {
		float newX1 = getX1() + dx;
		float newX2 = getX2() + dx;
		setPoints(newX1, getY1() + dy, newX2, getY2() + dy);
	}

	@Override
	public void setPageHeight(float pageHeight) {
		// The flipped y values depend on the page height, so L is rebuilt whenever the height
		// changes.
		if (pageHeight != this.pageHeight) {
			super.setPageHeight(pageHeight);
			PdfArray coord = new PdfArray();
			coord.add(new PdfNumber(getX1()));
			coord.add(new PdfNumber(pageHeight - getY1()));
			coord.add(new PdfNumber(getX2()));
			coord.add(new PdfNumber(pageHeight - getY2()));
			dictionary.put("L", coord);
			// LL and LLE are written only when one is nonzero; otherwise any existing entries are
			// left as they are.
			if (getArrowLength() != 0 || getArrowWidth() != 0) {
				dictionary.put("LL", new PdfNumber(getArrowLength()));
				dictionary.put("LLE", new PdfNumber(getArrowWidth()));
			}
		}
	}
	
	/**
	 * Static support for reading a line annotation from XML into a dictionary.
	 * @param node
	 * @param dictionary
	 */
	protected static void writeProperties(DebugNode node, PdfDictionary dictionary) throws PDFException {
		dictionary.put("Subtype", new PdfName("Line"));
		// Points are stored as given, with no y flip. If either point is missing, the "rect" value
		// is parsed as a number list instead.
		PointF start = AnnotationUtils.parsePoint(node.getString("start"));
		PointF end = AnnotationUtils.parsePoint(node.getString("end"));
		if(start != null && end != null) {
			PdfArray lineCoordinates = new PdfArray();
			lineCoordinates.add(new PdfNumber(start.x));
			lineCoordinates.add(new PdfNumber(start.y));
			lineCoordinates.add(new PdfNumber(end.x));
			lineCoordinates.add(new PdfNumber(end.y));
			dictionary.put("L", lineCoordinates);
		}
		else {
			dictionary.put("L", AnnotationUtils.parseDashArray(node.getString("rect")));
		}
		
		String head = node.getString("head");
		String tail = node.getString("tail");
		
		// LE always gets two names when either style is given; the missing side becomes "None".
		if(head != null || tail != null) {
			PdfArray lineEndings = new PdfArray();
			if(head != null) {
				lineEndings.add(new PdfName(head));
			}
			else {
				lineEndings.add(new PdfName("None"));
			}
			
			if(tail != null) {
				lineEndings.add(new PdfName(tail));
			}
			else {
				lineEndings.add(new PdfName("None"));
			}
			
			dictionary.put("LE", lineEndings);
		}

		String intent = node.getString("IT");
		PdfName pdfintent;
		// Only the two known intents are copied; any other IT value is dropped.
		if(NumberParser.equalsIgnoreCase2(intent, "LineArrow")) {
			pdfintent = new PdfName("LineArrow");
			dictionary.put("IT", pdfintent);
		}
		else if (NumberParser.equalsIgnoreCase2(intent, "LineDimension")) {
			pdfintent = new PdfName("LineDimension");
			dictionary.put("IT", pdfintent);
		}
		
		// add the caption property
		try {
			// Any failure while reading the caption is logged, and Cap is then left out.
			boolean prop = node.getBoolean("caption", "yes", "no", false);
			dictionary.put("Cap", new PdfBoolean(prop));

		} catch (Throwable e) {
			DebugFlags.logError(e);
		}

	}
	
	/**
	 * The draw method on contentsWriter will draw the distance, arrow, and line.
	 * 
	 * @param contentsWriter
	 * @param strokeStyle
	 */
	@Override
	public void render(ContentWriter contentsWriter, PdfStrokeStyle strokeStyle) {
				
		// The stroke uses the rectangle-relative path; line endings are then filled separately
		// with the interior colour.
		PDFPaint paint = createPaint();
		
		PDFPath path = buildShapePath();
		if (hasBorder()) {
			paint.setStyle(PDFPaint.Style.STROKE);
			contentsWriter.writeWithPaint(path.getBytes(), paint);
		}
		
		if (hasInternalColor()) {
			paint.setFillColor(getInternalColor());
			paint.setStyle(PDFPaint.Style.FILL);
			
			// Recomputes the shifted endpoints here, because buildShapePath returns only the path.
			float x1 = this.x1;
			float x2 = this.x2;
			float y1 = this.y1;
			float y2 = this.y2;
			x1 -= getRectangle().left;
			x2 -= getRectangle().left;
			y1 -= getRectangle().top;
			y2 -= getRectangle().top;
			
			// The endings follow the stroked line, which is shifted by the arrow length.
			if(arrowLength != 0) {
				// (sin θ, -cos θ) is the unit normal for the line angle θ. For a horizontal line,
				// θ = 0, so the offset is (0, -arrowLength) and y decreases by the arrow length.
				float radian = computeAngle(x1, y1, x2, y2);
				x1 += arrowLength * Math.sin(radian);
				y1 -= arrowLength * Math.cos(radian);
				x2 += arrowLength * Math.sin(radian);
				y2 -= arrowLength * Math.cos(radian);
			}
			
			// tailType is the start ending and headType the end ending. Styles 0 and 4 get no
			// fill.
			if (this.tailType!=0 && this.tailType!=4) {
				PDFPath tailPath = new PDFPath(getRectangle().height());
				addStartLineEnding(this.tailType, x1, x2, y1, y2, tailPath);
				contentsWriter.writeWithPaint(tailPath.getBytes(), paint);
			}
			
			if (this.headType!=0 && this.headType!=4) {
				PDFPath headPath = new PDFPath(getRectangle().height());
				addEndLineEnding(this.headType, x1, x2, y1, y2, headPath);
				contentsWriter.writeWithPaint(headPath.getBytes(), paint);
			}
		}
	}	
	
	/**
	 * Checks if point (x, y) is within distance threshold of the line.
	 * 
	 * @param x
	 * @param y
	 */
	@Override
	public boolean containsPoint(float x, float y) {
		// A point hits only if it lies within 50 units of the segment and also inside the bounding
		// rectangle.
		final double threshold = 50;
	    if (distanceToSegment(x, y) < threshold && getRectangle().contains(x, y))
	      return true;
	    return false;
	}

	/**
	 * Copy over all line ending styles, and other line specific properties.
	 * @param newose
	 */
	@Override
	public void copyTo(BaseAnnotation newose) {
		super.copyTo(newose);
		// The cast throws ClassCastException unless the target is a LineAnnotation.
		LineAnnotation newlineae = (LineAnnotation)newose;
		newlineae.updateStartStyle(this.getLineStartStyle());
		newlineae.updateEndStyle(this.getLineEndStyle());
		newlineae.setCaption(this.getCaption());
	}

	/**
	 * @param rsrcCtxt
	 * @param dict
	 * @throws PDFException
	 */
	@Override
	protected void parseDictionary(PdfDictionary dict, ResourceContext rsrcCtxt, PageResources pageResources, Destinations destinations, float pageHeight) throws PDFException {
		PdfObject po =dict.getResolvedIgnoreCase("LE"); 
		
		if (po != null && po instanceof PdfArray) {
			// The first LE entry is the start (tail) style and the second is the end (head) style,
			// matching getStartStyleName and getEndStyleName.
			int[] set = parseLineEndings((PdfArray)po);
			tailType = set[0];
			headType = set[1];
		}

		po = dict.getResolvedIgnoreCase("LL");
		arrowLength = NumberParser.toFloat(po);
		
		po = dict.getResolvedIgnoreCase("LLE");
		arrowWidth = NumberParser.toFloat(po);
		
		po = dict.getResolvedIgnoreCase("Cap");
		// Cap defaults to false when it is absent.
		caption = NumberParser.toBool(po, false);	
		super.parseDictionary(dict, rsrcCtxt, pageResources, destinations, pageHeight);
		
		// Bounds are rebuilt last, because they depend on the endings, arrow sizes and caption
		// read above together with the data set by the superclass.
		revalidateRectangle();
	}
		
	/**
	 * Returns the angle of the vector from (x1,y1) to (x2,y2) in radians within [0, 2π), and 0 for
	 * a zero vector. For example, (1,-1) gives atan(-1) + 2π = 7π/4.
	 */
	private float computeAngle(float x1, float y1, float x2, float y2) {
		
		float rdx = x2 - x1;
		float rdy = y2 - y1;
		float radian = 0;
		if (rdx == 0d && rdy != 0d)
			radian = rdy > 0 ? (float)(Math.PI/2d) : (float)(Math.PI * 3d / 2d);
		else if (rdx != 0d && rdy == 0d)
			radian = rdx > 0 ? 0 : (float)Math.PI;
		else if (rdx != 0d && rdy != 0d) {
			double val = 0;
			if (rdx < 0) {
				val = Math.atan(rdy / rdx) + Math.PI;
			} else {
				if (rdy < 0)
					val = Math.atan(rdy / rdx) + Math.PI * 2;
				else
					val = Math.atan(rdy / rdx);
			}
			radian = (float)val;
		}
		
		return radian;
	}

	/**
	 * Draws the caption text at the middle of the line, rotated to follow it.
	 */
	private void drawCaption(Canvas canvas) {
		FontInfo font = FontFactory.defaultFont();
		float textWidth = (float) font.getStringWidth(getContents().toCharArray(), textMeasureOptions);
		float textHeight = font.getLineHeight();
		
		PointF center = new PointF((adjustedX1 + adjustedX2) / 2f - rectangle.left, (adjustedY1 + adjustedY2) / 2f - rectangle.top);
		PointF start = new PointF(adjustedX1 - rectangle.left, adjustedY1 - rectangle.top);
		
		PointF halfText = new PointF();
		if (center.x != start.x) {
			float m = (start.y - center.y) / (start.x - center.x);
			halfText.x = (float) Math.sqrt(Math.pow(textWidth / 2f, 2) / (Math.pow(m, 2) + 1));
			halfText.x *= signOf(start.x - center.x);
			halfText.y = m * halfText.x;
		} else {
			halfText.x = 0;
			halfText.y = textWidth / 2f * signOf(start.y - center.y);
		}
		
		PointF offset = new PointF();
		if (center.x != start.x) {
			float m = (start.y - center.y) / (start.x - center.x);
			offset.x = (float) Math.sqrt(Math.pow(textHeight / 3f, 2) / (Math.pow(m, 2) + 1));
			offset.x *= signOf(start.x - center.x);
			offset.y = m * offset.x;
		} else {
			offset.x = 0;
			offset.y = textHeight / 3f * signOf(start.y - center.y);
		}
		
		float angle = computeAngle(start.x, start.y, center.x, center.y);
		
		Matrix rotation = new Matrix();
		rotation.setRotate((float)Math.toDegrees(-Math.PI/2));
		float[] pts = {offset.x, offset.y};
		rotation.mapPoints(pts);
		PointF rotatedOffset = new PointF(pts[0], pts[1]);
		
		center.x += halfText.x;
		center.y += halfText.y;
		center.x += rotatedOffset.x;
		center.y += rotatedOffset.y;
		canvas.translate(center.x, center.y);
		canvas.rotate(angle);
		canvas.scale(1f, -1f);
		font.drawString(PdfString.toChars(font.encode(getContents(), false)), canvas, new GraphicsState(true), null);
	}

	/**
	 * Sets the contents to the measured distance between the two points as a formatted string
	 */
	private void updateContents() {
		// Uses the unshifted endpoints. For example, (0,0) to (30,40) gives markerSize 50, and
		// with scale 2 the shown value is 100.
		PointF p1 = new PointF(x1, y1);
		PointF p2 = new PointF(x2, y2);
		markerSize = PaintFactory.distance(p1, p2);
		float userdist = markerSize * scale;
		
		setContents(formatMeasurement(userdist, getDValues()));
	}

	private void updatePdfCoordinates() {
		// Does nothing before a dictionary exists; callers that run earlier rely on a later call
		// to write L.
		if (dictionary == null) 
			return;
		
		try {
			PdfArray coord = (PdfArray)dictionary.getResolvedIgnoreCase("L");
			// A missing or short L is replaced. An existing one is updated in place, so other
			// holders of that array see the new values. For example, y = 100 on a page 792 high is
			// stored as 692.
			if (coord == null || coord.size() < 4) {
				coord = new PdfArray();
				coord.add(new PdfNumber(x1));
				coord.add(new PdfNumber(pageHeight - y1));
				coord.add(new PdfNumber(x2));
				coord.add(new PdfNumber(pageHeight - y2));

				dictionary.put("L", coord);
			} else {
				coord.set(0, new PdfNumber(x1));
				coord.set(1, new PdfNumber(pageHeight - y1));
				coord.set(2, new PdfNumber(x2));
				coord.set(3, new PdfNumber(pageHeight - y2));
			}
		} catch (PDFException e) {
			DebugFlags.logError(e);
		}
	}
	
	/**
	 * Builds the PDF path of the line and its line endings, relative to the annotation rectangle.
	 * @return
	 */
	private PDFPath buildShapePath() {
		float x1 = this.x1, x2 = this.x2, y1 = this.y1, y2 = this.y2;
		// Makes the points relative to the rectangle's top-left, as the PDF appearance path needs.
		x1 -= getRectangle().left;
		x2 -= getRectangle().left;
		y1 -= getRectangle().top;
		y2 -= getRectangle().top;
	
		PDFPath path = new PDFPath(getRectangle().height());
		
		// A zero-length line returns an empty path before the adjusted fields are updated, so they
		// keep their previous values.
		if(x1 == x2 && y1 == y2) {
			return path;
		}

		if(arrowLength != 0) {
			float radian = computeAngle(x1, y1, x2, y2);
			x1 += arrowLength * Math.sin(radian);
			y1 -= arrowLength * Math.cos(radian);
			x2 += arrowLength * Math.sin(radian);
			y2 -= arrowLength * Math.cos(radian);
		}
		adjustedX1 = x1;
		adjustedY1 = y1;
		adjustedX2 = x2;
		adjustedY2 = y2;
		
		appendCaptionedLine(x1, y1, x2, y2, path);
		// Clears the cached Android ending paths; this method does not assign them again.
		tailPath = null;		headPath = null;

		if(this.headType != 0 || tailType != 0) 
			addLineEndings(this.tailType, this.headType, x1, x2, y1, y2, path);

		return path;
	}


	/**
	 * Builds the on-screen path in absolute page coordinates. As a side effect it sets the
	 * adjusted endpoints and the tailPath and headPath fields that getDrawingPicture fills later.
	 */
	private Path buildDrawPath() {
		float x1 = this.x1, x2 = this.x2, y1 = this.y1, y2 = this.y2;
		
		Path path = new Path();
		
		if(x1 == x2 && y1 == y2) {
			return path;
		}
		
		if(arrowLength != 0) {
			float radian = computeAngle(x1, y1, x2, y2);
			x1 += arrowLength * Math.sin(radian);
			y1 -= arrowLength * Math.cos(radian);
			x2 += arrowLength * Math.sin(radian);
			y2 -= arrowLength * Math.cos(radian);
		}
		
		adjustedX1 = x1;
		adjustedY1 = y1;
		adjustedX2 = x2;
		adjustedY2 = y2;
		
		Path cap = createCaptionedLine(x1, y1, x2, y2);
		path.addPath(cap);
		tailPath = null;		headPath = null;

		if (this.headType != 0 || tailType != 0) {
			// Index 0 of the result is the start ending and index 1 the end ending; either may be
			// null.
			Path[] paths = createLineEndingPaths(this.tailType, this.headType, x1, x2, y1, y2);
			tailPath = paths[0];
			headPath = paths[1];
			if(tailPath != null)
				path.addPath(tailPath);
			if(headPath != null)
				path.addPath(headPath);
		}

		// Arrow segments are added when either dimension is nonzero, even if the line itself was
		// not shifted.
		if(arrowLength != 0 || arrowWidth != 0) {
			Path arrow = createArrowPath(x1, y1, x2, y2, arrowLength, arrowWidth);
			path.addPath(arrow);
		}
		
		
		return path;
	}

	/**
	 * Potential graphics path for arrow pointer
	 * 
	 * @param len
	 * @param w
	 */
	private Path createArrowPath(float x1, float y1, float x2, float y2, float len, float w) {
		PointF arrc1 = new PointF();
		if (x1 != x2) {
			float m = (y2 - y1) / (x2 - x1);
			double left = Math.pow(len, 2);
			double right = Math.pow(m, 2) + 1;
			// Same scaling as the caption gap: a vector of length |len| along the line's
			// direction.
			arrc1.x = (float) Math.sqrt(left / right);
			arrc1.x *= signOf(x2 - x1);
			arrc1.y = arrc1.x * m;
		} else {
			arrc1.x = 0;
			arrc1.y = len * signOf(y2 - y1) * signOf(arrowLength);
		}
		
		Matrix arrm1 = new Matrix();
		// Rotating by ±90° turns the direction into the normal. The sign of arrowLength picks the
		// side opposite the shift, so the segment reaches back to the unshifted point.
		arrm1.setRotate((float)Math.toDegrees(Math.PI/2 * signOf(arrowLength)));
		float[] mat1 = {arrc1.x, arrc1.y};
		arrm1.mapPoints(mat1);
		arrc1 = new PointF(mat1[0], mat1[1]);
		
		PointF arrc2 = new PointF();

		if (x1 != x2) {
			float m = (y2 - y1) / (x2 - x1);
			double left = Math.pow(w, 2);
			double right = Math.pow(m, 2) + 1;
			arrc2.x = (float) Math.sqrt(left / right);
			arrc2.x *= signOf(x2 - x1);
			arrc2.y = arrc2.x * m;
		} else {
			arrc2.x = 0;
			arrc2.y = w * signOf(y2 - y1);
		}

		int sign = signOf(arrowLength);
		// A zero arrow length would give no rotation, so the width side defaults to the positive
		// sign.
		if (sign == 0)
			sign = 1;

		Matrix arrm2 = new Matrix();
		arrm2.setRotate((float)Math.toDegrees(-Math.PI/2 * sign));
		float[] mat2 = {arrc2.x, arrc2.y};
		arrm2.mapPoints(mat2);
		arrc2 = new PointF(mat2[0], mat2[1]);
		
		Path arrow = new Path();
		arrow.moveTo(arrc1.x + x1, arrc1.y + y1);
		arrow.lineTo(arrc2.x + x1, arrc2.y + y1);
		arrow.moveTo(arrc1.x + x2, arrc1.y + y2);
		arrow.lineTo(arrc2.x + x2, arrc2.y + y2);

		return arrow;
	}

	public void updateStartStyle(int newType) {
		// Updates the field and bounds first, then rewrites the whole LE array, because it always
		// holds both names.
		this.tailType = newType;
		revalidateRectangle();
		
		if (dictionary != null) {
			PdfArray lineEndings = new PdfArray();
			lineEndings.add(new PdfName(getStartStyleName()));
			lineEndings.add(new PdfName(getEndStyleName()));
			dictionary.put("LE", lineEndings);
		}
	}

	public void updateEndStyle(int newType) {
		// Same as updateStartStyle, but for the end (head) ending.
		this.headType = newType;
		revalidateRectangle();
	
		if (dictionary != null) {
			PdfArray lineEndings = new PdfArray();
			lineEndings.add(new PdfName(getStartStyleName()));
			lineEndings.add(new PdfName(getEndStyleName()));
			dictionary.put("LE", lineEndings);
		}
	}

	public void setCaption(boolean caption) {
		this.caption = caption;
		if(dictionary != null) { 
			dictionary.put("Cap", new PdfBoolean(caption));
		}
	}

	public boolean getCaption() {
		return caption;
	}
	
	/**
	 * @return a picture rendition of this annotation
	 */
	@Override
	public Picture getDrawingPicture() {
		// Built once while drawingPicture is null; whatever clears that field decides when a fresh
		// rendering happens.
		if (drawingPicture == null) {
			drawingPicture = new Picture();
			Canvas pictureCanvas = drawingPicture.beginRecording((int) getRectangle().width(), (int) getRectangle().height());
			
			// Shifts absolute page coordinates so the rectangle's top-left lands at the picture
			// origin.
			pictureCanvas.translate(-getRectangle().left, -getRectangle().top);
			
			Paint paint = getBorderPaint();
			paint.setAntiAlias(true);
			paint.setColor(getColor());
			paint.setStyle(Paint.Style.STROKE);
			
			if (hasBorder()) {
				Path path = buildDrawPath();
				pictureCanvas.drawPath(path, paint);
			}
			
			// Fills the ending paths left by the latest buildDrawPath call. Without a border,
			// those come from the last revalidateRectangle. Style 4 is never filled.
			if (hasInternalColor()) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(getInternalColor());
				if(tailPath != null && tailType != 4) {
					pictureCanvas.drawPath(tailPath, paint);
				}
				if(headPath != null && headType != 4) {
					pictureCanvas.drawPath(headPath, paint);
				}
			}
			
			drawingPicture.endRecording();
		}
		
		return drawingPicture;
	}
	
	@Override
	public boolean isIntentArrow() {
		return intentArrow;
	}
	
	@Override
	public boolean isIntentDimension() {
		return intentDimension;
	}

	@Override
	public String getIntent() {
		return intent;
	}

	@Override
	public boolean hasFillColor() {
		return hasInternalColor();
	}

	@Override
	public void setHasFillColor(boolean hasFill) {
		setInternalColorEnabled(hasFill);
	}

	@Override
	public void setLineEndStyle(String style) {

		// Case-insensitive match against the style name table; any unknown name falls back to
		// style index 0.
		for (int i = 0; i < lineEndingNames.length; i++)
			if (lineEndingNames[i].equalsIgnoreCase(style)) {
				updateEndStyle(i);
				return;
			}
		updateEndStyle(0);
	}

	@Override
	public void setLineStartStyle(String style) {

		// Same lookup as setLineEndStyle, applied to the start ending.
		for (int i = 0; i < lineEndingNames.length; i++)
			if (lineEndingNames[i].equalsIgnoreCase(style)) {
				updateStartStyle(i);
				return;
			}
		updateStartStyle(0);
	}

	@Override
	public void setX1(float v) {
		// Only an actual change triggers the bounds rebuild and the PDF update.
		if (v != x1) {
			x1 = v;
			revalidateRectangle();
			updatePdfCoordinates();
		}
	}

	@Override
	public void setX2(float v) {
		if (v != x2) {
			x2 = v;
			revalidateRectangle();
			updatePdfCoordinates();
		}
	}
	
	@Override
	public void setY1(float v) {
		if (v != y1) {
			y1 = v;
			revalidateRectangle();
			updatePdfCoordinates();
		}
	}

	@Override
	public void setY2(float v) {
		if (v != y2) {
			y2 = v;
			updatePdfCoordinates();
			revalidateRectangle();
		}
	}

	@Override
	public float getX1() {
		return x1;
	}

	@Override
	public float getY1() {
		return y1;
	}

	@Override
	public float getX2() {
		return x2;
	}

	@Override
	public float getY2() {
		return y2;
	}

	@Override
	public void shiftRectangle(float dx, float dy) {
		// The superclass moves the rectangle first; revalidateRectangle then recomputes the bounds
		// from the moved points anyway.
		super.shiftRectangle(dx, dy);
		
		x1 += dx;
		x2 += dx;
		y1 += dy;
		y2 += dy;
		revalidateRectangle();
		updatePdfCoordinates();
	}

	@Override
	public void revalidateRectangle() {
		// Bounds come from the full drawn path, endings and arrow segments included, so they cover
		// everything drawn.
		Path path = buildDrawPath();
		
		RectF bounds = new RectF();
		path.computeBounds(bounds, true);

		// pad the bounds by twice the border width on every side
		float borderPadding = (int) Math.ceil(2 * getBorderWidth());
		bounds.left -= borderPadding; 
		bounds.top -= borderPadding; 
		bounds.right += borderPadding; 
		bounds.bottom += borderPadding;
		
		setBounds(bounds.left, bounds.top, bounds.width(), bounds.height());
		
		// Contents are refreshed after the bounds, because the measurement uses only the
		// endpoints.
		if (isIntentDimension()) {
			updateContents();
		}
	}
	
	public float getAdjustedX1() {
		return adjustedX1;
	}

	public float getAdjustedX2() {
		return adjustedX2;
	}

	public float getAdjustedY1() {
		return adjustedY1;
	}
	
	public float getAdjustedY2() {
		return adjustedY2;
	}
	
	private void updateArrowDimensions() {
		if(dictionary == null) return;
		
		// When both sizes are zero, LL is set to 0 and any existing LLE entry is left in place.
		if(arrowLength != 0 || arrowWidth != 0) {
			dictionary.put("LL", new PdfNumber(getArrowLength()));
			dictionary.put("LLE", new PdfNumber(getArrowWidth()));
		} else {
			dictionary.put("LL", new PdfNumber(0));
		}
	}
	
	public float getArrowLength() {
		return arrowLength;
	}
	
	public float getArrowWidth() {
		return arrowWidth;
	}
	
	@Override
	public int getLineEndStyle() {
		return headType;
	}

	@Override
	public int getLineStartStyle() {
		return tailType;
	}

	public String getEndStyleName() {
		// The style index is used directly as an array index, so it must lie within
		// lineEndingNames.
		return lineEndingNames[headType];
	}

	public String getStartStyleName() {
		return lineEndingNames[tailType];
	}
	
	private void applyIntent(String nIntent) {
		// Both flags are reset first, so calling again with a different intent clears the previous
		// one.
		this.intent = nIntent;
		
		intentArrow = false;
		intentDimension = false;
		
		if (nIntent != null) {
			// IT is written for any non-null intent, including names that are not recognised.
			dictionary.put("IT", new PdfName(nIntent));
		
			if(NumberParser.equalsIgnoreCase2(nIntent, "LineArrow")) {
				intentArrow = true;
			} else if (NumberParser.equalsIgnoreCase2(nIntent, "LineDimension")) {
				intentDimension = true;
				// Dimension lines default to an arrow length of 15 and a width of 5, and these are
				// written to LL/LLE before the measure dictionary is updated.
				arrowLength = 15f;
				arrowWidth = 5f;
				updateArrowDimensions();
				updateMeasureDictionary();
			}
		}
	}
}
