/*
 * Adds nothing to PageView; it differs only by type.
 */
package com.solvalio.viewer.views.pages;

import android.content.Context;

/**
 * A page that holds a single view.
 */
public class SinglePageView extends PageView {
	public SinglePageView(Context context) {
		super(context);
	}
}
