/*
 * Splits a PostScript-style byte stream into tokens one at a time: readToken skips whitespace and
 * % comments, then dispatches on the next byte to read a number, a /name, a (string), a <hex
 * string> or <<, or any other run of non-delimiter bytes as an operator. The result is held in
 * tokenType plus one value field and read back through the getters until the next readToken.
 * Character classes come from a shared static flag table, and input goes through a peekable source
 * so each reader looks one byte ahead before consuming.
 */
package com.solvalio.android.pdfViewer.fonts.charstring;

import com.solvalio.android.pdf.output.PDFTokenizer;
import com.solvalio.android.pdf.output.PeekableInput;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class PsLexer {
	public static final int TYPE_LITERAL_NAME = 4;
	public static final int TYPE_INT = 2;
	public static final int TYPE_BYTES = 1;
	public static final int TYPE_NONE = 0;
	public static final int TYPE_EOF = -1;
	public static final int TYPE_FLOAT = 3;
	public static final int TYPE_OPERATOR = 5;
	protected static final int TYPE_INVALID = -2;
	/**
	 * Scales fraction digits; readNumber keeps at most nine, so indexes stay within 0 to 9.
	 */
	private static double[] fracScale = { 1., .1, .01, .001, .0001, 1e-5,
			1e-6, 1e-7, 1e-8, 1e-9, 1e-10 };
	private static final int CT_DELIMITER = 0x0001;
	private static final int CT_WHITE = 0x0002;
	private static final int CT_XDIGIT = 0x0004;
	private static final int CT_OCTAL = 0x0008;
	private static final int CT_EOL = 0x0010;
	private static final int CT_SIGN_OR_DIGIT = 0x0020;
	private static final int CT_NUMBER_START = 0x0040;
	private static final int CT_BRACKET = 0x0080;
	private static final int CT_NAME_END = 0x0100;
	/**
	 * Shared across instances and filled lazily, one slot per single-character operator from '!'
	 * (33) upward.
	 */
	private static String[] SHORT_NAME_CACHE = new String[95];
	// Character class flags, indexed by character value
	private static int[] CHAR_FLAGS = new int[257];

	static {
		CHAR_FLAGS['\0'] = CT_DELIMITER | CT_WHITE | CT_EOL | CT_BRACKET
				| CT_NAME_END;
		CHAR_FLAGS['\t'] = CT_DELIMITER | CT_WHITE | CT_NAME_END;
		CHAR_FLAGS['\n'] = CT_DELIMITER | CT_WHITE | CT_EOL | CT_NAME_END;
		CHAR_FLAGS['\f'] = CT_DELIMITER | CT_WHITE | CT_NAME_END;
		CHAR_FLAGS['\r'] = CT_DELIMITER | CT_WHITE | CT_EOL | CT_NAME_END;
		CHAR_FLAGS[' '] = CT_DELIMITER | CT_WHITE | CT_NAME_END;
		CHAR_FLAGS['#'] = CT_NAME_END;
		CHAR_FLAGS['%'] = CT_DELIMITER | CT_NAME_END;
		CHAR_FLAGS['('] = CT_DELIMITER | CT_BRACKET | CT_NAME_END;
		CHAR_FLAGS[')'] = CT_DELIMITER | CT_BRACKET | CT_NAME_END;
		CHAR_FLAGS['+'] = CT_SIGN_OR_DIGIT | CT_NUMBER_START;
		CHAR_FLAGS['-'] = CT_SIGN_OR_DIGIT | CT_NUMBER_START;
		CHAR_FLAGS['.'] = CT_NUMBER_START;
		CHAR_FLAGS['/'] = CT_DELIMITER | CT_NAME_END;
		CHAR_FLAGS['0'] = CT_XDIGIT | CT_OCTAL | CT_SIGN_OR_DIGIT | CT_NUMBER_START;
		CHAR_FLAGS['1'] = CT_XDIGIT | CT_OCTAL | CT_SIGN_OR_DIGIT | CT_NUMBER_START;
		CHAR_FLAGS['2'] = CT_XDIGIT | CT_OCTAL | CT_SIGN_OR_DIGIT | CT_NUMBER_START;
		CHAR_FLAGS['3'] = CT_XDIGIT | CT_OCTAL | CT_SIGN_OR_DIGIT | CT_NUMBER_START;
		CHAR_FLAGS['4'] = CT_XDIGIT | CT_OCTAL | CT_SIGN_OR_DIGIT | CT_NUMBER_START;
		CHAR_FLAGS['5'] = CT_XDIGIT | CT_OCTAL | CT_SIGN_OR_DIGIT | CT_NUMBER_START;
		CHAR_FLAGS['6'] = CT_XDIGIT | CT_OCTAL | CT_SIGN_OR_DIGIT | CT_NUMBER_START;
		CHAR_FLAGS['7'] = CT_XDIGIT | CT_OCTAL | CT_SIGN_OR_DIGIT | CT_NUMBER_START;
		CHAR_FLAGS['8'] = CT_XDIGIT | CT_SIGN_OR_DIGIT | CT_NUMBER_START;
		CHAR_FLAGS['9'] = CT_XDIGIT | CT_SIGN_OR_DIGIT | CT_NUMBER_START;
		CHAR_FLAGS['<'] = CT_DELIMITER | CT_BRACKET | CT_NAME_END;
		CHAR_FLAGS['>'] = CT_DELIMITER | CT_BRACKET | CT_NAME_END;
		CHAR_FLAGS['A'] = CT_XDIGIT;
		CHAR_FLAGS['B'] = CT_XDIGIT;
		CHAR_FLAGS['C'] = CT_XDIGIT;
		CHAR_FLAGS['D'] = CT_XDIGIT;
		CHAR_FLAGS['E'] = CT_XDIGIT;
		CHAR_FLAGS['F'] = CT_XDIGIT;
		CHAR_FLAGS['['] = CT_DELIMITER | CT_BRACKET | CT_NAME_END;
		CHAR_FLAGS[']'] = CT_DELIMITER | CT_BRACKET | CT_NAME_END;
		CHAR_FLAGS['a'] = CT_XDIGIT;
		CHAR_FLAGS['b'] = CT_XDIGIT;
		CHAR_FLAGS['c'] = CT_XDIGIT;
		CHAR_FLAGS['d'] = CT_XDIGIT;
		CHAR_FLAGS['e'] = CT_XDIGIT;
		CHAR_FLAGS['f'] = CT_XDIGIT;
		CHAR_FLAGS['{'] = CT_DELIMITER | CT_BRACKET | CT_NAME_END;
		CHAR_FLAGS['}'] = CT_DELIMITER | CT_BRACKET | CT_NAME_END;
		CHAR_FLAGS[256] = CT_DELIMITER | CT_EOL | CT_NAME_END;
	}

	byte[] endstreamKeyword = new byte[] { (byte) 'e', (byte) 'n', (byte) 'd',
			(byte) 's', (byte) 't', (byte) 'r', (byte) 'e', (byte) 'a',
			(byte) 'm' };
	/**
	 * When set, numbers may carry an E or e exponent.
	 */
	boolean postScriptMode;
	private char[] nameBuffer;
	private byte[] stringBuffer;
	int tokenType;
	private float floatValue;
	private int intValue;
	private byte[] bytesValue;
	private String literalName;
	private String operatorName;
	private String cachedString;
	private PDFTokenizer source;
	private int tokenLength;
	private int binaryLength;

	public PsLexer(InputStream s) throws IOException {
		this(s, false, true);
	}

	/**
	 * Only meaningful for hex digits: '7' gives 7, 'C' and 'c' give 12; other bytes give
	 * out-of-range values.
	 */
	public static int hexDigitValue(int b) {
		return b < 'A' ? b - '0' : b < 'a' ? b - 'A' + 10 : b - 'a' + 10;
	}

	public int getTokenType() {
		return tokenType;
	}

	/**
	 * Consumes input up to and including the keyword, or to end of input if it never appears; on a
	 * mismatch matching restarts at 1 if the byte is 'e', else at 0.
	 */
	public void skipToEndstream() throws Exception {
		int index = 0;
		int b = source.read();
		while (b != -1) {
			if (b == endstreamKeyword[index]) {
				index++;
				if (index == endstreamKeyword.length)
					return;
			} else if (b == endstreamKeyword[0])
				index = 1;
			else
				index = 0;
			b = source.read();
		}
	}

	/**
	 * The stream is wrapped so every reader can peek one byte before consuming it.
	 */
	public PsLexer(InputStream s, boolean postScript, boolean acceptString)
			throws IOException {
		this.postScriptMode = postScript;
		nameBuffer = new char[256];
		stringBuffer = new byte[256];
		tokenType = TYPE_NONE;
		cachedString = null;
		source = new PeekableInput(s);
	}

	public void readToken() throws Exception {
		// Clearing the cached text makes getValueAsString rebuild it for the new token.
		cachedString = null;
		skipWhitespace();
		readNextObject();
	}

	/**
	 * Consumes tokens until one whose text equals endToken, leaving it current; names compare
	 * without their slash, numbers never match, and end of input returns silently with TYPE_EOF
	 * current.
	 */
	public void readUntil(String endToken) throws Exception {
		while (true) {
			readToken();
			boolean found = false;
			switch (getTokenType()) {
			case TYPE_BYTES:
				found = getValueAsString().equals(endToken);
				break;
			case TYPE_LITERAL_NAME:
				found = getLiteralName().equals(endToken);
				break;
			case TYPE_OPERATOR:
				found = getOperatorName().equals(endToken);
				break;
			case TYPE_EOF:
				return;
			default:
				break;
			}
			if (found)
				return;
		}
	}

	/**
	 * Each setter records the token type with its value, so getters for other types keep values
	 * from earlier tokens.
	 */
	protected void setIntValue(int value) {
		tokenType = TYPE_INT;
		intValue = value;
	}

	/**
	 * The character class flags of a byte; the end of input (-1) has its own entry.
	 */
	private static int flags(int ch) {
		return CHAR_FLAGS[ch < 0 ? 256 : ch];
	}

	public static boolean isHexDigit(int ch) {
		return (flags(ch) & CT_XDIGIT) != 0;
	}

	protected void setFloatValue(float value) {
		tokenType = TYPE_FLOAT;
		floatValue = value;
	}

	protected void setLiteralName(String name) {
		tokenType = TYPE_LITERAL_NAME;
		literalName = name;
	}

	protected void setOperatorName(String name) {
		tokenType = TYPE_OPERATOR;
		operatorName = name;
	}

	protected void setBytesValue(byte[] value) {
		tokenType = TYPE_BYTES;
		bytesValue = value;
	}

	private char readOctalEscape() throws Exception {
		char result = 0;
		int digitCount = 0;
		// Reads at most three octal digits: 101 gives 65, and a fourth digit stays in the input.
		while ((flags(source.peek()) & CT_OCTAL) != 0 && digitCount++ < 3)
			result = (char) ((result << 3) + source.read() - '0');
		return result;
	}

	private void readRegularToken() throws Exception {
		tokenLength = 0;
		// < and > form one- or two-character operators such as >>; any other token runs to the
		// next delimiter.
		if (source.peek() == '<' || source.peek() == '>') {
			nameBuffer[tokenLength++] = (char) source.read();
			if (nameBuffer[tokenLength - 1] == source.peek())
				nameBuffer[tokenLength++] = (char) source.read();
		} else
			while ((flags(source.peek()) & CT_DELIMITER) == 0)
				nameBuffer[tokenLength++] = (char) source.read();
		// An empty run means the next byte is itself a delimiter such as [ or }, which becomes a
		// one-character token.
		if (tokenLength == 0)
			if (source.peek() == -1)
				throw new EOFException();
			else
				nameBuffer[tokenLength++] = (char) source.read();
		String name = null;
		if (tokenLength == 1) {
			// One-character names from 33 to 127 share cached String objects.
			int idx = nameBuffer[0] - 33;
			if (idx >= 0 && idx < SHORT_NAME_CACHE.length) {
				if (SHORT_NAME_CACHE[idx] == null)
					SHORT_NAME_CACHE[idx] = new String(nameBuffer, 0,
							tokenLength);
				name = SHORT_NAME_CACHE[idx];
			}
		}

		if (name == null)
			name = new String(nameBuffer, 0, tokenLength);

		setOperatorName(name);
	}

	private void readLiteralString() throws Exception {
		source.read();
		byte[] localBuffer = stringBuffer;
		binaryLength = 0;
		int depth = 1;
		// The loop ends only through the return on the balancing close paren or an EOFException;
		// an inner ( raises depth and is stored.
		for (int c = readStringChar(); c != '('
				|| ++depth != 1; c = readStringChar()) {
			if (c == ')' && --depth == 0) {
				byte[] copy = new byte[binaryLength];
				System.arraycopy(localBuffer, 0, copy, 0, binaryLength);
				setBytesValue(copy);
				return;
			}
			// The local buffer grows by 256 bytes at a time, leaving stringBuffer at its original
			// size for the next string.
			if (binaryLength >= localBuffer.length) {
				byte[] newBuffer = new byte[localBuffer.length
						+ stringBuffer.length];
				System.arraycopy(localBuffer, 0, newBuffer, 0,
						localBuffer.length);
				localBuffer = newBuffer;
			}
			localBuffer[binaryLength++] = (byte) c;
		}
	}

	private int readHexDigit() throws Exception {
		skipWhitespace();
		int ch = source.peek();
		if (ch >= '0' && ch <= '9')
			return source.read() - '0';
		else if (ch >= 'A' && ch <= 'F')
			return 10 + source.read() - 'A';
		else if (ch >= 'a' && ch <= 'f')
			return 10 + source.read() - 'a';
		else if (ch == -1)
			throw new EOFException();
		else
			throw new PsSyntaxException();
	}

	/**
	 * Reads a name after its slash, up to 127 characters; #xx pairs are decoded, so /A#20B gives A
	 * B, and #00 is rejected.
	 */
	private void readName() throws Exception {
		tokenLength = 0;
		source.read();
		while (tokenLength < 127) {
			if ((flags(source.peek()) & CT_NAME_END) == 0)
				nameBuffer[tokenLength++] = (char) source.read();
			else if (source.peek() == '#') {
				source.read();
				char ch = (char) ((readHexDigit() << 4) + readHexDigit());
				if (ch == 0)
					throw new PsSyntaxException();
				nameBuffer[tokenLength++] = ch;
			} else {
				break;
			}
		}
		setLiteralName(new String(nameBuffer, 0, tokenLength));
	}

	private int readStringChar() throws Exception {
		int ch;
		do {
			ch = source.read();
			if (ch == -1)
				throw new EOFException();
			// A backslash before a line end is a continuation and both are dropped; any other
			// backslash starts an escape.
			if (ch != '\\')
				return ch;
		} while (skipLineContinuation());
		return readEscapeChar();
	}

	/**
	 * Accepts CR, LF or CR LF and reports whether one was consumed.
	 */
	private boolean skipLineContinuation() throws Exception {
		boolean hasCR = source.peek() == '\r';
		if (hasCR)
			source.read();
		if (source.peek() == '\n') {
			source.read();
			return true;
		}
		return hasCR;
	}

	private byte[] readHexString() throws Exception {
		byte[] binaryBuffer = stringBuffer;
		binaryLength = 0;
		boolean done = false;
		while (!done) {
			int value = 0;
			skipWhitespace();
			// Whitespace may sit between digits; an odd final digit becomes a high nibble, so
			// <ABC> gives AB C0, and <> gives an empty array.
			if (source.peek() == '>') {
				source.read();
				break;
			}
			value += readHexDigit() << 4;
			skipWhitespace();
			if (source.peek() == '>') {
				source.read();
				done = true;
			} else {
				value += readHexDigit();
			}
			// Grows by 1024 bytes when full; callers receive the exact-length copy made below.
			if (binaryLength == binaryBuffer.length) {
				byte[] newBuffer = new byte[binaryBuffer.length + 1024];
				System.arraycopy(binaryBuffer, 0, newBuffer, 0,
						binaryBuffer.length);
				binaryBuffer = newBuffer;
			}
			binaryBuffer[binaryLength++] = (byte) value;
		}
		byte[] copy = new byte[binaryLength];
		System.arraycopy(binaryBuffer, 0, copy, 0, binaryLength);
		return copy;
	}

	private void readNextObject() throws Exception {
		// Digits, +, - and . all start a number, so a lone - or . becomes the number 0.
		if ((flags(source.peek()) & CT_NUMBER_START) != 0) {
			readNumber();
		} else {
			switch (source.peek()) {
			case -1:
				tokenType = TYPE_EOF;
				break;
			case '/':
				readName();
				break;
			case '(':
				readLiteralString();
				break;
			case '<':
				readAngleBracket();
				break;
			default:
				readRegularToken();
				break;
			}
		}
	}

	private int readEscapeChar() throws Exception {
		if ((flags(source.peek()) & CT_OCTAL) != 0)
			return readOctalEscape();
		int result = source.read();
		if (result == -1)
			throw new EOFException();
		switch (result) {
		case 'f':
			return '\f';
		case 'b':
			return '\b';
		case 'r':
			return '\r';
		case 't':
			return '\t';
		case 'n':
			return '\n';
		}
		// Other escaped bytes, including parens and backslash, come back with bit 0x20000 set, so
		// readLiteralString does not count an escaped paren toward nesting; its byte cast drops
		// the bit, so an escaped ) is stored as 0x29.
		return result | 0x20000;
	}

	private void readAngleBracket() throws Exception {
		source.read();
		// << is an operator token; a single < opens a hex string.
		if (source.peek() == '<') {
			source.read();
			setOperatorName("<<");
		} else {
			setBytesValue(readHexString());
		}
	}

	private void readNumber() throws Exception {
		boolean negative = false;
		boolean expPositive = true;
		boolean real = false;
		int integers = 0;
		int fractionDigits = 0;
		int fractionals = 0;
		if (source.peek() == '-') {
			negative = true;
			source.read();
			// -| is an operator, not a number.
			if (source.peek() == '|') {
				source.read();
				setOperatorName("-|");
				return;
			}
		} else if (source.peek() == '+')
			source.read();
		do {
			while (source.peek() >= '0' && source.peek() <= '9') {
				int digit = source.read() - '0';
				if (!real) {
					integers = integers * 10 + digit;
				} else if (fractionDigits + 1 < 10) {
					fractionals = fractionals * 10 + digit;
					fractionDigits++;
				}
			}
			// A second dot ends the number and is left in the input.
			if (source.peek() != '.' || real)
				break;
			real = true;
			source.read();
		} while (true);
		double exponent = 0.;
		// With an exponent the result is always a float: 1.5e2 gives (1 + 5 × 0.1) × 100 = 150.
		if (postScriptMode
				&& (source.peek() == 'E' || source.peek() == 'e')) {
			source.read();
			if (source.peek() == '-') {
				expPositive = false;
				source.read();
			} else if (source.peek() == '+') {
				source.read();
			}
			while (source.peek() >= '0' && source.peek() <= '9') {
				exponent = exponent * 10. + source.peek() - '0';
				source.read();
			}
			exponent = Math.pow(10., expPositive ? exponent : -exponent);
			float value = (float) ((integers + fractionals
					* fracScale[fractionDigits]) * exponent);
			setFloatValue(negative ? -value : value);
		} else if (real) {
			// 3.14159 gives 3 + 14159 × 1e-5.
			float value = (float) (integers + fractionals
					* fracScale[fractionDigits]);
			setFloatValue(negative ? -value : value);
		} else {
			setIntValue(negative ? -integers : integers);
		}
	}

	/**
	 * Text is computed once per token and cached until readToken; bytes use the platform default
	 * charset, names regain their slash, and EOF or no token gives null.
	 */
	public String getValueAsString() {
		if (cachedString == null)
			switch (tokenType) {
			case TYPE_INT:
				cachedString = Integer.toString(intValue, 10);
				break;
			case TYPE_FLOAT:
				cachedString = Float.toString(floatValue);
				break;
			case TYPE_BYTES:
				cachedString = new String(bytesValue);
				break;
			case TYPE_LITERAL_NAME:
				cachedString = "/" + literalName;
				break;
			case TYPE_OPERATOR:
				cachedString = operatorName;
				break;
			}
		return cachedString;
	}

	public String getLiteralName() {
		return literalName;
	}

	public boolean isAvailable() {
		return true;
	}

	public void close() throws IOException {
		source.close();
	}

	public PDFTokenizer getSource() {
		return source;
	}

	/**
	 * An int token is widened to float; for any other type the last float value is returned.
	 */
	public float getNumber() {
		return tokenType == TYPE_INT ? intValue : floatValue;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public void skipWhitespace() throws Exception {
		// Loops because whitespace and comments can alternate; a comment stops before a line end
		// or end of input, which has the EOL flag, and the next pass eats that line end as
		// whitespace.
		while (true) {
			while ((flags(source.peek()) & CT_WHITE) != 0)
				source.read();
			if (source.peek() != '%')
				return;
			// skip a comment up to the end of the line
			do {
				source.read();
			} while ((flags(source.peek()) & CT_EOL) == 0);
		}
	}

	/**
	 * Consumes a run of delimiter, line-end or name-ending bytes, such as whitespace, brackets, /
	 * or #, and stops at the first other byte or at end of input.
	 */
	public void skipRegular() throws Exception {
		while ((flags(source.peek()) & (CT_DELIMITER | CT_EOL | CT_NAME_END)) != 0
				&& source.peek() != -1)
			source.read();
	}

	public byte[] getBytesValue() {
		return bytesValue;
	}

	/**
	 * A float token is rounded, so 2.5 gives 3; for types other than int and float the last int
	 * value is returned.
	 */
	public int getIntValue() {
		return tokenType == TYPE_FLOAT ? Math.round(floatValue) : intValue;
	}
}
