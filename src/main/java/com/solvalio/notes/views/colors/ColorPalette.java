/*
 * Builds a vertical LinearLayout of horizontal rows, starting a new row every four buttons and
 * giving each button one fixed colour from COLORS and a fixed size in pixels; callers reach the
 * buttons by index through getButton.
 */
package com.solvalio.notes.views.colors;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

import com.solvalio.viewer.cache.ErrorDialogHelper;

/**
 * Sixteen colour buttons in four rows of four.
 */
public class ColorPalette extends LinearLayout {
	private static final int[] COLORS = { Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE,
			Color.RED, Color.rgb(255, 128, 0), Color.YELLOW, Color.rgb(128, 64, 0),
			Color.GREEN, Color.rgb(0, 128, 0), Color.CYAN, Color.rgb(0, 128, 128),
			Color.BLUE, Color.rgb(0, 0, 128), Color.MAGENTA, Color.rgb(128, 0, 128) };

	private ColorButton[] buttons = new ColorButton[COLORS.length];

	public ColorPalette(Context context) {
		super(context);
		setOrientation(VERTICAL);
		// The button sizes are in dp and are turned into pixels for this screen's density.
		int width = ErrorDialogHelper.dpToPx(ErrorDialogHelper.COLOR_BUTTON_WIDTH, context);
		int height = ErrorDialogHelper.dpToPx(ErrorDialogHelper.COLOR_BUTTON_HEIGHT, context);

		LinearLayout row = null;
		for (int i = 0; i < COLORS.length; i++) {
			// New rows start at indices 0, 4, 8 and 12, so row is set before the first button is
			// added; a COLORS length that is not a multiple of four leaves a short last row.
			if (i % 4 == 0) {
				row = new LinearLayout(context);
				addView(row);
			}
			buttons[i] = new ColorButton(context);
			buttons[i].setColor(COLORS[i]);
			row.addView(buttons[i], new LinearLayout.LayoutParams(width, height));
		}
	}

	/**
	 * The index runs 0 to 15 in row order, so index 4 is the first button of the second row; any
	 * other index throws.
	 */
	public ColorButton getButton(int index) {
		return buttons[index];
	}
}
