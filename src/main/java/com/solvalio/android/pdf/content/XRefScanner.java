package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfContainer;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.output.PDFTokenizer;

import java.io.IOException;

/**
 * Scans a whole file for "n g obj" headers and the xref, trailer and startxref keywords to build
 * an index. The token objects are reused, so a returned token is only valid until the next token
 * is read.
 */
public class XRefScanner {

	/** Returned when the end of the stream is reached. */
	private class EofMarker {}
	private class KeywordToken {
		private byte[] keyword;
		private long offset;
	}
	private class NumberToken {
		private int value;
		private long offset;
	}

	private class ObjectHeader {
		private int objectNumber;
		private int generation;
		private long offset;
	}

	private static final byte[] OBJ_KEYWORD;
	private static final byte[] XREF_KEYWORD;
	private static final byte[] TRAILER_KEYWORD;
	private static final byte[] STARTXREF_KEYWORD;

	static {
		// readXref compares keywords by identity, so keywordToken.keyword must hold these same
		// arrays.
		OBJ_KEYWORD = "obj".getBytes(); //$NON-NLS-1$
		XREF_KEYWORD = "xref".getBytes(); //$NON-NLS-1$
		TRAILER_KEYWORD = "trailer".getBytes(); //$NON-NLS-1$
		STARTXREF_KEYWORD = "startxref".getBytes(); //$NON-NLS-1$
	}

	private ObjectHeader headerToken;
	private KeywordToken keywordToken;
	private NumberToken numberToken;
	private EofMarker eofToken;

	public XRefScanner() {
		eofToken = new EofMarker();
		numberToken = new NumberToken();
		keywordToken = new KeywordToken();
		headerToken = new ObjectHeader();
	}

	private void copyTrailerEntry( PdfDictionary trailer, PdfDictionary tail, String key ) throws PDFException {
		PdfObject o = tail.getIgnoreCase(key);
		if( o != null ){
			if( o instanceof PdfContainer ){
				((PdfContainer)o).setParent(trailer);
			}
			trailer.put(key, o);
		}
	}

	public synchronized XRefIndex readXref(XRefParser xref, PDFTokenizer reader) throws IOException, PDFException {
		XRefIndex i = new XRefIndex();
		Object o;
		while ((o = readObject(reader)) != eofToken) {
			if (o instanceof ObjectHeader) {
				ObjectHeader header = (ObjectHeader) o;
				// objectCount tracks the highest object number seen.
				i.entries.put(new PdfReference(xref, header.objectNumber, header.generation), new OffsetEntry(header.offset));
				i.objectCount = header.objectNumber > i.objectCount ? header.objectNumber : i.objectCount;
			} else if (o instanceof KeywordToken) {
				KeywordToken t = (KeywordToken) o;
				if (t.keyword == XREF_KEYWORD)
					i.xrefOffset = t.offset;
				else if (t.keyword == TRAILER_KEYWORD) {
					// The trailer dictionary is parsed straight after its keyword from the same
					// reader.
					PdfObject co = ObjectParser.parseObjectWithDocument(reader, xref);
					if (co instanceof PdfDictionary)
						mergeTrailer(i, (PdfDictionary) co);
				} else if (t.keyword == STARTXREF_KEYWORD)
					i.offset = t.offset;
			}
		}
		return i;
	}

	/**
	 * Merge the object we have just parsed into the trailer we are building up.
	 * 
	 * @param xref The index whose trailer we are building up.
	 * @param trailer An object we have just parsed that might contain some keys that we're looking for.
	 */
	private void mergeTrailer(XRefIndex xref, PdfDictionary trailer) throws PDFException {
		// The first trailer found is kept whole. Later trailers only override these five keys, so
		// values met further on in the file win.
		if (xref.trailer == null)
			xref.trailer = trailer;
		else {
			copyTrailerEntry( xref.trailer, trailer, "Size" );
			
			copyTrailerEntry( xref.trailer, trailer, "Root" );

			copyTrailerEntry(xref.trailer, trailer, "Encrypt" );

			copyTrailerEntry( xref.trailer, trailer, "Info" );

			copyTrailerEntry( xref.trailer, trailer, "ID" );
		}
	}

	/**
	 * Skip tokens until we get a whitespace character. This is only called if
	 * an unexpected token is encountered while searching for Xref tables and
	 * objects.
	 */
	private void skipToken(PDFTokenizer reader) throws IOException {
		int c;

		// Skip until we get a whitespace character (char type 1).
		do {
			// Stops after a whitespace byte (char type 1) or at end of stream; c must be 0..255 to
			// index charTypes.
			c = reader.read();
		} while ( c != -1 && Lexer.charTypes[c] != 1 );
	}

	/**
	 * Look for a given keyword in the stream. Its first character has already been read.
	 */
	private boolean matchKeyword(PDFTokenizer reader, byte[] keywd) throws IOException {
		// The first keyword byte was already consumed, so comparison starts at index 1.
		int c = reader.read();
		if (c < 0)
			return false;
		int i = 1;
		while ((byte) c == keywd[i]) {
			i++;
			if (i >= keywd.length)
				return true;
			c = reader.read();
		}
		return false;
	}

	/**
	 * read a long integer from the stream. Return -1 if can't read a long.
	 */
	private long readLongValue(PDFTokenizer reader) throws IOException {
		long v;

		int c = Lexer.readNonWhitespace( reader );

		if( c == -1 ){
			return -1;
		} else if( c >= '0' && c <= '9' ) {
			// Any non-digit before whitespace skips the rest of the token and gives -1.
			v = c - '0';
			c = reader.read();
			while( c != -1 && Lexer.charTypes[c] != 1 ) {
				if (c < '0' || c > '9'){
					// Skip over anything we do not understand.
					skipToken( reader );
					return -1;
				}
				v = v * 10 + (c - '0');
				c = reader.read();
			}
			return v;
		}

		return -1;
	}

	/**
	 * Return the next token, combining "number number obj" into an object header.
	 */
	private Object readObject(PDFTokenizer reader) throws IOException {
		// A null from nextToken means skipped input, so the search restarts. "12 0 obj" becomes a
		// header (12, 0, offset of "12").
		while (true) {
			Object o = nextToken(reader);
			if (o == null)
				continue;
			if (o instanceof NumberToken) {
				NumberToken num1 = (NumberToken)o;
				int generation;
				// Copied out now because numberToken is overwritten by the next nextToken call.
				int objectNumber = num1.value;
				long objectOffset = num1.offset;
				o = nextToken(reader);
				if( o == null )
					continue;
				if (o instanceof NumberToken) {
					generation = ((NumberToken) o).value;
					o = nextToken(reader);
					if( o == null )
						continue;
					if (o instanceof KeywordToken && ((KeywordToken)o).keyword == OBJ_KEYWORD) {
						headerToken.objectNumber = objectNumber;
						headerToken.generation = generation;
						headerToken.offset = objectOffset;
						o = headerToken;
					}
				}
			}
			return o;
		}
	}

	/**
	 * A PDF tokenizer that is optimized for scanning through a PDF file and
	 * extracting some data.
	 */
	private Object nextToken(PDFTokenizer reader) throws IOException {
		int c = Lexer.readNonWhitespace(reader);
		if (c == -1)
			return eofToken;
		// The first byte is already consumed, so subtract one to get the token's start offset.
		long tokenStart = reader.getPosition() - 1;
		if (c >= '0' && c <= '9') {
			numberToken.offset = tokenStart;
			numberToken.value = c - '0';
			c = reader.read();
			while(c != -1 && Lexer.charTypes[c] != 1) {
				if( c < '0' || c >'9') {
					skipToken(reader);
					return null;
				}
				numberToken.value = numberToken.value * 10 + c - '0';
				c = reader.read();
			}
			return numberToken;
		} else if (c == 'x') {
			if (matchKeyword(reader, XREF_KEYWORD)) {
				keywordToken.keyword = XREF_KEYWORD;
				keywordToken.offset = tokenStart;
				return keywordToken;
			}
		} else if (c == 't') {
			if (matchKeyword(reader, TRAILER_KEYWORD)) {
				keywordToken.keyword = TRAILER_KEYWORD;
				keywordToken.offset = tokenStart;
				return keywordToken;
			}
		} else if (c == 'o') {
			if (matchKeyword(reader, OBJ_KEYWORD)) {
				keywordToken.keyword = OBJ_KEYWORD;
				keywordToken.offset = tokenStart;
				return keywordToken;
			}
		} else if (c == 's') {
			if (matchKeyword(reader, STARTXREF_KEYWORD)) {
				long l;
				l = readLongValue(reader);
				if (l != -1) {
					keywordToken.keyword = STARTXREF_KEYWORD;
					// For startxref the offset field holds the number that follows the keyword,
					// not the keyword's own position.
					keywordToken.offset = l;
					return keywordToken;
				}
				return null;
			}
		}

		// Anything unrecognised is skipped up to the next whitespace.
		skipToken( reader );

		return null;
	}
}
