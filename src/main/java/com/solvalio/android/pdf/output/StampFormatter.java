/*
 * Fills stamp text from a Hashtable context in a fixed order: page, file and author tokens; then
 * $bates<<...>> counters; then $date<<pattern>> dates; then the plain date and time tokens from
 * the GregorianCalendar under CALENDAR_KEY. Each step rewrites the whole string through
 * replaceAllOccurrences, and $date<< must be expanded before $date, which is a prefix of it.
 */
package com.solvalio.android.pdf.output;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class StampFormatter {
	public static final String DATE_TOKEN = "$date";
	public static final String TIME_TOKEN = "$time";
	public static final String SHORT_DATE_TOKEN = "$shortdate";

	public static final String YEAR_TOKEN = "$year";
	public static final String SHORT_YEAR_TOKEN = "$shortyear";
	public static final String MONTH_TOKEN = "$month";
	public static final String DAY_TOKEN = "$day";
	public static final String HOUR_TOKEN = "$hour";
	public static final String LONG_HOUR_TOKEN = "$longhour";
	public static final String MINUTE_TOKEN = "$minute";
	public static final String SECOND_TOKEN = "$second";
	public static final String AMPM_TOKEN = "$ampm";

	public static final String PAGE_TOKEN = "$page";
	public static final String TOTAL_PAGES_TOKEN = "$totalpages";
	public static final String FILENAME_TOKEN = "$filename";
	public static final String FILEPATH_TOKEN = "$filepath";
	public static final String AUTHOR_TOKEN = "$author";
	
	public static final String CURRENT_DOC_COUNT_KEY = "CurrentDocCount";
	public static final String CURRENT_PAGE_COUNT_KEY = "CurrentPageCount";
	public static final String PAGE_NUMBER_KEY = "PageNumber";
	public static final String PAGE_COUNT_KEY = "PageCount";
	public static final String FILENAME_KEY = "Filename";
	public static final String FILEPATH_KEY = "Filepath";
	public static final String AUTHOR_KEY = "Author";
	public static final String CALENDAR_KEY = "Calendar";

	public static final DateFormat SHORT_DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT);
	public static final DateFormat DATE_FORMAT = DateFormat.getDateInstance();
	public static final DateFormat TIME_FORMAT = DateFormat.getTimeInstance();

	public static final DecimalFormat TWO_DIGIT_FORMAT = new DecimalFormat("00");
	
	/**
	 * Replaces every match, resuming the search just past each inserted replacement. A null
	 * replacement counts as empty.
	 */
	private static String replaceAllOccurrences(String original, String search, String replace) {
		String ret = original;
		if (replace == null) {
			replace = "";
		}
		
		int index = ret.indexOf(search);
		while (index != -1) {
			if (index == 0) {
				ret = replace + ret.substring(search.length()); 
			} else {
				ret = ret.substring(0, index) + replace + ret.substring(index + search.length());
			}
			// Example: replacing ab with x in abab gives xab, the search resumes at 1, and the
			// result is xx.
			index = ret.indexOf(search, index + replace.length());
		}

		return ret;
	}

	/**
	 * Context values go through NumberParser.toText, with null treated as empty; CALENDAR_KEY must
	 * hold a GregorianCalendar.
	 */
	public static String expandTokens(String text, Hashtable context) {
		text = NumberParser.normalize(text);
		String ret = text;
		ret = replaceAllOccurrences(ret, PAGE_TOKEN, NumberParser.toText(context.get(PAGE_NUMBER_KEY)));
		ret = replaceAllOccurrences(ret, TOTAL_PAGES_TOKEN, NumberParser.toText(context.get(PAGE_COUNT_KEY)));
		ret = replaceAllOccurrences(ret, FILENAME_TOKEN, NumberParser.toText(context.get(FILENAME_KEY)));
		ret = replaceAllOccurrences(ret, FILEPATH_TOKEN, NumberParser.toText(context.get(FILEPATH_KEY)));
		ret = replaceAllOccurrences(ret, AUTHOR_TOKEN, NumberParser.toText(context.get(AUTHOR_KEY)));
		ret = expandBatesTokens(ret, context);
		GregorianCalendar now = (GregorianCalendar) context.get(CALENDAR_KEY);

		int index = ret.indexOf("$date<<", 0);
		while (index >= 0) {
			int closeIndex = ret.indexOf(">>", index);
			// Without a closing >>, custom date expansion stops for the rest of the text.
			if (closeIndex <= index) break;

			// index + 7 skips the $date<< opener.
			String formatString = ret.substring(index + 7, closeIndex);

			try {
				SimpleDateFormat format = new SimpleDateFormat(formatString);
				// Replaces every copy of this exact token at once and resumes at index, the start
				// of the inserted date.
				ret = replaceAllOccurrences(ret, ret.substring(index, closeIndex + 2), format.format(now.getTime()));
				index = ret.indexOf("$date<<", index);
			} catch (Throwable t) {
				// An invalid pattern leaves the token in place and the search moves past it.
				index = ret.indexOf("$date<<", index + 7);
			}
		}

		ret = replaceAllOccurrences(ret, DATE_TOKEN, DATE_FORMAT.format(now.getTime()));
		ret = replaceAllOccurrences(ret, SHORT_DATE_TOKEN, SHORT_DATE_FORMAT.format(now.getTime()));
		ret = replaceAllOccurrences(ret, TIME_TOKEN, TIME_FORMAT.format(now.getTime()));
		ret = replaceAllOccurrences(ret, DAY_TOKEN, TWO_DIGIT_FORMAT.format(now.get(GregorianCalendar.DAY_OF_MONTH)));
		// MONTH counts from 0, hence the + 1.
		ret = replaceAllOccurrences(ret, MONTH_TOKEN, TWO_DIGIT_FORMAT.format(now.get(GregorianCalendar.MONTH) + 1));
		ret = replaceAllOccurrences(ret, YEAR_TOKEN, Integer.toString(now.get(GregorianCalendar.YEAR)));
		// A year ending in 07 gives 07, not 7.
		ret = replaceAllOccurrences(ret, SHORT_YEAR_TOKEN, TWO_DIGIT_FORMAT.format(now.get(GregorianCalendar.YEAR) % 100));
		ret = replaceAllOccurrences(ret, SECOND_TOKEN, TWO_DIGIT_FORMAT.format(now.get(GregorianCalendar.SECOND)));
		ret = replaceAllOccurrences(ret, MINUTE_TOKEN, TWO_DIGIT_FORMAT.format(now.get(GregorianCalendar.MINUTE)));
		// HOUR is the 12-hour field and HOUR_OF_DAY the 24-hour one: at 14:05, $hour is 2,
		// $longhour 14 and $minute 05.
		ret = replaceAllOccurrences(ret, HOUR_TOKEN, Integer.toString(now.get(GregorianCalendar.HOUR)));
		ret = replaceAllOccurrences(ret, LONG_HOUR_TOKEN, Integer.toString(now.get(GregorianCalendar.HOUR_OF_DAY)));
		ret = replaceAllOccurrences(ret, AMPM_TOKEN, (now.get(GregorianCalendar.AM_PM) == GregorianCalendar.AM) ? "AM" : "PM");

		return ret;
	}

	/**
	 * Expands $bates<<width,start,"prefix","suffix">> to prefix, then start plus CurrentPageCount
	 * padded to exactly width digits, then suffix. Example: $bates<<6,100,"AB-","">> at count 5
	 * gives AB-000105; width 2 would keep only the low digits, 05.
	 */
	private static String expandBatesTokens(String text, Hashtable context) {
		// Read once, so every Bates token in one call gets the same count.
		int currentCount = NumberParser.toInt(context.get(CURRENT_PAGE_COUNT_KEY));
		String ret = text;
		int index = ret.indexOf("$bates<<", 0);
		while (index >= 0) {
			int endOfTokenIndex = ret.indexOf(">>", index);
			if (endOfTokenIndex <= index) {
				// A token without >> is skipped by searching past its 8-character opener.
				index = ret.indexOf("$bates<<", index + 8);
				continue;
			}
			String token = ret.substring(index + 8, endOfTokenIndex);

			// Returning delimiters makes each comma and quote its own token; the example above
			// yields ten.
			StringTokenizer st = new StringTokenizer(token, ",\"", true);

			// break, not continue: a short token stops expansion of every later Bates token as
			// well.
			if (st.countTokens() < 9) break;

			int width = NumberParser.toInt((Object) st.nextToken());
			st.nextToken(); // comma
			int start = NumberParser.toInt(st.nextElement());
			st.nextToken(); // comma
			st.nextToken(); // opening quote
			String prefix = st.nextToken();
			// For an empty prefix the token after the opening quote is the closing quote itself,
			// so nothing more is consumed.
			if (!NumberParser.textEquals(prefix, "\"")) {
				st.nextToken(); // closing quote
			} else {
				prefix = "";
			}
			st.nextToken(); // comma
			st.nextToken(); // opening quote
			String suffix = st.nextToken();
			// The suffix's closing quote isn't consumed; no later token is read.
			if (NumberParser.textEquals(suffix, "\"")) {
				suffix = "";
			}

			DecimalFormat format = new DecimalFormat();
			format.setGroupingUsed(false);
			format.setMaximumIntegerDigits(width);
			format.setMinimumIntegerDigits(width);

			ret = replaceAllOccurrences(ret,
					ret.substring(index, endOfTokenIndex + 2),
					prefix + format.format(start + currentCount) + suffix);

			// Restarting at index, the start of the inserted text, finds the next remaining token.
			index = ret.indexOf("$bates<<", index);
		}
		return ret;
	}
}
