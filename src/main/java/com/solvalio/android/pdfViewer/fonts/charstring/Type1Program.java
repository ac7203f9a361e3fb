/*
 * Turns a Type 1 font program into glyph outlines. The constructor joins PFB segments when present
 * and reads the font matrix and built-in encoding from the clear text before eexec. It then
 * decrypts the rest and collects lenIV, the Subrs array and every charstring by glyph name. A
 * glyph request looks up a charstring by name, falls back to the built-in encoding by code, and
 * runs it through CharStringInterpreter with the shared glyphData, scaling the result by the font
 * matrix.
 */
package com.solvalio.android.pdfViewer.fonts.charstring;

import android.graphics.Matrix;
import android.graphics.Path;

import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Type 1 font program (PFA or PFB): the clear text part gives the font matrix and encoding,
 * the eexec encrypted part the subroutines and the Type 1 charstrings, keyed by glyph name.
 */
public class Type1Program extends GlyphSource {

	/**
	 * Captures only the first number of the FontMatrix array.
	 */
	private static final Pattern FONT_MATRIX = Pattern.compile("/FontMatrix\\s*\\[\\s*([-+0-9.eE]+)");
	/**
	 * Matches entries such as "dup 65 /A put", capturing the code and the glyph name.
	 */
	private static final Pattern ENCODING_ENTRY = Pattern.compile("dup\\s+(\\d+)\\s*/([^\\s/\\[\\]{}()<>]+)\\s+put");

	/**
	 * Values keep their lenIV leading bytes after decryption; interpret skips them.
	 */
	private HashMap<String, byte[]> charStrings = new HashMap<String, byte[]>();
	/**
	 * Stays null when the clear text has no /Encoding.
	 */
	private String[] builtinEncoding;
	private GlyphData glyphData = new GlyphData();
	/**
	 * Default until the private part sets it; a negative value means the charstrings are stored
	 * without encryption.
	 */
	private int lenIV = 4;
	/**
	 * 1000 times the first FontMatrix entry, so 0.001 gives 1 and 0.0005 gives 0.5.
	 */
	private float scale = 1;

	/**
	 * @param data the font program
	 * @param clearTextLength the length of the clear text part (Length1), or 0 to look for eexec
	 */
	public Type1Program(byte[] data, int clearTextLength) throws InvalidFontException {
		// A first byte of 0x80 marks a PFB segment header.
		if (data.length > 6 && (data[0] & 0xFF) == 0x80)
			data = stripSegments(data);
		// ISO-8859-1 maps each byte to one char, so string indices are byte offsets into data.
		String head = new String(data, 0, data.length, StandardCharsets.ISO_8859_1);
		int eexec = head.indexOf("eexec");
		if (eexec < 0)
			throw new InvalidFontException("Missing eexec section");
		if (clearTextLength <= 0 || clearTextLength > data.length)
			clearTextLength = eexec + 5;
		readClearText(head.substring(0, Math.min(clearTextLength, head.length())));

		// glyphData gets a single subroutine slot, which readPrivate fills from Subrs, and
		// one-element or empty per-glyph arrays.
		glyphData.subroutines = new CharStringIndex[1];
		glyphData.subrOffsets = new int[] { lenIV };
		glyphData.advanceWidths = new int[1];
		glyphData.glyphExtents = new int[1];
		glyphData.glyphCodes = new int[1];
		glyphData.glyphFlags = new int[0];
		// Any other parsing failure is rewrapped, so callers only ever see InvalidFontException.
		try {
			readPrivate(decrypt(data, clearTextLength));
		} catch (InvalidFontException e) {
			throw e;
		} catch (Exception e) {
			throw new InvalidFontException("Invalid Type 1 font: " + e);
		}
		// lenIV is known only after readPrivate, so the offset set earlier from the default is
		// updated here; a negative lenIV becomes 0 bytes to skip.
		glyphData.subrOffsets[0] = Math.max(0, lenIV);
	}

	/**
	 * Joins the data of the segments of a PFB file: each starts with 0x80, its type and a
	 * little-endian length.
	 */
	private static byte[] stripSegments(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		int p = 0;
		// Stops at a segment of type 3, at a byte other than 0x80, or when fewer than six header
		// bytes remain; header 80 01 10 00 00 00 gives type 1 and length 16.
		while (p + 6 <= data.length && (data[p] & 0xFF) == 0x80 && data[p + 1] != 3) {
			int length = (data[p + 2] & 0xFF) | (data[p + 3] & 0xFF) << 8 | (data[p + 4] & 0xFF) << 16 | (data[p + 5] & 0xFF) << 24;
			p += 6;
			// A length past the end is clamped, so a truncated file keeps what it has.
			length = Math.min(length, data.length - p);
			out.write(data, p, length);
			p += length;
		}
		return out.toByteArray();
	}

	private void readClearText(String text) {
		Matcher matrix = FONT_MATRIX.matcher(text);
		if (matrix.find())
			scale = Float.parseFloat(matrix.group(1)) * 1000;
		int encoding = text.indexOf("/Encoding");
		if (encoding < 0)
			return;
		builtinEncoding = new String[256];
		// encoding + 10 skips the nine characters of "/Encoding" and one separator, as in
		// "/Encoding StandardEncoding def".
		if (text.startsWith("StandardEncoding", encoding + 10)) {
			FontEncoding standard = FontEncoding.getEncoding("StandardEncoding");
			for (int code = 0; code < 256; code++)
				builtinEncoding[code] = standard.getName(code);
			return;
		}
		Matcher entry = ENCODING_ENTRY.matcher(text);
		// Entries are searched only from /Encoding on; codes of 256 and above are dropped.
		entry.region(encoding, text.length());
		while (entry.find()) {
			int code = Integer.parseInt(entry.group(1));
			if (code < 256)
				builtinEncoding[code] = entry.group(2);
		}
	}

	private static byte[] decrypt(byte[] data, int start) throws Exception {
		// Whitespace after eexec is skipped so decryption starts at the first cipher byte.
		while (start < data.length && isWhite(data[start]))
			start++;
		InputStream in = new DecryptInputStream(new ByteArrayInputStream(data, start, data.length - start), false);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		// The plain text is never longer than the cipher text; hex input gives half as much.
		int b;
		for (int i = start; i < data.length && (b = in.read()) != -1; i++)
			out.write(b);
		return out.toByteArray();
	}

	private static boolean isWhite(byte b) {
		return b == ' ' || b == '\t' || b == '\r' || b == '\n';
	}

	/**
	 * Reads lenIV, the Subrs array and the CharStrings dictionary of the decrypted private part.
	 */
	private void readPrivate(byte[] plain) throws Exception {
		PsLexer lexer = new PsLexer(new ByteArrayInputStream(plain));
		while (true) {
			lexer.readToken();
			int type = lexer.getTokenType();
			if (type == PsLexer.TYPE_EOF)
				break;
			if (type != PsLexer.TYPE_LITERAL_NAME)
				continue;
			String name = lexer.getLiteralName();
			if (name.equals("lenIV")) {
				lexer.readToken();
				lenIV = lexer.getIntValue();
			} else if (name.equals("Subrs")) {
				// The token after /Subrs is consumed before CharStringIndex reads the subroutines
				// from the lexer.
				lexer.readToken();
				glyphData.subroutines[0] = new CharStringIndex(lexer);
			} else if (name.equals("CharStrings")) {
				readCharStrings(lexer);
				// Parsing stops after CharStrings, so nothing after that dictionary is read.
				break;
			}
		}
	}

	private void readCharStrings(PsLexer lexer) throws Exception {
		while (true) {
			lexer.readToken();
			int type = lexer.getTokenType();
			if (type == PsLexer.TYPE_EOF || (type == PsLexer.TYPE_OPERATOR && lexer.getOperatorName().equals("end")))
				return;
			if (type != PsLexer.TYPE_LITERAL_NAME)
				continue;
			String glyph = lexer.getLiteralName();
			// An entry is /name, a byte count, then a token such as RD, one separator byte and the
			// raw bytes.
			lexer.readToken();
			int length = lexer.getIntValue();
			lexer.readToken();
			// Skips the single separator byte so the next read starts at the binary data.
			lexer.getSource().read();
			// A negative count gives an empty charstring.
			byte[] charString = new byte[Math.max(0, length)];
			int read = 0;
			while (read < charString.length) {
				int n = lexer.getSource().read(charString, read, charString.length - read);
				if (n == -1)
					throw new InvalidFontException("Truncated charstring");
				read += n;
			}
			if (lenIV >= 0)
				DecryptInputStream.decrypt(charString, 0, charString.length - 1);
			charStrings.put(glyph, charString);
		}
	}

	@Override
	public String[] getBuiltinEncoding() {
		return builtinEncoding;
	}

	@Override
	public void appendGlyphPath(char glyph, Path path) throws Exception {
		// Looks the glyph up by the standard name of the character; no built-in encoding fallback
		// and no scaling happen here.
		String name = FontEncoding.toGlyphName(glyph);
		byte[] charString = name == null ? null : charStrings.get(name);
		if (charString != null)
			interpret(charString, path);
	}

	@Override
	public float appendGlyph(int code, String name, Path path) {
		// Name first, then the built-in encoding entry of the code; -1 tells the caller no glyph
		// was found or drawing failed.
		byte[] charString = name == null ? null : charStrings.get(name);
		if (charString == null && builtinEncoding != null && builtinEncoding[code & 0xFF] != null)
			charString = charStrings.get(builtinEncoding[code & 0xFF]);
		if (charString == null)
			return -1;
		try {
			Path glyph = new Path();
			int width = interpret(charString, glyph);
			// The outline is built in its own Path so the scale affects only this glyph before it
			// is added.
			if (scale != 1) {
				Matrix m = new Matrix();
				m.setScale(scale, scale);
				glyph.transform(m);
			}
			path.addPath(glyph);
			// The advance width gets the same scale: 500 with scale 0.5 gives 250.
			return width * scale;
		} catch (Exception e) {
			return -1;
		}
	}

	private int interpret(byte[] charString, Path path) throws Exception {
		// The first lenIV bytes are skipped, leaving charString.length - skip bytes to run.
		int skip = Math.max(0, lenIV);
		return new CharStringInterpreter(charString, charString.length - skip, skip, 1, 0, glyphData, this)
				.interpretCharString(path, 1);
	}
}
