/*
 * Static helpers that turn field text into Rhino values and back again, so that form scripts can
 * read and write field values.
 */
package com.solvalio.notes.javascript.scripting;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Undefined;

/**
 * Conversions between field values and the values scripts use.
 */
public class ScriptValues {

	/**
	 * Converts a script value to the text of a field, e.g. the number 5 to "5". Null and undefined
	 * give null.
	 */
	public static String asString(Object value) {
		if (value == null || value instanceof Undefined)
			return null;
		// Rhino applies the JavaScript string conversion here, so a double that holds a whole
		// number prints without a fraction.
		return Context.toString(value);
	}

	/**
	 * Gives scripts the value of a text field: a number when the text is one, so that scripts can
	 * compute with it, otherwise the text. A field without a value gives "".
	 */
	public static Object toScriptValue(String value) {
		if (value == null)
			return "";
		// The trimmed text is used only for the number test. Text that is not a number is returned
		// untrimmed.
		String s = value.trim();
		// Accepts "12", "-3.5", ".5", "5." and "1e3". Rejects "1,000", "0x10" and blank text. The
		// regex guarantees that Double.valueOf cannot throw, though "1e999" gives Infinity.
		if (s.length() > 0 && s.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?"))
			return Double.valueOf(s);
		return value;
	}

	/**
	 * Joins several values into one text, separated by commas.
	 */
	public static String joinValues(Object[] values) {
		StringBuilder sb = new StringBuilder();
		// An empty array gives "".
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(asString(values[i]));
		}
		return sb.toString();
	}

	/**
	 * Converts a script colour such as ["RGB", 1, 0, 0] to an array of its entries; a value that
	 * is not an array gives null.
	 */
	public static Object[] toColorComponents(Object color) {
		// Rhino arrays are copied out through toArray. A plain Java array is returned as it is,
		// not copied.
		if (color instanceof NativeArray)
			return ((NativeArray) color).toArray();
		if (color instanceof Object[])
			return (Object[]) color;
		return null;
	}
}
