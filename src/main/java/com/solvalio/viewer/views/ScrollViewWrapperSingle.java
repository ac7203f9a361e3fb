/*
 * Behaves exactly as ScrollViewWrapper, with no overrides of its own.
 */
package com.solvalio.viewer.views;

import android.content.Context;

/**
 * The wrapper of one page in the single page layout, where the pager gives it the whole page.
 */
public class ScrollViewWrapperSingle extends ScrollViewWrapper {
	public ScrollViewWrapperSingle(Context context) {
		super(context);
	}
}
