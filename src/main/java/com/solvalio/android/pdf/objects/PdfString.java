/*
 * Holds a PDF string as raw bytes, along with how it is to be written: as a literal in parentheses
 * or as hex. The String constructor encodes through the default FontEncoding and falls back to
 * UTF-16BE with a byte-order mark; stringValue reverses this by checking for that mark. writeTo
 * first encrypts a copy when a decryptor is given and the object number is not -1, then escapes
 * the bytes or writes them as hex. compareTo orders strings byte by byte as unsigned values, and
 * the static helpers escape or widen arbitrary byte arrays.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.security.PDFDecryptor;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class PdfString extends PdfObject {

	/**
	 * getBytes returns this array itself, so a caller's changes to it change the string.
	 */
	private byte[] bytes;
	/**
	 * Only TYPE_LITERAL is checked when writing; any other value produces hex output.
	 */
	private int encodingType = TYPE_LITERAL;
	
	private static final FontEncoding defaultEncoding  = FontEncoding.getDefault();
	
	private FontEncoding encoder = defaultEncoding;

	public final static int TYPE_LITERAL = 0;
	public final static int TYPE_HEX = 1;

	@Override
	public DebugNode debugNode(String key) throws PDFException {
		DebugNode strNode = new DebugNode ("STRING");
		strNode.setAttribute("KEY", (Object) key);
		strNode.setAttribute("ENCODING", (Object) "ASCII");
		strNode.setText(getText());
		return strNode;
	}
	
	public PdfString (byte[] bytes) {
		this.bytes = bytes;
	}

	public PdfString (byte[] bytes, int encodingType) {
		this.bytes = bytes;
		this.encodingType = encodingType;
	}

	public PdfString (String str) {
		if (str != null) {
			// A null result means the text cannot be encoded this way, which triggers the fallback
			// below.
			bytes = encoder.encode (str, true);
			if (bytes == null) {
				// fall back to UTF-16BE with a byte-order mark
				bytes = new byte [str.length() * 2 + 2];
				bytes [0] = (byte) 0xFE;
				bytes [1] = (byte) 0xFF;
				for (int i = 0; i < str.length(); i++) {
					bytes [2 * i + 2] = (byte) (str.charAt(i) >> 8);
					bytes [2 * i + 3] = (byte) (str.charAt(i) & 0xFF);
				}
			}
		} else {
			// A null string gives an empty byte array, so the other methods never see null bytes
			// from this path.
			bytes = new byte [0];
		}
	}
	
	public PdfString(String str, int encodingType) {
		this (str);
		this.encodingType = encodingType;
	}

	public int compareTo (PdfString otherStr) {
		// With a common prefix, the shorter string sorts first, so {41} comes before {41 00}.
		byte theirBytes[] = otherStr.bytes;
		int min = Math.min (bytes.length, theirBytes.length);
		for (int i = 0; i < min; i++) {
			// Bytes compare unsigned, as name trees sort their keys.
			if ((bytes[i] & 0xFF) < (theirBytes[i] & 0xFF)) {
				return -1;
			} else if ((bytes[i] & 0xFF) > (theirBytes[i] & 0xFF)) {
				return 1;
			}
		}
		if (bytes.length < theirBytes.length) {
			return -1;
		} else if (bytes.length > theirBytes.length) {
			return 1;
		}
		return 0;
	}
	
	@Override
	public String stringValue() {
		// check if this is UTF-16
		if (bytes.length > 1 && bytes [0] == (byte)0xFE && bytes [1] == (byte)0xFF) {
			// An odd length drops the last byte: 5 bytes give (5 - 2) / 2 = 1 char.
			char [] chars = new char [(bytes.length - 2) / 2];
			for (int i = 0; i < chars.length; i++) {
				chars [i] = (char)(((bytes [i * 2 + 2] & 0xFF) << 8) + (bytes [i * 2 + 3] & 0xFF));
			}
			return new String (chars);
		}
		return new String (encoder.decode (bytes));
	}
	
	public void setEncodingType (int encType) {
		encodingType = encType;
	}
	
	public String getText() {
		return stringValue();
	}
	
	@Override
	public void writeTo (CountingOutputStream out, PDFDecryptor crypt, int obj, int gen) throws IOException, PDFException {
		byte workBytes[] = bytes;
		// Encryption goes into a separate array, so bytes stays unencrypted.
		if (crypt != null && obj != -1) {
			workBytes = crypt.getCipher().encrypt (obj, gen, bytes);
		}
		// Parentheses and backslash get a leading backslash; newline, carriage return, tab,
		// backspace (8) and form feed (12) become letter escapes; every other byte is written raw.
		if (encodingType == TYPE_LITERAL) {
			out.write ('(');
			for (int i = 0; i < workBytes.length; i++) {
				int c = workBytes [i] & 0xff;
				if (c == '(' || c == ')' || c == '\\') {
					out.write ('\\');
					out.write (c);
				} else if (c == '\n') {
					out.writeString ("\\n");
				} else if (c == '\r') {
					out.writeString ("\\r");
				} else if (c == '\t') {
					out.writeString ("\\t");
				} else if (c == 8) {
					out.writeString ("\\b");
				} else if (c == 12) {
					out.writeString ("\\f");
				} else {
					out.write (c);
				}
			}
			out.write(')');
		} else {
			out.write ('<');
			for (int i = 0; i < workBytes.length; i++) {
				int c = workBytes [i] & 0xff;
				// Pads bytes below 0x10, because toHexString gives one digit for them: 0x0A
				// becomes "0a".
				if (c < 0x10) {
					out.write ('0');
				}
				out.writeString (Integer.toHexString (c));
			}
			out.write ('>');
		}
	}
	
	@Override
	public void decrypt (PDFDecryptor crypt, int obj, int gen)  throws PDFException {
		// Replaces the stored bytes with their decrypted form.
		bytes = crypt.getCipher().decrypt (obj, gen, bytes);
	}
	
	@Override
	public boolean sameAs (PdfObject obj) {
		if (obj instanceof PdfString) {
			// Compares bytes only; two strings with different encoding types still match.
			return Arrays.equals (bytes, ((PdfString)obj).bytes);
		}
		return false;
	}

	public static boolean needsEscape (byte val) {
		int c = val & 0xFF;
		// The same byte set that writeTo and escape treat specially.
		return c == '(' || c == ')' || c == '\\' || c == '\n' || c == '\r' || c == '\t' || c == 8 || c == 12; 
	}

	/**
	 * wrap adds the delimiters that match hex; a null value gives just the delimiters, or an empty
	 * array when wrap is false.
	 */
	public static byte[] escape (byte value[], boolean wrap, boolean hex) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream ();
		if (wrap) {
			if (hex) {
				buf.write ('<');
			} else {
				buf.write ('(');
			}
		}
		if (value != null) {
			if (hex) {
				for (int i = 0; i < value.length; i++) {
					byte x = 0;
					x = value [i];
					// High nibble first, then low, so 0xA5 becomes HEX_CHARS[10] followed by
					// HEX_CHARS[5].
					buf.write (NumberParser.HEX_CHARS [(x & 0xF0) >> 4]);
					buf.write (NumberParser.HEX_CHARS [x & 0xF]);
				}
			} else {
				for (int i = 0; i < value.length; i++) {
					// For control bytes, c is swapped for its escape letter after the backslash is
					// written; the write below then emits c in every case, so a newline becomes
					// '\' 'n'.
					int c = value [i] & 0xFF;
					if (c == '(' || c == ')' || c == '\\') {
						buf.write ('\\');
					} else if (c == '\n') {
						c = 'n';
						buf.write ('\\');
					} else if (c == '\r') {
						c = 'r';
						buf.write ('\\');
					} else if (c == '\t') {
						c = 't';
						buf.write ('\\');
					} else if (c == 8) {
						c = 'b';
						buf.write ('\\');
					} else if (c == 12) {
						c = 'f';
						buf.write ('\\');
					}
					buf.write (c);
				}
			}
		}
		if (wrap) {
			if (hex) {
				buf.write ('>');
			} else {
				buf.write (')');
			}
		}
		return buf.toByteArray ();
	}

	public static char[] toChars (byte value[]) {
		char out[] = new char [value.length];
		for (int i=0; i < value.length; i++) {
			// Each byte maps to the char with the same code from 0 to 255, so 0xE9 becomes U+00E9.
			out [i] = (char)(value [i] & 0xFF);
		}
		return out;
	}
	
	public String toHexString (boolean brackets) {
		StringBuffer buf = new StringBuffer ();
		if (brackets) {
			buf.append ('<');
		}
		byte x = 0;
		for (int i = 0; i < bytes.length; i++) {
			x = bytes [i];
			// Uses the same nibble order as escape in hex mode.
			buf.append (NumberParser.HEX_CHARS [(x & 0xF0) >> 4]);
			buf.append (NumberParser.HEX_CHARS [x & 0xF]);
		}
		if (brackets) {
			buf.append ('>');
		}
		return buf.toString ();
	}
	
	public char[] getChars() {
		return toChars (bytes);
	}
	
	public byte[] getBytes () {
		return bytes;
	}
	
}
