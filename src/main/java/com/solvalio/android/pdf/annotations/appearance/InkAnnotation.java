/*
 * Keeps a free-hand ink annotation as a set of gestures, each a polyline of vertices in top-down
 * page coordinates, and moves them between that set, the PDF InkList array and a DebugNode tree.
 * parseDictionary builds the gestures from InkList by flipping y against pageHeight.
 * saveToDictionary writes them back with the same flip, but only when the gesture set is flagged
 * modified. The bounding rectangle is recomputed from every vertex plus the border width, and
 * render and getDrawingPicture draw each gesture relative to that rectangle's upper-left corner.
 * Moving or resizing the rectangle rewrites the vertices and marks gestures modified, so the next
 * save emits them.
 */
package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.GestureList;
import com.solvalio.android.pdf.annotations.Ink;
import com.solvalio.android.pdf.annotations.Vertices;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.output.PdfConversions;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.android.xml.DebugNode;

import java.util.StringTokenizer;
import java.util.Vector;

public class InkAnnotation extends LineEndedShapeAnnotation implements Ink {
	/**
	 * Gesture set that every method here reads and writes; parseDictionary replaces it, while
	 * getGestures and getPolylines hand out this same instance, so callers edit it in place.
	 */
	private GestureSet gestures = new GestureSet();

	/**
	 * Create a new, empty InkAnnotation dictionary
	 * @param pageHeight
	 */
	public InkAnnotation(float pageHeight) {
		super(pageHeight);
	}

	/**
	 * Writes the ink list into this annotation's dictionary when the
	 * gestures have been modified.
	 * 
	 * @param dict
	 * @throws PDFException
	 */
	@Override
	public void saveToDictionary(PdfDictionary dict) throws PDFException {
		super.saveToDictionary(dict);

		// Skipping the write when nothing changed leaves whatever InkList is already in the
		// dictionary untouched.
		if (gestures.isModified()) {
			PdfArray ink = new PdfArray();

			for (int i = 0; i < gestures.getGestureCount(); i++) {
				PdfArray gestureArr = new PdfArray();
				Vertices gesture = gestures.getGesture(i);

				for (int j = 0; j < gesture.getVertexCount(); j++) {
					PointF vertex = gesture.getVertex(j);

					gestureArr.add(new PdfNumber(vertex.x));
					// Vertices are held with y growing downward and PDF space has y growing
					// upward, so y is flipped: with pageHeight 792, a vertex at y=100 is saved as
					// 692.
					gestureArr.add(new PdfNumber(pageHeight - vertex.y));
				}

				ink.add(gestureArr);
			}

			dictionary.put("InkList", ink);

			// Clearing the flag means a second save with no edits in between does not rebuild
			// InkList.
			gestures.setModified(false);
		}
	}

	/**
	 * Create a new, empty InkAnnotation dictionary
	 * @param name
	 */
	public InkAnnotation(String name) {
		super(name);
	}

	@Override
	public void render(ContentWriter content, PdfStrokeStyle borderStyle) {
		// Nothing is emitted for an annotation without a border or with no gestures.
		if (!hasBorder() || gestures.getGestureCount() <= 0)
			return;

		PDFPaint paint = createPaint();
		paint.setStyle(PDFPaint.Style.STROKE);

		// Vertices are absolute page coordinates; subtracting the rectangle's upper-left corner
		// makes the path local to the appearance box, e.g. vertex (120, 80) in a rectangle
		// starting at (100, 50) becomes (20, 30).
		float ulX = rectangle.left;
		float ulY = rectangle.top;

		for (int i = 0; i < gestures.getGestureCount(); i++) {
			// A fresh path per gesture, built with the rectangle height, so each gesture is
			// written as its own stroked path.
			PDFPath ppath = new PDFPath(getRectangle().height());

			Vertices gesture = gestures.getGesture(i);

			// Empty gestures produce no output; a single-vertex gesture yields a path holding only
			// a move.
			if (gesture.getVertexCount() > 0) {
				PointF lastVertex = gesture.getVertex(0);
				ppath.moveTo(lastVertex.x - ulX, lastVertex.y - ulY);

				for (int j = 1; j < gesture.getVertexCount(); j++) {
					PointF vertex = gesture.getVertex(j);
					ppath.lineTo(vertex.x - ulX, vertex.y - ulY);
				}

				content.writeWithPaint(ppath.getBytes(), paint);
			}
		}
	}

	/**
	 * Create a new, non-empty InkAnnotation dictionary from the given list
	 * of gestures.
	 * @param name 
	 * @param gestures
	 */
	public InkAnnotation(String name, Vector gestures) {
		super(name);

		// Each element must itself be a Vector, and each is wrapped as one VertexList gesture; a
		// null or empty argument leaves the set empty.
		if (gestures != null && gestures.size() > 0) {
			for (int i = 0; i < gestures.size(); i++)
				this.gestures.appendGesture(new VertexList((Vector) gestures.get(i)));
		}

		// Gestures passed in are marked unmodified, so saveToDictionary writes no InkList until a
		// later edit sets the flag.
		this.gestures.setModified(false);

		
		// Derives the bounding rectangle and the Rect entry from the new vertices.
		revalidateRectangle();
	}

	/**
	 * Builds an InkList array from the inklist child: each gesture element's text is split on ';',
	 * and each piece is parsed by AnnotationUtils.parsePoint and appended as x then y, so text
	 * with two pieces yields four numbers. A missing inklist child gives an empty array.
	 */
	private static PdfArray parseInkList(DebugNode node) {
		PdfArray inkList = new PdfArray();
		DebugNode inkListEl = node.getChild("inklist");

		if (inkListEl != null) {
			Vector elements = inkListEl.getChildren("gesture");
			if (elements != null) {
				for (int i = 0; i < elements.size(); i++) {
					DebugNode gestureEl = (DebugNode) elements.get(i);
					PdfArray gestureArr = new PdfArray();

					String gesture = gestureEl.getText();
					StringTokenizer vertices = new StringTokenizer(gesture, ";");
					while (vertices.hasMoreElements()) {
						String vertex = vertices.nextToken();

						PointF point = AnnotationUtils.parsePoint(vertex);
						gestureArr.add(new PdfNumber(point.x));
						gestureArr.add(new PdfNumber(point.y));
					}

					inkList.add(gestureArr);
				}
			}
		}

		return inkList;
	}

	/**
	 * Fills only Subtype and InkList for the DebugNode import path; the numbers are stored as
	 * parsed, without the pageHeight flip that saveToDictionary applies.
	 */
	protected static void populateDictionary(DebugNode annotation, PdfDictionary dict) throws PDFException {
		dict.put("Subtype", new PdfName("Ink"));
		dict.put("InkList", parseInkList(annotation));
	}

	@Override
	public Vertices addGesture() {
		return gestures.addGesture();
	}

	/**
	 * Add a new "polyline" to the ink annotation
	 */
	@Override
	public Vertices addPolyline() {
		// Polylines and gestures are the same list here, so this simply adds a gesture.
		return addGesture();
	}

	/**
	 * Set the intent stored in this InkAnnotation's dictionary if you want
	 * to support a free-hand drawing tool
	 */
	public void setFreeHandIntent() {
		dictionary.put("IT", new PdfName("F"));
	}

	@Override
	protected void parseDictionary(PdfDictionary properties, ResourceContext context, PageResources resources,
			Destinations destinations, float pageHeight) throws PDFException {
		PdfArray inkList = (PdfArray) properties.getResolvedIgnoreCase("InkList");

		// The set is replaced, so any gestures held before parsing are dropped.
		gestures = new GestureSet();

		if (inkList != null) {
			for (int i = 0; i < inkList.size(); i++) {
				PdfArray gestureArr = (PdfArray) inkList.getObject(i);
				Vertices gesture = new VertexList();

				// Numbers are read in x,y pairs with y flipped against pageHeight, e.g. [10 700 20
				// 690] with pageHeight 792 becomes (10, 92) and (20, 102).
				for (int j = 0; j < gestureArr.size(); j += 2) {
					gesture.addVertex(NumberParser.toFloat(gestureArr.getObject(j)), 
							pageHeight - NumberParser.toFloat(gestureArr.getObject(j + 1)));
				}

				gesture.setModified(false);
				gestures.appendGesture(gesture);
			}
		}

		// Loaded data already matches the dictionary, so both per-gesture and set flags are
		// cleared before the superclass parses the shared entries.
		gestures.setModified(false);
		super.parseDictionary(properties, context, resources, destinations, pageHeight);
	}

	/**
	 * Does this ink annotation represent a free hand pencil drawing?
	 */
	public boolean isFreeHand() {
		// A missing IT entry, a name other than F, or a PDFException while resolving all count as
		// not free-hand.
		try {
			PdfName intent = (PdfName) dictionary.getResolvedIgnoreCase("IT");

			if (intent != null && intent.getName().equals("F"))
				return true;
		} catch (PDFException e) {
		}

		return false;
	}

	@Override
	protected DebugNode toProperties() throws PDFException {
		DebugNode ink = new DebugNode("ink");

		// The ink list is read from the dictionary, not from the in-memory gestures, so it
		// reflects the last saved state.
		if (dictionary != null) AnnotationUtils.writeInkList(ink, dictionary);

		return ink;
	}

	public void setSize(float size) throws PDFException {
		// Every stored y is flipped against pageHeight, so a new height forces InkList to be
		// rewritten on the next save; an equal size changes nothing.
		if(size != this.pageHeight){
			super.setPageHeight(size);	
			gestures.setModified(true);
		}
	}

	@Override
	public Picture getDrawingPicture() {
		// The picture is recorded once and cached in drawingPicture, then reused on later calls
		// while that field stays set.
		if (drawingPicture == null) {
			drawingPicture = new Picture();
			Canvas b2d = drawingPicture.beginRecording((int) getRectangle().width(), (int) getRectangle().height());

			// All gestures share one Path, each beginning with moveTo, so no line joins the end of
			// one gesture to the start of the next.
			Path p = new Path();
			if (gestures.getGestureCount() > 0) {
				float ulX = rectangle.left;
				float ulY = rectangle.top;
				for (int g = 0; g < gestures.getGestureCount(); g++) {
					Vertices gesture = gestures.getGesture(g);

					if (gesture.getVertexCount() > 0) {
						PointF lastVertex = gesture.getVertex(0);
						p.moveTo(lastVertex.x - ulX, lastVertex.y - ulY);

						for (int v = 1; v < gesture.getVertexCount(); v++) {
							PointF vertex = gesture.getVertex(v);
							p.lineTo(vertex.x - ulX, vertex.y - ulY);
						}
					}
				}
			}

			Paint pen = getBorderPaint();
			pen.setAntiAlias(true);
			pen.setStyle(Paint.Style.STROKE);
			pen.setColor(getColor());

			// Without a border the picture is still created but records nothing.
			if (hasBorder()) {
				b2d.drawPath(p, pen);				
				
			}
		}

		return drawingPicture;
	}

	@Override
	public GestureList getGestures() {
		return gestures;
	}

	@Override
	public GestureList getPolylines() {
		return gestures;
	}

	@Override
	public String getSubtype() {
		return "Ink";
	}

	@Override
	public String getLabel() {
		return "Pencil";
	}

	@Override
	public void revalidateRectangle() {
		if (gestures != null) {
			float x1, y1, w, h;
			// Bounds start from the first vertex of the first gesture, or from zero when there is
			// no gesture or it is empty. In that empty-first-gesture case, 0 stays a candidate for
			// both min and max.
			if (gestures.getGestureCount() <= 0) {
				x1 = y1 = w = h = 0;
			} else {
				Vertices gesture = gestures.getGesture(0);

				if (gesture.getVertexCount() <= 0) {
					x1 = y1 = w = h = 0;
				} else {
					PointF vertex = gesture.getVertex(0);
					x1 = vertex.x;
					y1 = vertex.y;
					w = x1;
					h = y1;
				}

				for (int i = 0; i < gestures.getGestureCount(); i++) {
					gesture = gestures.getGesture(i);

					for (int j = 0; j < gesture.getVertexCount(); j++) {
						PointF vertex = gesture.getVertex(j);
						x1 = Math.min(x1, vertex.x);
						y1 = Math.min(y1, vertex.y);
						w = Math.max(w, vertex.x);
						h = Math.max(h, vertex.y);
					}
				}
			}

			// w and h hold the right and bottom edges, not sizes; padding by the border width
			// keeps the stroke inside, e.g. points from (10,20) to (50,60) with width 2 give
			// (8,18) to (52,62).
			x1 -= getBorderWidth();
			y1 -= getBorderWidth();
			w += getBorderWidth();
			h += getBorderWidth();

			rectangle.set(x1, y1, w, h);

			
			if (dictionary != null) {

				// Rect is stored in PDF coordinates, converted with pageHeight.
				dictionary.put("Rect", PdfConversions.toRectArray(rectangle, pageHeight));
			}

			invalidate();
		}
	}

	@Override
	public void setBorderWidth(float width) {
		super.setBorderWidth(width);
		// A wider border changes the padding, so the bounds are recomputed.
		revalidateRectangle();
	}

	@Override
	public void setRectangle(RectF rect) {
		// adjust vertices
		float dx = rect.left - rectangle.left;
		// dx and dy are the offset of the new corner, and rw and rh are the scale factors. Each
		// vertex keeps its relative place: old (0,0)-(100,100) to new (50,50)-(250,150) gives rw 2
		// and rh 1, mapping vertex (10,20) to (70,70).
		float dy = rect.top - rectangle.top;
		float rw = rect.width() / rectangle.width();
		float rh = rect.height() / rectangle.height();

		if (dx != 0 || dy != 0 || rw != 1 || rh != 1) {
			for (int i = 0; i < gestures.getGestureCount(); i++) {
				Vertices gesture = gestures.getGesture(i);

				if (gesture.getVertexCount() > 0) {
					for (int j = 0; j < gesture.getVertexCount(); j++) {
						PointF vertex = gesture.getVertex(j);

						float x = (vertex.x  - rectangle.left) * rw;
						float y = (vertex.y - rectangle.top) * rh;

						vertex.set(rect.left + x, rect.top + y);
					}
				}
			}

			// Flags the set so saveToDictionary rewrites InkList; the superclass then adopts rect
			// itself.
			gestures.setModified(true);
		}
		
	

		super.setRectangle(rect);
	}

	@Override
	public void shiftRectangle(float dx, float dy) {
		// Vertices move by the same offset as the rectangle, and each gesture's own modified flag
		// is set.
		super.shiftRectangle(dx, dy);
		
		for (int i = 0; i < gestures.getGestureCount(); i++) {
			Vertices gesture = gestures.getGesture(i);

			for (int j = 0; j < gesture.getVertexCount(); j++) {
				PointF vertex = gesture.getVertex(j);
				vertex.set(vertex.x + dx, vertex.y + dy);
			}

			gesture.setModified(true);
		}

		
	
	}
}
