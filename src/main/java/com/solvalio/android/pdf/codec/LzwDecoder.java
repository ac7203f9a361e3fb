/*
 * Expands LZW-compressed data whose codes start at 9 bits and widen up to 12, then optionally
 * undoes a predictor. decode resets state and calls decodeNext repeatedly; each call reads one
 * code through readCode and leaves its string in buffer up to outLength for decode to copy. Every
 * string after the first since a clear code adds a table entry: the previous code's string plus
 * this string's first byte.
 */
package com.solvalio.android.pdf.codec;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.output.NumberParser;

import java.io.ByteArrayOutputStream;

public class LzwDecoder implements FilterConstants {
	private int nextCode;
	private int bitBuffer;
	private int bitCount;
	private int inputPos;

	/**
	 * Entries below 258 are never written, and only codes below nextCode are looked up, so entries
	 * left from an earlier run are overwritten before they are read.
	 */
	private Entry[] table = new Entry[4097];
	private byte[] input;
	private int codeWidth;
	private int firstByte;
	private int prevCode;
	private int earlyChange;
	private boolean first;
	private byte[] buffer = new byte[4097];
	private int outLength;

	public LzwDecoder() {
		for (int i = 0; i < table.length; i++)
			table[i] = new Entry();
	}

	private int readByte() {
		return inputPos < input.length ? input[inputPos++] & 0xff : -1;
	}

	private void resetTable() {
		nextCode = 258;
		codeWidth = 9;
		outLength = 0;
		first = true;
	}

	private boolean decodeNext() throws PDFException {
		int code;

		// 256 clears the table, 257 marks the end of data
		while ((code = readCode()) != -1 && code != 257) {
			if (code == 256)
				resetTable();
			else
				break;
		}

		if (code == -1 || code == 257)
			return false;
		else if (nextCode >= table.length) {
			throw new PDFException("Bad LZW stream - expected clear-table code");
		} else {
			// idx is the previous string's length, and that string is still in buffer; the code ==
			// nextCode case appends its first byte at idx.
			int idx = outLength++;

			if (code < 256) {
				buffer[0] = (byte) code;
				outLength = 1;
			} else if (code < nextCode) {
				outLength = table[code].length;
				int fillCode = code;
				// Walks the prefix chain from the last byte back to the second, leaving fillCode
				// as the code of the first byte.
				for (int i = outLength - 1; i > 0; i--) {
					buffer[i] = (byte) table[fillCode].suffix;
					fillCode = table[fillCode].prefix;
				}
				buffer[0] = (byte) fillCode;
			} else if (code == nextCode) {
				buffer[idx] = (byte) firstByte;
				outLength = idx + 1;
			} else {
				throw new PDFException("Bad LZW stream - unexpected code");
			}

			byte outChar = (byte) (firstByte = buffer[0]);

			if (first)
				first = false;
			else {
				table[nextCode].length = idx + 1;
				table[nextCode].prefix = prevCode;
				table[nextCode].suffix = outChar;
				nextCode++;

				// With the default EarlyChange of 1 the width grows one code early, becoming 10
				// once nextCode reaches 511 rather than 512.
				if (nextCode + earlyChange == 512)
					codeWidth = 10;
				else if (nextCode + earlyChange == 1024)
					codeWidth = 11;
				else if (nextCode + earlyChange == 2048)
					codeWidth = 12;

			}

			prevCode = code;
			return true;
		}
	}

	private int readCode() {
		while (bitCount < codeWidth) {
			int inb = readByte();

			if (inb == -1)
				return -1;
			else {
				bitBuffer = (bitBuffer << 8) | (inb & 0xff);
				bitCount += 8;
			}
		}

		// Takes the oldest codeWidth pending bits: for width 9 and input 0x80 0x00, bitBuffer is
		// 0x8000 with 16 bits, giving 256, the clear code, with 7 bits left over.
		int code = (bitBuffer >> (bitCount - codeWidth)) & ((1 << codeWidth) - 1);
		bitCount -= codeWidth;
		return code;
	}

	public byte[] decode(byte[] input, PdfDictionary params) throws PDFException {
		this.input = input;
		earlyChange = 1;
		if (params != null && params.getResolvedIgnoreCase("EarlyChange") != null)
			earlyChange = NumberParser.toInt(params.getResolvedIgnoreCase("EarlyChange"));

		bitCount = 0;
		inputPos = 0;
		resetTable();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (decodeNext())
			out.write(buffer, 0, outLength);

		byte[] decoded = out.toByteArray();

		if (params != null && params.getResolvedIgnoreCase("Predictor") != null
				&& NumberParser.toInt(params.getResolvedIgnoreCase("Predictor")) != 1) {
			return new PredictorDecoder().decode(decoded, params);
		} else
			return decoded;
	}

	private static class Entry {
		public int suffix;
		public int prefix;
		public int length;
	}
}
