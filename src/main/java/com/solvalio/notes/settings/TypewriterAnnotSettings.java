/*
 * Shared by text boxes, typewriter text and callouts. Any FONT other than courier or times-roman
 * gives Helvetica.
 */
package com.solvalio.notes.settings;

import android.graphics.Color;

/**
 * Font (as the annotation names it: helvetica, courier or times-roman), size and colour of new
 * typewriter text.
 */
public class TypewriterAnnotSettings {
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static String FONT = "helvetica";
	public static int FONT_SIZE = 12;
	public static int TEXT_COLOR = Color.BLACK;
}
