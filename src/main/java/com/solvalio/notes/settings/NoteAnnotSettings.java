/*
 * COLOR, with ALPHA as its alpha, colours the note that a tap places.
 */
package com.solvalio.notes.settings;

import android.graphics.Color;

/**
 * Colour of new notes.
 */
public class NoteAnnotSettings {
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static int COLOR = Color.YELLOW;
	public static int ALPHA = 255;
}
