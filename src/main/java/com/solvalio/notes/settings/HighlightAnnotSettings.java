/*
 * ALPHA replaces the alpha of COLOR, so 128 draws the highlight about half opaque.
 */
package com.solvalio.notes.settings;

import android.graphics.Color;

/**
 * Colour of new highlights, of text and free hand.
 */
public class HighlightAnnotSettings {
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static int COLOR = Color.YELLOW;
	public static int ALPHA = 128;
}
