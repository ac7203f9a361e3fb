/*
 * Decodes LZW data one code at a time. readCode unpacks variable-width codes, most significant bit
 * first. decodeNext turns each code into its byte string in buffer2 while growing the dictionary.
 * fill hands those bytes out and keeps any that did not fit for later calls. Code 256 clears the
 * table and 257 ends the data. open puts a PredictorStream on top when a parameter dictionary is
 * given.
 */
package com.solvalio.android.pdf.codec;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.output.NumberParser;

import java.io.IOException;
import java.io.InputStream;

public class LzwStream extends FillingInputStream {

	/**
	 * One dictionary string, stored as its length, the code of the string it extends, and its
	 * final byte.
	 */
	private static class DictionaryEntry {
		public int length;
		public int prefix;
		public int value;
	}

	private int earlyChange;

	private DictionaryEntry[] table;
	private int nextCode;
	private int codeBits;
	private int prevCode;
	private int prevFirstByte;
	private boolean atStart;

	/**
	 * Holds the string of the last decoded code. The code == nextCode case relies on it surviving
	 * between calls, and fill only decodes again once pendingCount is zero.
	 */
	private byte[] buffer2;
	private int decodedLen;

	private int readOffset = -1;
	private int pendingCount = 0;

	private int bitBuffer;
	private int bitCount;

	@Override
	protected int fill(byte[] buffer) throws IOException {

		int len = 0;
		if (pendingCount > 0) {
			len = Math.min(buffer.length, pendingCount);
			System.arraycopy(buffer2, readOffset, buffer, 0, len);
			pendingCount -= len;
			readOffset += len;
			return len;
		}

		if (!decodeNext()) {
			return -1;
		}

		len = Math.min(buffer.length, decodedLen);
		System.arraycopy(buffer2, 0, buffer, 0, len);

		pendingCount = decodedLen - len;
		readOffset = len;

		return len;
	}

	public static InputStream open(InputStream inputStream, PdfDictionary dict) throws PDFException {
		LzwStream strm = new LzwStream(inputStream, dict);

		InputStream ret = strm;
		if (dict != null) {
			ret = new PredictorStream(strm, dict);
		}
		return ret;
	}

	private LzwStream(InputStream inputStream, PdfDictionary dict) throws PDFException {
		super(inputStream);

		table = new DictionaryEntry[4097];

		for (int i = 0; i < table.length; i++) {
			table[i] = new DictionaryEntry();
		}

		buffer2 = new byte[4097];

		earlyChange = 1;
		if (dict != null && dict.getResolvedIgnoreCase("EarlyChange") != null) {
			earlyChange = NumberParser.toInt(dict.getResolvedIgnoreCase("EarlyChange"));
		}

		bitCount = 0;

		resetTable();

	}

	private void resetTable() {
		nextCode = 258;
		codeBits = 9;
		decodedLen = 0;
		atStart = true;
	}

	private boolean decodeNext() throws IOException {
		int code;
		int idx;

		do {
			if ((code = readCode()) == -1) { // EOD
				return false;
			}

			if (code == 257) { // EOD
				return false;
			} else if (code == 256) { // Clear
				resetTable();
			}

		} while (code == 256);

		if (nextCode >= 4097) { /* invalid -- must have cleared the table by now */
			throw new IOException("Bad LZW stream - expected clear-table code");
		}

		// the new entry extends the previous string by one byte
		int newLength = decodedLen + 1;

		if (code < 256) { // Literal byte
			buffer2[0] = (byte) code;
			decodedLen = 1;
		} else if (code < nextCode) { // Dictionary entry
			// Walks the prefix chain backwards, writing final bytes from the end. The code left at
			// index 0 is the literal first byte.
			decodedLen = table[code].length;
			idx = decodedLen - 1;
			int c = code;
			for (; idx > 0; --idx) {
				buffer2[idx] = (byte) table[c].value;
				c = table[c].prefix;
			}
			buffer2[0] = (byte) c;
		} else if (code == nextCode) { // Repeat last byte output
			buffer2[decodedLen] = (byte) prevFirstByte;
			decodedLen++;
		} else {
			throw new IOException("Bad LZW stream - unexpected code");
		}

		prevFirstByte = buffer2[0];
		// The first code after a reset has no previous string to extend.
		if (!atStart) { // Add to dictionary
			DictionaryEntry table_nextCode = table[nextCode];
			table_nextCode.length = newLength;
			table_nextCode.prefix = prevCode;
			table_nextCode.value = buffer2[0];

			nextCode++;
			// With earlyChange 1, the width moves to 10 bits once nextCode reaches 511, one code
			// earlier than with 0.
			if (nextCode + earlyChange == 512) {
				codeBits = 10;
			} else if (nextCode + earlyChange == 1024) {
				codeBits = 11;
			} else if (nextCode + earlyChange == 2048) {
				codeBits = 12;
			}
		}

		prevCode = code;
		atStart = false;
		return true;
	}

	private int readCode() throws IOException {

		while (bitCount < codeBits) {
			int c = this.source.read();
			if (c == -1) {
				return -1;
			}
			bitBuffer = ((bitBuffer << 8) | (c & 0xFF));
			bitCount += 8;
		}
		// Takes the top codeBits of the unread bits. For 9-bit codes, two bytes give bitCount 16,
		// the code is bitBuffer >> 7, and 7 bits remain for the next call.
		int code = ((bitBuffer >> (bitCount - codeBits)) & ((1 << codeBits) - 1));
		bitCount -= codeBits;
		return code;
	}
}
