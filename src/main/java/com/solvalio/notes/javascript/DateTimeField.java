/*
 * Lets a field report which kind of value its script formatting expects, so the UI can choose a
 * date picker, a time picker or both.
 */
package com.solvalio.notes.javascript;

/**
 * A field whose value the JavaScript format scripts treat as a number, a date or a time.
 */
public interface DateTimeField {

	/**
	 * The kind of value a field's format script (AFNumber_..., AFDate_...) expects.
	 */
	public enum JSFormatType {
		NORMAL, NUMERIC, DATE, TIME, DATETIME
	}

	/**
	 * The pickers use TIME, DATETIME or otherwise a date only.
	 */
	public JSFormatType getJSFormat();
}
