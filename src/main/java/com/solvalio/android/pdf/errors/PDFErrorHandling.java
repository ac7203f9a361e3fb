/*
 * Static, process-wide state: errors are written straight to the Android log at warning level
 * under one tag, and the substitute-font switch is shared by every caller in the process.
 */
package com.solvalio.android.pdf.errors;

import android.util.Log;

/**
 * Collects the non-fatal errors of rendering. They are logged, and drawing goes on with a
 * placeholder. Also holds the switch that lets a missing font be replaced by a substitute.
 */
public class PDFErrorHandling {
	private static final String TAG = "PDFErrorHandling";

	private static boolean useSubstituteFont = false;

	public static void addError(Throwable t, String message) {
		// The caller's message and the throwable's message are joined with no separator, so
		// callers supply their own trailing space or colon.
		Log.w(TAG, message + t.getMessage(), t);
	}

	public static void addError(RenderError error) {
		Log.w(TAG, error.getMessage());
	}

	public static boolean isUseSubstituteFont() {
		return useSubstituteFont;
	}

	public static void setUseSubstituteFont(boolean useSubstituteFont) {
		PDFErrorHandling.useSubstituteFont = useSubstituteFont;
	}
}
