/*
 * Keeps a list of strokes, each a list of points in page view pixels. startDrawing opens the first
 * stroke and pressed each later one, while dragged and released add points to the last. Unlike the
 * base tool, a release does not finish; only stopTool turns every stroke into a gesture of one ink
 * annotation and adds it to the page.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.Vertices;
import com.solvalio.android.pdf.annotations.appearance.InkAnnotation;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.notes.settings.HighlightAnnotSettings;
import com.solvalio.notes.settings.InkAnnotSettings;
import com.solvalio.viewer.views.PDFPageView;

import java.util.Vector;

/**
 * Freehand drawing on one page. Every stroke of the finger adds a line to the same drawing, until
 * the tool is stopped: then the strokes become one ink annotation. The free highlighter draws
 * broad lines in the highlight colour.
 */
public class InkDrawingTool extends AnnotDrawingTool {
	/** Width in page units of the free highlighter's lines. */
	private static final float HIGHLIGHT_WIDTH = 12;

	/** The strokes in the pixels of the page view. */
	private Vector<Vector<PointF>> strokes = new Vector<Vector<PointF>>();

	public InkDrawingTool(QPDFNotesView notesView, String tool) {
		super(notesView, tool);
	}

	@Override
	public void startDrawing(PointF point, PDFPageView pageView) {
		super.startDrawing(point, pageView);
		// The first point is the same object that the base class keeps as start.
		strokes.add(new Vector<PointF>());
		strokes.lastElement().add(point);
	}

	@Override
	public void pressed(MotionEvent e) {
		strokes.add(new Vector<PointF>());
		strokes.lastElement().add(new PointF(e.getX(), e.getY()));
		invalidate();
	}

	@Override
	public void dragged(MotionEvent e) {
		// A stroke must already exist: lastElement throws NoSuchElementException when neither
		// startDrawing nor pressed has run.
		strokes.lastElement().add(new PointF(e.getX(), e.getY()));
		invalidate();
	}

	@Override
	public void released(MotionEvent e) {
		strokes.lastElement().add(new PointF(e.getX(), e.getY()));
		invalidate();
	}

	/**
	 * Ends the drawing: the strokes drawn so far become an ink annotation on the page.
	 */
	public void stopTool() {
		// Taken first, so that a second stop adds nothing.
		Vector<Vector<PointF>> drawn = strokes;
		strokes = new Vector<Vector<PointF>>();
		notesView.toolFinished(this);
		// The tool ends even when nothing was drawn, but an empty drawing, or one never started on
		// a page, adds no annotation.
		if (pageView == null || drawn.isEmpty())
			return;

		InkAnnotation ink = new InkAnnotation(QPDFNotesView.getPageHeight(pageView.getPage()));
		// The free highlighter uses the highlight colour and its own width. Every other ink tool
		// uses InkAnnotSettings.
		if (tool.equals("freehighlight")) {
			ink.setColor(withAlpha(HighlightAnnotSettings.COLOR, HighlightAnnotSettings.ALPHA));
			ink.setBorderWidth(HIGHLIGHT_WIDTH);
		} else {
			ink.setColor(withAlpha(InkAnnotSettings.BORDER_COLOR, InkAnnotSettings.ALPHA));
			ink.setBorderWidth(InkAnnotSettings.BORDER_WIDTH);
		}
		ink.setFreeHandIntent();
		for (Vector<PointF> stroke : drawn) {
			Vertices gesture = ink.addGesture();
			for (PointF p : stroke) {
				// Each pixel point is mapped with the scale that is current when the tool stops.
				PointF pagePoint = toPage(p);
				gesture.addVertex(pagePoint.x, pagePoint.y);
			}
			gesture.setModified(true);
		}
		ink.revalidateRectangle();
		notesView.addAnnotation(ink, pageView);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws nothing until a page view is set.
		if (!translateToPage(canvas))
			return;
		for (Vector<PointF> stroke : strokes) {
			Path path = new Path();
			// The path starts at the first point and then draws to every point, the first
			// included, so a one-point stroke has zero length.
			path.moveTo(stroke.get(0).x, stroke.get(0).y);
			for (PointF p : stroke)
				path.lineTo(p.x, p.y);
			canvas.drawPath(path, paint);
		}
	}
}
