/*
 * Converts between PDF values and Android or Java types: four-number arrays to and from RectF,
 * optionally flipping y against a page height, and Dates to and from PDF date strings. Date output
 * always writes every field with an explicit offset taken from the default time zone. Parsing
 * accepts truncated strings and reads an offset only when one is present. Digit checks, float
 * reading and zero padding all go through NumberParser.
 */
package com.solvalio.android.pdf.output;

import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfString;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Conversions between PDF values and Java/Android ones: rectangle arrays and RectF, PDF date
 * strings ("D:YYYYMMDDHHmmSSOHH'mm'") and Date.
 */
public class PdfConversions {

	/**
	 * The rectangle [x1 y1 x2 y2] with its corners ordered, so that left <= right and
	 * top <= bottom; null for a null or short array.
	 */
	public static RectF toRect(PdfArray array) throws PDFException {
		if (array == null || array.size() < 4) {
			return null;
		}
		float x1 = NumberParser.toFloat(array.getObject(0));
		float y1 = NumberParser.toFloat(array.getObject(1));
		float x2 = NumberParser.toFloat(array.getObject(2));
		float y2 = NumberParser.toFloat(array.getObject(3));
		// For example [100 50 20 80] gives left 20, top 50, right 100, bottom 80.
		return new RectF(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
	}

	/**
	 * The array [left top right bottom], the inverse of toRect.
	 */
	public static PdfArray toRectArray(RectF rect) {
		PdfArray array = new PdfArray();
		array.add(new PdfNumber(rect.left));
		array.add(new PdfNumber(rect.top));
		array.add(new PdfNumber(rect.right));
		array.add(new PdfNumber(rect.bottom));
		return array;
	}

	/**
	 * The PDF rectangle of a rectangle given in top-down page coordinates: y is flipped against
	 * the page height, so [left, pageHeight - bottom, right, pageHeight - top].
	 */
	public static PdfArray toRectArray(RectF rect, float pageHeight) {
		// With page height 800, a rectangle with top 100 and bottom 150 becomes y values 650 and
		// 700; left and right are kept.
		return toRectArray(new RectF(rect.left, pageHeight - rect.bottom, rect.right, pageHeight - rect.top));
	}

	/**
	 * The date as a PDF date string in the default time zone, e.g. D:20240131174502+01'00'.
	 */
	public static PdfString toDateString(Date date) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		// The offset of the default zone at that instant, daylight saving included, in minutes.
		// For example -19800000 ms gives -330, written as -05'30' once the sign is split off.
		int offsetMinutes = cal.getTimeZone().getOffset(date.getTime()) / 60000;
		char sign = offsetMinutes < 0 ? '-' : '+';
		offsetMinutes = Math.abs(offsetMinutes);
		// Calendar.MONTH is zero-based, hence the +1.
		String s = "D:" + pad(cal.get(Calendar.YEAR), 4) + pad(cal.get(Calendar.MONTH) + 1, 2)
				+ pad(cal.get(Calendar.DAY_OF_MONTH), 2) + pad(cal.get(Calendar.HOUR_OF_DAY), 2)
				+ pad(cal.get(Calendar.MINUTE), 2) + pad(cal.get(Calendar.SECOND), 2) + sign
				+ pad(offsetMinutes / 60, 2) + "'" + pad(offsetMinutes % 60, 2) + "'";
		return new PdfString(s);
	}

	/**
	 * Reads a PDF date string. Only the year is required; missing month and day are 1, missing
	 * time parts 0. Without a time zone part the default time zone is used. Returns null when the
	 * text is not a date.
	 */
	public static Date parseDate(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		if (s.startsWith("D:")) {
			s = s.substring(2);
		}
		// Defaults for year, month, day, hour, minute and second, followed by the fixed width of
		// each field. Month and day start at 1 so that a truncated string still names a valid
		// date.
		int[] parts = { 0, 1, 1, 0, 0, 0 };
		int[] widths = { 4, 2, 2, 2, 2, 2 };
		int pos = 0;
		for (int i = 0; i < parts.length; i++) {
			// Stops at the first field that is missing or not all digits, keeping the defaults for
			// it and for the fields after it. Only a missing year rejects the text. For example
			// "D:2024" gives 1 January 2024, 00:00:00.
			if (pos + widths[i] > s.length() || !isDigits(s, pos, widths[i])) {
				if (i == 0) {
					return null;
				}
				break;
			}
			parts[i] = Integer.parseInt(s.substring(pos, pos + widths[i]));
			pos += widths[i];
		}

		TimeZone zone = TimeZone.getDefault();
		// pos is just past the last field read, so the zone mark is looked for there. Any other
		// character there is ignored and the default zone stays.
		if (pos < s.length()) {
			char o = s.charAt(pos);
			if (o == 'Z' || o == 'z') {
				zone = new SimpleTimeZone(0, "UTC");
			} else if (o == '+' || o == '-') {
				// Apostrophes are removed, so "05'30'" and "0530" read alike. Hours and minutes
				// each fall back to 0 when absent, so "+05" means five hours ahead.
				String rest = s.substring(pos + 1).replace("'", "");
				int hours = rest.length() >= 2 && isDigits(rest, 0, 2) ? Integer.parseInt(rest.substring(0, 2)) : 0;
				int minutes = rest.length() >= 4 && isDigits(rest, 2, 2) ? Integer.parseInt(rest.substring(2, 4)) : 0;
				int offset = (hours * 60 + minutes) * 60000;
				zone = new SimpleTimeZone(o == '-' ? -offset : offset, "PDF");
			}
		}

		Calendar cal = new GregorianCalendar(zone);
		// clear drops the current time's milliseconds, which set alone would keep in the result.
		cal.clear();
		cal.set(parts[0], parts[1] - 1, parts[2], parts[3], parts[4], parts[5]);
		return cal.getTime();
	}

	/**
	 * Callers keep start + count within the string, so charAt never runs past its end.
	 */
	private static boolean isDigits(String s, int start, int count) {
		for (int i = start; i < start + count; i++) {
			if (!NumberParser.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static String pad(int value, int digits) {
		return NumberParser.formatPadded(value, digits);
	}
}
