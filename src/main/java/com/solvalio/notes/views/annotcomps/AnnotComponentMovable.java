/*
 * Handles dragging in three steps. pressed records the finger, dragged turns each pixel move into
 * page units, keeps it inside the page's display area and shifts the annotation's rectangle, and
 * released asks for a redraw only when something moved. lastPoint and moved carry the drag state
 * between these calls. While moved is set, onDraw paints the annotation at its new place.
 */
package com.solvalio.notes.views.annotcomps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.cache.ErrorDialogHelper;

/**
 * A selected annotation that the user drags to another place on its page. While it is dragged,
 * the component draws the annotation where it is going; the page shows it there once it is
 * released.
 */
public class AnnotComponentMovable extends AnnotComponentHideable {
	protected int cornerColor = Color.rgb(0, 120, 215);
	protected int selectedColor = Color.rgb(255, 140, 0);

	private PointF lastPoint;
	private boolean moved;

	public AnnotComponentMovable(Annotation annot, View pageView) {
		super(annot, pageView);
	}

	/**
	 * Maps the page space of the annotations onto the pixels of the page view.
	 */
	private Matrix pageToScreen() {
		// Rebuilt on each call from the current scale, so every conversion follows the zoom.
		return ErrorDialogHelper.pageToView(m_PageView.getPage(), getViewer().getCurrentScale());
	}

	/**
	 * Converts a rectangle in page space, in place, to the pixels of the page view.
	 */
	public void convPdfToScreen(RectF rect) {
		pageToScreen().mapRect(rect);
	}

	public PointF convPdfToScreen(float x, float y) {
		float[] pt = { x, y };
		pageToScreen().mapPoints(pt);
		return new PointF(pt[0], pt[1]);
	}

	/**
	 * The size and offset in page units of a rectangle given relative to the component, in
	 * pixels.
	 */
	public RectF convScreenToPdf(RectF screenRect) {
		Matrix inverse = new Matrix();
		pageToScreen().invert(inverse);
		RectF pdfRect = new RectF(screenRect);
		// Maps the rectangle through the inverse and then takes away where pixel 0,0 lands,
		// leaving size and offset. For a matrix that only scales by 2 and shifts, (0,0,100,40)
		// becomes (10,20,60,40) and then (0,0,50,20).
		inverse.mapRect(pdfRect);
		float[] origin = { 0, 0 };
		inverse.mapPoints(origin);
		pdfRect.offset(-origin[0], -origin[1]);
		return pdfRect;
	}

	/**
	 * A move of the finger in pixels as a move in page units.
	 */
	private PointF screenDeltaToPdf(float dx, float dy) {
		Matrix inverse = new Matrix();
		pageToScreen().invert(inverse);
		float[] vector = { dx, dy };
		// mapVectors ignores translation, so only the scale applies: a 30 pixel move at scale 2 is
		// 15 page units.
		inverse.mapVectors(vector);
		return new PointF(vector[0], vector[1]);
	}

	/**
	 * The annotation's rectangle on screen, relative to itself.
	 */
	public RectF getBounds() {
		RectF r = getScreenLocation();
		// Takes twice BUFFER off each side of the location. With a BUFFER of 10, a 120 by 60
		// location gives (0,0,100,40).
		return new RectF(0, 0, r.width() - 2 * BUFFER, r.height() - 2 * BUFFER);
	}

	/**
	 * The visible area of the page, in page space.
	 */
	public RectF getPageRect() {
		PDFPage page = m_PageView.getPage();
		// Built from the page's display origin and size, which are in the same space as the
		// annotation's rectangle that the clamps compare it with.
		return new RectF(page.getDisplayX(), page.getDisplayY(), page.getDisplayX() + page.getDisplayWidth(),
				page.getDisplayY() + page.getDisplayHeight());
	}

	@Override
	public void pressed(MotionEvent e) {
		lastPoint = new PointF(e.getX(), e.getY());
		// Cleared here so that a tap without any movement never calls annotationChanged.
		moved = false;
	}

	public void dragged(MotionEvent e) {
		// Moves that come without a press, or after a release, are ignored.
		if (lastPoint == null)
			return;
		PointF d = screenDeltaToPdf(e.getX() - lastPoint.x, e.getY() - lastPoint.y);
		// lastPoint advances before the clamp, so movement cut off at an edge is dropped rather
		// than carried into the next move, and the annotation stays pinned while the finger goes
		// on.
		lastPoint.set(e.getX(), e.getY());
		float dx = constrainDeltaXMiddle(d.x);
		float dy = constrainDeltaYMiddle(d.y);
		// A move that the clamp reduces to zero on both axes does not count as a move.
		if (dx != 0 || dy != 0) {
			moved = true;
			delta(dx, dy);
		}
	}

	/**
	 * Puts the annotation where it was dragged to.
	 */
	public void released(MotionEvent e) {
		lastPoint = null;
		if (moved)
			annotationChanged();
		moved = false;
	}

	/**
	 * Moves the annotation by the given page units.
	 */
	public void delta(float deltaX, float deltaY) {
		m_Annot.shiftRectangle(deltaX, deltaY);
		// requestLayout lets the component's place follow the shifted rectangle, and
		// postInvalidate repaints it.
		requestLayout();
		postInvalidate();
	}

	/**
	 * Keeps the annotation inside the page when it moves sideways.
	 */
	protected float constrainDeltaXMiddle(float deltaXMiddle) {
		RectF pageRect = getPageRect();
		RectF r = m_Annot.getRectangle();
		// Example: with the page's right edge at 600, r.right at 590 and a delta of 20, the delta
		// becomes 10. For an annotation wider than the page, the left check runs last and wins.
		if (r.right + deltaXMiddle > pageRect.right)
			deltaXMiddle = pageRect.right - r.right;
		if (r.left + deltaXMiddle < pageRect.left)
			deltaXMiddle = pageRect.left - r.left;
		return deltaXMiddle;
	}

	protected float constrainDeltaYMiddle(float deltaYMiddle) {
		RectF pageRect = getPageRect();
		RectF r = m_Annot.getRectangle();
		// Same clamp as the sideways one. A rectangle taller than the page ends up aligned to the
		// top.
		if (r.bottom + deltaYMiddle > pageRect.bottom)
			deltaYMiddle = pageRect.bottom - r.bottom;
		if (r.top + deltaYMiddle < pageRect.top)
			deltaYMiddle = pageRect.top - r.top;
		return deltaYMiddle;
	}

	/**
	 * Outlines the annotation and marks its corners.
	 */
	protected void drawSelection(Canvas canvas) {
		// Draws the base component, then four squares of side 2 times BUFFER in cornerColor at the
		// view's corners.
		super.onDraw(canvas);
		Paint p = new Paint();
		p.setColor(cornerColor);
		float size = BUFFER * 2;
		float w = getWidth();
		float h = getHeight();
		canvas.drawRect(0, 0, size, size, p);
		canvas.drawRect(w - size, 0, w, size, p);
		canvas.drawRect(0, h - size, size, h, p);
		canvas.drawRect(w - size, h - size, w, h, p);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (moved) {
			// The page still shows the annotation where the drag began.
			RectF screenLoc = getScreenLocation();
			// Moves the canvas from the component to the page view's origin, applies the
			// page-to-pixel matrix, and then moves to the rectangle's corner in page units before
			// painting.
			int save = canvas.save();
			canvas.translate(m_PageView.getLeft() - screenLoc.left, -screenLoc.top);
			canvas.concat(pageToScreen());
			RectF r = m_Annot.getRectangle();
			canvas.translate(r.left, r.top);
			m_Annot.paint(canvas, false);
			// Restoring here makes the selection marks below draw in the component's own
			// coordinates.
			canvas.restoreToCount(save);
		}
		drawSelection(canvas);
	}
}
