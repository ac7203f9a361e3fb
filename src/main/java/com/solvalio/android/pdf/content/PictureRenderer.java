package com.solvalio.android.pdf.content;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfKeyword;
import com.solvalio.android.pdf.output.PDFTokenizer;
import com.solvalio.android.pdfViewer.images.PdfImage;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

/**
 * Records a Type 3 glyph into a Picture. Drawing is ignored until the glyph width operator starts
 * the recording.
 */
public class PictureRenderer extends PathCanvasRenderer {

	private Picture picture;

	private PictureRenderer(PageResources rc, ResourceContext rf,
			Canvas canvas, int rotateOffset) {

		// The canvas given here is a placeholder until recording begins.
		super(rc, rf, canvas, new Matrix());
	}

	/**
	 * Redirects recording canvas to {@link #picture}
	 */
	@Override
	protected void onType3GlyphWidth(float advance, RectF bbox) {
		// Each call starts a new Picture, replacing any earlier recording.
		picture = new Picture();

		// We have the bounding box, so use it to resize the Canvas.
		int width;
		int height = 0;
		if (bbox != null) {
			// Rounded up; height is measured from 0 to bbox.bottom. Without a bbox, height is 0
			// and width is the advance, e.g. 3.2 gives 4.
			width = (int) Math.ceil(bbox.width());
			height = (int) Math.ceil(bbox.bottom);
		} else {
			width = (int) Math.ceil(advance);
		}
		canvas = picture.beginRecording(width, height);

	}

	protected void onTextArray(PdfArray a) throws PDFException {
		if (canvas != null)
			super.onTextArray(a);
	}

	protected void onImageObject(PdfImage image) {
		if (canvas != null)
			super.onImageObject(image);
	}

	protected void onText(char[] text) {
		if (canvas != null)
			super.onText(text);
	}

	protected void paintPath(Path p, PdfKeyword kw) throws PDFException {
		if (canvas != null)
			super.paintPath(p, kw);
	}

	/**
	 * Transform the PDF Tokenizer into a Picture.
	 */
	public static Picture renderToPicture(PageResources resources,
			ResourceContext rc, PDFTokenizer stream, int rotateOffset)
			throws PDFException {

		// We have to have a canvas to start with because
		// Picture.beginRecording() cannot be called until we
		// have found the Bounding Box of the GlyphStream
		PictureRenderer r = new PictureRenderer(resources, rc, new Canvas(), rotateOffset);
		r.processStream(stream);
		// The picture stays null if the stream never gave a glyph width, and null is returned.
		if(r.picture != null){
			r.picture.endRecording();
		}
		return r.picture;
	}
}
