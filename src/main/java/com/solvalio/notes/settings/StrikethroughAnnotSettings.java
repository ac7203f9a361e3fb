/*
 * COLOR, with ALPHA replacing its alpha, colours the strike-out markup of the cross-out tool.
 */
package com.solvalio.notes.settings;

import android.graphics.Color;

/**
 * Colour of new crossed out text.
 */
public class StrikethroughAnnotSettings {
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static int COLOR = Color.RED;
	public static int ALPHA = 255;
}
