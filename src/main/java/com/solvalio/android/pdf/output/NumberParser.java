/*
 * Static helpers turn loosely typed values (PDF number, integer and boolean objects, Java numbers,
 * plain text) into ints, floats, doubles and booleans, falling back to 0, false or a caller's
 * default instead of throwing. Other helpers escape and unescape the five XML special characters
 * through two lookup tables filled once in a static block, compare values while tolerating nulls,
 * convert between bytes, chars and hex text, and build Android rotation matrices that keep rotated
 * page content in positive coordinates. The only shared state is static: those tables, one
 * SecureRandom and one DecimalFormat. The aliases at the end only delegate.
 */
package com.solvalio.android.pdf.output;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdfProcess.PDFPage;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Helper methods for converting, comparing and formatting values, escaping
 * XML text and building page transforms.
 * 
 */
public class NumberParser {
	/**
	 * The five XML special characters, held as one-character strings so they can serve as keys in
	 * the escape tables below.
	 */
	public static final String GT = ">"; //$NON-NLS-1$
	public static final String LESS_THAN = "<"; //$NON-NLS-1$
	public static final String APOS = "'"; //$NON-NLS-1$
	public static final String QUOT = "\""; //$NON-NLS-1$
	public static final String AMP = "&"; //$NON-NLS-1$
	/**
	 * Texts read by toBoolean and isFalse, compared ignoring case, so "TRUE" and "1" both mean
	 * true.
	 */
	public static final String TRUE_VALUE = "True"; //$NON-NLS-1$
	public static final String FALSE_VALUE = "False"; //$NON-NLS-1$
	public static final String ZERO_VALUE = "0"; //$NON-NLS-1$
	public static final String ONE_VALUE = "1"; //$NON-NLS-1$

	public static final int ZERO = 0;
	public static final int ONE = 1;
	public static final int TWO = 2;

	public static final Character CARRIAGE_RETURN = new Character('\r');

	public static String schemaName = "Schema";
	public static String includeRootName = "IncludeRoot";

	/**
	 * Created once in the static block below and shared by every call to randomBytes.
	 */
	private static Random random = null;

	static {
		random = new SecureRandom();
	}
	
	
	public static final int GRAY_COLOR = Color.argb(0xFF, 0x66, 0x66, 0x66);
	/**
	 * Lowercase hex digits; toHex keeps its own uppercase table, so its output does not use these.
	 */
	public static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
			'e', 'f' };

	/**
	 * escapeMap maps each special character to its entity and unescapeMap maps back. Hashtable key
	 * order is unspecified, so escapeXmlExcept and unescapeXml pull "&" and "&amp;" out of the
	 * loop and handle them at a fixed point.
	 */
	private static Hashtable escapeMap, unescapeMap;

	static {
		escapeMap = new Hashtable();
		unescapeMap = new Hashtable();

		escapeMap.put(AMP, "&amp;");
		unescapeMap.put("&amp;", AMP);

		escapeMap.put(GT, "&gt;");
		unescapeMap.put("&gt;", GT);

		escapeMap.put(APOS, "&apos;");
		unescapeMap.put("&apos;", APOS);

		escapeMap.put(QUOT, "&quot;");
		unescapeMap.put("&quot;", QUOT);

		escapeMap.put(LESS_THAN, "&lt;");
		unescapeMap.put("&lt;", LESS_THAN);
	}

	/**
	 * Weighted sum of the channels plus a fixed offset of 16: black (0,0,0) gives 16 and white
	 * (255,255,255) gives 0.859 * 255 + 16 = 235.045.
	 */
	public static double luma(double r, double g, double b) {
		return (0.257 * r) + (0.504 * g) + (0.098 * b) + 16;
	}

	/**
	 * A rotation of 90 or 270 swaps the sides, so the width seen is the display height; 0 or 180
	 * keeps the display width.
	 */
	public static float pageWidth(PDFPage aPage) {
		if (aPage.getPageRotation() % 180 == 0) {
			return aPage.getDisplayWidth();
		} else {
			return aPage.getDisplayHeight();
		}
	}

	/**
	 * Checks the PDF types first, then any Number, then parses the text as a double and truncates
	 * toward zero: "3.9" gives 3 and "-2.5" gives -2. Null and text that does not parse both give
	 * 0, so a result of 0 cannot tell bad input from a real zero.
	 */
	public static int toInt(Object aObj) {
		if (aObj != null) {
			if (aObj instanceof PdfNumber) {
				return (int) ((PdfNumber) aObj).getValue();
			} else if (aObj instanceof PdfInteger) {
				return ((PdfInteger) aObj).getValue();
			} else if (aObj instanceof Number) {
				return ((Number) aObj).intValue();
			} else {
				try {
					return Double.valueOf(aObj.toString()).intValue();
				} catch (Exception ex) {
					return 0;
				}
			}
		} else {
			return 0;
		}
	}

	/**
	 * Returns 0 to 15 for a hex digit in either case, for example 'c' gives 12, and -1 for any
	 * other character.
	 */
	public static int hexDigitValue(int ch) {
		if (ch >= '0' && ch <= '9') {
			return ch - '0';
		} else if (ch >= 'A' && ch <= 'F') {
			return ch - 'A' + 10;
		} else if (ch >= 'a' && ch <= 'f') {
			return ch - 'a' + 10;
		}
		return -1;
	}

	public static String trimmed(String aObj) {
		if (aObj != null) {
			return aObj.trim();
		}
		return null;
	}

	/**
	 * Java's % keeps the sign of the dividend, so -90 % 360 is -90 and 360 is added to give 270;
	 * 450 gives 90.
	 */
	public static float normalizeAngle(float aAngle) {
		float a = aAngle % 360;
		return (a < 0) ? (360 + a) : a;
	}

	/**
	 * Same order of checks and fallbacks as toInt, but nothing is truncated; "2.5" gives 2.5f and
	 * text that does not parse gives 0.
	 */
	public static float toFloat(Object aObj) {
		if (aObj != null) {
			if (aObj instanceof PdfNumber) {
				return (float) ((PdfNumber) aObj).getValue();
			} else if (aObj instanceof PdfInteger) {
				return (float) ((PdfInteger) aObj).getValue();
			} else if (aObj instanceof Number) {
				return ((Number) aObj).floatValue();
			} else {
				try {
					return Double.valueOf(aObj.toString()).floatValue();
				} catch (Exception ex) {
					return 0;
				}
			}
		} else {
			return 0;
		}
	}

	/**
	 * The last dot counts only when it is neither the first nor the last character: "Doc.PDF"
	 * gives "pdf", while ".bashrc", "name." and "name" all give the empty string.
	 */
	public static String fileExtension(String aFilename) {
		if (aFilename == null) {
			return null;
		}

		int index = aFilename.lastIndexOf('.');
		String ext = (index > -1 && index > 0 && index < aFilename.length() - 1) ? aFilename.substring(index + 1)
				.toLowerCase() : "";
		return ext;
	}

	/**
	 * Cuts at the last dot wherever it is, so ".bashrc" becomes "" and "dir.v1/file" becomes
	 * "dir". A null name throws NullPointerException.
	 */
	public static String stripExtension(String aFilename) {
		int index = aFilename.lastIndexOf(".");
		if (index > -1) {
			return aFilename.substring(0, index);
		}
		return aFilename;
	}

	/**
	 * Works on any object's toString, so text made only of spaces or tabs counts as empty, the
	 * same as null.
	 */
	public static boolean isEmpty(Object aObj) {
		if (aObj == null) {
			return true;
		} else {
			String sVal = aObj.toString();
			return sVal.trim().length() == 0;
		}
	}

	public static float pageHeight(PDFPage aPage) {
		if (aPage.getPageRotation() % 180 == 0) {
			return aPage.getDisplayHeight();
		} else {
			return aPage.getDisplayWidth();
		}
	}

	/**
	 * Null or blank input comes back unchanged. Each replacement works on the result of the ones
	 * before it.
	 */
	public static String unescapeXml(String aUnescapedXML) {
		if (!NumberParser.isEmpty(aUnescapedXML)) {
			Enumeration keys = unescapeMap.keys();
			while (keys.hasMoreElements()) {
				String key = toStr(keys.nextElement());
				// "&amp;" is decoded last so that text such as "&amp;lt;" is not decoded twice
				if ("&amp;".equals(key)) {
					continue;
				}

				String value = toStr(unescapeMap.get(key));
				String newValue = NumberParser.replaceAll(aUnescapedXML, key, value);
				aUnescapedXML = newValue;
			}
			aUnescapedXML = NumberParser.replaceAll(aUnescapedXML, "&amp;", AMP);
		}
		return aUnescapedXML;
	}

	/**
	 * Two uppercase digits per byte, high nibble first. Masking with 0xFF before the shift stops a
	 * negative byte from sign-extending, so (byte) -1 gives "FF". A null array throws
	 * NullPointerException.
	 */
	public static String toHex(byte[] aBytes) {
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		char[] c = new char[aBytes.length * 2];
		for (int i = 0; i < aBytes.length; i++) {
			c[i * 2] = hexDigits[(aBytes[i] & 0xFF) >>> 4];
			c[i * 2 + 1] = hexDigits[aBytes[i] & 0x0F];
		}
		return new String(c);
	}

	/**
	 * Besides a PdfBoolean, only the text "true" in any case or exactly "1" counts as true; "yes",
	 * " 1" and "1.0" give false.
	 */
	public static boolean toBoolean(Object aValue) {
		if (aValue instanceof PdfBoolean) {
			return ((PdfBoolean) aValue).getValue();
		} else {
			return aValue != null && (equalsIgnoreCase2(TRUE_VALUE, aValue) || equalsIgnoreCase2(ONE_VALUE, aValue));
		}
	}

	/**
	 * The value goes through toFloat first, so null or text that does not parse is treated as 0
	 * before clamping. "150" with a range of 0 to 100 gives 100; if the minimum exceeds the
	 * maximum the maximum always wins.
	 */
	public static float clamp(Object aObj, float aMinimum, float aMaximum) {
		return Math.min(aMaximum, Math.max(aMinimum, toFloat(aObj)));
	}

	/**
	 * The pattern holds one '0' per requested digit, so formatting 7 with a count of 3 gives
	 * "007".
	 */
	public static DecimalFormat zeroPadFormat(int aZeroCount) {
		String strPattern = "";
		for (int i = 0; i < aZeroCount; i++) {
			strPattern += '0';
		}

		return new DecimalFormat(strPattern);
	}

	public static boolean isHexDigit(int aC) {
		return isDigit(aC) || aC >= 'a' && aC <= 'f' || aC >= 'A' && aC <= 'F';
	}

	public static char[] bytesToChars(byte[] aBuffer) {
		char[] chars = new char[aBuffer.length];
		for (int i = 0; i < aBuffer.length; ++i) {
			chars[i] = (char) (aBuffer[i] & 0xff);
		}
		return chars;
	}
	
	/**
	 * The default is used only for null; non-null text that does not parse still gives 0 through
	 * toInt.
	 */
	public static int toIntOrDefault(Object value, int aDefault) {
		if (value == null){
			return aDefault;
		}
		return toInt(value);
	}
 
	/**
	 * Two nulls are equal and one null never equals anything. Otherwise the toString forms are
	 * compared ignoring case, so Integer 1 equals "1".
	 */
	public static boolean equalsIgnoreCase2(Object obj1, Object obj2) {
		if (obj1 == null && obj2 == null) {
			return true;
		} else if (obj1 != null && obj2 == null || obj1 == null && obj2 != null) {
			return false;
		} else {
			return obj1.toString().equalsIgnoreCase(obj2.toString());
		}
	}

	public static boolean equalsAsString(Object obj1, Object obj2) {
		if (obj1 == null && obj2 == null) {
			return true;
		} else if (obj1 != null && obj2 == null || obj1 == null && obj2 != null) {
			return false;
		} else {
			return obj1.toString().equals(obj2.toString());
		}
	}

	/**
	 * Nulls sort first. When compareTo rejects the other type with ClassCastException, the
	 * toString forms are compared instead: Integer 10 against "9" compares "10" with "9" and gives
	 * a negative result.
	 */
	public static int compareObjects(Object obj1, Object obj2) {
		if (obj1 == null && obj2 == null) {
			return 0;
		} else if (obj1 == null && obj2 != null) {
			return -1;
		} else if (obj1 != null && obj2 == null) {
			return 1;
		} else if (obj1 instanceof Comparable && obj2 instanceof Comparable) {
			try {
				return ((Comparable) obj1).compareTo(obj2);
			} catch (ClassCastException cce) {
				return obj1.toString().compareTo(obj2.toString());
			}
		} else {
			return obj1.toString().compareTo(obj2.toString());
		}
	}

	public static char[] bytesToCharsUnsigned(byte[] aBuffer) {
		char[] chars = new char[aBuffer.length];
		for (int i = 0; i < aBuffer.length; ++i) {
			chars[i] = (char) (0x00ff & aBuffer[i]);
		}
		return chars;
	}

	/**
	 * Nulls sort first; both texts are lowercased before comparing, so "apple" sorts before
	 * "Banana".
	 */
	public static int compareIgnoreCase(String obj1, String obj2) {
		if (obj1 == null && obj2 == null) {
			return 0;
		} else if (obj1 == null && obj2 != null) {
			return -1;
		} else if (obj1 != null && obj2 == null) {
			return 1;
		} else {
			return obj1.toString().toLowerCase().compareTo(obj2.toString().toLowerCase());
		}
	}

	/**
	 * Tokens may be split by commas, spaces or both, and the first four become left, top, right
	 * and bottom in that order; extra tokens are ignored. Fewer than four tokens gives null, and a
	 * token that is not a number throws NumberFormatException.
	 */
	public static RectF parseRect(String aRectStr) {
		if (aRectStr != null) {
			StringTokenizer st = new StringTokenizer(aRectStr, ", ");
			if (st.countTokens() >= 4) {
				RectF newRect = new RectF(Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()),
						Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()));
				return newRect;
			}
		}
		return null;
	}

	/**
	 * Rotates about the origin and maps the corner (width, height) to get the signed size of the
	 * rotated content. At 90 degrees with width 100 and height 50 the corner lands on (-50, 100).
	 */
	public static TransformResult buildTransform(float aAngle, float aWidth, float aHeight) {
		Matrix mRotationMatrix = new Matrix();
		mRotationMatrix.setRotate(aAngle);

		TransformResult transformResult = new TransformResult();
		transformResult.matrix = mRotationMatrix;

		float[] startPoint = new float[] { aWidth, aHeight };
		mRotationMatrix.mapPoints(startPoint);
		transformResult.size = new PointF(startPoint[0], startPoint[1]);

		// preTranslate applies before the rotation, so shifting by -height first moves a 90-degree
		// result from x -50..0 back to 0..50. A negative y, as at 270 degrees, is fixed by
		// shifting the width instead; at 180 degrees both shifts apply.
		if (transformResult.size.x < 0) {
			transformResult.matrix.preTranslate(0, -aHeight);
		}
		if (transformResult.size.y < 0) {
			transformResult.matrix.preTranslate(-aWidth, 0);
		}
		return transformResult;
	}

	/**
	 * The scale is applied before the rotation, so the size comes out scaled: 90 degrees, scale 2
	 * and 100 by 50 give (-100, 200). The shifts below are composed ahead of the scale, so they
	 * use the unscaled width and height.
	 */
	public static TransformResult buildScaledTransform(float aAngle, float aScale, float aWidth, float aHeight) {
		TransformResult transformResult = new TransformResult();

		Matrix mRotationMatrix = new Matrix();
		mRotationMatrix.setRotate(aAngle);
		mRotationMatrix.preScale(aScale, aScale);

		transformResult.matrix = mRotationMatrix;

		float[] startPoint = new float[] { aWidth, aHeight };
		mRotationMatrix.mapPoints(startPoint, startPoint);
		transformResult.size = new PointF(startPoint[0], startPoint[1]);

		if (transformResult.size.x < 0) {
			transformResult.matrix.preTranslate(0, -aHeight);
		}
		if (transformResult.size.y < 0) {
			transformResult.matrix.preTranslate(-aWidth, 0);
		}
		return transformResult;
	}

	/**
	 * Uses only the rectangle's width and height, not its position, and gives the same result as
	 * buildTransform with those two values.
	 */
	public static TransformResult buildRectTransform(float aAngle, RectF aRect) {
		Matrix mRotationMatrix = new Matrix();
		mRotationMatrix.setRotate(aAngle);

		// Map start point.
		TransformResult transformResult = new TransformResult();
		transformResult.matrix = mRotationMatrix;

		float[] startPoint = new float[] { aRect.width(), aRect.height() };
		transformResult.matrix.mapPoints(startPoint, startPoint);

		// end point.
		PointF endPoint = new PointF(startPoint[0], startPoint[1]);
		transformResult.size = endPoint;

		if (endPoint.x < 0) {
			transformResult.matrix.preTranslate(0, -aRect.height());
		}
		if (transformResult.size.y < 0) {
			transformResult.matrix.preTranslate(-aRect.width(), 0);
		}
		return transformResult;
	}

	// setup a decimal format for the output sizes. round off to 2 decimal
	// places.
	private static DecimalFormat decimalFormat = new DecimalFormat("0.00");

	/**
	 * Units step by 1024. Below 1024 the raw double is printed, so 512 gives "512.0b"; 1536 gives
	 * "1.50kb" and 1048576 gives "1.00mb".
	 */
	public static String formatSize(double aSize) {
		if (aSize < 1024) {
			return aSize + "b";
		} else if (aSize < 1048576) {
			return decimalFormat.format((aSize / 1024)) + "kb";
		} else {
			return decimalFormat.format((aSize / 1048576)) + "mb";
		}
	}

	/**
	 * Simple convenience method to zero-pad a given value to a number of digits.
	 * This handles building the pattern and formatting the given value.
	 * 
	 * @param aValue the value to zero-pad
	 * @param aDigits the number of digits to pad to
	 * @return formatted zero-padded value
	 */
	public static String formatPadded(int aValue, int aDigits) {
		String strPattern = "";
		for (int i = 0; i < aDigits; i++) {
			strPattern += '0';
		}
		// A value with more digits than the pattern is not cut short: 12345 padded to 3 digits
		// stays "12345".
		return new DecimalFormat(strPattern).format(aValue);
	}

	/**
	 * Write a rectangle as its comma-separated left, top, width and height.
	 * 
	 * @param aRect rectangular area to convert to string
	 * @return the string form of the rectangle, or null for a null rectangle
	 */
	public static String rectToString(RectF aRect) {
		if (aRect != null) {
			// Floats print in Java's default form, for example "10.0,20.0,30.0,40.0".
			return aRect.left + "," + aRect.top + "," + aRect.width() + "," + aRect.height();
		}
		return null;
	}

	public static String toStr(Object aObj) {
		return aObj != null ? aObj.toString() : null;
	}

	/**
	 * Matches literally, unlike String.replaceAll, which takes a regular expression. A null or
	 * empty source or target returns the source unchanged.
	 */
	public static String replaceAll(String aString, String aOldString, String aNewString) {
		if (aString != null && aString.length() > 0 && aOldString != null && aOldString.length() > 0) {
			int index = 0;
			// indexOf from index returns either -1 or a position at or after index, so this test
			// means that another match exists.
			while (aString.indexOf(aOldString, index) >= index) {
				int ind1 = aString.indexOf(aOldString, index);
				aString = aString.substring(0, ind1) + aNewString + aString.substring(ind1 + aOldString.length());
				// Searching resumes after the inserted text, so a replacement containing the
				// searched string does not loop. Replacing "&" with "&amp;" in "a&b" gives
				// "a&amp;b".
				index = ind1 + aNewString.length();
			}
			return aString;
		}
		return aString;
	}

	/**
	 * aExceptions holds the raw characters to leave alone: "a<b & 'c'" with "'" excepted gives
	 * "a&lt;b &amp; 'c'".
	 */
	public static String escapeXmlExcept(String aEscapedXML, Vector aExceptions) {
		if (!NumberParser.isEmpty(aEscapedXML)) {
			// "&" is escaped first so that the entities added for the other characters are not escaped again
			if (aExceptions == null || !aExceptions.contains(AMP)) {
				aEscapedXML = NumberParser.replaceAll(aEscapedXML, AMP, toStr(escapeMap.get(AMP)));
			}
			for (Enumeration<Object> keys = escapeMap.keys(); keys.hasMoreElements();) {
				String key = toStr(keys.nextElement());
				if (!AMP.equals(key) && (aExceptions == null || !aExceptions.contains(key))) {
					String value = toStr(escapeMap.get(key));
					String newValue = NumberParser.replaceAll(aEscapedXML, key, value);
					aEscapedXML = newValue;
				}
			}
		} else {
			// Blank input becomes the empty string, while unescapeXml returns blank input
			// unchanged.
			return "";
		}
		return aEscapedXML;
	}

	/**
	 * Gives the same output as toHex, but returns null for a null array. Values below 16 get a
	 * leading zero, so 0x0A gives "0A".
	 */
	public static String toHexString(byte[] aBytes) {
		if (aBytes != null) {
			StringBuffer buffer = new StringBuffer(aBytes.length * 2);
			for (int i = 0; i < aBytes.length; i++) {
				int value = aBytes[i] & 0xFF;
				if (value < 16) {
					buffer.append('0');
				}
				buffer.append(Integer.toHexString(value).toUpperCase());
			}
			return buffer.toString();
		}
		return null;
	}

	/**
	 * Source elements are inserted in order from the offset, pushing existing ones back: [a, b]
	 * with [x, y] at offset 1 gives [a, x, y, b]. An offset equal to the size appends; a larger
	 * offset or a null vector does nothing.
	 */
	public static void insertAll(Vector aDestVector, Vector aSrcVector, int aOffset) {
		if (aDestVector == null || aSrcVector == null || aDestVector.size() < aOffset) {
			return;
		}

		for (int i = 0; i < aSrcVector.size(); i++) {
			aDestVector.insertElementAt(aSrcVector.get(i), aOffset + i);
		}
	}

	public static boolean isDigit(int aC) {
		return aC >= '0' && aC <= '9';
	}

	/**
	 * The reverse test of toBoolean: anything other than "false" or "0" counts as true, so "yes"
	 * and "" give true here.
	 */
	public static boolean toBool(Object aObj, boolean aDefault) {
		if (aObj == null) {
			return aDefault;
		} else {
			return !isFalse(aObj);
		}
	}

	/**
	 * Each call returns 16 new bytes from the shared SecureRandom.
	 */
	public static byte[] randomBytes() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return bytes;
	}

	public static byte[] charsToBytes(char[] aChar) {
		byte[] bytes = new byte[aChar.length];
		for (int i = 0; i < aChar.length; i++) {
			bytes[i] = (byte) aChar[i];
		}
		return bytes;
	}

	/**
	 * Each entry goes through toFloat, so an entry that is not a number becomes 0. No PDFException
	 * is caught here.
	 */
	public static float[] toFloatArray(PdfArray aPdfArray) throws PDFException {
		int n = aPdfArray.size();
		float[] arr = new float[n];
		for (int i = 0; i < n; i++) {
			arr[i] = toFloat(aPdfArray.getObject(i));
		}
		return arr;
	}

	/**
	 * Only "false" in any case or exactly "0" count as false; "0.0" does not.
	 */
	public static boolean isFalse(Object aObj) {
		return aObj != null && (equalsIgnoreCase2(FALSE_VALUE, aObj) || equalsIgnoreCase2(ZERO_VALUE, aObj));
	}

	public static String toStringOrEmpty(Object o) {
		return (o != null) ? o.toString() : "";
	}

	/**
	 * Accepts anything Double.valueOf parses, including "1e3", "NaN" and "Infinity".
	 */
	public static boolean isNumeric(Object obj) {
		if (obj == null) {
			return false;
		} else {
			try {
				Double.valueOf(obj.toString());
			} catch (Exception ex) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Same order of checks as toInt, but the value is kept as a double with no truncation.
	 */
	public static double toDouble(Object aObj) {
		if (aObj != null) {
			if (aObj instanceof PdfNumber) {
				return ((PdfNumber) aObj).getValue();
			} else if (aObj instanceof PdfInteger) {
				return ((PdfInteger) aObj).getValue();
			} else if (aObj instanceof Number) {
				return ((Number) aObj).doubleValue();
			} else {
				try {
					return Double.valueOf(aObj.toString());
				} catch (Exception ex) {
					return 0;
				}
			}
		} else {
			return 0;
		}
	}

	/*
	 * The names below are the ones other classes call; each gives the same result as the helper
	 * it calls. Comparisons of names ignore case, comparisons of values and texts do not.
	 */

	public static boolean toBoolean(Object aValue, boolean aDefault) {
		// Only null takes the default; any other value goes through toBoolean, so "yes" gives
		// false here but true from toBool.
		return aValue == null ? aDefault : toBoolean(aValue);
	}

	public static boolean asBoolean(Object aValue, boolean aDefault) {
		return toBoolean(aValue, aDefault);
	}

	public static int asInt(Object aObj) {
		return toInt(aObj);
	}

	/**
	 * The default applies only to null, as in toIntOrDefault.
	 */
	public static int asInt(Object aObj, int aDefault) {
		return toIntOrDefault(aObj, aDefault);
	}

	public static int parseInt(Object aObj) {
		return toInt(aObj);
	}

	public static int getInt(Object aObj) {
		return toInt(aObj);
	}

	public static float getFloat(Object aObj) {
		return toFloat(aObj);
	}

	public static String asString(Object aObj) {
		return toStr(aObj);
	}

	public static String toPdfText(Object aObj) {
		return toStr(aObj);
	}

	public static String toStringSafe(Object aObj) {
		return toStringOrEmpty(aObj);
	}

	public static String toText(Object aObj) {
		return toStringOrEmpty(aObj);
	}

	/**
	 * Only null changes and becomes the empty string; any other text comes back as it is.
	 */
	public static String toDisplayText(String aText) {
		return toStringOrEmpty(aText);
	}

	public static String safeString(String aText) {
		return toStringOrEmpty(aText);
	}

	public static String normalize(String aText) {
		return toStringOrEmpty(aText);
	}

	public static boolean isNullOrEmpty(Object aObj) {
		return isEmpty(aObj);
	}

	public static boolean isBlank(String aText) {
		return isEmpty(aText);
	}

	public static boolean isNotEmpty(Object aObj) {
		return !isEmpty(aObj);
	}

	public static boolean areEqual(String aText1, String aText2) {
		return equalsAsString(aText1, aText2);
	}

	public static boolean isEqual(String aText1, String aText2) {
		return equalsAsString(aText1, aText2);
	}

	public static boolean sameText(String aText1, String aText2) {
		return equalsAsString(aText1, aText2);
	}

	public static boolean textEquals(String aText1, String aText2) {
		return equalsAsString(aText1, aText2);
	}

	public static boolean valueEquals(String aText1, String aText2) {
		return equalsAsString(aText1, aText2);
	}

	public static boolean equalsIgnoreCase(String aText1, String aText2) {
		return equalsIgnoreCase2(aText1, aText2);
	}

	public static boolean equalsName(String aName1, String aName2) {
		return equalsIgnoreCase2(aName1, aName2);
	}

	public static boolean namesMatch(String aName1, String aName2) {
		return equalsIgnoreCase2(aName1, aName2);
	}

	public static boolean matchesName(String aName1, String aName2) {
		return equalsIgnoreCase2(aName1, aName2);
	}

	public static boolean matches(String aName, Object aObj) {
		return equalsIgnoreCase2(aName, aObj);
	}

	public static boolean isNamed(Object aObj, String aName) {
		return equalsIgnoreCase2(aObj, aName);
	}

	public static String escape(String aText, Vector aExceptions) {
		return escapeXmlExcept(aText, aExceptions);
	}

	public static int hexValue(int ch) {
		return hexDigitValue(ch);
	}

	public static boolean isDigitCode(int aC) {
		return isDigit(aC);
	}

	/**
	 * Same result as buildTransform, including its signed size.
	 */
	public static TransformResult rotatedBounds(float aAngle, float aWidth, float aHeight) {
		return buildTransform(aAngle, aWidth, aHeight);
	}

	public static TransformResult getRotatedBounds(float aAngle, RectF aRect) {
		return buildRectTransform(aAngle, aRect);
	}

	public static TransformResult getPageTransform(float aAngle, float aWidth, float aHeight) {
		return buildTransform(aAngle, aWidth, aHeight);
	}

	public static float normalizeRotation(float aAngle) {
		return normalizeAngle(aAngle);
	}

}
