/*
 * Loads the bundle on the first lookup and keeps it in a static field for later calls.
 */
package com.solvalio.android.localization;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the toolkit's dialogs and messages, looked up by key in the bundle
 * com/solvalio/android/localization/messages.properties (with locale variants where present).
 * An unknown key is returned as it is.
 */
public class Localizer {
	private static final String BUNDLE_NAME = "com.solvalio.android.localization.messages";

	private static ResourceBundle bundle;

	public static String getString(String key) {
		try {
			if (bundle == null) {
				bundle = ResourceBundle.getBundle(BUNDLE_NAME);
			}
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
