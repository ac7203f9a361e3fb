/*
 * Maps each trigger key to its Vector of actions in a Hashtable. put stores a list under a key,
 * and each getter reads one fixed key, so a trigger that was never put reads as null. The
 * constants are the AA dictionary keys themselves, so a parser can put under the raw key it finds.
 */
package com.solvalio.android.pdfViewer.actions;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The additional actions (AA) of an annotation or a form field: for each trigger, the list of
 * actions it runs, keyed by the trigger's name in the AA dictionary.
 */
public class TriggerActions {
	public static final String MOUSE_ENTERED = "E";
	public static final String MOUSE_EXITED = "X";
	public static final String MOUSE_DOWN = "D";
	public static final String MOUSE_UP = "U";
	public static final String FOCUS = "Fo";
	public static final String BLUR = "Bl";
	public static final String KEYSTROKE = "K";
	public static final String FORMAT = "F";
	public static final String VALIDATE = "V";
	public static final String CALCULATE = "C";

	/**
	 * Hashtable rejects null keys and values, so put needs both a trigger and a list.
	 */
	private Hashtable<String, Vector> actions = new Hashtable<String, Vector>();

	/**
	 * Sets the actions of a trigger, replacing those it had.
	 */
	public void put(String trigger, Vector triggerActions) {
		// The Vector itself is stored: put(MOUSE_UP, list) followed by getMouseUpActions() returns
		// that same list.
		actions.put(trigger, triggerActions);
	}

	public Vector getMouseEnteredActions() {
		return actions.get(MOUSE_ENTERED);
	}

	public Vector getMouseExitedActions() {
		return actions.get(MOUSE_EXITED);
	}

	public Vector getMouseDownActions() {
		return actions.get(MOUSE_DOWN);
	}

	public Vector getMouseUpActions() {
		return actions.get(MOUSE_UP);
	}

	public Vector getFocusActions() {
		return actions.get(FOCUS);
	}

	public Vector getBlurActions() {
		return actions.get(BLUR);
	}

	public Vector getKeystrokeActions() {
		return actions.get(KEYSTROKE);
	}

	public Vector getFormatActions() {
		return actions.get(FORMAT);
	}

	public Vector getValidateActions() {
		return actions.get(VALIDATE);
	}

	public Vector getCalculateActions() {
		return actions.get(CALCULATE);
	}
}
