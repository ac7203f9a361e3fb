/*
 * Holds a fixed debug switch and thin wrappers over Android's Log under one tag. The switch is
 * off, so the three query methods return false, and the logging methods write whatever the switch
 * says.
 */
package com.solvalio.android.debug;

import android.util.Log;

/**
 * Global debug switch of the toolkit and its logging of swallowed exceptions. With the switch
 * off, as in a release build, callers skip their extra checks and console output.
 */
public final class DebugFlags {
	private static final String TAG = "solvalio";

	private static final boolean DEBUG = false;

	private DebugFlags() {
	}

	public static boolean isEnabled() {
		return DEBUG;
	}

	public static boolean isDebug() {
		return DEBUG;
	}

	public static boolean isDebugEnabled() {
		return DEBUG;
	}

	public static void log(String message) {
		Log.d(TAG, message);
	}

	/**
	 * Logs at warning level with the throwable's message and stack trace; a null throwable throws
	 * NullPointerException at getMessage.
	 */
	public static void log(Throwable t) {
		Log.w(TAG, t.getMessage(), t);
	}

	public static void logError(Throwable t) {
		Log.e(TAG, t.getMessage(), t);
	}

	public static void logException(Throwable t) {
		Log.w(TAG, t.getMessage(), t);
	}

	public static void report(Throwable t) {
		Log.e(TAG, t.getMessage(), t);
	}

	public static void handleException(Throwable t) {
		Log.w(TAG, t.getMessage(), t);
	}
}
