/*
 * Classifies a field's format with plain substring tests on its script, run in a fixed order; date
 * scripts are then judged by the letters inside the first parentheses after AFDate_.
 */
package com.solvalio.notes.javascript.scripting;

import com.solvalio.notes.javascript.DateTimeField.JSFormatType;

/**
 * Tells from a field's keystroke script which kind of value the field holds.
 */
public class JSFormatDetector {

	/**
	 * AFNumber_ and AFPercent_ scripts give NUMERIC, AFTime_ scripts TIME, and AFDate_ scripts
	 * DATE, TIME or DATETIME after the letters of their format: d, m and y stand for the date, H,
	 * h, M and s for the time. Any other script gives NORMAL.
	 */
	public static JSFormatType detectFormat(String script) {
		if (script == null)
			return JSFormatType.NORMAL;
		// This test runs first, so a script that names both a number format and a date format
		// gives NUMERIC.
		if (script.contains("AFNumber_") || script.contains("AFPercent_"))
			return JSFormatType.NUMERIC;
		if (script.contains("AFTime_"))
			return JSFormatType.TIME;
		int start = script.indexOf("AFDate_");
		if (start < 0)
			return JSFormatType.NORMAL;

		String format = "";
		// Both searches start at AFDate_. With no pair, or with ')' before '(', the format stays
		// empty and gives DATE.
		int open = script.indexOf('(', start);
		int close = script.indexOf(')', start);
		if (open >= 0 && close > open)
			format = script.substring(open + 1, close);
		boolean date = false;
		boolean time = false;
		for (int i = 0; i < format.length(); i++) {
			char c = format.charAt(i);
			// Case matters: lower m counts as date and upper M as time, so "mm/dd/yy HH:MM" gives
			// DATETIME. Quotes and all other characters are skipped.
			if (c == 'd' || c == 'm' || c == 'y')
				date = true;
			else if (c == 'H' || c == 'h' || c == 'M' || c == 's')
				time = true;
		}
		if (time && date)
			return JSFormatType.DATETIME;
		if (time)
			return JSFormatType.TIME;
		return JSFormatType.DATE;
	}
}
