/*
 * Base for viewer layouts, holding the viewer, the view mode, the PageNavigator a subclass creates
 * and the shared light and dark background colours. The subclasses shown build their views, then
 * the controller, in their constructors.
 */
package com.solvalio.viewer.core;

import android.graphics.Color;

import com.solvalio.viewer.QPDFViewerView;

public abstract class LayoutBase {
	public static int lightColor = Color.rgb(238,238,238);
	public static int darkColor = Color.rgb(50, 50, 50);

	QPDFViewerView.VIEW_MODE viewMode;
	DocumentViewer viewer;
	PageNavigator controller;

	public LayoutBase(DocumentViewer viewer, QPDFViewerView.VIEW_MODE viewMode) {
		this.viewer = viewer;
		this.viewMode = viewMode;
	}

	protected abstract void createController();

	protected abstract void createViews();

	public QPDFViewerView.VIEW_MODE getViewMode() {
		return viewMode;
	}

	public int getCurrentPage() {
		return controller.getCurrentPage();
	}

	public PageNavigator getController() {
		return controller;
	}

	public abstract void updateBackground();
}
