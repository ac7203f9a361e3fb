/*
 * Represents a text markup annotation (highlight, underline, squiggly or strikeout) whose geometry
 * is a list of four-corner quads. Quads come from the QuadPoints array or the constructor, with y
 * measured from the page top, and their bounding box becomes the annotation rectangle.
 * rebuildPaths then turns each quad into an on-screen Android Path and, as a side effect of the
 * build methods, into PDFPath content used by render. The subtype must already be applied and the
 * rectangle set before rebuildPaths runs, because the paths are relative to the rectangle's
 * top-left corner and the PDF paths are sized by its height.
 */
package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.MarkUpText;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfContainer;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

import java.util.Arrays;
import java.util.Vector;

public class TextMarkup extends ContentAnnotation implements MarkUpText {
	
	public static String underlineLabel = "Underline Text";
	public static String highlightLabel = "Highlight Text";
	public static String strikeOutLabel = "CrossOut Text";
	/**
	 * Value markupType takes for a subtype that applySubtype does not recognise; buildMarkupPath
	 * then yields an empty path and toString returns "".
	 */
	private static final int NO_MARKUP_TYPE = -1;
	
	private String intent = "";
	/**
	 * Screen paths hold coordinates relative to the rectangle's left and top; the PDF paths
	 * collect the same geometry for content output.
	 */
	private Path fillPath;
	private Path outlinePath;
	private PDFPath fillPdfPath;
	private PDFPath strokePdfPath;
	private String subtype;
	/**
	 * Set only by applySubtype: 0 highlight, 1 underline, 2 squiggly, 3 strikeout, or
	 * NO_MARKUP_TYPE.
	 */
	private int markupType;
	/**
	 * Each element holds four corners in page units, with y already flipped to count down from the
	 * page top (pageHeight minus the PDF y).
	 */
	private Vector<PointF[]> quadList;

	public TextMarkup(float pageNumber, String intent){
		super(pageNumber);
		setQuadList(new Vector<PointF[]>());
		// setIntent stores the value only when a dictionary exists and the intent is non-empty;
		// otherwise intent stays "".
		setIntent(intent);
	}

	/**
	 * atan2 returns a value in (-π, π]; adding 2π moves negatives into [0, 2π), so a target
	 * straight above the origin (dx 0, dy -1) gives 3π/2 rather than -π/2.
	 */
	private double normalizedAngle(PointF origin, PointF target){
		double dx = target.x - origin.x;
		double dy = target.y - origin.y;
		double angle = Math.atan2(dy, dx);
		while (angle < 0) {
			angle += 2 * Math.PI;
		}
		return angle;
	}

	public Path buildSquigglePath(float minX, float minY, PointF pts[], double angle){
		float a;
		float b;
		float c;
		float d;
		float l;
		boolean drawRight;
		float x;
		float y;

		a = pts[0].x - minX;
		b = pts[0].y - minY;
		c = pts[1].x - minX;
		d = pts[1].y - minY;

		x = pts[0].x * 0.88f + pts[2].x * 0.12f - minX;
		y = pts[0].y * 0.88f + pts[2].y * 0.12f - minY;
		PointF p3 = new PointF(x, y);

		x = pts[1].x * 0.88f  + pts[3].x * 0.12f - minX;
		y = pts[1].y * 0.88f  + pts[3].y * 0.12f - minY;
		PointF p4 = new PointF(x, y);

		Path path = new Path();
		path.moveTo(a,b);
		Matrix m = new Matrix();
		m.postRotate((float) Math.toDegrees(-angle));
		float [] dst = new float [] { a, b };
		m.mapPoints(dst);
		strokePdfPath.moveTo(dst[0], dst[1]);
		// The zig-zag length is the distance between the two baseline ends. The loop interpolates
		// both lines by l / squaggLen, so the two lines stay in step.
		float squaggLen = PointF.length(Math.abs(c - a), Math.abs(d - b));
		// the first step goes to the inner line, then alternates with the outer line
		drawRight = false;
		for(l = 3; l < squaggLen; l=l+3){
			if(drawRight){
				x = a + (c-a) * (l) / squaggLen;
				y = b + (d-b) * (l) / squaggLen;
				path.lineTo(x,y);
				dst = new float [] { x, y };
				m.mapPoints(dst);
				strokePdfPath.lineTo(dst[0], dst[1]);
			}else{
				x = p3.x + (p4.x-p3.x) * (l) / squaggLen;
				y = p3.y + (p4.y-p3.y) * (l) / squaggLen;
				path.lineTo(x,y);
				dst = new float [] { x, y };
				m.mapPoints(dst);
				strokePdfPath.lineTo(dst[0], dst[1]);
			}
			drawRight = !drawRight;
		}
		return path;
	}

	/**
	 * Draws a single segment 10% of the way from the baseline corners toward the opposite corners.
	 * The end points are rotated back by -angle for the PDF path, in the same way as in the
	 * squiggle.
	 */
	public Path buildUnderlinePath(float minX, float minY, PointF pts[], double angle){
		float sx = pts[0].x * 0.9f + pts[2].x * 0.1f - minX;
		float sy = pts[0].y * 0.9f + pts[2].y * 0.1f - minY;
		float ex = pts[1].x * 0.9f + pts[3].x * 0.1f - minX;
		float ey = pts[1].y * 0.9f + pts[3].y * 0.1f - minY;
		Path path = new Path();
		path.moveTo(sx, sy);
		path.lineTo(ex, ey);
		Matrix m = new Matrix();
		m.postRotate((float) Math.toDegrees(-angle));
		float [] dst = new float [] { sx, sy, ex, ey };
		m.mapPoints(dst);
		strokePdfPath.moveTo(dst[0], dst[1]);
		strokePdfPath.lineTo(dst[2], dst[3]);
		return path;
	}

	/**
	 * The rectangle is the bounding box of every corner, widened by 1 on the right and bottom.
	 * Corners spanning x 10..50 and y 20..30 give (10, 20, 51, 31). With null or empty quads the
	 * list is empty and the rectangle is left as the superclass has it.
	 */
	public TextMarkup(String text, Vector<PointF[]> quads, String subtype, String intent){
		super(0);
		setContents(text);
		setSubtype(subtype);
		setIntent(intent);

		float minX;
		float minY;
		float maxX;
		float maxY;

		if(quads != null && quads.size() > 0){
			quadList = new Vector<PointF[]>(quads);
			minX = quads.get(0)[0].x;
			minY = quads.get(0)[0].y;
			maxX = minX;
			maxY = minY;
			for(int i=0; i<quads.size(); i++){
				 PointF pts[] = quads.get(i);
				 for(int j=0; j<4; j++){
					 minX = Math.min(minX, pts[j].x);
					 minY = Math.min(minY, pts[j].y);
					 maxX = Math.max(maxX, pts[j].x);
					 maxY = Math.max(maxY, pts[j].y);
				 }
			}
			setRectangle(new RectF(minX, minY, maxX+1, maxY+1));
		} else {
			quadList = new Vector<PointF[]>();
		}

		rebuildPaths();
	}

	/**
	 * The y difference is reversed because screen y grows downward. A baseline from (0,10) to
	 * (10,0) gives atan2(10, 10) = π/4, which is a 45° upward slope.
	 */
	private double baselineAngle(PointF quad[]) {
		return Math.atan2(quad[0].y - quad[1].y, quad[1].x - quad[0].x);
	}

	/**
	 * Moves to quad[0] and then draws lines to all four corners, starting again at quad[0], before
	 * closing. The same outline is appended to fillPdfPath.
	 */
	private Path buildQuadPath(PointF quad[], float minX, float minY) {
		Path path = new Path();
		path.moveTo(quad[0].x - minX, quad[0].y - minY);
		fillPdfPath.moveTo(quad[0].x - minX, quad[0].y - minY);
		for (int i = 0; i < 4; i++) {
			path.lineTo(quad[i].x - minX, quad[i].y - minY);
			fillPdfPath.lineTo(quad[i].x - minX, quad[i].y - minY);
		}
		path.close();
		fillPdfPath.close();
		return path;
	}

	@Override
	protected DebugNode toProperties() throws PDFException {
		DebugNode n = null;
		if (NumberParser.equalsAsString(getSubtype(), "Highlight")) {
			n = new DebugNode("highlight");
		} else if (NumberParser.equalsAsString(getSubtype(), "Underline")) {
			n = new DebugNode("underline");
		} else if (NumberParser.equalsAsString(getSubtype(), "Squiggly")) {
			n = new DebugNode("squiggly");
		} else if (NumberParser.equalsAsString(getSubtype(), "StrikeOut") || NumberParser.equalsAsString(getSubtype(), "StrikeOutTextEdit" )) {
			n = new DebugNode("strikeout");
		}

		if (n != null && dictionary.getResolvedIgnoreCase("QuadPoints") != null) {
			PdfArray quadPoints = ((PdfArray) dictionary.getResolvedIgnoreCase("QuadPoints"));
			if (quadPoints.size() >= 1) {
				String s = AnnotationUtils.DECIMAL_FORMAT.format(NumberParser.toDouble(quadPoints.getObject(0)));
				for (int i = 1; i < quadPoints.size(); ++i) {
					s += "," + AnnotationUtils.DECIMAL_FORMAT.format(NumberParser.toDouble(quadPoints.getObject(i)));
				}
				n.setAttribute("coords", (Object) s);
			}
		}

		return n;
	}

	/**
	 * Returns the index of the largest angle around ref. On ties the earlier index wins, because
	 * only a strictly greater angle replaces it.
	 */
	private int indexOfMaxAngle( PointF ref, Vector<PointF> pts ) {
		int maxI = 0;
		double maxA = normalizedAngle( ref, pts.get( 0 ) );

		for( int i=1; i < pts.size(); i++ ) {
			double ang = normalizedAngle( ref, pts.get( i ) );
			if( ang > maxA ) {
				maxA = ang;
				maxI = i;
			}
		}

		return maxI;
	}

	/**
	 * Repeatedly removes the corner with the largest angle around the centroid, so the result
	 * winds around the centre whatever order the corners arrive in. A crossing order such as TL,
	 * TR, BL, BR becomes a simple, non-self-intersecting quadrilateral.
	 */
	private PointF[] sortQuadPoints(PointF quad[]) {
		PointF centroid = new PointF(
				  (quad[0].x + quad[1].x + quad[2].x + quad[3].x) / 4f,
				  (quad[0].y + quad[1].y + quad[2].y + quad[3].y) / 4f);

		PointF[] polygon = new PointF[ quad.length ];
		int vi = 0;
		Vector<PointF> vpts = new Vector <PointF>(Arrays.asList(quad));

		while( vpts.size() > 0 ) {
			int mi = indexOfMaxAngle( centroid, vpts);
			PointF vpt = vpts.get( mi );
			polygon[vi++] = vpt;
			vpts.removeElementAt( mi );
		}

		return polygon;
	}

	@Override
	protected void parseDictionary(PdfDictionary dictionary, ResourceContext resources,
			PageResources pageResources, Destinations dests, float pageHeight) throws PDFException {

		// The subtype comes from the dictionary itself, so it is not written back. The cast
		// requires Subtype to be a name.
		applySubtype(((PdfName)dictionary.getResolved("Subtype")).getName(), false);

		float minX;
		float minY;
		float maxX;
		float maxY;

		Vector<PointF[]> quadArray = new Vector<PointF[]>();
		PdfArray quads = (PdfArray) dictionary.getResolvedIgnoreCase("QuadPoints");
		if (quads != null) {
			// Reads eight numbers per quad and ignores any incomplete trailing group, so a
			// 12-number array yields one quad. Each y is flipped: with pageHeight 800, a PDF y of
			// 700 becomes 100.
			for (int i=0; quads.size()>=(i+8); i=i+8) {
				PointF[] ptArray = new PointF[4];
				for (int a = 0; a < 4; a++) {
					ptArray[a] = new PointF(
					    NumberParser.toFloat((quads.getObject((2 * a) + i))),
					    pageHeight - NumberParser.toFloat((quads.getObject((2 * a) + i + 1))));
				}
				quadArray.add(ptArray);
			}
		}

		if(quadArray.size() > 0){
			quadList = new Vector<PointF[]>(quadArray);
			minX = quadArray.get(0)[0].x;
			minY = quadArray.get(0)[0].y;
			maxX = minX;
			maxY = minY;
			for(int i=0; i<quadArray.size(); i++){
				 PointF pts[] = quadArray.get(i);
				 for(int j=0; j<4; j++){
					 minX = Math.min(minX, pts[j].x);
					 minY = Math.min(minY, pts[j].y);
					 maxX = Math.max(maxX, pts[j].x);
					 maxY = Math.max(maxY, pts[j].y);
				 }
			}
			rectangle = new RectF(minX, minY, maxX+1, maxY+1);
		} else {
			this.quadList = new Vector<PointF[]>();
		}
		// rebuildPaths runs after the superclass parse, so the paths are relative to the rectangle
		// as it stands at that point.
		super.parseDictionary(dictionary, resources, pageResources, dests, pageHeight);

		rebuildPaths();
	}

	/**
	 * Matching is case-insensitive, and StrikeOutTextEdit is treated as a strikeout.
	 */
	private void applySubtype(String subtype, boolean updateDict) {
		this.subtype = subtype;
		if (dictionary != null && updateDict) {
			dictionary.put("Subtype", new PdfName(subtype));
		}

		if (NumberParser.equalsIgnoreCase(subtype, "Highlight")) {
			markupType = 0;
		} else if (NumberParser.equalsIgnoreCase(subtype, "Underline")) {
			markupType = 1;
		} else if (NumberParser.equalsIgnoreCase(subtype, "StrikeOut") || NumberParser.equalsIgnoreCase(subtype, "StrikeOutTextEdit" )) {
			markupType = 3;
		} else if (NumberParser.equalsIgnoreCase(subtype, "Squiggly")) {
			markupType = 2;
		} else {
			markupType = NO_MARKUP_TYPE;
		}
	}

	/**
	 * Builds an axis-aligned box in the rotated frame. Left and right are the outer x values of
	 * the corner pairs; top comes from pts[2] and bottom from pts[0]. The rectangle is also added
	 * directly to outlinePath.
	 */
	public Path buildBoundsPath(float minX, float minY, PointF pts[]) {
		float sx;
		float sy;
		float ex;
		float ey;
		Path path = new Path();

		sx = Math.min(pts[2].x, pts[0].x) - minX;
		sy = pts[2].y - minY;
		ex = Math.max(pts[3].x, pts[1].x) - minX;
		ey = pts[0].y - minY;

		float top = sy;
		float left = sx;
		float bottom = ey;
		float right = ex;

		path.addRect(left, top, right, bottom, Path.Direction.CW);
		outlinePath.addRect(left, top, right, bottom, Path.Direction.CW);
		return path;
	}

	/**
	 * Makes new PointF objects so that rotating them in buildMarkupPath leaves the points stored
	 * in quadList unchanged.
	 */
	private static PointF[] copyPoints( PointF pts[] ) {
		PointF copy[] = new PointF[pts.length];

		for( int p=0; p < pts.length; p++ ) {
			copy[p] = new PointF( pts[p].x, pts[p].y );
		}

		return copy;
	}

	/**
	 * Strikes through at 40% of the way from the baseline corners toward the opposite corners.
	 */
	public Path buildStrikeOutPath(float minX, float minY, PointF pts[], double angle) {
		float sx;
		float sy;
		float ex;
		float ey;
		sx = pts[0].x * 0.6f + pts[2].x * 0.4f - minX;
		sy = pts[0].y * 0.6f + pts[2].y * 0.4f - minY;
		ex = pts[1].x * 0.6f + pts[3].x * 0.4f - minX;
		ey = pts[1].y * 0.6f + pts[3].y * 0.4f - minY;
		Path path = new Path();
		path.moveTo(sx, sy);
		path.lineTo(ex, ey);
		Matrix m = new Matrix();
		m.postRotate((float) Math.toDegrees(-angle));
		float [] dst = new float [] { sx, sy, ex, ey };
		m.mapPoints(dst);
		strokePdfPath.moveTo(dst[0], dst[1]);
		strokePdfPath.lineTo(dst[2], dst[3]);
		return path;
	}

	/**
	 * Rotates the quad so its baseline is horizontal, builds the markup there, and rotates the
	 * result back by -angle. minX and minY are rotated with the points; since rotation is linear,
	 * point minus corner still rotates back to the original offset. For the baseline (0,10)→(10,0)
	 * at 45°, the vector (10,-10) maps to about (14.1, 0).
	 */
	private Path buildMarkupPath( PointF pts[], float minX, float minY ) {
		Path path;
		PointF rpts[];
		double angle = baselineAngle(pts);

		if( angle != 0 ) {
			rpts = copyPoints( pts );

			Matrix m = new Matrix();
			m.postRotate((float) Math.toDegrees(angle));
			float [] src;

			for( PointF pt : rpts ) {
				src = new float[] { pt.x, pt.y };

				m.mapPoints(src);

				pt.x = src[0];
				pt.y = src[1];
			}

			src = new float[] { minX, minY };

			m.mapPoints(src);

			minX = src[0];
			minY = src[1];
		} else {
			rpts = pts;
		}

		if (markupType == 1) {
			path = buildUnderlinePath(minX, minY, rpts, angle);
		} else if (markupType == 3) {
			path = buildStrikeOutPath(minX, minY, rpts, angle);
		} else if (markupType == 2) {
			path = buildSquigglePath(minX, minY, rpts, angle);
		} else if (markupType == 0) {
			path = buildBoundsPath(minX, minY, rpts);
		} else {
			// An unknown type adds nothing to either PDF path.
			return new Path();
		}

		if( angle != 0 ) {
			Matrix m = new Matrix();
			m.postRotate((float) Math.toDegrees(-angle));
			path.transform(m);
		}

		return path;
	}

	@Override
	public void setPageHeight(float pageHeight) {
		super.setPageHeight(pageHeight);

		PdfArray quadArray = new PdfArray();
		Vector<PointF[]> quadList = getQuadList();
		for (int j=0; j<quadList.size(); j++) {
			PointF pts[] = quadList.get(j);
			for(int i=0; i<4; i++){
				quadArray.add(new PdfNumber(pts[i].x));
				quadArray.add(new PdfNumber(pageHeight - pts[i].y));
			}
		}

		dictionary.put("QuadPoints", quadArray);
	}

	@Override
	public void draw(Canvas c, boolean selected) {
		if (isInvisible())
			return;

		if (getDrawingPicture() != null) {
			c.drawPicture(getDrawingPicture());
		}
	}

	@Override
	public void render(ContentWriter cp, PdfStrokeStyle sbs) {
		if (markupType == 0) {
			PDFPaint paint = new PDFPaint();
			paint.setFillColor(getColor());
			paint.setStyle(PDFPaint.Style.FILL);
			paint.setComposite(PDFPaint.Composite.MULTIPLY);
			cp.writeWithPaint(fillPdfPath.getBytes(), paint);
		} else {
			PDFPaint paint = new PDFPaint();
			paint.setStrokeColor(getColor());
			paint.setStyle(PDFPaint.Style.STROKE);
			cp.writeWithPaint(strokePdfPath.getBytes(), paint);
		}
	}

	/**
	 * Does the reverse of toProperties. An unknown node name leaves the dictionary untouched, and
	 * a missing "coords" attribute sets only the Subtype.
	 */
	protected static void applyAnnotationData(DebugNode node, PdfDictionary dictionary) throws PDFException {
		String name = node.getName();
		if (NumberParser.equalsIgnoreCase(name, "highlight")) {
			dictionary.put("Subtype", new PdfName("Highlight"));
		} else if (NumberParser.equalsIgnoreCase(name, "underline")) {
			dictionary.put("Subtype", new PdfName("Underline"));
		} else if (NumberParser.equalsIgnoreCase(name, "squiggly")) {
			dictionary.put("Subtype", new PdfName("Squiggly"));
		} else if (NumberParser.equalsIgnoreCase(name, "strikeout")) {
			dictionary.put("Subtype", new PdfName("StrikeOut"));
		} else {
			return;
		}

		String coords = node.getAttribute("coords");
		if (coords == null) {
			return;
		}
		dictionary.put("QuadPoints", AnnotationUtils.parseNumberList(coords));
	}

	@Override
	public Picture getDrawingPicture() {
		if(fillPath == null)
			return drawingPicture;

		drawingPicture = new Picture();
		Canvas c = drawingPicture.beginRecording((int)getRectangle().width(), (int)getRectangle().height());

		Paint p = new Paint();
		p.setColor(getColor());

		if(markupType == 0){
			// highlight

			p.setAlpha(255);
			// Full alpha with MULTIPLY darkens the underlying text instead of covering it.
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
			p.setStyle(Paint.Style.FILL);
			c.drawPath(fillPath, p);
		} else if(outlinePath != null){
			// all other types
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(1);
			c.drawPath(outlinePath, p);
		}

		drawingPicture.endRecording();
		return drawingPicture;
	}

	@Override
	public String getIntent() {
		return intent;
	}

	@Override
	public int getMarkupType() {
		return markupType;
	}

	@Override
	public Vector getQuadList() {
		return quadList;
	}

	@Override
	public String getSubtype() {
		return subtype;
	}

	public void setIntent(String intent) {
		// Writes the IT entry only alongside the field, so intent and dictionary change together
		// or not at all.
		if (dictionary != null && !NumberParser.isEmpty((Object) intent)) {
			dictionary.put("IT", new PdfName(intent));
			this.intent = intent;
		}
	}

	@Override
	public String getLabel() {
		// Squiggly and unknown types fall through to the highlight label.
		String markupText = highlightLabel;
		if (markupType == 3) {
			markupText = strikeOutLabel;
		} else if (markupType == 1) {
			markupText = underlineLabel;
		}

		return markupText;
	}

	/**
	 * Rebuilds all four paths from scratch, so it is safe to call again after the quads, subtype
	 * or rectangle change. getRectangle() must already be non-null.
	 */
	public void rebuildPaths() {
		float minX;
		float minY;
		fillPath = new Path();
		outlinePath = new Path();
		fillPdfPath = new PDFPath(getRectangle().height());
		strokePdfPath = new PDFPath(getRectangle().height());
		if(quadList != null){
			for(int i=0; i<quadList.size(); i++){
				minX = rectangle.left;
				minY = rectangle.top;
				PointF pts[] = quadList.get(i);
				PointF spts[] = sortQuadPoints(pts);
				// The fill uses angle-sorted corners, while the markup line uses the quad's
				// original point order.
				fillPath.addPath(buildQuadPath(spts, minX, minY));
				outlinePath.addPath(buildMarkupPath(pts, minX, minY));
			}
		}
	}

	@Override
	public PopupAnnotation getPopup() {

		if (popup == null && hasPopup()) {
			PdfContainer container = getPopupObject();
			if (container != null && container.getReference() != null) {
				container.getReference().toString();
			}
		}

		return popup;
	}

	@Override
	public void setQuadList(Vector<PointF[]> quadlist) {
		this.quadList = quadlist;
	}

	@Override
	public void setRectangleFromQuads() {
	}

	@Override
	public void setSubtype(String subtype) {
		applySubtype(subtype, true);
	}
	
	@Override
	public String toString() {
		if (markupType == 0) {
			return highlightLabel; 
		} else if (markupType == 3) {
			return strikeOutLabel;
		} else if (markupType == 1) {
			return underlineLabel;
		} else {
			return "";
		}
	}
}
