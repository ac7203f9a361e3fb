/*
 * Read by AnnotDrawingTool for each new line: the colour takes ALPHA, the endings go to
 * updateStartStyle and updateEndStyle, and FILL_COLOR applies only with HAS_FILL_COLOR.
 */
package com.solvalio.notes.settings;

import android.graphics.Color;

/**
 * Style of new line annotations. The line endings are indexes of the styles none, square, circle,
 * diamond, open arrow and closed arrow.
 */
public class LineAnnotSettings {
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static int BORDER_COLOR = Color.RED;
	public static float BORDER_WIDTH = 2;
	public static boolean HAS_FILL_COLOR = false;
	public static int FILL_COLOR = Color.RED;
	public static int ALPHA = 255;
	public static int LINEENDING_START = 0;
	public static int LINEENDING_END = 4;
}
