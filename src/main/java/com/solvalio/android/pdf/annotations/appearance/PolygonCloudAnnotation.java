/*
 * Models a polygon annotation with a cloud-style border, holding its corners in top-down page
 * coordinates and converting them to and from the PDF Vertices array with a y flip against
 * pageHeight. Every constructor sets the intent PolygonCloud and a border effect C of intensity 2.
 * addBumps lays a row of cubic curves with a 9-unit bulge along one edge, using the two
 * ray-crossing tests to pick the side the bulge faces. The bounding box is the vertex extent
 * padded by 10 on every side. Shifting moves each vertex and flags the list for the next save.
 */
package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;

import com.solvalio.android.geometry.LineUtils;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Polygon;
import com.solvalio.android.pdf.annotations.Vertices;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.android.xml.DebugNode;

import java.util.Vector;

/*
 * Polygon annotation drawn with a cloudy border effect.
 */
public class PolygonCloudAnnotation extends LineEndedShapeAnnotation implements Polygon {
	/**
	 * Corners in top-down page coordinates; saveToDictionary writes them only when this list
	 * reports a change.
	 */
	private VertexList vertices;
	/**
	 * Flag exposed through isCloudy and setCloudy, starting false in every constructor.
	 */
	private boolean cloudy;
	/**
	 * Written to the IT entry on every save and to the IT attribute of the DebugNode export.
	 */
	private String intent;

	/**
	 * Create a new, empty cloud polygon with a cloudy border effect.
	 * 
	 * @param pageHeight
	 */
	public PolygonCloudAnnotation(float pageHeight) {
		super(pageHeight);
		cloudy = false;
		intent = "PolygonCloud";
		// Puts BE into the dictionary immediately, so the cloud style is present even before any
		// save.
		setBorderEffect("C", 2);
		vertices = new VertexList();
	}

	private double distance(double x1, double x2, double y1, double y2) {
		// Parameters are ordered x1, x2, y1, y2 rather than as two points; for (0,0) to (3,4),
		// pass 0,3,0,4 to get 5.
		return Math.sqrt(((x2 - x1) * (x2 - x1)) + ((y2 - y1) * (y2 - y1)));
	}

	@Override
	protected void parseDictionary(PdfDictionary properties, ResourceContext context,
			PageResources resources, Destinations destinations, float pageHeight) throws PDFException {

		// Pairs are read as x then PDF y, with y flipped: pageHeight 792 turns [100 700] into
		// (100, 92). A missing Vertices entry gives an empty list.
		PdfArray vertexArray = (PdfArray) properties.getResolvedIgnoreCase("Vertices");
		Vector<PointF> vect = new Vector<PointF>();
		if (vertexArray != null) {
			for (int i = 0; i < vertexArray.size(); i += 2) {
				vect.add(new PointF(NumberParser.toFloat(vertexArray.getObject(i)), pageHeight
						- NumberParser.toFloat(vertexArray.getObject(i + 1))));
			}
		}
		vertices = new VertexList(vect);
		super.parseDictionary(properties, context, resources, destinations, pageHeight);
	}
	public PolygonCloudAnnotation(String name) {
		super(name);
		cloudy = false;
		intent = "PolygonCloud";
		setBorderEffect("C", 2);
		vertices = new VertexList();
	}
	// Appends cloud bumps along the segment from (x1, y1) to (x2, y2) to the path.
	private void addBumps(float x1, float x2, float y1, float y2, Path p, float aX, float aY, boolean segment) {
		// Bumps are 15 units long; when segment is false, the length is stretched so a whole
		// number of bumps fits the edge, e.g. an edge of 100 gives round(6.67)=7 bumps of about
		// 14.29.
		double len = distance(x1, x2, y1, y2);
		double bumpLength = 15.0;
		if (!segment) {
			bumpLength = len / Math.round(len / bumpLength);
		}
			
		double newSlope;
		double newTan = x2 - x1;
		double newBump, maxBump, newLength;
		// newLength and newTan become the per-bump x and y steps along the edge, while newBump and
		// maxBump become the x and y control-point offsets of up to 9 units that make each curve
		// bulge sideways.
		if (newTan == 0.0D) {
			// vertical line
			if (y2 - y1 > 0) {
				newBump = 9.0;
				newTan = bumpLength;
			} else {
				newBump = -9.0;
				newTan = -bumpLength;
			}
			newLength = 0;
			maxBump = 0;
		} else {
			if ((y2 - y1) == 0.0D) {
				// horizontal
				newLength = x2 > x1 ? bumpLength : -bumpLength;
				maxBump = x2 > x1 ? -9 : 9;
				newTan = 0;
				newBump = 0;
			} else {
				// For a sloped edge, the x step is bumpLength/sqrt(slope²+1) and the y step is
				// |slope| times that, so each step is bumpLength long. Signs then follow the edge
				// direction: (0,0) to (30,40) with length 15 gives steps 9 and 12 and offsets 7.2
				// and -5.4.
				newSlope = (y2 - y1) / newTan;
				double angle = Math.atan(newSlope);
				double maxAngle = -1 * angle;
				newSlope *= -1;
				newLength = Math.sqrt(((bumpLength * bumpLength) / ((newSlope * newSlope) + 1)));
				newTan = newLength * newSlope;
				newTan = Math.abs(newTan);
				newBump = 9 * Math.abs(Math.sin(angle));
				maxBump = (9 * Math.abs(Math.cos(maxAngle)));

				if (x2 - x1 < 0) {
					newLength *= -1;
				}
				if (y2 - y1 < 0) {
					newTan *= -1;
					newBump *= -1;
				}
				if (x2 - x1 > 0) {
					maxBump *= -1;
				}
			} // else
		} // else

		// determine is point is to calculate whether inside or outside polygon
		boolean inside = isPointInside(x1, x2, y1, y2, aX, aY );
		// The horizontal-ray result is inverted for edges running toward smaller y; for
		// near-horizontal edges (|dy| < 1), the vertical-ray test replaces it and is inverted for
		// edges running toward smaller x.
		if ((y2 - y1) < 0)
			inside = !inside;
		if (Math.abs(y2 - y1) < 1) {
			inside = isPointInsideVertical(x1, x2, y1, y2, aX, aY);
			if ((x2 - x1) < 0)
				inside = !inside;
		}
	
		// Only whole bumps are drawn, and each cubicTo continues from the path's current point, so
		// the path is expected to sit at (x1, y1) already.
		int maxIter = (int) Math.floor((len / bumpLength));
		PointF lastPoint = new PointF(0, 0);
		double curX = x1;
		double curY = y1;
		for (int iter = 0; iter < maxIter; iter++) {
			curX += newLength;
			curY += newTan;

			// inside decides the sign of both offsets, which chooses the side of the edge each
			// bump bulges toward.
			if (inside)
				p.cubicTo((float)(lastPoint.x - newBump), (float)(lastPoint.y - maxBump), (float)(curX - newBump), (float)(curY - maxBump),
						(float)curX, (float)curY);
			else
				p.cubicTo((float)(lastPoint.x + newBump), (float)(lastPoint.y + maxBump), (float)(curX + newBump), (float)(curY + maxBump),
						(float)curX, (float)curY);

			lastPoint.set((float)curX, (float)curY);
		}


	}

	// Casts a horizontal ray from the offset segment midpoint and counts edge crossings.
	private boolean isPointInside(double x1, double x2, double y1, double y2, double userX, double userY) {
		int i;
		boolean c = false;
		// x2 and y2 are reused as the test point: the edge midpoint moved by (userX, userY).
		x2 = ((x2 + x1) / 2) + userX;
		y2 = ((y2 + y1) / 2) + userY;

		// Fewer than three vertices enclose no area, so the result is false.
		if (getVertices().getVertexCount() < 3)
			return c;
		// Each pair of consecutive vertices is treated as an edge, and every crossing of the
		// rightward ray toggles the result.
		for (i = 0; i < getVertices().getVertexCount() - 1; i++) {
			double vertiX = getVertices().getVertex(i).x;
			double vertiY = getVertices().getVertex(i).y;
			double vertjX = getVertices().getVertex(i + 1).x;
			double vertjY = getVertices().getVertex(i + 1).y;
			double midptX = (vertjX + vertiX) / 2;
			double midptY = (vertjY + vertiY) / 2;

			if (midptX - 1 < x2 && midptX + 1 > x2 && midptY - 1 < y2 && midptY + 1 > y2)
				// the midpoint of the line is too close
				continue;
			// test if this is a crossing of the line
			if (LineUtils.linesIntersect(getVertices().getVertex(i).x, getVertices().getVertex(i).y, getVertices().getVertex(
					i + 1).x, getVertices().getVertex(i + 1).y, x2, y2, x2 + Integer.MAX_VALUE, y2))
				c = !c;

			// An extra toggle when the ray passes exactly through a vertex lying to the right of
			// the test point.
			if (y2 == vertiY && vertiX > x2)
				c = !c;
		}
		return c;
	}

	public PolygonCloudAnnotation(String name, Vector vertList) {
		super(name);
		cloudy = false;
		intent = "PolygonCloud";
		setBorderEffect("C", 2);
		// A null or empty vector gives an empty list; otherwise the list is built from the vector,
		// and the bounds follow from it.
		vertices = (vertList == null || vertList.size() <= 0) ? new VertexList() : new VertexList(vertList);
		revalidateRectangle();
	}

	@Override
	public void draw(Canvas canvas, boolean forPrinting) {
		// Draws only the cached picture; nothing is drawn while drawingPicture is null.
		if (getDrawingPicture() != null)
			canvas.drawPicture(getDrawingPicture());
	}
	@Override
	public void saveToDictionary(PdfDictionary dict) throws PDFException {
		super.saveToDictionary(dict);
		// IT is rewritten on every save, while Vertices is written only after a change, with y
		// flipped back to PDF space.
		dictionary.put("IT", new PdfName(intent));
		if (vertices.isModified()) {
			PdfArray verticesArr = new PdfArray();
			for (int i = 0; i < vertices.getVertexCount(); i++) {
				PointF point = vertices.getVertex(i);
				verticesArr.add(new PdfNumber(point.x));
				verticesArr.add(new PdfNumber(pageHeight - point.y));
			}
			dictionary.put("Vertices", verticesArr);
			vertices.setModified(false);
		}
	}
	@Override
	protected void render(ContentWriter canvas, PdfStrokeStyle strokeStyle) {
	}

	// Casts a vertical ray from the offset segment midpoint and counts edge crossings.
	private boolean isPointInsideVertical(double x1, double x2, double y1, double y2, double userX, double userY) {
		int i;
		boolean c = false;
		// Uses the same test point as isPointInside, but the ray runs toward smaller y instead of
		// to the right.
		x2 = ((x2 + x1) / 2) + userX;
		y2 = ((y2 + y1) / 2) + userY;
		if (getVertices().getVertexCount() < 3)
			return c;
		for (i = 0; i < getVertices().getVertexCount() - 1; i++) {
			double vertiX = getVertices().getVertex(i).x;
			double vertiY = getVertices().getVertex(i).y;
			double vertjX = getVertices().getVertex(i + 1).x;
			double vertjY = getVertices().getVertex(i + 1).y;
			double midptX = (vertjX + vertiX) / 2;
			double midptY = (vertjY + vertiY) / 2;

			if (Math.abs(midptX - x2) < 1 && Math.abs(midptY - y2) < 1)
				// the midpoint of the line is too close
				continue;

			// test if this is a crossing of the line
			if (LineUtils.linesIntersect(getVertices().getVertex(i).x, getVertices().getVertex(i).y, getVertices().getVertex(
					i + 1).x, getVertices().getVertex(i + 1).y, x2, y2, x2, y2 - Integer.MAX_VALUE))
				c = !c;

		}
		return c;
	}

	public boolean isCloudy() {
		return cloudy;
	}
	@Override
	protected DebugNode toProperties() throws PDFException {
		DebugNode polygon = new DebugNode("polygon");
		if (hasInternalColor()) {
			AnnotationUtils.putHexColor(polygon, "interior-color", getInternalColor());
		}
		// save off the vertices
		if (dictionary.getResolvedIgnoreCase("Vertices") != null) {
			PdfArray verticesArr = (PdfArray) dictionary.getResolvedIgnoreCase("Vertices");
			String vertices = "";
			if (verticesArr != null) {
				for (int i = 0; i < verticesArr.size(); i += 2) {
					vertices += (AnnotationUtils.DECIMAL_FORMAT.format(NumberParser.toDouble(verticesArr.getObject(i)))
							+ "," + AnnotationUtils.DECIMAL_FORMAT.format(NumberParser.toDouble(verticesArr
							.getObject(i + 1))) + ";");
				}
			}
			AnnotationUtils.addTextChild(polygon, "vertices", vertices);
		}
		polygon.setAttribute("IT", (Object) getIntent());
		// Intensity and style are fixed strings, independent of the BE entry in the dictionary.
		polygon.setAttribute("intensity", (Object) "2");
		polygon.setAttribute("style", (Object) "cloudy");
		return polygon;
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
	public boolean isIntentDimension() {
		return false; // polygon cloud does not qualify as a measuring entity
	}

	@Override
	public String getSubtype() {
		return "Polygon";
	}

	@Override
	public Vertices getVertices() {
		return vertices;
	}

	public void setCloudy(boolean cloudy) {
		this.cloudy = cloudy;
	}

	public void drawOutline(Canvas b2d) {
		Paint p = new Paint();

		float upperLeftX = rectangle.left;
		float upperLeftY = rectangle.top;
		// Lines run between consecutive vertices, relative to the rectangle's corner, with a
		// default Paint; vertex 0 must exist.
		PointF lastVertex = new PointF(vertices.getVertex(0).x, vertices.getVertex(0).y);
		for (int i = 1; i < vertices.getVertexCount(); i++) {
			PointF vertex = new PointF(vertices.getVertex(i).x, vertices.getVertex(i).y);
			b2d.drawLine(lastVertex.x - upperLeftX, lastVertex.y - upperLeftY, vertex.x - upperLeftX, vertex.y
					- upperLeftY, p);

			lastVertex = vertex;
		}

	}
	@Override
	public String getLabel() {
		return "Cloud";
	}
	@Override
	public void revalidateRectangle() {
		float x1, y1, w, h;
		if (vertices.getVertexCount() <= 0) {
			x1 = y1 = w = h = 0;
		} else {
			PointF vertex = vertices.getVertex(0);
			x1 = vertex.x;
			y1 = vertex.y;
			w = x1;
			h = y1;

			for (int i = 0; i < vertices.getVertexCount(); i++) {
				vertex = vertices.getVertex(i);
				x1 = Math.min(x1, vertex.x);
				y1 = Math.min(y1, vertex.y);
				w = Math.max(w, vertex.x);
				h = Math.max(h, vertex.y);
			}
		}
		// The last two arguments are the extent plus 20, giving a 10-unit margin on each side:
		// vertices spanning (0,0) to (100,50) give -10, -10, 120, 70.
		setBounds(x1 - 10, y1 - 10, w - x1 + 20, h - y1 + 20);
	}
	@Override
	public void setBorderEffect(String effect, int intensity) {
		// Stores the BE style straight into the dictionary; the constructors call this with C and
		// 2.
		dictionary.put("BE", AnnotationUtils.buildNamedStyle(effect, intensity));
	}

	@Override
	public void shiftRectangle(float dx, float dy) {
		super.shiftRectangle(dx, dy);
		for (int i = 0; i < vertices.getVertexCount(); i++) {
			PointF vertex = vertices.getVertex(i);
			// Vertices are PointF objects changed in place, and the list is flagged so the next
			// save rewrites Vertices.
			vertex.set(vertex.x + dx, vertex.y + dy);
		}
		vertices.setModified(true);
	}
	
	public BaseAnnotation copy() {
		// A blank instance with page height 0, filled in by copyTo.
		PolygonCloudAnnotation copyAnnot = new PolygonCloudAnnotation(0);
		copyAnnot.setCloudy(false);
		copyTo(copyAnnot);
		return copyAnnot;
	}

}
