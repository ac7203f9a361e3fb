/*
 * Adapts an IStampPainter to a stamp annotation: render paints straight onto a canvas from the
 * draw context, while getDrawingPicture records the same painting into a cached Picture sized to
 * the annotation rectangle.
 */
package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Canvas;
import android.graphics.Picture;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfProcess.IStampPainter;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;

public class StampWidget extends StampAnnotation {
	private IStampPainter stampPainter;

	public StampWidget(IStampPainter stampPainter) {
		super(0);

		this.stampPainter = stampPainter;
	}

	@Override
	public void render(ContentWriter appearanceEditor, PdfStrokeStyle drawContext) {
		if( stampPainter != null ) {
			try {
				stampPainter.draw(drawContext.createCanvas(), getRectangle());
			} catch( PDFException e ) {
				// A PDFException from the painter is printed and swallowed, so render itself never
				// fails on a painting error.
				e.printStackTrace();
			}
		}
	}

	@Override
	public Picture getDrawingPicture() {
		// Recorded only once, until drawingPicture is cleared. As in render, nothing is drawn
		// when stampPainter is null.
		if( drawingPicture == null ){
			drawingPicture = new Picture();
			// The casts truncate the rectangle's size, so a width of 10.7 records a 10-pixel-wide
			// picture.
			Canvas mCanvas = drawingPicture.beginRecording((int) getRectangle().width(), (int)getRectangle().height());
			if( stampPainter != null ) {
				stampPainter.draw(mCanvas, getRectangle());
			}
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}
}
