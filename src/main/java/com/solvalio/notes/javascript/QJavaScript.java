/*
 * Implements the Acrobat-style AF form functions with Rhino calling conventions. Each one finds
 * the current event through the script scopes and reads event.value. It then either rewrites the
 * value as formatted text or sets event.rc to false. makeNumber and formatNumber hold the number
 * rules shared by the format, keystroke, validate and calculate functions. Keystroke functions
 * check single changes while typing and the whole value only when it is committed.
 */
package com.solvalio.notes.javascript;

import android.util.Log;

import com.solvalio.notes.javascript.scripting.MaskFormatter;
import com.solvalio.notes.javascript.scripting.ScriptValues;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The AF functions that the format, keystroke, validate and calculate scripts of forms call.
 * Every public static method becomes a global script function; each works on the current event.
 * A rejected value sets event.rc to false and logs the matching message.
 */
public class QJavaScript {
	public static final String IDS_GREATER_THAN = "Invalid value: the value must be greater than or equal to %s.";
	public static final String IDS_GT_AND_LT = "Invalid value: the value must be greater than or equal to %s and less than or equal to %s.";
	public static final String IDS_LESS_THAN = "Invalid value: the value must be less than or equal to %s.";
	/**
	 * Filled with the event's target name.
	 */
	public static final String IDS_INVALID_VALUE = "The value does not match the format of the field [ %s ].";
	public static final String IDS_INVALID_DATE = "Invalid date/time: the value of the field [ %s ] does not match the format %s.";
	/**
	 * Also used by Util as the am/pm strings of every converted date format.
	 */
	public static final String IDS_AM = "am";
	public static final String IDS_PM = "pm";
	public static final String IDS_MONTH_INFO = "January[1] February[2] March[3] April[4] May[5] June[6] July[7] August[8] September[9] October[10] November[11] December[12]";

	/**
	 * AFNumber_Format(nDec, sepStyle, negStyle, currStyle, strCurrency, bCurrencyPrepend): shows
	 * the value with nDec decimals. sepStyle 0 gives 1,234.56, 1 gives 1234.56, 2 gives 1.234,56
	 * and 3 gives 1234,56; negStyle 2 and 3 put a negative number in parentheses.
	 */
	public static void AFNumber_Format(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// Example: value "-1234.5" with nDec 2, sepStyle 0, negStyle 2, currency "$" and prepend
		// true. makeNumber gives -1234.5 and formatNumber gives "1,234.50". The currency makes it
		// "$1,234.50" and the parentheses "($1,234.50)".
		Event event = findEvent(cx, thisObj);
		int sepStyle = intArg(args, 1);
		Double n = makeNumber(ScriptValues.asString(event.jsGet_value()), sepStyle);
		// A value that is not a number is left as it is.
		if (n == null)
			return;
		// The absolute value is formatted so the sign can be added afterwards according to
		// negStyle.
		String text = formatNumber(Math.abs(n.doubleValue()), intArg(args, 0), sepStyle);
		String currency = args.length > 4 && args[4] != null ? Context.toString(args[4]) : "";
		text = args.length > 5 && Context.toBoolean(args[5]) ? currency + text : text + currency;
		if (n.doubleValue() < 0)
			text = intArg(args, 2) >= 2 ? "(" + text + ")" : "-" + text;
		event.jsSet_value(text);
	}

	/**
	 * AFNumber_Keystroke(nDec, sepStyle, ...): while typing only digits, signs and the decimal
	 * separator pass; the committed value must be a number or empty.
	 */
	public static void AFNumber_Keystroke(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Event event = findEvent(cx, thisObj);
		int sepStyle = intArg(args, 1);
		// On commit only the whole value is checked, and empty text passes.
		if (Boolean.TRUE.equals(event.jsGet_willCommit())) {
			String value = ScriptValues.asString(event.jsGet_value());
			if (value != null && value.trim().length() > 0 && makeNumber(value, sepStyle) == null)
				reject(event, String.format(IDS_INVALID_VALUE, event.jsGet_targetName()));
			return;
		}
		String change = event.jsGet_change();
		// Only the decimal separator of the style is accepted while typing; thousands separators
		// are rejected.
		char decimal = sepStyle >= 2 ? ',' : '.';
		// A null change, such as a deletion with no inserted text, passes.
		for (int i = 0; change != null && i < change.length(); i++) {
			char c = change.charAt(i);
			if (!Character.isDigit(c) && c != '-' && c != '+' && c != decimal) {
				reject(event, String.format(IDS_INVALID_VALUE, event.jsGet_targetName()));
				return;
			}
		}
	}

	/**
	 * AFPercent_Format(nDec, sepStyle): shows the value times 100 followed by %.
	 */
	public static void AFPercent_Format(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Event event = findEvent(cx, thisObj);
		int sepStyle = intArg(args, 1);
		Double n = makeNumber(ScriptValues.asString(event.jsGet_value()), sepStyle);
		if (n == null)
			return;
		// Example: 0.256 with nDec 1 becomes 25.6 and then "25.6%".
		String text = formatNumber(Math.abs(n.doubleValue() * 100), intArg(args, 0), sepStyle) + "%";
		event.jsSet_value(n.doubleValue() < 0 ? "-" + text : text);
	}

	public static void AFPercent_Keystroke(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		AFNumber_Keystroke(cx, thisObj, args, funObj);
	}

	/**
	 * AFDate_FormatEx(cFormat): shows a date value in the format, e.g. "dd.mm.yyyy"; a value that
	 * is no date in that format stays as it is.
	 */
	public static void AFDate_FormatEx(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Event event = findEvent(cx, thisObj);
		String format = Context.toString(args[0]);
		// parseDate needs the whole trimmed value to match the format.
		Date date = Util.parseDate(format, ScriptValues.asString(event.jsGet_value()));
		if (date != null)
			event.jsSet_value(Util.toJavaFormat(format).format(date));
	}

	/**
	 * AFDate_KeystrokeEx(cFormat): the committed value must be a date in the format, or empty.
	 */
	public static void AFDate_KeystrokeEx(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Event event = findEvent(cx, thisObj);
		if (!Boolean.TRUE.equals(event.jsGet_willCommit()))
			return;
		String format = Context.toString(args[0]);
		String value = ScriptValues.asString(event.jsGet_value());
		if (value != null && value.trim().length() > 0 && Util.parseDate(format, value) == null)
			reject(event, String.format(IDS_INVALID_DATE, event.jsGet_targetName(), format));
	}

	/**
	 * The index is the ptf argument. DateTimePickerHelper.getFormat keeps the same list in the
	 * same order, so the two must change together.
	 */
	private static final String[] TIME_FORMATS = { "HH:MM", "h:MM tt", "HH:MM:ss", "h:MM:ss tt" };
	/**
	 * Indexed by psf, with each 9 taking one digit in MaskFormatter.
	 */
	private static final String[] SPECIAL_MASKS = { "99999", "99999-9999", "(999) 999-9999", "999-99-9999" };

	/**
	 * AFTime_Format(ptf): shows a time in format ptf: 0 "HH:MM", 1 "h:MM tt", 2 "HH:MM:ss", 3
	 * "h:MM:ss tt".
	 */
	public static void AFTime_Format(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// Reuses the date functions by turning ptf into a format string.
		AFDate_FormatEx(cx, thisObj, new Object[] { TIME_FORMATS[intArg(args, 0)] }, funObj);
	}

	/**
	 * AFTime_Keystroke(ptf): the committed value must be a time in format ptf, or empty.
	 */
	public static void AFTime_Keystroke(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		AFDate_KeystrokeEx(cx, thisObj, new Object[] { TIME_FORMATS[intArg(args, 0)] }, funObj);
	}

	/**
	 * AFSpecial_Format(psf): shows the digits of the value as 0 a zip code, 1 a zip code + 4, 2 a
	 * phone number or 3 a social security number.
	 */
	public static void AFSpecial_Format(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Event event = findEvent(cx, thisObj);
		String value = ScriptValues.asString(event.jsGet_value());
		if (value != null && value.length() > 0)
			event.jsSet_value(new MaskFormatter(SPECIAL_MASKS[intArg(args, 0)]).format(value));
	}

	/**
	 * AFSpecial_Keystroke(psf): the committed value must have as many digits as the mask of psf,
	 * or be empty.
	 */
	public static void AFSpecial_Keystroke(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Event event = findEvent(cx, thisObj);
		if (!Boolean.TRUE.equals(event.jsGet_willCommit()))
			return;
		String value = ScriptValues.asString(event.jsGet_value());
		String mask = SPECIAL_MASKS[intArg(args, 0)];
		// Only the digit counts are compared: "(555) 123-4567" has 10 digits, which matches the 10
		// nines of mask 2, while "12345-678" has 8 digits against 9 for mask 1 and is rejected.
		if (value != null && value.length() > 0
				&& value.replaceAll("\\D", "").length() != mask.replaceAll("[^9]", "").length())
			reject(event, String.format(IDS_INVALID_VALUE, event.jsGet_targetName()));
	}

	/**
	 * AFRange_Validate(bGreaterThan, nGreaterThan, bLessThan, nLessThan): the value must lie within
	 * the bounds that are switched on.
	 */
	public static void AFRange_Validate(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Event event = findEvent(cx, thisObj);
		String value = ScriptValues.asString(event.jsGet_value());
		// An empty value always passes, as does one that is not a number.
		if (value == null || value.trim().length() == 0)
			return;
		// Separator style 0 is used, so "1,5" (a comma and no point) reads as 1.5.
		Double n = makeNumber(value, 0);
		if (n == null)
			return;
		boolean greater = Context.toBoolean(args[0]);
		boolean less = Context.toBoolean(args[2]);
		double min = Context.toNumber(args[1]);
		double max = Context.toNumber(args[3]);
		// Both bounds are inclusive: a value equal to min or max passes.
		if ((greater && n.doubleValue() < min) || (less && n.doubleValue() > max)) {
			String message;
			if (greater && less)
				message = String.format(IDS_GT_AND_LT, ScriptRuntime.toString(min), ScriptRuntime.toString(max));
			else if (greater)
				message = String.format(IDS_GREATER_THAN, ScriptRuntime.toString(min));
			else
				message = String.format(IDS_LESS_THAN, ScriptRuntime.toString(max));
			reject(event, message);
		}
	}

	/**
	 * AFSimple_Calculate(cFunction, cFields): SUM, PRD, AVG, MIN or MAX of the named fields, given
	 * as an array or as a comma separated list. A value that is no number counts as 0.
	 */
	public static void AFSimple_Calculate(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Event event = findEvent(cx, thisObj);
		// Upper-cased, so "sum" works too. Any name other than PRD, MIN or MAX adds the values,
		// and AVG then divides that sum.
		String function = Context.toString(args[0]).toUpperCase();
		Object[] names;
		// Field names may come as a script array or as one comma-separated string; each name is
		// trimmed before the lookup.
		if (args[1] instanceof NativeArray) {
			names = ((NativeArray) args[1]).toArray();
		} else {
			names = Context.toString(args[1]).split(",");
		}

		// Fields are read through the script's doc object, so a calculation sees the same values
		// the scripts see.
		Scriptable doc = (Scriptable) lookup(ScriptRuntime.getTopCallScope(cx), "doc");
		double result = function.equals("PRD") ? 1 : 0;
		int count = 0;
		for (int i = 0; i < names.length; i++) {
			Object field = ScriptableObject.callMethod(cx, doc, "getField", new Object[] { Context.toString(names[i]).trim() });
			// A name that finds no field is skipped and is not counted.
			if (!(field instanceof Scriptable))
				continue;
			Double n = makeNumber(ScriptValues.asString(ScriptableObject.getProperty((Scriptable) field, "value")), 0);
			// A field whose value is not a number counts as 0 and is still counted: AVG of "2",
			// "x" and "4" is 6 / 3 = 2.
			double v = n == null ? 0 : n.doubleValue();
			if (function.equals("PRD"))
				result *= v;
			else if (function.equals("MIN"))
				result = count == 0 ? v : Math.min(result, v);
			else if (function.equals("MAX"))
				result = count == 0 ? v : Math.max(result, v);
			else
				result += v;
			count++;
		}
		// With no fields counted, SUM, AVG, MIN and MAX give 0 and PRD gives 1.
		if (function.equals("AVG") && count > 0)
			result /= count;
		event.jsSet_value(Double.valueOf(result));
	}

	/**
	 * AFMakeNumber(string): the number in the text, which may use a comma as decimal separator, or
	 * null.
	 */
	public static Object AFMakeNumber(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// Uses separator style 0; returns a Double, or null for no argument or no number.
		return args.length > 0 ? makeNumber(ScriptValues.asString(args[0]), 0) : null;
	}

	/**
	 * Reads a number. A comma is the decimal separator in separator styles 2 and 3, and in the
	 * other styles when the text has no point; otherwise commas separate thousands. For example
	 * "1.234,5" in style 2, "1,234.5" and "1234.5" all give 1234.5.
	 */
	private static Double makeNumber(String text, int sepStyle) {
		if (text == null)
			return null;
		String s = text.trim().replace(" ", "");
		if (s.indexOf(',') >= 0 && (sepStyle >= 2 || s.indexOf('.') < 0))
			s = s.replace(".", "").replace(',', '.');
		else
			s = s.replace(",", "");
		// Accepts forms like "+3", "5." and ".5"; "1e5", "--1" and text that is empty after
		// trimming give null.
		if (!s.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)"))
			return null;
		return Double.valueOf(s);
	}

	/**
	 * Callers pass absolute values, so the whole part holds only digits when grouped. Example:
	 * 1234567.891 with 2 decimals and style 2 rounds to "1234567.89", groups to "1.234.567" and
	 * ends as "1.234.567,89".
	 */
	private static String formatNumber(double value, int decimals, int sepStyle) {
		// Rounds half up; a negative decimals count is treated as 0.
		String plain = BigDecimal.valueOf(value).setScale(Math.max(decimals, 0), RoundingMode.HALF_UP).toPlainString();
		int point = plain.indexOf('.');
		String whole = point < 0 ? plain : plain.substring(0, point);
		String fraction = point < 0 ? "" : plain.substring(point + 1);
		if (sepStyle == 0 || sepStyle == 2) {
			StringBuilder grouped = new StringBuilder();
			for (int i = 0; i < whole.length(); i++) {
				// A separator goes before each position whose remaining digit count is a multiple
				// of three.
				if (i > 0 && (whole.length() - i) % 3 == 0)
					grouped.append(sepStyle == 0 ? ',' : '.');
				grouped.append(whole.charAt(i));
			}
			whole = grouped.toString();
		}
		if (fraction.length() == 0)
			return whole;
		return whole + (sepStyle >= 2 ? ',' : '.') + fraction;
	}

	private static int intArg(Object[] args, int index) {
		// A missing argument gives 0; the cast truncates fractions and turns NaN into 0.
		return args.length > index ? (int) Context.toNumber(args[index]) : 0;
	}

	private static void reject(Event event, String message) {
		// The rejection only sets rc and logs; nothing is shown to the user here.
		event.jsSet_rc(Boolean.FALSE);
		Log.w("JS_FORMAT", message);
	}

	/**
	 * The event of the script that is running, found through its scopes.
	 */
	private static Event findEvent(Context cx, Scriptable thisObj) {
		// Looks along thisObj's scope chain first, then along the top call scope. The result is
		// null if neither scope chain holds an event.
		Object event = lookup(thisObj, "event");
		if (!(event instanceof Event))
			event = lookup(ScriptRuntime.getTopCallScope(cx), "event");
		return (Event) event;
	}

	private static Object lookup(Scriptable scope, String name) {
		for (Scriptable s = scope; s != null; s = s.getParentScope()) {
			Object value = ScriptableObject.getProperty(s, name);
			// NOT_FOUND, not null, marks a missing property, so a property that exists with a null
			// value still ends the search.
			if (value != Scriptable.NOT_FOUND)
				return value;
		}
		return null;
	}
}
