/*
 * Mutable statics that AnnotDrawingTool reads for new squares as well as circles. BORDER_COLOR
 * takes ALPHA as its alpha, while FILL_COLOR is applied without it.
 */
package com.solvalio.notes.settings;

import android.graphics.Color;

/**
 * Style of new circle and square annotations. The properties dialog writes the style of an edited
 * shape back here while IS_SAVEAS_DEFAULT is set.
 */
public class CircleAnnotSettings {
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static int BORDER_COLOR = Color.RED;
	public static float BORDER_WIDTH = 2;
	public static boolean HAS_FILL_COLOR = false;
	public static int FILL_COLOR = Color.WHITE;
	public static int ALPHA = 255;
}
