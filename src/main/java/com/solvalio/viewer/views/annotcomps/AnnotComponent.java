/*
 * Overlays a selected annotation with a view that reaches BUFFER pixels further on each side and
 * draws a blue outline. Its place comes from the annotation's rectangle converted for its page
 * view, and ScrollViewWrapper lays it out there. The touch hooks do nothing here.
 */
package com.solvalio.viewer.views.annotcomps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.views.PDFPageView;

/**
 * A selected annotation: a view laid over the annotation on its page, outlining it and taking
 * the taps on it.
 */
public class AnnotComponent extends View {
	/**
	 * Pixels the component reaches beyond its annotation on each side.
	 */
	public static final int BUFFER = 6;

	protected BaseAnnotation m_Annot;
	protected PDFPageView m_PageView;
	private Paint outlinePaint;

	public AnnotComponent(Annotation annot, PDFPageView pageView) {
		super(pageView.getContext());
		// The constructor needs a BaseAnnotation; any other Annotation fails this cast.
		m_Annot = (BaseAnnotation) annot;
		m_PageView = pageView;

		outlinePaint = new Paint();
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(2);
		outlinePaint.setColor(Color.rgb(0, 120, 215));
	}

	public BaseAnnotation getAnnot() {
		return m_Annot;
	}

	public PDFPageView getPageView() {
		return m_PageView;
	}

	public QPDFViewerView getViewer() {
		return m_PageView.getViewer();
	}

	/**
	 * The annotation's rectangle in the pixels of its page view, moved right by the page view's
	 * left.
	 */
	public RectF getScreenLocation() {
		// A copy, so the conversion leaves the annotation's own rectangle unchanged.
		RectF screenLoc = new RectF(m_Annot.getRectangle());
		ErrorDialogHelper.toViewRect(screenLoc, m_PageView.getPage(), getViewer(), BUFFER);
		// ScrollViewWrapper subtracts this offset again before adding the page view's position.
		screenLoc.offset(m_PageView.getLeft(), 0);
		return screenLoc;
	}

	public void pressed(MotionEvent e) {
	}

	public void singleTap(MotionEvent e) {
	}

	public void doubleTap(MotionEvent e) {
	}

	/**
	 * Takes the component off the page.
	 */
	public void remove() {
		// Does nothing while the component is not inside a ViewGroup.
		if (getParent() instanceof ViewGroup)
			((ViewGroup) getParent()).removeView(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Inset by half the buffer, 3 pixels, so the 2-pixel stroke runs inside the component and
		// around the annotation.
		canvas.drawRect(BUFFER / 2f, BUFFER / 2f, getWidth() - BUFFER / 2f, getHeight() - BUFFER / 2f, outlinePaint);
	}
}
