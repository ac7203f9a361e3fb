/*
 * Models a callout text box with a leader of two or three points and optional line endings. Leader
 * points are kept in linePoints and the text box in textRect, both relative to the annotation
 * rectangle with y measured down from its top. parseDictionary converts the PDF CL and RD entries
 * into these, and toPdfArray and getTextRectInsets convert them back. Setters that move points or
 * the box first call recalculateBounds, which refits the rectangle and shifts the relative values,
 * then writeToDictionary so CL and RD follow. getDrawingPicture records an Android Picture for
 * display, while render writes PDF content through ContentWriter.
 */
package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Callout;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

public class CalloutAnnotation extends LinearAnnotation implements Callout {
	/**
	 * Leader coordinates as x,y pairs relative to the rectangle. Only lengths 4 (straight) and 6
	 * (with an elbow) produce leader segments.
	 */
	private float[] linePoints = new float[0];
	/**
	 * Line ending codes as returned by parseLineEnding; endings are added only when at least one
	 * code is non-zero.
	 */
	private int startLineEnding = 4;
	private int endLineEnding;
	/**
	 * Text box in rectangle-relative coordinates, null until RD is parsed or a setter supplies it;
	 * recalculateBounds requires it to be set.
	 */
	private RectF textRect;
	/**
	 * Lower bounds for the getters below, which never report less than 10.
	 */
	private double minimumLength = 10;
	private float minimumGap = 10;

	public CalloutAnnotation(float pageHeight) {
		super(pageHeight);
		
		initDefaults();
	}

	public CalloutAnnotation(String value) {
		super(value);
		initDefaults();
	}

	/**
	 * Both constructors run this after the superclass constructor, so a new callout carries the
	 * FreeTextCallout intent and an LE entry of OpenArrow.
	 */
	private void initDefaults() {
		setIntent("FreeTextCallout");
		dictionary.put("LE", new PdfName("OpenArrow"));
	}

	@Override
	protected void parseDictionary(PdfDictionary dictionary, ResourceContext resources, PageResources pageResources, Destinations destinations, float scale) throws PDFException {
		// LE may be a single name, which sets only the start ending, or an array whose entries set
		// both; any other type keeps the current values.
		PdfObject endingsName = dictionary.getResolvedIgnoreCase("LE");
		if (endingsName instanceof PdfName) {
			startLineEnding = parseLineEnding((PdfName)endingsName);
		} else if (endingsName instanceof PdfArray) {
			// For an array, index 0 is the start ending and index 1 the end ending.
			int[] endings = parseLineEndings((PdfArray)endingsName);
			startLineEnding = endings[0];
			endLineEnding = endings[1];
		}

		PdfObject calloutDiffs = dictionary.getResolvedIgnoreCase("RD");
		// RD is reordered into the left, top, right, bottom order computeTextRect reads: index 0
		// stays left, index 3 becomes the top inset and index 1 the bottom inset, the inverse of
		// getTextRectInsets. Entries past the fourth are ignored.
		if (calloutDiffs instanceof PdfArray && ((PdfArray)calloutDiffs).size() >= 4) {
			PdfArray rdArr = (PdfArray)calloutDiffs;
			float[] rdFloats = new float[rdArr.size()];
			rdFloats[0] = (float)rdArr.getObject(0).toDouble();
			rdFloats[1] = (float)rdArr.getObject(3).toDouble();
			rdFloats[2] = (float)rdArr.getObject(2).toDouble();
			rdFloats[3] = (float)rdArr.getObject(1).toDouble();
			computeTextRect(rdFloats);
		}

		PdfObject callout = dictionary.getResolvedIgnoreCase("CL");
		if (callout instanceof PdfArray) {
			PdfArray calloutArr = (PdfArray)callout;
			linePoints = new float[calloutArr.size()];
			for (int i = 0; i < calloutArr.size(); i++) {
				// CL points go from PDF page space to rectangle-relative space with y flipped;
				// e.g. page height 800, rectangle left 50 and top 100 turn point (60, 650) into
				// (10, 50).
				if (i % 2 == 1) { // Y coordinates
					double orgY = calloutArr.getObject(i).toDouble();
					float y = (float)(pageHeight - orgY - rectangle.top);
					linePoints[i] = y;
				} else {
					double x = calloutArr.getObject(i).toDouble();
					linePoints[i] = (float)(x - rectangle.left);
				}
			}
		}

		super.parseDictionary(dictionary, resources, pageResources, destinations, scale);
	}
	
	/**
	 * textRight and textBottom hold the box's width and height, not its edges. With a 200 by 100
	 * rectangle and insets {10, 15, 20, 5}, the box runs from (10, 15) to (180, 95).
	 */
	private void computeTextRect(float[] insets) {
		float textLeft = insets[0];
		float textTop = insets[1];
		float textRight = rectangle.width() - insets[2] - textLeft;
		
		// An oversized width is limited to the rectangle's width
		if (textRight > rectangle.width())
			textRight = rectangle.width();
		
		float textBottom = rectangle.height() - insets[3] - textTop;
		
		// An oversized height is limited to the rectangle's height
		if (textBottom > rectangle.height())
			textBottom = rectangle.height();
		
		textRect = new RectF(textLeft, textTop, textLeft + textRight, textTop + textBottom);
	}
		
	/**
	 * Writes the leader as stroked PDF path content in the border width and color. Line endings
	 * take their direction from the first segment only, origin to second point, even when an elbow
	 * segment follows.
	 */
	private void drawLeader(ContentWriter renderer, PdfStrokeStyle state) {
		PDFPaint paint = new PDFPaint();
		paint.setStrokeWidth(getBorderWidth());
		paint.setStrokeColor(getBorderColor());
		paint.setStyle(PDFPaint.Style.STROKE);
		
		PDFPath path = new PDFPath(getRectangle().height());
		float originX = 0;
		float originY = 0;
		// second point of the leader
		float midX = 0;
		float midY = 0;
		float endX = 0;
		float endY = 0;
		
		if (linePoints != null) {
			if (linePoints.length == 4) {
				originX = linePoints[0];
				originY = linePoints[1];
				midX = linePoints[2];
				midY = linePoints[3];
				path.addLine(originX, originY, midX, midY);
			} else if (linePoints.length == 6) {
				originX = linePoints[0];
				originY = linePoints[1];
				midX = linePoints[2];
				midY = linePoints[3];
				endX = linePoints[4];
				endY = linePoints[5];
				path.addLine(originX, originY, midX, midY);
				path.addLine(midX, midY, endX, endY);
			}
		}

		if (startLineEnding != 0 || endLineEnding != 0) {
			addLineEndings(startLineEnding, endLineEnding, originX, midX, originY, midY, path);
		}
		
		renderer.writeWithPaint(path.getBytes(), paint);
	}
	
	@Override
	protected DebugNode toProperties() throws PDFException {
		DebugNode props = super.toProperties();
		// A dictionary with no CL array leaves the callout string empty.
		PdfArray arr = (PdfArray)dictionary.getResolvedIgnoreCase("CL");
		// Each CL value is formatted and followed by a comma, and the final comma is then removed,
		// so two values give "a,b".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; arr != null && i < arr.size(); i++) {
			sb.append(AnnotationUtils.DECIMAL_FORMAT.format(arr.getObject(i).toDouble()) + ",");
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		props.put("callout", (Object) sb.toString());

		// Leader ending
		PdfObject head = dictionary.getResolvedIgnoreCase("LE");
		if (head != null) {
			props.put("head", head);
		}
		
		return props;
	}

	/**
	 * defaultRect in this class also returns textRect, so the result is null whenever textRect is.
	 */
	public RectF getTextRectOrDefault() {
		return textRect == null ? defaultRect() : textRect;
	}
	
	/**
	 * Adds the rectangle's origin to the box and truncates to whole numbers; right and bottom come
	 * from the truncated width and height, so left 10.7 and width 5.9 give left 10 and right 15.
	 * Returns null without a text box.
	 */
	public RectF getScreenRect() {		
		RectF scrRct = null;
		
		if (textRect != null)
		{						
			scrRct = new RectF();			
			scrRct.left =  (int) (textRect.left + rectangle.left);
			scrRct.top = (int)(textRect.top + rectangle.top);
			scrRct.right = scrRct.left + (int)textRect.width();
			scrRct.bottom = scrRct.top + (int)textRect.height();			
		}
						
		return scrRct;
	}

	public double getMinimumLeaderLength() {
		return minimumLength > 10 ? minimumLength : 10;
	}
	
	public float getMinimumGap() {
		return minimumGap > 10 ? minimumGap : 10;
	}	
	
	public int getLineCount() {		
		return splitLines(getContents()).size();
	}

	/**
	 * The refit is skipped without a text box because recalculateBounds reads it.
	 */
	@Override
	public void setBorderStyle(char style) {
		super.setBorderStyle(style);
		
		if (textRect != null)
			recalculateBounds();
	}
	
	@Override
	public void shiftRectangle(float dx, float dy) {
		// Points are stored relative to the rectangle, so after a shift the page-space CL values
		// written from them change and must be rewritten.
		super.shiftRectangle(dx, dy);
		writeToDictionary();
	}
	
	public float[] getLinePoints() {
		return linePoints;
	}
	
	/**
	 * A middle point exists only for a three-point leader.
	 */
	public PointF getElbowPoint() {
		if (linePoints != null && linePoints.length == 6) {
			return new PointF(linePoints[2], linePoints[3]);
		}
		return null;
	}
	
	/**
	 * Returns the last leader point, the second of two or the third of three, and null for any
	 * other count.
	 */
	public PointF getEndPoint() {
		if (linePoints != null) {
			if (linePoints.length == 4) {
				return new PointF(linePoints[2], linePoints[3]);
			} else if (linePoints.length == 6) {
				return new PointF(linePoints[4], linePoints[5]);
			}
		}
		return null;
	}
	
	/**
	 * Changes the point in place without refitting bounds or rewriting CL; the dictionary follows
	 * only after writeToDictionary runs. Other lengths ignore the call.
	 */
	public void setEndPoint(PointF pt) {
		if (linePoints != null) {
			if (linePoints.length == 4) {
				linePoints[2] = pt.x;
				linePoints[3] = pt.y;
			} else if (linePoints.length == 6) {
				linePoints[4] = pt.x;
				linePoints[5] = pt.y;				
			}
		}
	}
	
	@Override
	public void setLineWidth(float width) {
		super.setLineWidth(width);
		writeToDictionary();
	}
	
	/**
	 * Order matters: the refit shifts the new box and the leader into the new rectangle's frame,
	 * and only then are CL and RD written from those final values.
	 */
	public void setTextRect(RectF rect) {
		textRect = rect;
		recalculateBounds();
		writeToDictionary();
	}
	
	/**
	 * Fits the rectangle to the outline of box, leader and endings, measured in the current
	 * relative frame, then shifts points and box by the outline's top-left so they keep their page
	 * positions. E.g. if the leader reaches x = -20, the rectangle's left moves 20 left and every
	 * x grows by 20. Needs non-null textRect and linePoints.
	 */
	private void recalculateBounds() {
		RectF controlBounds = new RectF();
		Path controlPath = buildOutlinePath(true);
		controlPath.computeBounds(controlBounds, true);
				
		setBounds(rectangle.left + controlBounds.left, rectangle.top + controlBounds.top, controlBounds.width(), controlBounds.height());
					
		// Updating leader points
		for (int i = 0; i + 1 < linePoints.length; i++) {
			linePoints[i] = linePoints[i] -= controlBounds.left;
			i++;
			linePoints[i] = linePoints[i] -= controlBounds.top;
		}
		
		float textLeft = textRect.left - controlBounds.left;
		float textTop = textRect.top - controlBounds.top;
		
		textRect.set(textLeft, textTop, textLeft + textRect.width(), textTop + textRect.height());
	}
	
	/**
	 * Joins text box, leader segments and both endings into one Android path that
	 * recalculateBounds measures; with includeLeader false only the box is added.
	 */
	private Path buildOutlinePath(boolean includeLeader) {
		Path outlinePath = new Path();
		
		outlinePath.addRect(getTextRectOrDefault(), Path.Direction.CW);
				
		if (includeLeader) {
			float originX = 0;
			float originY = 0;
			// second point of the leader
			float midX = 0;
			float midY = 0;
			float endX = 0;
			float endY = 0;
			
			if (linePoints != null) {
				if (linePoints.length == 4) {
					originX = linePoints[0];
					originY = linePoints[1];
					midX = linePoints[2];
					midY = linePoints[3];
					
					Path pathPart = linePath(originX, originY, midX, midY);
					
					if (pathPart != null)
						outlinePath.addPath(pathPart);
					
				} else if (linePoints.length == 6) {
					originX = linePoints[0];
					originY = linePoints[1];
					midX = linePoints[2];
					midY = linePoints[3];
					endX = linePoints[4];
					endY = linePoints[5];
					
					Path pathPart = elbowPath(originX, originY, midX, midY, endX, endY);
					
					if (pathPart != null)
						outlinePath.addPath(pathPart);
				}
			}
					
			if (startLineEnding != 0 || endLineEnding != 0) {
				Path[] endingPaths = createLineEndingPaths(startLineEnding, endLineEnding, originX, midX, originY, midY);
				
				if (endingPaths[0] != null)
					outlinePath.addPath(endingPaths[0]);
				
				if (endingPaths[1] != null)
					outlinePath.addPath(endingPaths[1]);
			}
		}
		
		return outlinePath;
	}
	
	/**
	 * Canvas counterpart of drawLeader for the on-screen picture, drawn anti-aliased with the same
	 * points and endings. createLineEndingPaths gives a start and an end path, either of which may
	 * be null.
	 */
	private void drawLeaders(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStrokeWidth(getBorderWidth());
		paint.setColor(getBorderColor());
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		
		Path path = new Path();		
		float originX = 0;
		float originY = 0;
		// second point of the leader
		float midX = 0;
		float midY = 0;
		float endX = 0;
		float endY = 0;
		
		if (linePoints != null) {
			if (linePoints.length == 4) {
				originX = linePoints[0];
				originY = linePoints[1];
				midX = linePoints[2];
				midY = linePoints[3];
				
				Path pathPart = linePath(originX, originY, midX, midY);
				
				if (pathPart != null)
					path.addPath(pathPart);
				
			} else if (linePoints.length == 6) {
				originX = linePoints[0];
				originY = linePoints[1];
				midX = linePoints[2];
				midY = linePoints[3];
				endX = linePoints[4];
				endY = linePoints[5];
				
				Path pathPart = elbowPath(originX, originY, midX, midY, endX, endY);
				
				if (pathPart != null)
					path.addPath(pathPart);
			}
		}
				
		if (startLineEnding != 0 || endLineEnding != 0) {
			Path[] endingPaths = createLineEndingPaths(startLineEnding, endLineEnding, originX, midX, originY, midY);
			
			if (endingPaths[0] != null)
				path.addPath(endingPaths[0]);
			
			if (endingPaths[1] != null)
				path.addPath(endingPaths[1]);
		}
		
		canvas.drawPath(path, paint);
	}
	
	/**
	 * Points must be rectangle-relative x,y pairs and a text box must already be set. The array
	 * itself is stored and then shifted in place by the refit, so the caller's array changes too.
	 */
	public void setLinePoints(float[] points) {
		linePoints = points;
		recalculateBounds();
		writeToDictionary();
	}

	/**
	 * Both values are stored before the single refit, so the bounds come from the new box and new
	 * leader together.
	 */
	public void setLinePointsAndRect(float[] points, RectF rect) {
		textRect = rect;
		linePoints = points;
		recalculateBounds();
		writeToDictionary();
	}
	
	/**
	 * Inverse of the CL conversion in parseDictionary; relative (10, 50) with page height 800,
	 * left 50 and top 100 gives back (60, 650).
	 */
	public PdfArray toPdfArray() {
		PdfArray pdfArr = new PdfArray();
		for (int i = 0; i < linePoints.length; i++) {
			if (i % 2 == 1) {
				pdfArr.add(new PdfNumber(pageHeight - linePoints[i] - rectangle.top));
			} else {
				pdfArr.add(new PdfNumber(linePoints[i] + rectangle.left));
			}
		}
		
		return pdfArr;
	}
	
	/**
	 * Does nothing when no dictionary is attached; RD comes out as all zeros when there is no text
	 * box.
	 */
	public void writeToDictionary() {
		if (dictionary != null) {
			PdfArray pdfArr = toPdfArray();
			dictionary.put("CL", pdfArr);
			
			pdfArr = new PdfArray();
			double[] insets = getTextRectInsets();
			for (int i = 0; i < insets.length; i++) {
				pdfArr.add(new PdfNumber(insets[i]));
			}
			dictionary.put("RD", pdfArr);
		}
	}
	
	/**
	 * Left goes to index 0, top to 3, the right inset to 2 and the bottom inset to 1, so the box
	 * (10, 15) to (180, 95) in a 200 by 100 rectangle gives back {10, 5, 20, 15}.
	 */
	private double[] getTextRectInsets() {
		double[] insets = new double[4];
		if (textRect != null) {			
			insets[0] = textRect.left;
			insets[3] = textRect.top;
			insets[2] = rectangle.width() - textRect.width() - textRect.left;
			insets[1] = rectangle.height() - textRect.height() -textRect.top;
		}
				
		return insets;
	}
	
	@Override
	RectF defaultRect() {
		return textRect;
	}

	@Override
	public Picture getDrawingPicture() {	
		// Recorded once at rectangle size and reused while the field stays set; leaders are drawn
		// last so they sit above background, border and text.
		if (drawingPicture == null) {
			drawingPicture = new Picture();
			Canvas c = drawingPicture.beginRecording((int)(getRectangle().width()), (int)(getRectangle().height()));					
			drawBackground(c);
			drawBorder(c);
			drawText(c);
			drawLeaders(c);
			drawingPicture.endRecording();
		}
		
		return drawingPicture;
	}

	@Override
	public void render(ContentWriter renderer, PdfStrokeStyle state) throws PDFException {
		// The superclass content is written first, so the leader follows it.
		super.render(renderer, state);
		drawLeader(renderer, state);
	}
	
	@Override
	public String getDisplayName() {
		return "Callout";
	}
	
	private Path linePath(float x0, float y0, float x1, float y1) {
		Path path = new Path();
		path.moveTo(x0, y0);
		path.lineTo(x1, y1);
		
		return path;
	}
	
	private Path elbowPath(float x0, float y0, float x1, float y1, float x2, float y2) {
		Path path = new Path();
		path.moveTo(x0, y0);
		path.lineTo(x1, y1);
		path.lineTo(x2, y2);
		
		return path;
	}
}
