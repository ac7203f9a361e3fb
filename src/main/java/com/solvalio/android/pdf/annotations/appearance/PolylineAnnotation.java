/*
 * Polyline markup annotation whose vertices are kept in a VertexList with y flipped against the
 * page height whenever the PDF Vertices array is read or written. Parsing fills the list and
 * builds head and tail line-ending paths from the first and last segments. Shifting or a new page
 * height marks the list modified, so the next saveToDictionary rewrites Vertices. The summed
 * segment length can be scaled and written into the contents.
 */
package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.PointF;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.geometry.GeometryUtil;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Polyline;
import com.solvalio.android.pdf.annotations.Vertices;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

import java.util.Vector;

public class PolylineAnnotation extends LineEndedShapeAnnotation implements Polyline {
	private String intent;
	private boolean intentDimension;
	private VertexList vertices;

	public PolylineAnnotation(float pageHeight, String inIntent) {
		super(pageHeight);
		setIntent(inIntent);
		vertices = new VertexList();
	}

	@Override
	public void setPageHeight(float height) {
		if (height != pageHeight) {
			super.setPageHeight(height);
			// vertices are stored relative to the page height, so they must be written again
			vertices.setModified(true);
		}
	}

	public PolylineAnnotation(String inContents, String inIntent) {
		super(inContents);
		setIntent(inIntent);
		vertices = new VertexList();
	}

	@Override
	public void draw(Canvas canvas, boolean forPrinting) {
		if (getDrawingPicture() != null) {
			canvas.drawPicture(getDrawingPicture());
		}
	}

	/**
	 * A null or empty vector gives an empty list, and the bounds are then recomputed from the
	 * points.
	 */
	public PolylineAnnotation(String contents, Vector pv, String inIntent) {
		super(contents);
		setIntent(inIntent);
		vertices = pv == null || pv.size() <= 0 ? new VertexList() : new VertexList(pv);
		revalidateRectangle();
	}

	@Override
	public void saveToDictionary(PdfDictionary dictionary) throws PDFException {
		super.saveToDictionary(dictionary);

		// Vertices is rewritten only when the list is marked modified, and the flag is then
		// cleared. Y is flipped back, so with page height 792 a vertex at y 100 is stored as 692.
		if (vertices.isModified()) {
			PdfArray verticesArray = new PdfArray();
			for (int i = 0; i < vertices.getVertexCount(); i++) {
				PointF p = vertices.getVertex(i);
				verticesArray.add(new PdfNumber(p.x));
				verticesArray.add(new PdfNumber(pageHeight - p.y));
			}
			this.dictionary.put("Vertices", verticesArray);
			vertices.setModified(false);
		}
	}

	@Override
	public void render(ContentWriter writer, PdfStrokeStyle context) {
	}

	/**
	 * Builds a dictionary from a DebugNode. The interior-color attribute becomes IC, and the text
	 * of the vertices child is parsed into a number array with no y flip here.
	 */
	protected static void writeProperties(DebugNode node, PdfDictionary dictionary) throws PDFException {
		dictionary.put("Subtype", new PdfName("PolyLine"));

		String icValue = node.getAttribute("interior-color");
		if (icValue != null) {
			PdfArray color = AnnotationUtils.parseColorArray(node.getAttribute("interior-color"));
			dictionary.put("IC", color);
		}

		DebugNode verticesNode = node.getChild("vertices");
		if (verticesNode != null) {
			PdfArray vertices = AnnotationUtils.parseDashArray(verticesNode.getValue());
			dictionary.put("Vertices", vertices);
		}

		saveLineEndings(node, dictionary);
	}

	/*
	 * Sets the intent and whether it is PolyLineDimension.
	 */
	private void setIntent(String inIntent) {

		// The dictionary is used without a null check, so it must exist before this runs. A null
		// intent is stored but leaves IT and the measure dictionary untouched.
		intent = inIntent;
		intentDimension = NumberParser.matches(intent, "PolyLineDimension");

		if (intent != null) {
			dictionary.put("IT", new PdfName(intent));
			updateMeasureDictionary();
		}
	}

	@Override
	protected void parseDictionary(PdfDictionary dictionary, ResourceContext resourceContext, PageResources resources,
			Destinations dests, float pageHeight) throws PDFException {
		// Vertices is a flat x,y array. With page height 792, [10, 700, 50, 650] becomes the
		// points (10, 92) and (50, 142).
		PdfArray aVertices = (PdfArray) dictionary.getResolvedIgnoreCase("Vertices");
		Vector<PointF> vpnts = new Vector<PointF>();

		if (aVertices != null) {
			for (int i = 0; i < aVertices.size(); i += 2) {
				PointF pt = new PointF(NumberParser.toFloat(aVertices.getObject(i)), pageHeight
						- NumberParser.toFloat(aVertices.getObject(i + 1)));
				vpnts.add(pt);
			}
		}

		vertices = new VertexList(vpnts);

		PdfObject oLE = dictionary.getResolvedIgnoreCase("LE");
		if (oLE != null && oLE instanceof PdfArray) {
			int[] types = parseLineEndings((PdfArray) oLE);
			// Line-ending types replace headType and tailType only when at least one is non-zero,
			// so two zero types keep the current values.
			if (types[0] != 0 || types[1] != 0) {
				headType = types[0];
				tailType = types[1];
			}
			// The head ending uses the first segment and the tail ending the last, both relative
			// to the rectangle's top-left corner. Each call computes both paths, but only index 0
			// or 1 is kept.
			if ((types[0] != 0 || types[1] != 0) && getVertices().getVertexCount() >= 2) {

				float p1start_x = getVertices().getVertex(0).x - rectangle.left;
				float p2start_x = getVertices().getVertex(1).x - rectangle.left;

				float p1start_y = getVertices().getVertex(0).y - rectangle.top;
				float p2start_y = getVertices().getVertex(1).y - rectangle.top;

				headPath = createLineEndingPaths(types[0], types[1], p1start_x, p2start_x, p1start_y, p2start_y)[0];

				p1start_x = getVertices().getVertex(getVertices().getVertexCount() - 2).x - rectangle.left;
				p2start_x = getVertices().getVertex(getVertices().getVertexCount() - 1).x - rectangle.left;

				p1start_y = getVertices().getVertex(getVertices().getVertexCount() - 2).y - rectangle.top;
				p2start_y = getVertices().getVertex(getVertices().getVertexCount() - 1).y - rectangle.top;

				tailPath = createLineEndingPaths(types[0], types[1], p1start_x, p2start_x, p1start_y, p2start_y)[1];
			}
		}

		super.parseDictionary(dictionary, resourceContext, resources, dests, pageHeight);
	}

	@Override
	protected DebugNode toProperties() throws PDFException {
		DebugNode node = new DebugNode("polyline");

		if (hasInternalColor())
			AnnotationUtils.putHexColor(node, "interior-color", getInternalColor());

		// Text comes from the stored dictionary, not the live list, so edits show only after
		// saveToDictionary. Each pair is written as x,y; in PDF coordinates.
		if (dictionary.getResolvedIgnoreCase("Vertices") != null) {
			PdfArray vertices = (PdfArray) dictionary.getResolvedIgnoreCase("Vertices");
			String verticesText = "";

			if (vertices != null) {
				for (int i = 0; i < vertices.size(); i += 2)
					verticesText += AnnotationUtils.DECIMAL_FORMAT.format(NumberParser.toDouble(vertices.getObject(i)))
							+ "," + AnnotationUtils.DECIMAL_FORMAT.format(NumberParser.toDouble(vertices.getObject(i + 1)))
							+ ";";
			}

			AnnotationUtils.addTextChild(node, "vertices", verticesText);
		}

		return node;
	}

	@Override
	public Picture getDrawingPicture() {
		return drawingPicture;
	}

	public double getLength() {
		return markerSize;
	}

	@Override
	public String getIntent() {
		return intent;
	}

	@Override
	public String getSubtype() {
		return "PolyLine";
	}

	/**
	 * Sums the segment lengths: points (0,0), (3,4), (3,10) give 5 + 6 = 11. Fewer than two points
	 * give 0.
	 */
	public float computeLength() {
		markerSize = 0.0f;
		for (int i = 1; i < vertices.getVertexCount(); i++) {
			markerSize += GeometryUtil.distance(vertices.getVertex(i - 1), vertices.getVertex(i));
		}
		return markerSize;
	}

	public void updateContents() {
		// Contents is replaced by the computed length multiplied by scale, formatted with
		// getDValues.
		setContents(formatMeasurement(computeLength() * scale, getDValues()));
	}

	@Override
	public Vertices getVertices() {
		return vertices;
	}

	@Override
	public boolean isIntentDimension() {
		return intentDimension;
	}

	@Override
	public String getDisplayName() {
		if (isIntentDimension())
			return "Perimeter";

		return "Polyline";
	}

	@Override
	public void revalidateRectangle() {
		// Bounds are the min and max of all vertices, plus one in each size. (10,20) and (40,5)
		// give x 10, y 5, width 31, height 16; no vertices give 0, 0, 1, 1.
		float minX = 0;
		float minY = 0;
		float maxX = 0;
		float maxY = 0;
		int n = vertices.getVertexCount();
		if (n > 0) {
			PointF initial_pt = vertices.getVertex(0);
			maxX = minX = initial_pt.x;
			maxY = minY = initial_pt.y;
			for (int idx = 0; idx < n; idx++) {
				PointF p = vertices.getVertex(idx);
				minX = Math.min(minX, p.x);
				minY = Math.min(minY, p.y);
				maxX = Math.max(maxX, p.x);
				maxY = Math.max(maxY, p.y);
			}
		}
		setBounds(minX, minY, maxX - minX + 1, maxY - minY + 1);
	}

	@Override
	public void shiftRectangle(float dx, float dy) {
		super.shiftRectangle(dx, dy);
		// Each point from getVertex is set to its shifted position, and the list is marked
		// modified so the next save writes the moved Vertices.
		for (int idx = 0; idx < vertices.getVertexCount(); idx++) {
			PointF p = vertices.getVertex(idx);
			p.set(p.x + dx, p.y + dy);
		}
		vertices.setModified(true);
	}
}
