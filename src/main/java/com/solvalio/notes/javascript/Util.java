/*
 * Script object for util that converts between dates and text using Acrobat date formats and
 * applies masks to text. toJavaFormat turns an Acrobat format into a SimpleDateFormat with US
 * symbols and lower-case am/pm. printd formats with it, while parseDate and scand read strictly
 * with it. The package-level helpers are also used by the AF functions and the date picker helper.
 */
package com.solvalio.notes.javascript;

import com.solvalio.notes.javascript.scripting.MaskFormatter;

import java.text.DateFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Implementation of the <b>util</b> Acrobat JavaScript object: dates to text and back, and text
 * through a mask.
 */
public class Util extends ScriptableObject {

	@Override
	public String getClassName() {
		// The name under which the object is known to scripts.
		return "Util";
	}

	/**
	 * Rhino calls this when a script constructs the object; there is no state to set up.
	 */
	public void jsConstructor() {
	}

	/**
	 * Formats a date, e.g. with "dd.mm.yyyy HH:MM". Formats 0, 1 and 2 stand for
	 * "D:yyyymmddHHMMss", "yyyy.mm.dd HH:MM:ss" and "m/d/yy h:MM:ss tt".
	 */
	public String jsFunction_printd(Object cFormat, Object oDate) {
		String format = Context.toString(cFormat);
		if (cFormat instanceof Number) {
			int n = ((Number) cFormat).intValue();
			// Any number other than 0 or 1 selects the third format.
			format = n == 0 ? "D:yyyymmddHHMMss" : n == 1 ? "yyyy.mm.dd HH:MM:ss" : "m/d/yy h:MM:ss tt";
		}
		// oDate is taken as milliseconds since the epoch; a script Date converts to exactly that
		// number.
		return toJavaFormat(format).format(new Date((long) Context.toNumber(oDate)));
	}

	/**
	 * Reads a date with the given format; text that does not match gives null.
	 */
	public Object jsFunction_scand(String cFormat, String cDate) {
		Date date = parseDate(cFormat, cDate);
		if (date == null)
			return null;
		Scriptable scope = ScriptableObject.getTopLevelScope(this);
		// The result is a real script Date built from the parsed milliseconds.
		return Context.getCurrentContext().newObject(scope, "Date", new Object[] { Double.valueOf(date.getTime()) });
	}

	/**
	 * Formats text with a mask: 9 takes a digit, A a letter, X a letter or digit, ? any
	 * character and * the rest; &lt; and &gt; switch to lower and upper case.
	 */
	public String jsFunction_printx(String cFormat, String cSource) {
		return new MaskFormatter(cFormat).format(cSource);
	}

	/**
	 * Parses the whole text with an Acrobat date format.
	 */
	static Date parseDate(String format, String text) {
		if (format == null || text == null)
			return null;
		SimpleDateFormat sdf = toJavaFormat(format);
		// Non-lenient, so "31.02.2024" in "dd.mm.yyyy" fails instead of rolling over.
		sdf.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = sdf.parse(text.trim(), pos);
		// The parse must consume the whole trimmed text, so "01.02.2024x" gives null.
		if (date == null || pos.getIndex() != text.trim().length())
			return null;
		return date;
	}

	/**
	 * Converts an Acrobat date format to a SimpleDateFormat. In Acrobat formats m stands for the
	 * month and M for minutes, ddd and dddd for the weekday, and t and tt for am/pm; a backslash
	 * takes the next character literally.
	 */
	static SimpleDateFormat toJavaFormat(String format) {
		StringBuilder sb = new StringBuilder();
		// Each letter is read together with its run of repeats. For example "dd.mm.yyyy HH:MM"
		// becomes "dd.MM.yyyy HH:mm".
		for (int i = 0; i < format.length(); i++) {
			char c = format.charAt(i);
			int run = 1;
			while (i + run < format.length() && format.charAt(i + run) == c)
				run++;
			String letters = null;
			switch (c) {
			case 'm':
				letters = run >= 4 ? "MMMM" : run == 3 ? "MMM" : run == 2 ? "MM" : "M";
				break;
			case 'd':
				letters = run >= 4 ? "EEEE" : run == 3 ? "EEE" : run == 2 ? "dd" : "d";
				break;
			case 'y':
				// One, two or three y's give a two-digit year.
				letters = run >= 4 ? "yyyy" : "yy";
				break;
			case 'H':
			case 'h':
				// H keeps the 0–23 hour and h the 1–12 hour.
				letters = run >= 2 ? "" + c + c : "" + c;
				break;
			case 'M':
				letters = run >= 2 ? "mm" : "m";
				break;
			case 's':
				letters = run >= 2 ? "ss" : "s";
				break;
			case 't':
				// t and tt both become the am/pm marker, and the whole run is consumed.
				letters = "a";
				break;
			default:
				// Characters without a mapping are copied one at a time.
				run = 1;
			}
			if (letters != null) {
				sb.append(letters);
				i += run - 1;
			} else if (c == '\\' && i + 1 < format.length()) {
				sb.append(quote(format.charAt(++i)));
			} else {
				// Letters without a mapping are quoted so they stay literal, such as the D in
				// "D:yyyymmddHHMMss".
				sb.append(quote(c));
			}
		}
		DateFormatSymbols symbols = DateFormatSymbols.getInstance(Locale.US);
		// Every converted format shows and parses am/pm as "am" and "pm".
		symbols.setAmPmStrings(new String[] { QJavaScript.IDS_AM, QJavaScript.IDS_PM });
		return new SimpleDateFormat(sb.toString(), symbols);
	}

	private static String quote(char c) {
		// An apostrophe is doubled because SimpleDateFormat uses it for quoting.
		if (c == '\'')
			return "''";
		if (Character.isLetter(c))
			return "'" + c + "'";
		return String.valueOf(c);
	}
}
