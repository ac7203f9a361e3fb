/*
 * Mutable static flags. The getters return them as they stand at each call, so a change applies
 * from the next check on.
 */
package com.solvalio.notes.settings;

/**
 * Settings for the JavaScript of forms: whether scripts may show popups other than a plain
 * message, and whether script errors are kept from the user.
 */
public class JavaScriptSettings {
	public static boolean ALLOW_POPUPS = true;
	public static boolean SILENCE_ERRORS = false;

	public static boolean isAllowPopups() {
		return ALLOW_POPUPS;
	}

	public static boolean isSilenceErrors() {
		return SILENCE_ERRORS;
	}
}
