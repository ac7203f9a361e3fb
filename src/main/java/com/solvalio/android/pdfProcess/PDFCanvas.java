/*
 * Turns drawing calls into content operations through a ContentWriter bound to one page. Each draw
 * call is wrapped by begin() and end(), which save the graphics state and write the optional
 * canvas matrix around that one operation only. Images and fonts are registered on the page before
 * the operation that uses them is written.
 */
package com.solvalio.android.pdfProcess;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfProcess.metadata.XObject;

/**
 * Draws into the content of a page or form. Coordinates are display coordinates: from the
 * upper-left corner of the page, with y growing downward.
 */
public class PDFCanvas {

	private final PDFPage page;
	private final ContentWriter writer;
	/** Transformation of PDF space set by concatCanvasMatrix, or null. */
	private Matrix canvasMatrix;

	PDFCanvas(PDFPage page, ContentWriter writer) {
		this.page = page;
		this.writer = writer;
	}

	/**
	 * Transforms PDF space (y growing upward) for everything drawn afterwards on this canvas.
	 */
	public void concatCanvasMatrix(Matrix matrix) {
		if (canvasMatrix == null)
			canvasMatrix = new Matrix();
		// The first call starts from identity. preConcat makes each newer matrix act on drawn
		// coordinates before the earlier ones.
		canvasMatrix.preConcat(matrix);
	}

	/**
	 * Draws the bitmap; the matrix maps its pixels to display coordinates, as with
	 * {@link android.graphics.Canvas#drawBitmap(Bitmap, Matrix, android.graphics.Paint)}.
	 */
	public void drawBitmap(Bitmap bitmap, Matrix matrix, ImageParam param) throws PDFException {
		drawImage(bitmap, matrix, param, null);
	}

	/**
	 * Draws the bitmap scaled to width by height with its upper-left corner at (x, -y): y is
	 * measured upward, as in PDF space. The alpha (0 to 255) makes the image translucent.
	 */
	public void drawBitmap(Bitmap bitmap, int x, int y, float width, float height, ImageParam param, int alpha) throws PDFException {
		Matrix matrix = new Matrix();
		// Example: a 100 by 50 bitmap drawn at width 200 and height 25 is scaled by 2 and 0.5,
		// then moved to (x, -y).
		matrix.setScale(width / bitmap.getWidth(), height / bitmap.getHeight());
		matrix.postTranslate(x, -y);
		PDFPaint paint = new PDFPaint();
		// Only the alpha of these colours comes from the argument; the colour channels are black.
		paint.setFillColor(Color.argb(alpha, 0, 0, 0));
		paint.setStrokeColor(Color.argb(alpha, 0, 0, 0));
		drawImage(bitmap, matrix, param, paint);
	}

	private void drawImage(Bitmap bitmap, Matrix matrix, ImageParam param, PDFPaint paint) throws PDFException {
		// The bitmap is registered with the page first, and the XObject refers to what addImage
		// returns.
		XObject image = new XObject(page.addImage(bitmap, param));
		// The image fills the unit square, upside down against the bitmap's rows.
		Matrix place = new Matrix();
		// Example: with a 100 by 50 bitmap, the unit square's corner (0, 1) maps to pixel (0, 0)
		// and (1, 0) maps to (100, 50).
		place.setScale(bitmap.getWidth(), -bitmap.getHeight());
		place.postTranslate(0, bitmap.getHeight());
		place.postConcat(matrix);
		// The writer adds the page height, so display y becomes PDF y after this flip.
		place.postScale(1, -1);
		// The canvas matrix wraps only this operation.
		begin();
		writer.drawXObjectWithMatrix(image, paint, place);
		end();
	}

	/**
	 * Paints the path, given in PDF space, with the paint's style.
	 */
	public void drawPath(PDFPath path, PDFPaint paint) {
		begin();
		// The path bytes are written as they are; the paint decides how the path is painted.
		writer.writeWithPaint(path.getBytes(), paint);
		end();
	}

	/**
	 * Writes the text in the given colour with its baseline starting at (x, y).
	 */
	public void drawText(String text, int color, float x, float y, PDFFont font) throws PDFException {
		// The text operation refers to the font by the name that useFont returns for this page.
		String fontName = page.useFont(font);
		Matrix position = new Matrix();
		// y is negated as in drawBitmap, and the writer then turns it into PDF space.
		position.setTranslate(x, -y);
		begin();
		writer.showText(text, color, position, fontName, font.getSize());
		end();
	}

	/**
	 * State is saved and the matrix written only when a canvas matrix is set; end() restores only
	 * under the same condition, so the two stay paired.
	 */
	private void begin() {
		if (canvasMatrix != null) {
			writer.saveState();
			writer.writeMatrix(canvasMatrix);
		}
	}

	private void end() {
		if (canvasMatrix != null)
			writer.restoreState();
	}
}
