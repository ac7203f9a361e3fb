/*
 * Converts an XFA measurement string to millimetres by splitting its numeric prefix from its unit.
 */
package com.solvalio.android.pdf.form.acroform;

/**
 * Reads XFA measurements such as "10mm", "0.5in" or "12pt". A number without a unit is in inches.
 */
public class MeasurementParser {

	/**
	 * @return the measurement in millimetres, or 0 when it is null or not a number
	 */
	public static double toMillimeters(String measurement) {
		if (measurement == null)
			return 0;
		String s = measurement.trim();
		int end = 0;
		// Digits, signs and dots make up the number, so "1.5cm" splits into 1.5 and "cm".
		while (end < s.length() && (Character.isDigit(s.charAt(end)) || "+-.".indexOf(s.charAt(end)) >= 0))
			end++;
		double value;
		try {
			value = Double.parseDouble(s.substring(0, end));
		} catch (NumberFormatException e) {
			// An empty prefix, as in "mm", makes parseDouble throw, so such input gives 0.
			return 0;
		}
		String unit = s.substring(end).trim().toLowerCase();
		if (unit.equals("mm"))
			return value;
		if (unit.equals("cm"))
			return value * 10;
		if (unit.equals("pt"))
			return value * 25.4 / 72;
		if (unit.equals("mp"))
			return value * 25.4 / 72000;
		if (unit.equals("pc"))
			return value * 25.4 / 6;
		// Any unit not matched above, including none at all, is read as inches: "2" gives 50.8.
		return value * 25.4;
	}
}
