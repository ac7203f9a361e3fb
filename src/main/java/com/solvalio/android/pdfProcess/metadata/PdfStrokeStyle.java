/*
 * Reuses the page machinery for a form XObject. The constructor sets the media and crop boxes to
 * the bounding box, and every accessor a page would use for its dictionary or canvas returns the
 * one ContentWriter, which is both the form dictionary and the target of all drawing. The flip
 * matrix is handed to that writer. setPageRotation swaps the box for quarter turns, refreshes BBox
 * and the flip, and writes a Matrix entry. The draw methods add an image resource and place it
 * with a scale-and-shift matrix.
 */
package com.solvalio.android.pdfProcess.metadata;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.output.PdfConversions;
import com.solvalio.android.pdfProcess.ImageParam;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.model.PageResources;

/**
 * A form XObject drawn like a page, such as the appearance of an annotation: its bounding box is
 * the display area, and everything drawn goes into one content stream, the form itself.
 */
public class PdfStrokeStyle extends PDFPage {

	private final ContentWriter writer;
	/** Moves display y to PDF y; it follows the height of the box. */
	private final Matrix flip = new Matrix();

	/**
	 * A form of the document with its own resources. The matrix, unless null, maps the form
	 * into the space it is drawn in.
	 */
	public PdfStrokeStyle(PDFDocument document, Matrix matrix, RectF bbox) throws PDFException {
		this(document, null, matrix, bbox);
	}

	/**
	 * A form that draws with the given resources too; the first resource it adds copies them into
	 * its own.
	 */
	public PdfStrokeStyle(PageResources resources, Matrix matrix, RectF bbox) throws PDFException {
		this(null, resources, matrix, bbox);
	}

	private PdfStrokeStyle(PDFDocument document, PageResources resources, Matrix matrix, RectF bbox) throws PDFException {
		super(document, new PdfDictionary(), null, -1);
		// Copies of the box, so later changes to the caller's RectF don't move the form.
		setMediaBox(new RectF(bbox));
		setCropBox(new RectF(bbox));
		if (resources != null)
			setResources(new PageResources(resources, null));

		// Set before the writer is built, since the writer is given this very matrix; for a box
		// 300 tall it is a shift by 300.
		flip.setTranslate(0, bbox.height());
		writer = new ContentWriter(flip, this);
		writer.put("Type", new PdfName("XObject"));
		writer.put("Subtype", new PdfName("Form"));
		writer.put("BBox", PdfConversions.toRectArray(bbox));
		if (matrix != null)
			putMatrix(matrix);
	}

	/**
	 * The form, whose stream holds what was drawn.
	 */
	public PdfDictionary toDictionary() {
		return writer;
	}

	public ContentWriter createWriter() {
		return writer;
	}

	public ContentWriter getWriter() {
		return writer;
	}

	@Override
	public PdfDictionary getPageDict() {
		return writer;
	}

	@Override
	protected ContentWriter canvasWriter() {
		return writer;
	}

	/**
	 * Draws the form turned counterclockwise by the angle, so that content drawn upright in it
	 * stands turned where the form is placed. A quarter turn swaps the width and height of the
	 * form's box; the turned box keeps its lower-left corner at the origin.
	 */
	@Override
	public void setPageRotation(int rotation) {
		setRotate(rotation);
		RectF box = getCropBox();
		// On a quarter turn a 200 by 100 box becomes 100 by 200, and BBox and the flip shift are
		// redone to match; multiples of 180 keep the box.
		if (rotation % 180 != 0) {
			box = new RectF(0, 0, box.height(), box.width());
			setMediaBox(box);
			setCropBox(box);
			writer.put("BBox", PdfConversions.toRectArray(box));
			flip.setTranslate(0, box.height());
		}
		// For 90 degrees on the 100 by 200 box, rotating maps it to x -200..0, y 0..100, and
		// shifting by the turned box's left and top (200 and 0) brings it to 0..200, 0..100.
		Matrix matrix = new Matrix();
		matrix.setRotate(rotation);
		RectF turned = new RectF(box);
		matrix.mapRect(turned);
		matrix.postTranslate(-turned.left, -turned.top);
		putMatrix(matrix);
	}

	private void putMatrix(Matrix matrix) {
		// Android keeps the matrix row by row as scaleX, skewX, transX, skewY, scaleY, transY,
		// while PDF wants a b c d e f with x' = a x + c y + e and y' = b x + d y + f; that is why
		// the values are reordered.
		float[] values = new float[9];
		matrix.getValues(values);
		PdfArray array = new PdfArray();
		array.add(new PdfNumber(values[Matrix.MSCALE_X]));
		array.add(new PdfNumber(values[Matrix.MSKEW_Y]));
		array.add(new PdfNumber(values[Matrix.MSKEW_X]));
		array.add(new PdfNumber(values[Matrix.MSCALE_Y]));
		array.add(new PdfNumber(values[Matrix.MTRANS_X]));
		array.add(new PdfNumber(values[Matrix.MTRANS_Y]));
		writer.put("Matrix", array);
	}

	/**
	 * Draws the image file into the upper-left corner of the form at the given size. The entry
	 * names the image's file, the file of the path when null; a JPEG file is kept as JPEG.
	 */
	public void drawImage(String imagePath, String entry, ContentWriter contentWriter, int width, int height) throws PDFException {
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
		// decodeFile returns null for a missing or undecodable file.
		if (bitmap == null)
			throw new PDFException("Unable to read the image " + imagePath);
		String name = (entry != null ? entry : imagePath).toLowerCase();
		// Only the name's ending decides the compression; every other file, PNG included, is
		// stored with Flate.
		boolean jpeg = name.endsWith(".jpg") || name.endsWith(".jpeg");
		drawBitmap(bitmap, new ImageParam(jpeg ? ImageParam.COMPRESSION_JPEG : ImageParam.COMPRESSION_FLATE), contentWriter,
				width, height);
	}

	/**
	 * Draws the bitmap, stored losslessly, into the upper-left corner of the form at the given size.
	 */
	public void drawBitmap(Bitmap bitmap, ContentWriter contentWriter, int width, int height) throws PDFException {
		drawBitmap(bitmap, new ImageParam(), contentWriter, width, height);
	}

	private void drawBitmap(Bitmap bitmap, ImageParam param, ContentWriter contentWriter, int width, int height) throws PDFException {
		String name = addImage(bitmap, param);
		Matrix place = new Matrix();
		// The image occupies the unit square; this stretches it to width by height and moves it to
		// y -height..0, so 40 by 30 gives x 0..40, y -30..0.
		place.setScale(width, height);
		place.postTranslate(0, -height);
		contentWriter.drawXObjectWithMatrix(new XObject(name), null, place);
	}
}
