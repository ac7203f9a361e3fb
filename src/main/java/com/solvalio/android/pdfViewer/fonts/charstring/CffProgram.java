/*
 * Parses a CFF font program once, in the constructor. It walks the header and then the Name, Top
 * DICT, String and Global Subr INDEXes in file order. After those come the CharStrings, the
 * Private DICT of each font DICT, the charset and, for name-keyed fonts, the built-in encoding.
 * The result is a set of offset tables plus lookups from glyph name or CID to glyph index.
 * appendGlyph and appendGlyphPath resolve a glyph index, and appendCharString hands that glyph's
 * bytes and the shared glyphData to CharStringInterpreter, then scales the outline by the
 * FontMatrix.
 */
package com.solvalio.android.pdfViewer.fonts.charstring;

import android.graphics.Matrix;
import android.graphics.Path;

import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * A CFF font program (Type 1C, or CID-keyed): glyphs are Type 2 charstrings, found by glyph name
 * through the charset, or by character ID for CID-keyed fonts.
 */
public class CffProgram extends GlyphSource {

	private static final String STANDARD_STRINGS = ".notdef space exclam quotedbl numbersign dollar percent ampersand quoteright parenleft parenright " +
			"asterisk plus comma hyphen period slash zero one two three four five six seven eight nine colon " +
			"semicolon less equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W X Y Z " +
			"bracketleft backslash bracketright asciicircum underscore quoteleft a b c d e f g h i j k l m n o p " +
			"q r s t u v w x y z braceleft bar braceright asciitilde exclamdown cent sterling fraction yen " +
			"florin section currency quotesingle quotedblleft guillemotleft guilsinglleft guilsinglright fi fl " +
			"endash dagger daggerdbl periodcentered paragraph bullet quotesinglbase quotedblbase quotedblright " +
			"guillemotright ellipsis perthousand questiondown grave acute circumflex tilde macron breve " +
			"dotaccent dieresis ring cedilla hungarumlaut ogonek caron emdash AE ordfeminine Lslash Oslash OE " +
			"ordmasculine ae dotlessi lslash oslash oe germandbls onesuperior logicalnot mu trademark Eth " +
			"onehalf plusminus Thorn onequarter divide brokenbar degree thorn threequarters twosuperior " +
			"registered minus eth multiply threesuperior copyright Aacute Acircumflex Adieresis Agrave Aring " +
			"Atilde Ccedilla Eacute Ecircumflex Edieresis Egrave Iacute Icircumflex Idieresis Igrave Ntilde " +
			"Oacute Ocircumflex Odieresis Ograve Otilde Scaron Uacute Ucircumflex Udieresis Ugrave Yacute " +
			"Ydieresis Zcaron aacute acircumflex adieresis agrave aring atilde ccedilla eacute ecircumflex " +
			"edieresis egrave iacute icircumflex idieresis igrave ntilde oacute ocircumflex odieresis ograve " +
			"otilde scaron uacute ucircumflex udieresis ugrave yacute ydieresis zcaron exclamsmall " +
			"Hungarumlautsmall dollaroldstyle dollarsuperior ampersandsmall Acutesmall parenleftsuperior " +
			"parenrightsuperior twodotenleader onedotenleader zerooldstyle oneoldstyle twooldstyle threeoldstyle " +
			"fouroldstyle fiveoldstyle sixoldstyle sevenoldstyle eightoldstyle nineoldstyle commasuperior " +
			"threequartersemdash periodsuperior questionsmall asuperior bsuperior centsuperior dsuperior " +
			"esuperior isuperior lsuperior msuperior nsuperior osuperior rsuperior ssuperior tsuperior ff ffi " +
			"ffl parenleftinferior parenrightinferior Circumflexsmall hyphensuperior Gravesmall Asmall Bsmall " +
			"Csmall Dsmall Esmall Fsmall Gsmall Hsmall Ismall Jsmall Ksmall Lsmall Msmall Nsmall Osmall Psmall " +
			"Qsmall Rsmall Ssmall Tsmall Usmall Vsmall Wsmall Xsmall Ysmall Zsmall colonmonetary onefitted " +
			"rupiah Tildesmall exclamdownsmall centoldstyle Lslashsmall Scaronsmall Zcaronsmall Dieresissmall " +
			"Brevesmall Caronsmall Dotaccentsmall Macronsmall figuredash hypheninferior Ogoneksmall Ringsmall " +
			"Cedillasmall questiondownsmall oneeighth threeeighths fiveeighths seveneighths onethird twothirds " +
			"zerosuperior foursuperior fivesuperior sixsuperior sevensuperior eightsuperior ninesuperior " +
			"zeroinferior oneinferior twoinferior threeinferior fourinferior fiveinferior sixinferior " +
			"seveninferior eightinferior nineinferior centinferior dollarinferior periodinferior commainferior " +
			"Agravesmall Aacutesmall Acircumflexsmall Atildesmall Adieresissmall Aringsmall AEsmall " +
			"Ccedillasmall Egravesmall Eacutesmall Ecircumflexsmall Edieresissmall Igravesmall Iacutesmall " +
			"Icircumflexsmall Idieresissmall Ethsmall Ntildesmall Ogravesmall Oacutesmall Ocircumflexsmall " +
			"Otildesmall Odieresissmall OEsmall Oslashsmall Ugravesmall Uacutesmall Ucircumflexsmall " +
			"Udieresissmall Yacutesmall Thornsmall Ydieresissmall 001.000 001.001 001.002 001.003 Black Bold " +
			"Book Light Medium Regular Roman Semibold ";
	/**
	 * String IDs below this array's length name these predefined strings. Higher IDs index the
	 * font's own String INDEX, as stringOf shows.
	 */
	private static final String[] standardStrings = STANDARD_STRINGS.split(" ");

	/**
	 * Keys for Top and Private DICT operators. The four-digit keys are escaped operators, which
	 * readDict keys as 1200 plus their second byte.
	 */
	private static final int OP_CHARSET = 15;
	private static final int OP_ENCODING = 16;
	private static final int OP_CHARSTRINGS = 17;
	private static final int OP_PRIVATE = 18;
	private static final int OP_SUBRS = 19;
	private static final int OP_DEFAULT_WIDTH = 20;
	private static final int OP_NOMINAL_WIDTH = 21;
	private static final int OP_FONT_MATRIX = 1207;
	private static final int OP_ROS = 1230;
	private static final int OP_FD_ARRAY = 1236;
	private static final int OP_FD_SELECT = 1237;

	private byte[] data;
	private BufferReader reader;
	/**
	 * Every readIndex call sets this to the byte after that INDEX, and the constructor uses it to
	 * find the next INDEX.
	 */
	private int indexEnd;
	/**
	 * Absolute offsets from readIndex. Glyph g spans charStrings[g] up to charStrings[g + 1].
	 */
	private int[] charStrings;
	private String[] strings;
	/**
	 * For each glyph index, a string ID in name-keyed fonts or a CID in CID-keyed ones.
	 */
	private int[] charset;
	/**
	 * The font DICT index of each glyph. It is null when there is no FDArray, which means font
	 * DICT 0.
	 */
	private int[] fdSelect;
	private boolean cidKeyed;
	private GlyphData glyphData = new GlyphData();
	private HashMap<String, Integer> glyphsByName = new HashMap<String, Integer>();
	private HashMap<Integer, Integer> glyphsByCid = new HashMap<Integer, Integer>();
	private String[] builtinEncoding;
	/**
	 * FontMatrix[0] times 1000, so 1 for the usual 0.001. It is applied to both outlines and
	 * widths.
	 */
	private float scale = 1;

	public CffProgram(byte[] data) throws InvalidFontException {
		this.data = data;
		reader = new BufferReader(ByteBuffer.wrap(data));
		try {
			// Header byte 2 is the header size, which is where the Name INDEX starts. Only its end
			// is used.
			readIndex(data[2] & 0xFF);
			// Each readIndex call starts at the previous indexEnd, so these calls must run in file
			// order.
			int[] topDicts = readIndex(indexEnd);
			int[] stringIndex = readIndex(indexEnd);
			// The Global Subr INDEX directly follows the String INDEX.
			int globalSubrs = indexEnd;
			if (topDicts.length < 2)
				throw new InvalidFontException("Missing CFF top dictionary");

			// The offsets array has one more entry than there are strings, so string i spans
			// stringIndex[i] to stringIndex[i + 1].
			strings = new String[stringIndex.length - 1];
			for (int i = 0; i < strings.length; i++)
				strings[i] = new String(data, stringIndex[i], stringIndex[i + 1] - stringIndex[i], "ISO-8859-1");
			// An empty global subr INDEX leaves glyphData.charStrings unset.
			if (readUnsignedShort(data, globalSubrs) > 0)
				glyphData.charStrings = new CharStringIndex(globalSubrs, reader, 2);

			HashMap<Integer, double[]> top = readDict(topDicts[0], topDicts[1]);
			double[] matrix = top.get(OP_FONT_MATRIX);
			// Example: a FontMatrix of 0.0005 for a 2000-unit font gives a scale of 0.5, which
			// brings outlines to 1000 units per em.
			if (matrix != null)
				scale = (float) (matrix[0] * 1000);
			// CharStrings is required. A missing entry throws NullPointerException, which is
			// rethrown below as InvalidFontException.
			charStrings = readIndex((int) top.get(OP_CHARSTRINGS)[0]);
			int glyphCount = charStrings.length - 1;
			// A ROS entry marks the font as CID-keyed.
			cidKeyed = top.containsKey(OP_ROS);

			int fontCount = 1;
			int[] fontDicts = null;
			// Only CID-keyed fonts with an FDArray read FDSelect, and FDSelect must then be
			// present.
			if (cidKeyed && top.containsKey(OP_FD_ARRAY)) {
				fontDicts = readIndex((int) top.get(OP_FD_ARRAY)[0]);
				fontCount = fontDicts.length - 1;
				readFdSelect((int) top.get(OP_FD_SELECT)[0], glyphCount);
			}
			// These arrays hold one slot per font DICT, indexed by the fd that appendCharString
			// picks.
			glyphData.subroutines = new CharStringIndex[fontCount];
			glyphData.subrOffsets = new int[fontCount];
			glyphData.advanceWidths = new int[fontCount];
			glyphData.glyphExtents = new int[fontCount];
			glyphData.glyphCodes = new int[fontCount];
			glyphData.glyphFlags = new int[0];
			for (int fd = 0; fd < fontCount; fd++) {
				HashMap<Integer, double[]> font = fontDicts == null ? top : readDict(fontDicts[fd], fontDicts[fd + 1]);
				double[] priv = font.get(OP_PRIVATE);
				// The Private operator's operands are size then offset, so the dict spans priv[1]
				// to priv[1] + priv[0].
				if (priv != null)
					readPrivate(fd, (int) priv[1], (int) (priv[1] + priv[0]));
			}

			// The charset must be read before the name map, the CID map and the encoding, because
			// all of them use it.
			readCharset(top.containsKey(OP_CHARSET) ? (int) top.get(OP_CHARSET)[0] : 0, glyphCount);
			// For duplicate names or CIDs, the highest glyph index wins, because later puts
			// replace earlier ones.
			for (int gid = 0; gid < glyphCount; gid++) {
				if (cidKeyed)
					glyphsByCid.put(charset[gid], gid);
				else
					glyphsByName.put(stringOf(charset[gid]), gid);
			}
			// CID-keyed fonts have no encoding, so their builtinEncoding stays null.
			if (!cidKeyed)
				readEncoding(top.containsKey(OP_ENCODING) ? (int) top.get(OP_ENCODING)[0] : 0, glyphCount);
		} catch (IOException e) {
			throw new InvalidFontException("Invalid CFF font: " + e.getMessage());
		} catch (RuntimeException e) {
			throw new InvalidFontException("Invalid CFF font: " + e);
		}
	}

	private String stringOf(int sid) {
		if (sid < standardStrings.length)
			return standardStrings[sid];
		int index = sid - standardStrings.length;
		// An ID past both tables gives null, and the name map then stores null as a key.
		return index < strings.length ? strings[index] : null;
	}

	/**
	 * The absolute offsets of the entries of an INDEX, with the end of the last entry after them.
	 * Sets indexEnd to the first byte after the INDEX.
	 */
	private int[] readIndex(int pos) {
		int count = readUnsignedShort(data, pos);
		// An empty INDEX is only its two count bytes. The single offset returned makes length - 1
		// zero entries.
		if (count == 0) {
			indexEnd = pos + 2;
			return new int[] { pos + 2 };
		}
		int offSize = data[pos + 2] & 0xFF;
		// Offsets count from 1, relative to the byte before the data. Example: count 2 and offSize
		// 1 at pos 100 put the offsets at 103 to 105, dataStart at 105, and offset 1 at byte 106.
		int dataStart = pos + 3 + (count + 1) * offSize - 1;
		int[] offsets = new int[count + 1];
		for (int i = 0; i <= count; i++) {
			int value = 0;
			// Each offset is big-endian and offSize bytes long.
			for (int b = 0; b < offSize; b++)
				value = (value << 8) | (data[pos + 3 + i * offSize + b] & 0xFF);
			offsets[i] = dataStart + value;
		}
		// The last offset points just past the final entry, which is also the end of the INDEX.
		indexEnd = offsets[count];
		return offsets;
	}

	/**
	 * The operands of each operator of a DICT; escaped operators are keyed 1200 + their second byte.
	 */
	private HashMap<Integer, double[]> readDict(int start, int end) {
		HashMap<Integer, double[]> dict = new HashMap<Integer, double[]>();
		// Any operands beyond 48 before one operator are dropped.
		double[] operands = new double[48];
		int count = 0;
		int p = start;
		while (p < end) {
			int b0 = data[p++] & 0xFF;
			if (b0 <= 21) {
				// Bytes 0 to 21 are operators, and 12 escapes to a second byte, so 12 7 becomes
				// key 1207. The gathered operands are copied and the stack is cleared.
				int op = b0 == 12 ? 1200 + (data[p++] & 0xFF) : b0;
				double[] values = new double[count];
				System.arraycopy(operands, 0, values, 0, count);
				dict.put(op, values);
				count = 0;
				continue;
			}
			double value;
			if (b0 == 28) {
				// Byte 28 introduces a signed 16-bit operand, and the short cast restores its
				// sign.
				value = (short) readUnsignedShort(data, p);
				p += 2;
			} else if (b0 == 29) {
				// Byte 29 introduces a signed 32-bit operand, and casting the long to int restores
				// its sign.
				value = (int) readInt(data, p);
				p += 4;
			} else if (b0 == 30) {
				// Byte 30 introduces a real number packed in nibbles. Example: bytes 0x2A 0x5F
				// give 2, point, 5, end, which is 2.5. Nibble 13 adds nothing.
				StringBuilder real = new StringBuilder();
				boolean done = false;
				while (!done) {
					int b = data[p++] & 0xFF;
					for (int nibble : new int[] { b >> 4, b & 15 }) {
						if (nibble <= 9)
							real.append((char) ('0' + nibble));
						else if (nibble == 10)
							real.append('.');
						else if (nibble == 11)
							real.append('E');
						else if (nibble == 12)
							real.append("E-");
						else if (nibble == 14)
							real.append('-');
						else if (nibble == 15) {
							done = true;
							break;
						}
					}
				}
				value = real.length() == 0 ? 0 : Double.parseDouble(real.toString());
			} else if (b0 >= 32 && b0 <= 246) {
				// A single byte gives its value minus 139, so 139 is 0, 32 is -107 and 246 is 107.
				value = b0 - 139;
			} else if (b0 >= 247 && b0 <= 250) {
				// Two bytes give positive values: 247 0 is 108 and 250 255 is 1131.
				value = (b0 - 247) * 256 + (data[p++] & 0xFF) + 108;
			} else if (b0 >= 251 && b0 <= 254) {
				// The negative mirror: 251 0 is -108 and 254 255 is -1131.
				value = -(b0 - 251) * 256 - (data[p++] & 0xFF) - 108;
			} else {
				// Bytes 22 to 27, 31 and 255 are skipped and yield no operand.
				continue;
			}
			if (count < operands.length)
				operands[count++] = value;
		}
		return dict;
	}

	private void readPrivate(int fd, int start, int end) throws IOException {
		HashMap<Integer, double[]> priv = readDict(start, end);
		double[] subrs = priv.get(OP_SUBRS);
		// The Subrs offset is relative to the Private DICT's start. An empty INDEX leaves this
		// font DICT without local subrs.
		if (subrs != null && readUnsignedShort(data, start + (int) subrs[0]) > 0)
			glyphData.subroutines[fd] = new CharStringIndex(start + (int) subrs[0], reader, 2);
		double[] defaultWidth = priv.get(OP_DEFAULT_WIDTH);
		double[] nominalWidth = priv.get(OP_NOMINAL_WIDTH);
		// A missing default or nominal width counts as 0. The two values are stored per fd in
		// glyphExtents and advanceWidths.
		glyphData.glyphExtents[fd] = defaultWidth == null ? 0 : (int) defaultWidth[0];
		glyphData.advanceWidths[fd] = nominalWidth == null ? 0 : (int) nominalWidth[0];
	}

	private void readFdSelect(int offset, int glyphCount) {
		fdSelect = new int[glyphCount];
		// Formats other than 0 and 3 leave every glyph on font DICT 0.
		int format = data[offset] & 0xFF;
		if (format == 0) {
			for (int gid = 0; gid < glyphCount; gid++)
				fdSelect[gid] = data[offset + 1 + gid] & 0xFF;
		} else if (format == 3) {
			// Format 3 holds ranges of a first glyph (2 bytes) and an fd (1 byte). Each range ends
			// where the next begins, and the last ends at the 2-byte sentinel, which the p + 3
			// lookahead reads.
			int ranges = readUnsignedShort(data, offset + 1);
			int p = offset + 3;
			for (int r = 0; r < ranges; r++, p += 3) {
				int first = readUnsignedShort(data, p);
				int fd = data[p + 2] & 0xFF;
				int next = readUnsignedShort(data, p + 3);
				for (int gid = first; gid < next && gid < glyphCount; gid++)
					fdSelect[gid] = fd;
			}
		}
	}

	/**
	 * The string ID (or character ID) of each glyph. Offsets 0 to 2 are the predefined charsets,
	 * read here as the identity.
	 */
	private void readCharset(int offset, int glyphCount) {
		charset = new int[glyphCount];
		// Offsets 0 to 2 name predefined charsets rather than data in the font.
		if (offset <= 2) {
			for (int gid = 0; gid < glyphCount; gid++)
				charset[gid] = gid;
			return;
		}
		int format = data[offset] & 0xFF;
		int p = offset + 1;
		// Glyph 0 is .notdef and is not stored, so charset[0] stays 0 and reading starts at glyph
		// 1.
		int gid = 1;
		if (format == 0) {
			for (; gid < glyphCount; gid++, p += 2)
				charset[gid] = readUnsignedShort(data, p);
			return;
		}
		while (gid < glyphCount) {
			int first = readUnsignedShort(data, p);
			// Each range gives a first ID and a count of further IDs, one byte in format 1 and two
			// in format 2. Example: first 34 and left 2 assign 34, 35 and 36 to the next three
			// glyphs.
			int left = format == 1 ? data[p + 2] & 0xFF : readUnsignedShort(data, p + 2);
			p += format == 1 ? 3 : 4;
			for (int i = 0; i <= left && gid < glyphCount; i++)
				charset[gid++] = first + i;
		}
	}

	private void readEncoding(int offset, int glyphCount) {
		builtinEncoding = new String[256];
		// Offset 0 means StandardEncoding, which is copied name by name.
		if (offset == 0) {
			FontEncoding standard = FontEncoding.getEncoding("StandardEncoding");
			for (int code = 0; code < 256; code++)
				builtinEncoding[code] = standard.getName(code);
			return;
		}
		// Offset 1, the predefined Expert encoding, leaves every code unmapped.
		if (offset == 1)
			return;
		int format = data[offset] & 0xFF;
		int p = offset + 1;
		// The low seven bits give the format and the high bit flags supplements. Format 0 lists
		// one code per glyph, starting at glyph 1.
		if ((format & 0x7F) == 0) {
			int count = data[p++] & 0xFF;
			for (int gid = 1; gid <= count && gid < glyphCount; gid++)
				builtinEncoding[data[p++] & 0xFF] = stringOf(charset[gid]);
		} else {
			// Format 1 holds ranges of a first code and a count of further codes, assigned to
			// successive glyphs.
			int ranges = data[p++] & 0xFF;
			int gid = 1;
			for (int r = 0; r < ranges; r++) {
				int first = data[p++] & 0xFF;
				int left = data[p++] & 0xFF;
				for (int i = 0; i <= left && gid < glyphCount && first + i < 256; i++)
					builtinEncoding[first + i] = stringOf(charset[gid++]);
			}
		}
		// Each supplement is a code byte followed by a 2-byte string ID, and it overwrites any
		// earlier name for that code.
		if ((format & 0x80) != 0) {
			int supplements = data[p++] & 0xFF;
			for (int s = 0; s < supplements; s++, p += 3)
				builtinEncoding[data[p] & 0xFF] = stringOf(readUnsignedShort(data, p + 1));
		}
	}

	@Override
	public String[] getBuiltinEncoding() {
		// Null for CID-keyed fonts, and an array of nulls for the Expert encoding.
		return builtinEncoding;
	}

	@Override
	public void appendGlyphPath(char glyph, Path path) throws Exception {
		// Looks the glyph up by the character's glyph name and draws nothing when the name is
		// absent. That is always the case for CID-keyed fonts, whose name map stays empty. The
		// width is discarded unscaled.
		Integer gid = glyphsByName.get(FontEncoding.toGlyphName(glyph));
		if (gid != null)
			appendCharString(gid.intValue(), path);
	}

	@Override
	public float appendGlyph(int code, String name, Path path) {
		Integer gid;
		if (cidKeyed)
			gid = glyphsByCid.get(code);
		else {
			// A given name wins; without one, the built-in encoding names the code. If the given
			// name is unknown, the built-in name for the code is tried next.
			if (name == null && builtinEncoding != null)
				name = builtinEncoding[code & 0xFF];
			gid = name == null ? null : glyphsByName.get(name);
			if (gid == null && builtinEncoding != null && builtinEncoding[code & 0xFF] != null)
				gid = glyphsByName.get(builtinEncoding[code & 0xFF]);
		}
		// Glyph 0 (.notdef) is reported as missing, the same as an absent glyph.
		if (gid == null || gid.intValue() == 0)
			return -1;
		try {
			// The charstring's width is scaled like the outline. Any failure in the interpreter
			// reports the glyph as missing.
			return appendCharString(gid.intValue(), path) * scale;
		} catch (Exception e) {
			return -1;
		}
	}

	private int appendCharString(int gid, Path path) throws Exception {
		// fd selects this glyph's Private DICT data in glyphData. Without FDSelect it is 0.
		int fd = fdSelect == null ? 0 : fdSelect[gid];
		int offset = charStrings[gid];
		Path glyph = new Path();
		// The length is this glyph's span in charStrings. The outline is drawn into a fresh path,
		// so scaling touches only this glyph.
		int width = new CharStringInterpreter(data, charStrings[gid + 1] - offset, offset, 2, fd, glyphData, this)
				.interpretCharString(glyph, 2);
		if (scale != 1) {
			Matrix m = new Matrix();
			m.setScale(scale, scale);
			glyph.transform(m);
		}
		path.addPath(glyph);
		return width;
	}
}
