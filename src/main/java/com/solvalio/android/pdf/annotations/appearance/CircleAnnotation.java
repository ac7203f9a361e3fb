/*
 * Represents an ellipse annotation that fills its bounding rectangle and is drawn in two ways: as
 * PDF path operators sent to a ContentWriter, and as a cached Android Picture for on-screen
 * display. Both build the same outline from four cubic Bezier quarter arcs, inset by half the
 * border width so the stroke stays inside the rectangle. A static helper fills a PDF dictionary
 * from a DebugNode, and toProperties goes the other way for the interior colour.
 */
package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Circle;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;
import com.solvalio.android.xml.DebugNode;

public class CircleAnnotation extends LineEndedShapeAnnotation implements Circle {

	public CircleAnnotation(float fPageHeight) {
		super(fPageHeight);
	}

	public CircleAnnotation(String strLoadedSubtype) {
		super(strLoadedSubtype);
		setSubtype("Circle");
	}
	
	/**
	 * Writes Subtype Circle and, only when the node has an interior-color attribute, an IC colour
	 * array parsed from that attribute; other entries are left to the caller.
	 */
	protected static void addCircleEntries (DebugNode eContainer, PdfDictionary dDic) throws PDFException {
		dDic.put("Subtype", new PdfName("Circle"));

		// Interior Color
		if (eContainer.getAttribute("interior-color") != null) {
			dDic.put("IC", AnnotationUtils.parseColorArray(eContainer.getAttribute("interior-color")));
		}
	}
	
	@Override
	protected void render(ContentWriter cw, PdfStrokeStyle styleBorder) {
        PDFPaint ptBorder = createPaint();
        float borderWidth = getBorderWidth();
        // A stroke is centred on the path, so insetting by half its width keeps it inside the
        // rectangle; for a border width of 2 the path runs 1 unit in from each edge.
        float paintOffset = borderWidth / 2;
        
    	// draw ellipse
		// control-point factor for approximating a quarter ellipse with a cubic Bezier curve
		final double B = 0.5522847498;
		float pageWidth = getRectangle().width(), pageHeight = getRectangle().height();
		// Control-point distances are half the factor times each side: a 100 by 60 rectangle gives
		// dx ≈ 27.61 and dy ≈ 16.57.
		float dx = (float)(pageWidth * B / 2);
		float dy = (float)(pageHeight * B / 2);
		float x0 = pageWidth / 2, y0 = pageHeight / 2;
		// The path starts at the left middle point, and the four curves go to the top, right and
		// bottom middle points and back to the start.
		cw.moveTo(paintOffset, y0);
		cw.curveTo(paintOffset, y0 - dy + paintOffset, x0 - dx, paintOffset, x0, paintOffset);
		cw.curveTo(x0 + dx, paintOffset, pageWidth - paintOffset, y0 - dy, pageWidth - paintOffset, y0);
		cw.curveTo(pageWidth - paintOffset, y0 + dy, x0 + dx, pageHeight - paintOffset, x0, pageHeight - paintOffset);
		cw.curveTo(x0 - dx, pageHeight - paintOffset, paintOffset, y0 + dy, paintOffset, y0);
		
		cw.paintShape(ptBorder);
	}

	public BaseAnnotation copy() {
		// The page height passed is 0; copyTo then carries the state that BaseAnnotation copies.
		CircleAnnotation annotCircleCopy = new CircleAnnotation(0);
		
		copyTo(annotCircleCopy);
		return annotCircleCopy;
	}

	@Override
	protected DebugNode toProperties() throws PDFException {
		DebugNode eCircle = new DebugNode("circle");
		
		if (hasInternalColor()) {
			AnnotationUtils.putHexColor(eCircle, "interior-color", getInternalColor());
		}
		
		return eCircle;
	}

	@Override
	public String getSubtype() {
		return "Circle";
	}

	@Override
	public boolean hasFillColor() {
		return hasInternalColor();
	}

	@Override
	public String getTypeName() {
		return "Circle";
	}
	
	@Override
	public void setHasFillColor(boolean bHasFillColor) {
		setInternalColorEnabled(bHasFillColor);
	}

	@Override
	public Picture getDrawingPicture() {
		// The picture is recorded once and reused on later calls; a later change to size, colour
		// or border shows only if drawingPicture is set back to null.
		if (drawingPicture == null) {
			drawingPicture = new Picture();
			
			float fBorderWidth = getBorderWidth();
			float fPaintOffset = fBorderWidth / 2;
			
	    	// draw ellipse
			// control-point factor for approximating a quarter ellipse with a cubic Bezier curve
			final double B = 0.5522847498;
			float fPaperWidth = getRectangle().width();
			float fPaperHeight = getRectangle().height();
			float fDX = (float)(fPaperWidth * B / 2);
			float fDY = (float)(fPaperHeight * B / 2);
			float fXCenter = fPaperWidth / 2, fYCenter = fPaperHeight / 2;
			
			Path ptAnnotation = new Path();
			
			ptAnnotation.moveTo(fPaintOffset, fYCenter);
			ptAnnotation.cubicTo(fPaintOffset, fYCenter - fDY + fPaintOffset, fXCenter - fDX, fPaintOffset, fXCenter, fPaintOffset);
			ptAnnotation.cubicTo(fXCenter + fDX, fPaintOffset, fPaperWidth - fPaintOffset, fYCenter - fDY, fPaperWidth - fPaintOffset, fYCenter);
			ptAnnotation.cubicTo(fPaperWidth - fPaintOffset, fYCenter + fDY, fXCenter + fDX, fPaperHeight - fPaintOffset, fXCenter, fPaperHeight - fPaintOffset);
			ptAnnotation.cubicTo(fXCenter - fDX, fPaperHeight - fPaintOffset, fPaintOffset, fYCenter + fDY, fPaintOffset, fYCenter);

			// The recording size is truncated to whole pixels, so a 100.7 wide rectangle records
			// 100 pixels wide.
			Canvas cDrawing = drawingPicture.beginRecording((int) fPaperWidth, (int) fPaperHeight);
			Paint ptAnnotationPaint = getBorderPaint();
			
			ptAnnotationPaint.setAntiAlias(true);
			
			// The fill is drawn before the stroke, so the border is painted on top of the
			// interior; the one Paint object is reused and has its colour and style reset for each
			// pass.
			if (hasInternalColor()) {
				ptAnnotationPaint.setColor(getInternalColor());
				ptAnnotationPaint.setStyle(Paint.Style.FILL);
				cDrawing.drawPath(ptAnnotation, ptAnnotationPaint);
			}
			
			if (hasBorder()) {
				ptAnnotationPaint.setColor(getColor());
				ptAnnotationPaint.setStyle(Paint.Style.STROKE);
				cDrawing.drawPath(ptAnnotation, ptAnnotationPaint);
			}
			
			drawingPicture.endRecording();
		}
		
		return drawingPicture;
	}
}
