/*
 * Read when a drawing stops: BORDER_COLOR takes ALPHA as its alpha, and BORDER_WIDTH goes to the
 * ink annotation.
 */
package com.solvalio.notes.settings;

import android.graphics.Color;

/**
 * Style of new freehand (ink) drawings.
 */
public class InkAnnotSettings {
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static int BORDER_COLOR = Color.BLUE;
	public static float BORDER_WIDTH = 2;
	public static int ALPHA = 255;
}
