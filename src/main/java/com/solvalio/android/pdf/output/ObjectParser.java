/*
 * Reads one value at a time from a PeekableInput after skipping class 1 bytes and comments that
 * run from byte 37 to a 13 or 10 byte. Numbers become Integer or Double, bytes 123 and 125 become
 * one-character Strings, words starting with true or false become Boolean, other words stay
 * Strings, and end of input gives an EndMarker. In CHAR_CLASSES, class 0 bytes continue a word and
 * class 1 or 2 bytes end it.
 */
package com.solvalio.android.pdf.output;

import com.solvalio.android.pdf.PDFException;

import java.io.IOException;
import java.io.InputStream;

public class ObjectParser {
	public static final int EOF = -1;

	private static int[] CHAR_CLASSES = new int[256];

	static {
		CHAR_CLASSES[10] = 1;
		CHAR_CLASSES[13] = 1;
		CHAR_CLASSES[12] = 1;
		CHAR_CLASSES[0] = 1;
		CHAR_CLASSES[9] = 1;
		CHAR_CLASSES[32] = 1;

		CHAR_CLASSES[37] = 2;
		CHAR_CLASSES[40] = 2;
		CHAR_CLASSES[41] = 2;
		CHAR_CLASSES[47] = 2;
		CHAR_CLASSES[60] = 2;
		CHAR_CLASSES[62] = 2;
		CHAR_CLASSES[91] = 2;
		CHAR_CLASSES[93] = 2;
		CHAR_CLASSES[123] = 2;
		CHAR_CLASSES[125] = 2;
	}

	/**
	 * Returns the first significant byte, already consumed, or -1.
	 */
	private int skipSpaceAndComments(InputStream input) throws IOException {
		boolean isInComment = false;
		while (true) {
			int b;
			b = input.read();

			if (b == -1)
				return -1;

			if (isInComment) {
				if (b == 13 || b == 10)
					isInComment = false;
			} else if (b == 37) {
				isInComment = true;
			} else if (CHAR_CLASSES[b] != 1) {
				return b;
			}
		}
	}

	/**
	 * Example: whole 3 then digits 2 and 5 give 3 + 0.2 + 0.05, about 3.25; the first non-digit is
	 * only peeked, so it stays unread.
	 */
	private Double parseFraction(PeekableInput input, int whole,
			boolean isNeg) throws IOException {
		double dwhole = (double) whole;
		double factor = 0.1;
		while (true) {
			int b = input.peek();
			if (!NumberParser.isDigit((char) b))
				break;
			input.consume();
			dwhole += factor * (double) (b - 48);
			factor *= 0.1;
		}

		double value = dwhole;
		if (isNeg)
			value *= -1;

		return new Double(value);
	}

	/**
	 * start is already consumed. A start of 45 with no digits after it gives Integer 0, and a
	 * start of 46 goes straight to the fraction, so that form is never negative.
	 */
	private Number parseNumber(int start, PeekableInput input)
			throws IOException {
		boolean isNeg = false;

		int number = 0;

		if (start == 45) {
			isNeg = true;
		} else if (start == 46) {
			return parseFraction(input, 0, false);
		} else {
			number = start - 48;
		}

		int b;
		while (true) {
			b = input.peek();
			if (!NumberParser.isDigitCode(b))
				break;
			input.consume();
			number = (number * 10) + (b - 48);
		}

		if (b == 46) {
			input.consume();
			return parseFraction(input, number, isNeg);
		}

		if (isNeg)
			number *= -1;

		return new Integer(number);
	}

	public Object parseObject(PeekableInput input) throws PDFException {
		try {
			int start = skipSpaceAndComments(input);
			if (start == -1)
				return new EndMarker();

			if ((start >= 48 && start <= 57) || start == 45 || start == 46)
				return parseNumber(start, input);

			// we now know it isn't a number...

			if (start == 123 || start == 125)
				return String.valueOf((char) start);

			return parseKeyword(start, input);
		} catch (IOException ioe) {
			throw new PDFException("Error reading file.");
		}
	}

	/**
	 * A class 2 start byte is still taken, so a lone delimiter comes back as a one-character
	 * String.
	 */
	private Object parseKeyword(int start, PeekableInput input)
			throws IOException {
		StringBuffer b = new StringBuffer();
		while (true) {
			b.append((char) start);

			start = input.peek();

			if (start == -1 || CHAR_CLASSES[start] != 0)
				break;

			input.consume();
		}

		String str = b.toString();

		if (str.startsWith("true"))
			return Boolean.TRUE;

		if (str.startsWith("false"))
			return Boolean.FALSE;

		return str;
	}

	public class EndMarker {
	}
}
