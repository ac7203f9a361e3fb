/*
 * Builds the single-page layout: a ViewPager subclass added to the viewer canvas, then a
 * PagerController registered with the viewer. The inner pager class decides whether a touch should
 * turn pages or stay with annotation editing, tools and panning.
 */
package com.solvalio.viewer.core;

import android.content.Context;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.Vector;

public class PagerLayout extends LayoutBase {
	private ViewPager pager;

	public PagerLayout(DocumentViewer viewer, QPDFViewerView.VIEW_MODE viewMode) {
		super(viewer, viewMode);
		createViews();
		createController();
		viewer.controllers.add(controller);
	}

	@Override
	protected void createController() {
		controller = new PagerController(this);
	}

	@Override
	protected void createViews() {

		int backColor = this.viewer.isNightMode() ? darkColor : lightColor;

		pager = new InterceptPager(viewer.canvas.getContext());
		pager.setBackgroundColor(backColor);
		// Drawing and animation caches are turned off, and a 3 dp margin, converted to pixels by
		// dpToPx, separates the pages.
		pager.setAlwaysDrawnWithCacheEnabled(false);
		pager.setAnimationCacheEnabled(false);

		pager.setPageMargin(ErrorDialogHelper.dpToPx(3, viewer.canvas.getContext()));

		viewer.canvas.setBackgroundColor(backColor);
		viewer.canvas.addView(pager);
	}

	@Override
	public void updateBackground() {
		int backColor = this.viewer.isNightMode() ? darkColor : lightColor;

		pager.setBackgroundColor(backColor);
		this.viewer.canvas.setBackgroundColor(backColor);
	}

	class InterceptPager extends ViewPager {
		public InterceptPager(Context context) {
			super(context);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			// With a document open, interception is refused when the selected annotation's screen
			// location holds the touch, on any move while an annotation is selected, while
			// panning, or whenever a tool is active. For example, with an annotation selected, a
			// drag that starts anywhere returns false, so the child keeps it.
			boolean ignore = false;
			if (viewer.getDocument() != null) {
				Vector<AnnotComponent> selAnnotationCmps = viewer.canvas.getSelectedAnnotation();
				ignore = (selAnnotationCmps.size() > 0 &&
						(selAnnotationCmps.get(0).getScreenLocation().contains((int)event.getX(), (int)event.getY()) ||
						(event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE))
						|| viewer.isPanning();

				if (viewer.getCurrentTool() != null)
					ignore = true;
			}
			// If the selected annotation, the active tool or panning needs the event, don't intercept it
			if(ignore)
				return false;

			// An exception from the base ViewPager is swallowed, and the touch is not intercepted.
			try {
				return super.onInterceptTouchEvent(event);
			} catch (Exception e) {
				// do not intercept when the pager fails on the event
			}

			return false;
		}
	}

	public ViewPager getPager () {
		return pager;
	}
}
