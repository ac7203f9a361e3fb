package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Canvas;
import android.graphics.Picture;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfProcess.IStampPainter;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfProcess.metadata.DrawContext;

/**
 * A stamp appearance whose drawing is delegated to an IStampPainter and recorded once into a
 * cached Picture.
 */
public class StampWidget extends StampAnnotation {
	private IStampPainter stampPainter;

	public StampWidget(IStampPainter stampPainter) {
		super(0);

		this.stampPainter = stampPainter;
	}

	@Override
	public void renderTo(ContentWriter appearanceEditor, DrawContext drawContext) {
		if( stampPainter != null ) {
			try {
				stampPainter.draw(drawContext.createCanvas(), getRectangle());
			} catch( PDFException e ) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public Picture getDrawingPicture() {
		// Recorded only once, until cachedPicture is cleared. Unlike renderTo, there is no check
		// that stampPainter is not null here.
		if( cachedPicture == null ){
			cachedPicture = new Picture();
			Canvas mCanvas = cachedPicture.beginRecording((int) getRectangle().width(), (int)getRectangle().height());
			stampPainter.draw(mCanvas, getRectangle());
			cachedPicture.endRecording();
		}
		return cachedPicture;
	}
}
