/*
 * COLOR takes ALPHA as its alpha when the underline tool makes markup.
 */
package com.solvalio.notes.settings;

import android.graphics.Color;

/**
 * Colour of new underlines.
 */
public class UnderlineAnnotSettings {
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static int COLOR = Color.rgb(0, 128, 0);
	public static int ALPHA = 255;
}
