/*
 * Gives this frame the scroll view's size, lays the scroll view (its first child) out centred,
 * then places each AnnotComponent over its annotation. It finds the place by adding up the offsets
 * of the page view's ancestors and taking away the current scroll. ZoomScrollView asks for a new
 * layout here whenever it scrolls, which keeps the components following the pages.
 */
package com.solvalio.viewer.views;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * Holds the pages' scroll view, as its first child, and the views laid over the pages: annotation
 * components, which are kept over their annotation as the pages scroll, and drawing tools.
 */
public class ScrollViewWrapper extends FrameLayout {
	public ScrollViewWrapper(Context context) {
		super(context);
	}

	/**
	 * As big as the scroll view; what lies over the pages does not make it bigger.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The frame's own pass still measures every child; only the wrapper's size is replaced
		// afterwards.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		View scrollView = getChildAt(0);
		if (scrollView != null)
			setMeasuredDimension(resolveSize(scrollView.getMeasuredWidth(), widthMeasureSpec),
					resolveSize(scrollView.getMeasuredHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		View scrollView = getChildAt(0);
		if (scrollView == null)
			return;
		// The scroll view is centred when it is smaller than this wrapper.
		int x = (getWidth() - scrollView.getMeasuredWidth()) / 2;
		int y = (getHeight() - scrollView.getMeasuredHeight()) / 2;
		// A wrapper 1080 pixels wide around an 800-pixel scroll view gives x = 140.
		scrollView.layout(x, y, x + scrollView.getMeasuredWidth(), y + scrollView.getMeasuredHeight());

		for (int i = 1; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AnnotComponent)
				placeComponent((AnnotComponent) getChildAt(i), scrollView);
		}
	}

	private void placeComponent(AnnotComponent component, View scrollView) {
		PDFPageView pageView = component.getPageView();
		// The screen location is in page view pixels, moved right by the page view's left.
		RectF r = component.getScreenLocation();
		r.offset(-pageView.getLeft(), 0);

		// Where the page view lies in this wrapper.
		float x = scrollView.getLeft() - scrollView.getScrollX();
		float y = scrollView.getTop() - scrollView.getScrollY();
		// Stops at the scroll view or, if the page view is not inside it, at the top of the tree.
		// Example: a scroll view at 140 scrolled by 50 and a page view at 20 give x = 110.
		for (View v = pageView; v != scrollView && v != null; v = (View) v.getParent()) {
			x += v.getLeft();
			y += v.getTop();
		}
		r.offset(x, y);
		component.layout(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}
}
