/*
 * Represents a polygon annotation, or an area measurement when its intent is PolygonDimension,
 * backed by a VertexList in page coordinates whose y axis is flipped from PDF space using the page
 * height. Vertices are read from the PDF Vertices array in parseDictionary and written back in
 * saveToDictionary only when the list is marked modified; moving the polygon or changing the page
 * height sets that mark. The bounding rectangle is recomputed from the vertices, and computeArea
 * stores its result in the inherited arrowLength field, which getArea and setArea also use. A
 * static helper builds the dictionary entries from a DebugNode, including a cloudy border effect.
 */
package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;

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

public class PolygonAnnotation extends LineEndedShapeAnnotation implements Polygon {

	private VertexList vertices;
	// whether the polygon is treated as closed when computing its area
	private boolean closed = true;
	// the intent of this annotation
	private String intent;
	// whether or not this is a dimension
	private boolean intentDimension;
	// the border effect style
	private String borderEffectStyle;
	// the border effect intensity
	private int borderEffectIntensity;

	public PolygonAnnotation(float fPageHeight, String strIntent) {
		super(fPageHeight);

		setIntent(strIntent);
		vertices = new VertexList();
	}
	
	@Override
	public void setPageHeight(float fWidth) {
		// Only a real change marks the vertices modified, because each stored y depends on the
		// page height and the next save must rewrite them.
		if (fWidth != pageHeight) {
			super.setPageHeight(fWidth);
			vertices.setModified(true);
		}
	}

	/**
     * @param strLoadedSubtype the subtype of the annotation
     * @param strIntent the intent of the annotation it can be PolygonDimension
     */
	public PolygonAnnotation(String strLoadedSubtype, String strIntent) {
		super(strLoadedSubtype);

		setIntent(strIntent);
		vertices = new VertexList();
	}

    public PolygonAnnotation(String strLoadedSubtype, Vector<PointF>vPointsVector, String strIntent) {
    	super(strLoadedSubtype);

    	setIntent(strIntent);

    	// A null or empty vector both give an empty list; the bounding rectangle is then computed
    	// from whatever vertices were given.
    	vertices = (vPointsVector != null && vPointsVector.size() > 0) ? new VertexList(vPointsVector) : new VertexList();

    	revalidateRectangle();
	}

    @Override
	public void saveToDictionary(PdfDictionary dAnnotDic) throws PDFException {
     	super.saveToDictionary(dAnnotDic);

    	// if the vertices of this annotation have been manipulated, those
     	// changes will need to be serialized out here.
     	if (vertices.isModified()) {
     		// serialize out the points from the annotation
     		PdfArray verticesArray = new PdfArray();

     		for (int nIndex = 0; nIndex < vertices.getVertexCount(); nIndex++) {
     			PointF ptCadidate = vertices.getVertex(nIndex);

     			verticesArray.add (new PdfNumber(ptCadidate.x));
     			verticesArray.add (new PdfNumber(pageHeight - ptCadidate.y));
     		}

     		dictionary.put ("Vertices", verticesArray);

     		vertices.setModified (false);
     	}
    }

    /**
     * Polygons draw no appearance here.
     */
	@Override
	public void render(ContentWriter cw, PdfStrokeStyle styleBorder) {
		return;
	}

	protected static void addPolygonEntries (DebugNode eContainer, PdfDictionary dDic) throws PDFException {
		dDic.put("Subtype", new PdfName("Polygon"));

		// Interior Color
		if (eContainer.getAttribute("interior-color") != null) {
			dDic.put("IC", AnnotationUtils.parseColorArray(eContainer.getAttribute("interior-color")));
		}

		DebugNode eVertices = eContainer.getChild("vertices");

		if (eVertices != null) {
			// The vertices text goes through the same parser used for dash arrays, which yields
			// the flat number array.
			dDic.put("Vertices", AnnotationUtils.parseDashArray(eVertices.getText()));
		}
		
		// Only a style of exactly cloudy adds a BE dictionary, with style C and an intensity from
		// the intensity attribute, or 2.0 when that attribute is absent.
		if (eContainer.getAttribute("style") != null && eContainer.getAttribute("style").equals("cloudy")) {
			PdfDictionary dBorderEffect = new PdfDictionary ();
			dBorderEffect.put ("S", new PdfName ("C"));
			
			String strIntensity = eContainer.getAttribute("intensity");
			
			if (strIntensity != null) {
				dBorderEffect.put ("I",  new PdfNumber (Integer.parseInt(strIntensity)));
			} else {
				dBorderEffect.put ("I",  new PdfNumber (2.0));
			}
			
			dDic.put ("BE", dBorderEffect);
		}
	}
	
	private void setIntent(String strIntent) {
		intent = strIntent;
		// This flag switches getTypeName to Area; when an intent is given it is also written as
		// the IT entry and the measure dictionary is updated.
		intentDimension = NumberParser.equalsAsString(intent, "PolygonDimension");
		
		if (intent != null) {
			dictionary.put("IT", new PdfName(intent));
			updateMeasureDictionary();
		}
	}

	/**
     * Parses the dictionary to create the annotation object. This method
     * also parses the vertices information.
     * @param dDict the dictionary
     * @param fPageHeight the page height.
     * @throws PDFException
     */
	@Override
	protected void parseDictionary(PdfDictionary dDict, ResourceContext resCtx, PageResources resources, Destinations destinations, float fPageHeight) throws PDFException {		
		PdfArray verticesArray = (PdfArray) dDict.getResolvedIgnoreCase("Vertices");

		Vector<PointF> vPointsVector = new Vector<PointF>();

		if (verticesArray != null) {
			// Entries are read in x, y pairs, and each y is flipped into page coordinates; with a
			// page height of 792 a stored 692 becomes 100.
			for (int nIndex = 0; nIndex < verticesArray.size(); nIndex += 2) {
				PointF ptVertex = new PointF(
						NumberParser.toFloat(verticesArray.getObject(nIndex)),
						fPageHeight - NumberParser.toFloat(verticesArray.getObject(nIndex + 1)));

				vPointsVector.add(ptVertex);
			}
		}

		vertices = new VertexList(vPointsVector);
		
		if (dDict.getResolvedIgnoreCase("BE") != null) {
			PdfDictionary dBorderEffect = (PdfDictionary) dDict.getResolvedIgnoreCase("BE");
			PdfName nmBorderEffectStyle = (PdfName) dBorderEffect.getResolvedIgnoreCase("S");
			
			if (nmBorderEffectStyle != null) {
				int nIntensity = NumberParser.toInt(dBorderEffect.getResolvedIgnoreCase("I"));
				
				borderEffectStyle = nmBorderEffectStyle.getName();
				borderEffectIntensity = nIntensity;
			}
		}

		super.parseDictionary(dDict, resCtx, resources, destinations, fPageHeight);
	}

	@Override
	protected DebugNode toProperties() throws PDFException {
		DebugNode ePolygon = new DebugNode("polygon");

		if (hasInternalColor()) {
			AnnotationUtils.putHexColor(ePolygon, "interior-color", getInternalColor());
		}

		// Vertices are taken from the dictionary, so they are the raw PDF values from the last
		// load or save and not the flipped page coordinates; each pair is written as x,y; in
		// sequence.
		if (dictionary.getResolvedIgnoreCase("Vertices") != null) {
			PdfArray verticesArray = (PdfArray) dictionary.getResolvedIgnoreCase("Vertices");

			String strVertices = "";

			if (verticesArray != null) {
				for (int nIndex = 0; nIndex < verticesArray.size(); nIndex += 2) {
					strVertices += AnnotationUtils.DECIMAL_FORMAT.format(NumberParser.toDouble(verticesArray.getObject(nIndex))) + ","
					+ AnnotationUtils.DECIMAL_FORMAT.format(NumberParser.toDouble(verticesArray.getObject(nIndex + 1))) + ";";
				}
			}

			AnnotationUtils.addTextChild (ePolygon, "vertices", strVertices);
		}

		return ePolygon;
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
		return "Polygon";
	}

	@Override
	public Vertices getVertices() {
		return vertices;
	}

	public void setArea(float fArea) {
		// the polygon area
		arrowLength = fArea;
	}

	/**
     * @return Returns the intentDimension.
     */
	@Override
	public boolean isIntentDimension() {
	    return intentDimension;
	}

	/**
     * @param bClosed The bClosed to set.
     */
    public void setClosed(boolean bClosed) {
        closed = bClosed;
    }

    @Override
    public String getTypeName() {
    	if (isIntentDimension()) {
    		return "Area";
    	} else {
    		return "Polygon";
    	}
    }

	@Override
	public void revalidateRectangle() {
		// The box spans the smallest and largest x and y of all vertices, plus 1 on the right and
		// bottom: vertices (10,20) and (30,5) give RectF(10, 5, 31, 21). With no vertices it is
		// RectF(0, 0, 1, 1).
		float fMinX, fMinY, fMaxX, fMaxY;

		// if this polygon has vertices, create boundary box around them
		if (vertices.getVertexCount() > 0) {
			PointF ptVertex = vertices.getVertex(0);

			fMinX = fMaxX = ptVertex.x;
			fMinY = fMaxY = ptVertex.y;

			for (int nVertexIndex = 0; nVertexIndex < vertices.getVertexCount(); nVertexIndex++) {
				ptVertex = vertices.getVertex(nVertexIndex);

				fMinX = Math.min(fMinX, ptVertex.x);
				fMinY = Math.min(fMinY, ptVertex.y);

				fMaxX = Math.max(fMaxX, ptVertex.x);
				fMaxY = Math.max(fMaxY, ptVertex.y);
			}
		} else {
			fMinX = fMaxX = 0;
			fMinY = fMaxY = 0;
		}

		setRectangle(new RectF(fMinX, fMinY, fMaxX + 1, fMaxY + 1));
	}
	
	@Override
	public void setBorderEffect(String strBorderEffectStyle, int nBorderEffectIntensity) {
		borderEffectStyle = strBorderEffectStyle;
		borderEffectIntensity = nBorderEffectIntensity;
	}
	
	@Override
	public void shiftRectangle (float fX, float fY) {
		super.shiftRectangle (fX, fY);
		
		// Every vertex is moved by the same offset as the rectangle, then marked modified so the
		// next save writes the new positions.
		for (int nIndex = 0; nIndex < vertices.getVertexCount(); nIndex++) {
			PointF ptCurrentVertex = vertices.getVertex(nIndex);
			ptCurrentVertex.set(ptCurrentVertex.x + fX, ptCurrentVertex.y + fY);
		}
		
		vertices.setModified(true);
	}

	public float computeArea() {
		float fArea = 0;
		
		// The stored area is reset first, so an open polygon or one with fewer than three vertices
		// leaves 0 in both the result and getArea.
		arrowLength = 0;
		
		// surveyor's formula to compute the polygon area
		if (isClosed() && vertices.getVertexCount() > 2) {
			// Sums the cross product of each vertex with the next and then closes the ring with
			// the last and first vertex. For (0,0), (4,0), (0,3) the terms are 0, 12 and 0, so
			// half of 12 gives an area of 6.
			for (int i = 0; i < vertices.getVertexCount() - 1; i++) {
				PointF ptThis = vertices.getVertex(i);
				PointF ptNext = vertices.getVertex(i + 1);
				
				fArea += ptThis.x * ptNext.y - ptNext.x * ptThis.y;
			}
			
			PointF ptFirst = vertices.getVertex(0);
			PointF ptLast = vertices.getVertex(vertices.getVertexCount() - 1);
			
			fArea += ptLast.x * ptFirst.y - ptFirst.x * ptLast.y;
			fArea *= 0.5;
			
			// surface area has to be positive
			fArea = Math.abs(fArea);
			arrowLength = fArea;
		}
		
		return fArea;
	}
	
	public BaseAnnotation copy() {
		// The copy starts with no vertices of its own; after copyTo, each source vertex is added
		// to it by its coordinates.
		PolygonAnnotation annotPolygonCopy = new PolygonAnnotation(null, getIntent());
		
		annotPolygonCopy.setClosed(isClosed());
		
		copyTo(annotPolygonCopy);
		
		for (int nIndex = 0; nIndex < vertices.getVertexCount(); nIndex++) {
			PointF ptVertex = vertices.getVertex(nIndex);
			annotPolygonCopy.vertices.addVertex(ptVertex.x, ptVertex.y);
		}
		
		return annotPolygonCopy;
	}
	
	public double getArea() {
		return arrowLength;
	}
	
	public void refreshAppearance() {
		// The area is in drawing units squared, so it is multiplied by the scale squared; with a
		// scale of 0.5 an area of 6 becomes 1.5 before it is formatted into the contents text.
		float fArea = (float) (computeArea() * Math.pow(scale, 2));
		
		setContents(formatMeasurement(fArea, getAValues()));
	}
	
	public boolean isClosed () {
		return closed;
	}
}
