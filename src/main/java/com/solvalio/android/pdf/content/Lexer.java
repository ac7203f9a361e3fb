/*
 * Classifies bytes for PDF tokenizing and skips whitespace and comments on a PDFTokenizer,
 * reporting an %%EOF comment with its own code so callers can tell it apart from the end of input.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.output.PDFTokenizer;

import java.io.IOException;

/**
 * Character classes of the PDF syntax: 1 is white space, 2 a delimiter and 0 any other byte, which
 * belongs to a number, name or keyword.
 */
public class Lexer {

	/**
	 * Indexed by unsigned byte value; every entry not set below stays 0.
	 */
	public static final int[] charTypes = new int[256];

	static {
		charTypes[0] = 1;
		charTypes['\t'] = 1;
		charTypes['\n'] = 1;
		charTypes['\f'] = 1;
		charTypes['\r'] = 1;
		charTypes[' '] = 1;

		charTypes['('] = 2;
		charTypes[')'] = 2;
		charTypes['<'] = 2;
		charTypes['>'] = 2;
		charTypes['['] = 2;
		charTypes[']'] = 2;
		charTypes['{'] = 2;
		charTypes['}'] = 2;
		charTypes['/'] = 2;
		charTypes['%'] = 2;
	}

	private static final byte[] EOF_COMMENT = "%%EOF".getBytes();

	public static boolean isWhitespace(int c) {
		// Masking maps -1 to 255, which has class 0, so -1 counts as neither whitespace nor
		// delimiter.
		return charTypes[c & 0xff] == 1;
	}

	public static boolean isDelimiter(int c) {
		return charTypes[c & 0xff] == 2;
	}

	/**
	 * Returns the first byte that is not white space, or -1 at the end of the input.
	 */
	public static int readNonWhitespace(PDFTokenizer tokenizer) throws IOException {
		int c;
		do {
			c = tokenizer.read();
		} while (c != -1 && charTypes[c] == 1);
		return c;
	}

	/**
	 * Returns the first byte that is neither white space nor part of a comment. At the end of the
	 * input it returns -1, and after an %%EOF comment -2.
	 */
	public static int nextChar(PDFTokenizer tokenizer) throws IOException {
		while (true) {
			// Reads past any run of whitespace, so a comment after a comment is skipped too.
			int c = readNonWhitespace(tokenizer);
			if (c != '%')
				return c;
			// a comment runs to the end of the line
			int matched = 1;
			// The opening % already matched the first character of %%EOF, hence matched starts at
			// 1.
			c = tokenizer.read();
			while (c != -1 && c != '\r' && c != '\n') {
				// Any mismatch, or any character after all five matched, resets matched to 0, so
				// "%%EOF" counts only when nothing but the line end or the end of input follows
				// it.
				matched = (matched > 0 && matched < EOF_COMMENT.length && c == EOF_COMMENT[matched]) ? matched + 1 : 0;
				c = tokenizer.read();
			}
			// Checked before the end-of-input test, so %%EOF as the last bytes without a line
			// break still gives -2.
			if (matched == EOF_COMMENT.length)
				return -2;
			if (c == -1)
				return -1;
		}
	}
}
