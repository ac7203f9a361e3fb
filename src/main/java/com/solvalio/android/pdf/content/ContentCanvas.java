/*
 * Records page drawing into a Picture through one canvas, exposed as both graphics and canvas.
 * Content can save and restore state with finish and flush, and can wrap drawing in a soft-mask
 * layer with setGroup. draw ends the recording on first use and then replays it any number of
 * times.
 */
package com.solvalio.android.pdf.content;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;

import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdf.transparency.TransparencyGroup;
import com.solvalio.android.pdfViewer.images.PdfImage;
import com.solvalio.android.pdfViewer.pattern.PatternPainter;

/**
 * The drawn content of a page, recorded once into a Picture by a {@link PathContentHandler} and
 * replayed onto any canvas with {@link #draw(Canvas)}.
 */
public class ContentCanvas {

	private Picture picture;
	private boolean recording;

	/**
	 * The recording canvas; {@link #canvas} is the same canvas.
	 */
	public Canvas graphics;
	public Canvas canvas;

	private TransparencyGroup group;
	private Matrix groupMatrix;
	private int groupSaveCount;

	public ContentCanvas(int width, int height) {
		picture = new Picture();
		// Recording starts here, so drawing is possible right after construction.
		graphics = canvas = picture.beginRecording(width, height);
		recording = true;
	}

	public void concat(Matrix matrix) {
		graphics.concat(matrix);
	}

	public void clipPath(Path path) {
		graphics.clipPath(path);
	}

	/**
	 * Saves the matrix and clip; {@link #flush()} restores them.
	 */
	public void finish() {
		// Each finish should be matched by a flush.
		graphics.save();
	}

	/**
	 * A canvas starts with save count 1, so flush never restores below the initial state.
	 */
	public void flush() {
		// Unbalanced content may restore more often than it saved.
		if (graphics.getSaveCount() > 1)
			graphics.restore();
	}

	/**
	 * Starts drawing into a layer that the soft mask is applied to, or, given null, applies the
	 * open mask and ends its layer.
	 */
	public void setGroup(TransparencyGroup group, Matrix ctm) {
		if (this.group != null) {
			try {
				// The mask is applied while its layer is still open, so it acts on what was drawn
				// into that layer before the layer is composited. A failure is logged, and the
				// layer is closed anyway.
				this.group.apply(graphics, groupMatrix);
			} catch (Exception e) {
				PDFErrorHandling.addError(e, "Error applying soft mask: ");
			}
			// Drops the layer together with any saves left open inside it.
			graphics.restoreToCount(groupSaveCount);
		}
		this.group = group;
		// Copies the matrix so later changes to the caller's ctm do not move the mask.
		groupMatrix = ctm == null ? null : new Matrix(ctm);
		if (group != null)
			groupSaveCount = graphics.saveLayer(null, null);
	}

	public void fillWithPattern(Path path, PatternPainter painter, Matrix matrix, Paint paint) {
		painter.paintClipped(path, graphics, matrix, paint);
	}

	/**
	 * Draws the image into the unit square of the current user space, as PDF images are placed.
	 */
	public void drawImage(PdfImage image, Paint paint) {
		int saveCount = graphics.save();
		Matrix imageMatrix = new Matrix();
		// The combined mapping takes pixel (u, v) to (u / w, 1 - v / h); for a 200 by 100 image,
		// pixel (100, 25) lands at (0.5, 0.75). The image's top row therefore sits at y = 1, as in
		// PDF user space.
		imageMatrix.preScale(1.0f / image.getWidth(), -1.0f / image.getHeight());
		imageMatrix.preTranslate(0, -image.getHeight());
		graphics.concat(imageMatrix);
		boolean antiAlias = paint.isAntiAlias();
		// Anti-aliasing is turned off only for the image and then restored, because the caller's
		// paint is shared.
		paint.setAntiAlias(false);
		image.draw(graphics, paint);
		paint.setAntiAlias(antiAlias);
		graphics.restoreToCount(saveCount);
	}

	/**
	 * Ends the recording on first use and draws the recorded content onto the target.
	 */
	public void draw(Canvas target) {
		if (recording) {
			picture.endRecording();
			recording = false;
		}
		// Later calls replay the same finished picture.
		target.drawPicture(picture);
	}
}
