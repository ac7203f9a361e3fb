package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFNull;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfEndOfStream;
import com.solvalio.android.pdf.objects.PdfFlag;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfKeyword;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.objects.StreamDataReader;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.output.PDFTokenizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Parses objects from the content section of a document.
 * 
 */
public class ObjectParser {

	/**
	 * Parse a real number. This will continue reading decimal digits until it
	 * hits a non-digit character. This procedure is used when we are parsing a
	 * real number and have already parsed the integer portion of the number.
	 */
	private static PdfNumber parseReal(PDFTokenizer tokenizer, int whole, boolean isNegative) throws IOException {
		// The whole part is passed in as an int and its sign separately, so for -0.5 whole is 0
		// and isNegative carries the sign that 0 cannot.
		double num = whole;
		double decimal = .1;
		for (;;) {
			int c = tokenizer.peek();
			if (NumberParser.isDigit((char) c)) {
				tokenizer.read();
				int digit = c - '0';
				// Each digit is scaled by a shrinking factor: for 3.25, 3 + 2*0.1 + 5*0.01 = 3.25,
				// with double rounding error possible.
				num += (digit * decimal);
				decimal *= .1;
			} else {
				break;
			}
		}

		if (isNegative) num = -num;
		return new PdfNumber(num);
	}

	/**
	 * Parses an array. Continues reading tokens until it gets a ']'.
	 *
	 */
	private static PdfArray parseArray(PDFTokenizer tokenizer, LinkedList tokens, XRefParser doc) throws PDFException {
		PdfArray array = new PdfArray();
		for (;;) {
			PdfObject object = parseToken(tokenizer, tokens, doc);
			// A PdfFlag means the input ended before the array closed.
			if (object instanceof PdfFlag) {
				throw new PDFException("Unexpected end of file reading dictionary.");
			} else if (object instanceof PdfKeyword) { // any keyword, normally
														// ']', ends the array
				return array;
			}
			array.add(object);
		}
	}

	/**
	 * Parses a dictionary.  Reads tokens until it reads a '>>'.
	 * 
	 */
	private static PdfDictionary parseDictionary(PDFTokenizer tokenizer, LinkedList tokens, XRefParser doc)
			throws PDFException {
		Vector objects = new Vector();
		while (true) {
			PdfObject object = parseToken(tokenizer, tokens, doc);
			if (object instanceof PdfFlag) {
				throw new PDFException("Unexpected end of file reading dictionary.");
			} else if (object instanceof PdfKeyword) {
				PdfDictionary dict = new PdfDictionary();
				if (objects.size() > 0) {
					// Items are taken as key/value pairs; an odd trailing item is dropped, and the
					// first key that is not a name stops the loop so the remaining pairs are
					// ignored.
					for (int i = 0; i + 1 < objects.size(); i += 2) {
						PdfObject keyObject = (PdfObject) objects.get(i);
						if (!(keyObject instanceof PdfName))
							break;
						PdfObject value = (PdfObject) objects.get(i + 1);
						dict.put(keyObject.toString(), value);
					}
				}
				return dict;
			} else {
				objects.add(object);
			}
		}
	}

	private static PdfName parseName(PDFTokenizer tokenizer) throws IOException, PDFException {
		StringBuffer name = new StringBuffer();

		while (true) {
			int c = tokenizer.peek();
			// a name ends at the first character that is not of type 0
			if (c == -1 || Lexer.charTypes[c] != 0)
				break;

			tokenizer.read();
			// A # followed by two hex digits becomes one byte, so #20 gives a space; with one hex
			// digit or none, the # is kept as written.
			if (c == '#') {
				c = tokenizer.peek();
				if (NumberParser.isHexDigit(c)) {
					tokenizer.read();
					int high = c;
					c = tokenizer.peek();
					if (NumberParser.isHexDigit(c)) {
						tokenizer.read();
						c = (NumberParser.hexValue(high) << 4)
								+ NumberParser.hexValue(c);
					}
					else {
						name.append('#');
						c = high;
					}
				} else {
					name.append('#');
					continue;
				}
			}
			
			name.append((char) c);
		}

		return new PdfName(name.toString());
	}

	/**
	 * Parses a single object from the file and returns this object. This will
	 * parse an object from the current position in the file.
	 *
	 * If the '[' character is found at the start of an object, then a keyword
	 * object is returned, and this may need further processing by the caller
	 * to turn it into an array.
	 *
	 * @return the single object which was parsed.
	 * @throws PDFException
	 *             if there was a problem parsing the object.
	 */
	public static PdfObject parseObject(PDFTokenizer tokenizer) throws PDFException {
		try {
			int c = Lexer.nextChar(tokenizer);
			if (c == -1)
				return new PdfEndOfStream(false);
			else if (c == -2)
				return new PdfEndOfStream(true);

			if ((c >= '0' && c <= '9') || (c == '-') || (c == '.')) { // if a
																		// number
																		// is
																		// found.
				return parseNumber(c, tokenizer);
			} else if (c == '(') { // if a string is found (parens)
				return parseLiteralString(c, tokenizer);
			} else if (c == '/') { // if a name is found
				return parseName(tokenizer);
			} else if (c == '[') { // if an array is found
				return new PdfKeyword("[");
			} else if (c == ']') { // if an array terminator is found
				return new PdfKeyword("]");
			} else if (c == '<') { // if a dictionary is found (double brace)
				// One character after < is read to tell a dictionary << from a hex string, whose
				// first character is then passed on.
				c = tokenizer.read();
				if (c == '<') { // it is a dictionary
					return new PdfKeyword("<<");
				} else { // it is a hex string
					return parseHexString(c, tokenizer);
				}
			} else if (c == '>') { // if a dictionary terminator is found
				c = tokenizer.read();
				if (c != '>') {
					throw new PDFException("Illegal character '>'");
				}
				return new PdfKeyword(">>");
			} else if (c == ')') {
				// A closing parenthesis outside a string is never valid here.
				throw new PDFException("Illegal character '" + c + "'");
			} else {
				// otherwise it is a keyword
				return parseKeyword(c, tokenizer);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new PDFException("Error reading file.");
		}
	}

	/**
	 * Parse a number. This is used when we have found a digit and already
	 * parsed the digit (the first argument, as characters). This will continue
	 * parsing digits from the file, and possibly a decimal point. If it finds a
	 * real number, then it will call parseReal to parse the remaining digits of
	 * the real number.
	 */
	private static PdfObject parseNumber(int n, PDFTokenizer tokenizer) throws IOException {
		int num = 0;
		boolean isNegative = false;
		int c;
		if (n == '-')
			isNegative = true;
		else if (n == '.') {
			return parseReal(tokenizer, 0, false);
		} else {
			num = (n - '0');
		}

		for (;;) {
			c = tokenizer.peek();
			if (NumberParser.isDigit(c)) { // if another digit is
											// found...
				tokenizer.read();
				int digit = c - '0';
				// The integer is built in an int with no overflow check, so very long digit runs
				// wrap around.
				num = num * 10 + digit;
			} else {
				break;
			}
		}

		if (c == '.') { // if a '.' is found.
			tokenizer.read();
			return parseReal(tokenizer, num, isNegative);
		} else {
			if (isNegative)
				num = -num;
			return new PdfInteger(num);
		}
	}

	/**
	 * Parses an indirect object: the object number, the generation number and
	 * the 'obj' keyword, followed by the object itself. Returns null if the
	 * header does not match.
	 */
	public static PdfObject parseIndirectObject(PDFTokenizer reader, XRefParser parser) throws PDFException {
		// read the object number

		if (!(parseObject(reader) instanceof PdfInteger))
			return null;

		// read the 'generation number'
		if (!(parseObject(reader) instanceof PdfInteger))
			return null;

		PdfObject t = parseObject(reader);
		if (t.matchesName("obj")) {
			LinkedList<PdfObject> tokens = new LinkedList<PdfObject>();
			return parseToken(reader, tokens, parser);
		}

		return null;
	}

	/**
	 * Parse a basic object from the file.
	 */
	public static PdfObject parseObjectWithDocument(PDFTokenizer tokenizer, XRefParser doc) throws PDFException {
		LinkedList<PdfObject> t = new LinkedList<PdfObject>();
		return parseToken(tokenizer, t, doc);
	}

	/**
	 * Return the next token. If the token list contains elements, then return
	 * the next element from the list, otherwise parse and return the next
	 * token.
	 */
	private static PdfObject nextToken(PDFTokenizer tokenizer, LinkedList<PdfObject> tokens) throws PDFException {
		if (tokens != null && tokens.size() > 0) {
			return tokens.removeFirst();
		}

		return parseObject(tokenizer);
	}

	private static PdfString parseHexString(int first, PDFTokenizer strm) throws IOException, PDFException {
		ByteArrayOutputStream bais = new ByteArrayOutputStream();
		int digits = 0;
		int high = 0;
		int c;

		// we have already read the first char.
		c = first;

		// read until we get the '>'
		while (c != '>') {
			if (c == -1)
				throw new PDFException("Unterminated hex string");

			// characters of type 1 are skipped
			if (Lexer.charTypes[c] != 1) {
				// Hex digits are packed in pairs: "4A" gives 0x4A; a lone final digit is padded
				// with zero, so "4" gives 0x40.
				high = high << 4;
				if (NumberParser.isHexDigit(c))
					high = high + NumberParser.hexValue(c);
				else
					throw new PDFException("Illegal character " + c + " in hex string.");

				digits++;
				if (digits == 2) {
					bais.write(high);
					high = digits = 0;
				}
			}

			c = strm.read();
		}

		// if we got half of it, then finish it.
		if (digits == 1) {
			bais.write(high << 4);
		}

		return new PdfString(bais.toByteArray(), 1);
	}

	/**
	 * Parse and return the next token from a document. This will parse and
	 * construct regular objects, references and arrays from the file.
	 */
	private static PdfObject parseToken(PDFTokenizer tokenizer, LinkedList<PdfObject> tokens, XRefParser doc)
			throws PDFException {
		PdfObject op = nextToken(tokenizer, tokens);
		if (op instanceof PdfInteger) {
			// An integer may start an indirect reference "n g R", so up to two more tokens are
			// read ahead and pushed back onto the token list when they do not form one.
			PdfObject potentialRef = nextToken(tokenizer, tokens);
			if (potentialRef instanceof PdfInteger) {
				PdfObject r = nextToken(tokenizer, tokens);
				if (r.matchesName("R")) {
					return new PdfReference(doc, op.intValue(), potentialRef.intValue());
				} else {
					tokens.add(potentialRef);
					tokens.add(r);
					return op;
				}
			} else {
				tokens.add(potentialRef);
				return op;
			}
		} else if (op.matchesName("<<")) {
			PdfDictionary dict = parseDictionary(tokenizer, tokens, doc);
			op = dict;
			// check if this is a stream.
			PdfObject t = nextToken(tokenizer, tokens);
			if (t.matchesName("stream")) { // if it's a stream keyword.
				// A dictionary followed by the stream keyword becomes a stream whose data starts
				// at the tokenizer's current position in the document content.
				StreamDataReader sdr = new StreamDataReader(doc.getContent(), tokenizer.getPosition());
				op = new PDFStream(dict, sdr);
			} else {
				tokens.add(t);
			}
		} else if (op.matchesName("[")) {
			op = parseArray(tokenizer, tokens, doc);
		}

		return op;
	}

	/**
	 * Parse a string. This is called after the opening parenthesis has been
	 * read; nested parentheses are tracked by depth. The return value is the
	 * string.
	 */
	private static PdfString parseLiteralString(int firstChar, PDFTokenizer tokenizer) throws IOException, PDFException {
		ByteArrayOutputStream bufstream = new ByteArrayOutputStream();

		// Depth starts at 1 for the opening parenthesis already read; unescaped ( and ) inside the
		// string change it, and the string ends when it reaches 0.
		int depth = 1;
		boolean done = false;

		do {
			// read the character which is part of our input string.
			int n = tokenizer.read();
			if (n == -1) {
				throw new PDFException("Unterminated string");
			}

			// if the current character is an escape character.
			if (n == '\\') {
				n = tokenizer.read();
				if (n == -1) {
					throw new PDFException("Unterminated string");
				}
				switch ((char) n) {
				// check for octal digits
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
					// An octal escape takes one to three digits, so \101 gives 65 and \7 gives 7.
					int oct = n - '0';
					n = tokenizer.peek();
					if (n >= '0' && n <= '7') {
						tokenizer.read();
						oct = (oct << 3) + (n - '0');
						n = tokenizer.peek();
						if (n >= '0' && n <= '7') {
							tokenizer.read();
							oct = (oct << 3) + (n - '0');
						}
					}

					n = (char) oct;
					break;
				case 'n':
					n = '\n'; // newline
					break;
				case 'r':
					n = '\r'; // carriage return
					break;
				case 't':
					n = '\t'; // horizontal tab
					break;
				case 'f':
					n = '\f'; // formfeed
					break;
				case 'b':
					n = '\b'; // backspace
					break;
				case '\r': // end of line
					if (tokenizer.peek() == '\n') {
						tokenizer.read();
					}

					// drop the '\' - the '\\\r' sequence is only there to
					// join the line delimiters

					n = -1;
					break;
				case '\n': // end of line
					n = -1;
					break; // drop the '\' - the '\\\n' sequence is only there to join the line delimiters

				default: // any other escaped character is kept without the backslash
					break;
				}
			} else if (n == '(') {
				depth++;
			} else if (n == ')') {
				if (--depth == 0) {
					done = true;
					n = -1;
				}
			}

			if (n != -1) {
				bufstream.write(n);
			}
		} while (!done);

		return new PdfString(bufstream.toByteArray());
	}

	/**
	 * Verify the object header at the current location. This parses the
	 * object number and the generation number and checks them against the
	 * reference.
	 * 
	 * @param tokenizer
	 *            the source to verify - generally this will be a
	 *            PDFTokenizer(document) for the new document and the offset has
	 *            been set to the location to verify.
	 * @param ref
	 *            the reference to the object which we want to verify.
	 */
	public static void verifyObjectHeader(PDFTokenizer tokenizer, PdfReference ref) throws PDFException {
		LinkedList tokens = new LinkedList();

		PdfObject t = nextToken(tokenizer, tokens);
		if (!(t instanceof PdfInteger)) {
			throw new PDFException("Object Header: Invalid");
		}

		int num = ((PdfInteger) t).intValue();
		if (num != ref.getObjectNumber()) {
			throw new PDFException("Object Header: Object Number Mismatch");
		}

		t = nextToken(tokenizer, tokens);
		if (!(t instanceof PdfInteger)) {
			throw new PDFException("Object Header: Invalid");
		}

		num = ((PdfInteger) t).intValue();
		if (num != ref.getGeneration()) {
			throw new PDFException("Object Header: Generation Number Mismatch");
		}
	}

	/**
	 * Parse a keyword. This is used when we have parsed the first character of
	 * a keyword already, and therefore need to continue parsing the file in
	 * order to continue parsing this keyword.
	 */
	private static PdfObject parseKeyword(int first, PDFTokenizer tokenizer) throws IOException, PDFException {
		StringBuffer chars = new StringBuffer();
		int n = first;
		for (;;) {
			chars = chars.append((char) n);
			n = tokenizer.peek();
			// a keyword ends at the first character that is not of type 0
			if (n == -1 || Lexer.charTypes[n] != 0)
				break;
			tokenizer.read();
		}

		String k = chars.toString();
		// The prefix test means any keyword starting with true, false or null, such as nullx, is
		// taken as that constant.
		if (k.startsWith("true")) {
			return new PdfBoolean(true);
		} else if (k.startsWith("false")) {
			return new PdfBoolean(false);
		} else if (k.startsWith("null")) {
			return new PDFNull();
		} else {
			return new PdfKeyword(k);
		}
	}
}
