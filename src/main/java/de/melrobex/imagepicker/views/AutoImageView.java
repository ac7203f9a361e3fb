/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio when
 * adjust-view-bounds is on and the parent fixes exactly one dimension. Inside a scrolling
 * ancestor, found as any ViewGroup that delays its children's pressed state, the computed side is
 * kept even if it is larger than offered. Elsewhere it is capped at the offered size. All other
 * cases fall back to ImageView's own measuring.
 */
package de.melrobex.imagepicker.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AutoImageView extends ImageView {
	/**
	 * This is a copy of the flag that onMeasure reads, and it is written only through
	 * setAdjustViewBounds below.
	 */
	private boolean adjustViewBounds;
	public AutoImageView(Context context) {
		super(context);
	}
	public AutoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public AutoImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	private boolean isInScrollingView() {
		// The walk climbs ancestors until the parent is null or is no longer a ViewGroup, such as
		// the view root.
		for(ViewParent parent = this.getParent(); parent != null && parent instanceof ViewGroup; parent = parent.getParent()) {
			ViewGroup viewGroup = (ViewGroup)parent;

			if (viewGroup.shouldDelayChildPressedState()) {
				return true;
			}
		}
		return false;
	}
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = this.getDrawable();

		if (d == null) {
			// if no drawable, its intrinsic size is 0.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		if (this.adjustViewBounds) {

			int drawableWidth = d.getIntrinsicWidth();
			int drawableHeight = d.getIntrinsicHeight();
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);

			if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
				// A 400x200 drawable with an exact height of 300 gives a width of 400*300/200 =
				// 600.
				int width = drawableWidth * heightSize / drawableHeight;

				if (isInScrollingView()) {
					setMeasuredDimension(width, heightSize);
				} else {
					// If only 500 is offered, the width is capped to 500 while the height stays
					// 300.
					setMeasuredDimension(Math.min(width, widthSize), Math.min(heightSize, heightSize));
				}

			} else if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
				// A 400x200 drawable with an exact width of 300 gives a height of 200*300/400 =
				// 150.
				int height = drawableHeight * widthSize / drawableWidth;
				if (isInScrollingView()) {
					setMeasuredDimension(widthSize, height);
				} else {
					setMeasuredDimension(Math.min(widthSize, widthSize), Math.min(height, heightSize));
				}
			} else {
				// This covers both dimensions exact or neither exact.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * The value is kept here for onMeasure and also passed on so ImageView keeps its own
	 * behaviour.
	 */
	public void setAdjustViewBounds(boolean adjustViewBounds) {
		this.adjustViewBounds = adjustViewBounds;
		super.setAdjustViewBounds(adjustViewBounds);
	}


}
