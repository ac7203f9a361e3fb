/*
 * Builds the mask's group form once from its G stream. Each apply() renders that form as pixel
 * values over the canvas and combines them with what the canvas already holds. Pixels outside the
 * form's clip rectangle are cleared, and pixels inside are kept in proportion to the mask, all in
 * device pixels.
 */
package com.solvalio.android.pdf.transparency;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdfViewer.model.FormXObject;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

import java.io.IOException;

/**
 * A soft mask (the SMask entry of a graphics state): its group form is rendered in gray, and the
 * gray level becomes the alpha of everything drawn while the mask is in effect.
 */
public class TransparencyGroup {

	private FormXObject form;

	/**
	 * Throws when G is missing or is not a stream; the form built here is reused by every apply().
	 */
	public TransparencyGroup(PdfDictionary softMask, ResourceContext rc, PageResources resources) throws PDFException {
		PdfObject group = softMask.getResolvedIgnoreCase("G");
		if (!(group instanceof PDFStream))
			throw new PDFException("Invalid soft mask.");
		form = rc.getFormFactory().createForm((PDFStream) group, rc, resources, null);
	}

	/**
	 * Multiplies the alpha of what the canvas holds by the mask; outside the mask's bounding box
	 * nothing is left.
	 */
	public void apply(Canvas canvas, Matrix ctm) throws PDFException, IOException {
		// The mask is computed over the whole canvas, in device pixels.
		RectF clip = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
		int[] mask = form.renderGrayscalePixels(Color.BLACK, clip, canvas.getMatrix(), form.getBoundingBox(), ctm);

		int saveCount = canvas.save();
		// With the identity matrix, the mask bitmap and its area are placed in device pixels,
		// whatever the current transform is.
		canvas.setMatrix(new Matrix());
		if (mask == null) {
			// With no mask pixels nothing stays visible, so the whole canvas is cleared.
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		} else {
			RectF maskArea = form.getClipRect();
			canvas.save();
			// Clears everything outside the mask's area first, because DST_IN below touches only
			// the pixels under the bitmap.
			canvas.clipOutRect(maskArea);
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			canvas.restore();

			Paint paint = new Paint();
			// DST_IN keeps the destination scaled by the source alpha, so the alpha of each pixel
			// is multiplied by the mask's alpha.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawBitmap(mask, 0, form.width, maskArea.left, maskArea.top, form.width, form.height, true, paint);
		}
		canvas.restoreToCount(saveCount);
	}
}
