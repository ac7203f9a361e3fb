/*
 * Measures a gap as long as the page width at the current scale and thickness pixels high.
 */
package com.solvalio.viewer.views.pages;

import android.content.Context;

import com.solvalio.viewer.cache.PageCache;

/**
 * The gap below a page when pages are stacked vertically: as wide as the page.
 */
public class LandscapePageView extends ScalablePageView {
	public LandscapePageView(Context context, PageCache renderer, float pageWidth, int color) {
		super(context, renderer, pageWidth, color);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A width of 600 at scale 1.5 gives 900 pixels; the parent's specs are ignored.
		setMeasuredDimension(Math.round(pageLength * scale), thickness);
	}
}
