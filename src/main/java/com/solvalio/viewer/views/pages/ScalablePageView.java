/*
 * Holds a side length, a scale and a thickness of 6 dp for gaps whose subclasses choose the
 * orientation in onMeasure. zoomChanged only updates the scale and asks for a new layout.
 */
package com.solvalio.viewer.views.pages;

import android.content.Context;
import android.view.View;

import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.cache.PageCache;

/**
 * The gap after a page in a continuous layout. It is as long as the page's side at the current
 * zoom and a few pixels thick, and it is painted in the viewer's background colour.
 */
public abstract class ScalablePageView extends View {
	protected float pageLength;
	protected float scale;
	protected int thickness;

	public ScalablePageView(Context context, PageCache renderer, float pageLength, int color) {
		super(context);
		this.pageLength = pageLength;
		// The renderer serves only to read the viewer's scale at creation.
		this.scale = renderer.getViewer().getScale();
		thickness = ErrorDialogHelper.dpToPx(6, context);
		setBackgroundColor(color);
	}

	public void setColor(int color) {
		setBackgroundColor(color);
	}

	public void zoomChanged(float level) {
		scale = level;
		requestLayout();
	}
}
