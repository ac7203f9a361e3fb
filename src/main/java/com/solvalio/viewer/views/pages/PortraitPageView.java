/*
 * Measures a gap thickness pixels wide and as tall as the page height at the current scale.
 */
package com.solvalio.viewer.views.pages;

import android.content.Context;

import com.solvalio.viewer.cache.PageCache;

/**
 * The gap beside a page when pages are laid out side by side: as high as the page.
 */
public class PortraitPageView extends ScalablePageView {
	public PortraitPageView(Context context, PageCache renderer, float pageHeight, int color) {
		super(context, renderer, pageHeight, color);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A height of 800 at scale 1.5 gives 1200 pixels; the parent's specs are ignored.
		setMeasuredDimension(thickness, Math.round(pageLength * scale));
	}
}
