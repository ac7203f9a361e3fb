/*
 * Adds a pinch preview to the scroll view: startZooming fixes a pivot, setZoomingScale redraws the
 * content scaled about it, and stopZooming returns to normal drawing. validate lays the pages out
 * at once after a real resize. Each scroll redraws the pages, lays the wrapper out again and
 * updates the viewer's page number.
 */
package com.solvalio.viewer.views.pages;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvalio.viewer.core.DocumentViewer;

/**
 * Scroll view of the viewer's pages. While a pinch is under way it shows its content scaled about
 * the pinch point; the pages themselves are resized once the pinch ends.
 */
public class ZoomScrollView extends ScrollViewBase {
	private DocumentViewer viewer;
	private boolean zooming = false;
	private float zoomingScale = 1f;
	private float pivotX, pivotY;

	public ZoomScrollView(Context context) {
		super(context);
	}

	public void setViewer(DocumentViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * Starts showing the content scaled about the given point of this view.
	 */
	public void startZooming(float x, float y) {
		pivotX = x;
		pivotY = y;
		// Each pinch starts from scale 1; nothing is redrawn until setZoomingScale.
		zoomingScale = 1f;
		zooming = true;
	}

	public void setZoomingScale(float scale) {
		zoomingScale = scale;
		invalidate();
	}

	public float getZoomingScale() {
		return zoomingScale;
	}

	public void stopZooming() {
		zooming = false;
		invalidate();
	}

	/**
	 * Lays the pages out at once after their size has changed, so that positions read right after
	 * a zoom are those of the new size.
	 */
	public void validate() {
		View child = getChildAt(0);
		if (child != null) {
			int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(unspecified, unspecified);
			child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
		}
		// The scroll view itself is still laid out again, which clamps the scroll position to the
		// new size.
		requestLayout();
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// A drawing tool, a moved annotation or a pinch keeps the gesture for the pages.
		if (viewer != null && viewer.touchListener.dontIntercept(event, this))
			return false;
		return super.onInterceptTouchEvent(event);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The pages ask for the tiles that have come into view when they are drawn again.
		View child = getChildAt(0);
		if (child instanceof ViewGroup) {
			// Only the direct children of the content are invalidated.
			for (int i = 0; i < ((ViewGroup) child).getChildCount(); i++)
				((ViewGroup) child).getChildAt(i).invalidate();
		} else if (child != null) {
			child.invalidate();
		}
		// Annotation components in the wrapper follow the pages.
		if (getParent() instanceof ViewGroup && ((ViewGroup) getParent()).getChildCount() > 1)
			((ViewGroup) getParent()).requestLayout();
		// Skipped before setViewer or before a document is loaded.
		if (viewer != null && viewer.getDocument() != null)
			viewer.getPagesView().updatePageNumber(true);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (zooming) {
			int save = canvas.save();
			// The canvas here is in scrolled content coordinates, so the pivot adds the scroll:
			// with scrollY 1000 and a pinch at y 300, content row 1300 stays under the fingers.
			canvas.scale(zoomingScale, zoomingScale, getScrollX() + pivotX, getScrollY() + pivotY);
			super.dispatchDraw(canvas);
			canvas.restoreToCount(save);
		} else {
			super.dispatchDraw(canvas);
		}
	}
}
