/*
 * Scrolls one child in both directions with its own drag and fling handling. onInterceptTouchEvent
 * passes the down to handleOnTouchEvent and claims the gesture once it moves past the touch slop,
 * after which onTouchEvent gets the rest. On release an OverScroller flings and computeScroll
 * moves the view along. Every position goes through scrollTo, which keeps it within the child.
 */
package com.solvalio.viewer.views.pages;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * Scrolls its single child in both directions: dragged by the finger, flung, and kept within the
 * child's bounds. The child is measured at its natural size.
 */
public class ScrollViewBase extends FrameLayout {
	private OverScroller scroller;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private float downX, downY, lastX, lastY;
	private boolean dragging = false;

	public ScrollViewBase(Context context) {
		super(context);
		scroller = new OverScroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	protected int getMaxScrollX() {
		View child = getChildAt(0);
		// A child whose right edge is at 1200, in a view 800 wide, allows 400; a narrower child
		// allows 0.
		return child == null ? 0 : Math.max(0, child.getRight() - getWidth());
	}

	protected int getMaxScrollY() {
		View child = getChildAt(0);
		return child == null ? 0 : Math.max(0, child.getBottom() - getHeight());
	}

	/**
	 * The position is kept inside the child once this view has been laid out.
	 */
	@Override
	public void scrollTo(int x, int y) {
		// Before the first layout the limits are unknown, so the value is kept and onLayout clamps
		// it later; with a limit of 400, 500 becomes 400 and -20 becomes 0.
		if (getWidth() > 0 && getHeight() > 0) {
			x = Math.max(0, Math.min(x, getMaxScrollX()));
			y = Math.max(0, Math.min(y, getMaxScrollY()));
		}
		super.scrollTo(x, y);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0, height = 0;
		View child = getChildAt(0);
		if (child != null) {
			// Measured unspecified, the child takes its natural size; resolveSize then fits this
			// view, so 1200 under an at-most of 800 gives 800.
			int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(unspecified, unspecified);
			width = child.getMeasuredWidth();
			height = child.getMeasuredHeight();
		}
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		View child = getChildAt(0);
		if (child != null)
			child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
		// Re-clamps the current position, since the child or this view may have changed size.
		scrollTo(getScrollX(), getScrollY());
	}

	/**
	 * Claims a gesture once it has moved beyond the touch slop in a direction the content can be
	 * scrolled.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			dragging = false;
			// The down sets lastX and lastY here; since moves are not passed on before the claim,
			// the first scroll after it covers the whole way from the down.
			handleOnTouchEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a way the content can go is claimed; a sideways swipe across a page that fits the
			// width stays with the page.
			if (!dragging && ((Math.abs(event.getX() - downX) > touchSlop && getMaxScrollX() > 0)
					|| (Math.abs(event.getY() - downY) > touchSlop && getMaxScrollY() > 0)))
				dragging = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		// While false, moves still reach the children.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		handleOnTouchEvent(event);
		return true;
	}

	/**
	 * Scrolls by the finger's movement; on release the content is flung with the finger's speed.
	 * Coordinates are taken as this view's, so the event must come from a view that does not
	 * move with the scrolling.
	 */
	public boolean handleOnTouchEvent(MotionEvent event) {
		MotionEvent screenEvent = MotionEvent.obtain(event);
		screenEvent.setLocation(event.getRawX(), event.getRawY());
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(screenEvent);
		screenEvent.recycle();

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			velocityTracker.clear();
			lastX = event.getRawX();
			lastY = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The content moves with the finger: a finger going down 30 pixels lowers scrollY by
			// 30.
			scrollTo(getScrollX() + Math.round(lastX - event.getRawX()), getScrollY() + Math.round(lastY - event.getRawY()));
			lastX = event.getRawX();
			lastY = event.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			// Velocity in pixels per second, negated because scrolling runs against the finger;
			// the fling stays between 0 and the limits.
			velocityTracker.computeCurrentVelocity(1000);
			scroller.fling(getScrollX(), getScrollY(), -(int) velocityTracker.getXVelocity(), -(int) velocityTracker.getYVelocity(),
					0, getMaxScrollX(), 0, getMaxScrollY());
			velocityTracker.recycle();
			velocityTracker = null;
			// Starts draw passes, during which computeScroll moves the fling on and posts the next
			// pass until the scroller finishes.
			postInvalidate();
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}
}
