/*
 * Models a rectangle annotation with an optional interior color. getDrawingPicture records the
 * fill and then the border for display, and render writes a filled rectangle through
 * ContentWriter; both inset the shape by half the border width. The interior color moves between
 * the DebugNode "interior-color" value and the PDF IC entry. fillEnabled is a separate flag from
 * the interior color: hasFillColor and setHasFillColor act on the interior color, while
 * fillEnabled is only stored and copied.
 */
package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Square;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

public class SquareAnnotation extends LineEndedShapeAnnotation implements Square {
	private boolean fillEnabled = false;

	public SquareAnnotation(float pageHeight) {
		super(pageHeight);
	}

	@Override
	public void copyTo(BaseAnnotation target) {
		// The cast requires the target to be a SquareAnnotation; fillEnabled is set on it after
		// the superclass copy.
		super.copyTo(target);
		((SquareAnnotation) target).setFillEnabled(getFillEnabled());
	}

	public SquareAnnotation(String value) {
		super(value);
	}

	@Override
	protected void render(ContentWriter renderer, PdfStrokeStyle state) {
		// E.g. border width 4 on a 100 by 50 rectangle fills from (2, 2) with size 96 by 46.
		renderer.fillRect(createPaint(), getBorderWidth() / 2, getBorderWidth() / 2, getRectangle().width() - getBorderWidth(),  getRectangle().height() - getBorderWidth());
	}

	/**
	 * Fills the given dictionary with the square subtype and the values held
	 * by the given {@link DebugNode}.
	 * 
	 * @param props
	 *            instance of {@link DebugNode} holding the values to write
	 * @param dict
	 *            the {@link PdfDictionary} to fill
	 */
	protected static void populateDictionary(DebugNode props, PdfDictionary dict) {
		dict.put("Subtype", new PdfName("Square"));

		// IC is written only when an interior color is given; otherwise the dictionary keeps
		// whatever IC it had.
		if (props.getString("interior-color") != null) {
			dict.put("IC", AnnotationUtils.parseColorArray(props.getString("interior-color")));
		}
	}

	@Override
	protected void parseDictionary(PdfDictionary dictionary, ResourceContext resources, PageResources pageResources, Destinations destinations, float scale) throws PDFException {
		super.parseDictionary(dictionary, resources, pageResources, destinations, scale);
	}

	/**
	 * Gets the structure of the annotation, transformed into a heirarchy
	 * containing the elements and values of the annotation.
	 * 
	 * @return {@link DebugNode} representing the annotation.
	 */
	@Override
	protected DebugNode toProperties() throws PDFException {
		// Starts a fresh node rather than the superclass properties, so only the interior color is
		// recorded.
		DebugNode props = new DebugNode("square");

		if (hasInternalColor()) {
			AnnotationUtils.putHexColor(props, "interior-color", getInternalColor());
		}

		return props;
	}

	public boolean getFillEnabled() {
		return fillEnabled;
	}

	public void setFillEnabled(boolean fillEnabled) {
		this.fillEnabled = fillEnabled;
	}

	@Override
	public Picture getDrawingPicture() {
		if (drawingPicture == null) {
			drawingPicture = new Picture();
			Canvas c = drawingPicture.beginRecording((int)(getRectangle().width()), (int)(getRectangle().height()));
			
			Path sqPath = new Path();
			// Insetting by half the stroke width keeps the centered stroke inside the recorded
			// picture's bounds.
			float borderOffset = getBorderWidth() / 2.0f;
			sqPath.addRect(borderOffset, borderOffset,
					getRectangle().width() - borderOffset, getRectangle().height() - borderOffset, Path.Direction.CW);
						
			// One paint serves both passes, with color and style set before each draw; the fill
			// goes first so the border is stroked over it.
			Paint paint = getBorderPaint();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(getBorderWidth());
			
			// Draw solid rect
			if (hasInternalColor()) {
				paint.setColor(getInternalColor());
				paint.setStrokeWidth(getBorderWidth());
				paint.setStyle(Paint.Style.FILL);
				c.drawPath(sqPath, paint);
			}
			
			// Draw border
			if (hasBorder()) {
				paint.setColor(getColor());
				paint.setStyle(Paint.Style.STROKE);
				c.drawPath(sqPath, paint);
			}
						
			drawingPicture.endRecording();
		}
		
		return drawingPicture;
	}

	@Override
	public String getSubtype() {
		return "Square";
	}

	@Override
	public boolean hasFillColor() {
		return hasInternalColor();
	}
	
	@Override
	public String getDisplayName() {
		return "Square";
	}

	@Override
	public void setHasFillColor(boolean hasFill) {
		setInternalColorEnabled(hasFill);
	}
}
