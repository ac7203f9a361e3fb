/*
 * A FrameLayout with nothing added; subclasses give the page containers their types.
 */
package com.solvalio.viewer.views.pages;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A container that lays out what it holds as one page.
 */
public class PageView extends FrameLayout {
	public PageView(Context context) {
		super(context);
	}
}
