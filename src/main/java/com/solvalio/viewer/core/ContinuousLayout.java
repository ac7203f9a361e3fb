/*
 * Builds the view tree for continuous scrolling: a LinearLayout of pages inside a ZoomScrollView,
 * inside a scroll wrapper placed on the viewer canvas. The constructor must create the views
 * before the controller, because the ScrollController constructor, which HorizontalController
 * extends, reads the scroll container, wrapper and content layout through the getters. The
 * controller is then added to the viewer's controller list. The horizontal continuous mode gets a
 * horizontal orientation and HorizontalController; any other mode gets a vertical orientation and
 * ContinuousPageNavigator.
 */
package com.solvalio.viewer.core;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.views.ScrollViewWrapper;
import com.solvalio.viewer.views.pages.ScalablePageView;
import com.solvalio.viewer.views.pages.ZoomScrollView;

public class ContinuousLayout extends LayoutBase {
	private ZoomScrollView scrollContainer;
	private LinearLayout contentLayout;
	private ScrollViewWrapper scrollWrapper;

	public ContinuousLayout(DocumentViewer viewer, QPDFViewerView.VIEW_MODE viewMode) {
		super(viewer, viewMode);
		createViews();
		createController();

		// Touches on the page strip go to the viewer's shared touch listener.
		contentLayout.setOnTouchListener(viewer.touchListener);

		viewer.controllers.add(controller);
	}

	private int getOrientation() {
		return viewMode == QPDFViewerView.VIEW_MODE.HORIZONTAL_CONTINUOUS ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
	}

	@Override
	protected void createController() {
		controller = viewMode == QPDFViewerView.VIEW_MODE.HORIZONTAL_CONTINUOUS ? new HorizontalController(this) : new ContinuousPageNavigator(this);
	}

	@Override
	protected void createViews() {

		// Night mode picks the dark colour; the same colour is applied to the content, scroll
		// container, wrapper and canvas below.
		int backColor = this.viewer.isNightMode() ? darkColor : lightColor;

		contentLayout = new LinearLayout(viewer.canvas.getContext());
		contentLayout.setBackgroundColor(backColor);
		contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		contentLayout.setOrientation(getOrientation());
		contentLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		scrollContainer = new ZoomScrollView(viewer.canvas.getContext());
		scrollContainer.setBackgroundColor(backColor);
		scrollContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		scrollContainer.addView(contentLayout);

		// The wrapper is obtained from the canvas rather than built here; its RelativeLayout
		// params with CENTER_IN_PARENT centre it in its parent.
		scrollWrapper = this.viewer.canvas.initScrollViewWrapper();

		scrollWrapper.setBackgroundColor(backColor);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		scrollWrapper.setLayoutParams(params);
		scrollWrapper.addView(scrollContainer);

		viewer.canvas.setBackgroundColor(backColor);
		viewer.canvas.addView(scrollWrapper);
		scrollContainer.setViewer(viewer);
	}

	@Override
	public void updateBackground() {
		int backColor = this.viewer.isNightMode() ? darkColor : lightColor;

		contentLayout.setBackgroundColor(backColor);
		scrollContainer.setBackgroundColor(backColor);
		scrollWrapper.setBackgroundColor(backColor);
		viewer.canvas.setBackgroundColor(backColor);

		// Only ScalablePageView children, the break views, get the new colour; page views are
		// skipped by the instanceof test.
		for (int i=0; i < contentLayout.getChildCount(); i++) {
			if (contentLayout.getChildAt(i) instanceof ScalablePageView) {
				((ScalablePageView)contentLayout.getChildAt(i)).setColor(backColor);
			}
		}
	}

	public LinearLayout getContentLayout() {
		return contentLayout;
	}

	public ZoomScrollView getScrollContainer() {
		return scrollContainer;
	}

	public ScrollViewWrapper getScrollWrapper() {
		return scrollWrapper;
	}
}
