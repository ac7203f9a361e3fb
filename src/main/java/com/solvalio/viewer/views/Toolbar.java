/*
 * Builds a horizontal bar with a white page counter followed by the zoom in and zoom out buttons;
 * getters expose them to the code that fills and handles them.
 */
package com.solvalio.viewer.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalio.viewer.Location;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.views.buttons.IconButton;

/**
 * The viewer's toolbar: the page counter and the zoom buttons, in one row.
 */
public class Toolbar extends LinearLayout {
	protected TextView tvPages;
	protected ImageButton ibZoomIn;
	protected ImageButton ibZoomOut;
	/**
	 * Stored only, for getLocation.
	 */
	private Location location;

	public Toolbar(Context context, Location position) {
		super(context);
		initViews(context, position);
	}

	/**
	 * Run from the constructor, so an override in a subclass runs before that subclass's field
	 * initialisers.
	 */
	protected void initViews(Context context, Location position) {
		location = position;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Alpha 220 of 255: a dark grey that the content shows faintly through.
		setBackgroundColor(Color.argb(220, 60, 60, 60));

		int padding = ErrorDialogHelper.dpToPx(8, context);
		tvPages = new TextView(context);
		tvPages.setTextColor(Color.WHITE);
		tvPages.setPadding(padding, 0, padding, 0);
		ibZoomIn = new IconButton(context, "zoomin");
		ibZoomOut = new IconButton(context, "zoomout");

		// Added in this order, they appear left to right.
		addView(tvPages);
		addView(ibZoomIn);
		addView(ibZoomOut);
	}

	public TextView getTvPages() {
		return tvPages;
	}

	public ImageButton getIbZoomIn() {
		return ibZoomIn;
	}

	public ImageButton getIbZoomOut() {
		return ibZoomOut;
	}

	public Location getLocation() {
		return location;
	}
}
