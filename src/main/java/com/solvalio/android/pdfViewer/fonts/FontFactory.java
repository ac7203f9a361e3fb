/*
 * Turns PDF font dictionaries into PdfFont objects and supplies the standard fonts by name.
 * loadFont reads the parts every font type shares, its name and ToUnicode map, and then dispatches
 * on /Subtype: Type0 goes to loadComposite, Type3 to loadType3, and anything else to loadSimple.
 * The simple and composite paths read the font descriptor for metrics and flags and try to open an
 * embedded program through readProgram. When no program can be read, they fall back to a standard
 * typeface through substitute. Standard fonts are built once per standard name in a synchronized
 * static map and handed out as resized copies carrying the caller's resource name.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Matrix;

import com.solvalio.android.common.PaintFactory;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdf.errors.RenderError;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfViewer.fonts.charstring.CffProgram;
import com.solvalio.android.pdfViewer.fonts.charstring.GlyphSource;
import com.solvalio.android.pdfViewer.fonts.charstring.TrueTypeProgram;
import com.solvalio.android.pdfViewer.fonts.charstring.Type1Program;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates fonts from font dictionaries, and the standard fonts by name.
 */
public class FontFactory {

	private static final float DEFAULT_SIZE = 12;
	/**
	 * Bit masks into the descriptor's /Flags entry as the PDF format numbers them: fixed pitch,
	 * serif, symbolic, italic and force bold.
	 */
	private static final int FLAG_FIXED_PITCH = 1;
	private static final int FLAG_SERIF = 2;
	private static final int FLAG_SYMBOLIC = 4;
	private static final int FLAG_ITALIC = 64;
	private static final int FLAG_FORCE_BOLD = 1 << 18;

	/**
	 * Group 1 captures the digits of a hex string, whitespace included; the other alternatives
	 * match the array brackets and bare words such as beginbfchar. Numbers and names are not
	 * tokens, so the entry counts before each section are skipped.
	 */
	private static final Pattern CMAP_TOKEN = Pattern.compile("<([0-9A-Fa-f\\s]*)>|\\[|\\]|[A-Za-z]+");

	/**
	 * One prototype per standard name, whatever size first created it; callers only ever receive
	 * derived copies, so the prototype never gets a resource name.
	 */
	private static final HashMap<String, PdfFont> standardFonts = new HashMap<String, PdfFont>();

	/**
	 * Helvetica, listed as Helv, as form fields use it.
	 */
	public static PdfFont defaultFont() {
		// Every call returns a new 12-point copy, so callers may change it without touching the
		// cached prototype.
		return standardFont("Helvetica", "Helv", DEFAULT_SIZE);
	}

	/**
	 * The standard font a name stands for, or null when it stands for none.
	 */
	public static PdfFont fontByName(String name, float size) {
		String standardName = StandardFontTF.standardName(name);
		return standardName == null ? null : standardFont(standardName, name, size);
	}

	/**
	 * The font of a font dictionary. Without one, the default font is given if substitute fonts
	 * are allowed (PDFErrorHandling), and otherwise this fails.
	 */
	public static PdfFont createFont(float size, PdfDictionary fontDictionary) throws PDFException {
		// A fresh ResourceContext and no page resources are passed, so a Type 3 font loaded this
		// way can only use the resources in its own dictionary.
		if (fontDictionary != null)
			return loadFont(fontDictionary, size, new ResourceContext(), null);
		if (!PDFErrorHandling.isUseSubstituteFont())
			throw new PDFException("No font given.");
		return defaultFont().deriveFont(size);
	}

	/**
	 * The default font, standing in for a font that cannot be found; the message is reported.
	 */
	public static FontInfo createMissingFont(float size, String message) {
		PDFErrorHandling.addError(new RenderError(message));
		return defaultFont().deriveFont(size);
	}

	/**
	 * Synchronized because the static map is shared by all threads.
	 */
	private static synchronized PdfFont standardFont(String standardName, String resourceName, float size) {
		PdfFont font = standardFonts.get(standardName);
		if (font == null) {
			font = new PdfFont();
			font.baseFont = standardName;
			font.size = size;
			font.typeface = StandardFontTF.getTypeface(standardName);
			// Symbol and ZapfDingbats use their own encodings; every other standard font uses
			// WinAnsiEncoding.
			boolean symbolic = standardName.equals("Symbol") || standardName.equals("ZapfDingbats");
			font.glyphNames = names(FontEncoding.getEncoding(symbolic ? standardName : "WinAnsiEncoding"));
			setStandardMetrics(font, standardName);
			standardFonts.put(standardName, font);
		}
		// The copy gets the requested size and resource name, for example "Helv" at 10 for
		// defaultFont called through createFont(10, null).
		PdfFont sized = font.deriveFont(size);
		sized.resourceName = resourceName;
		return sized;
	}

	/**
	 * Names not matched here keep PdfFont's initial ascent and descent.
	 */
	private static void setStandardMetrics(PdfFont font, String standardName) {
		if (standardName.startsWith("Times")) {
			font.ascent = 683;
			font.descent = -217;
		} else if (standardName.startsWith("Courier")) {
			font.ascent = 629;
			font.descent = -157;
		} else if (standardName.equals("Symbol")) {
			font.ascent = 1010;
			font.descent = -293;
		} else if (standardName.equals("ZapfDingbats")) {
			font.ascent = 820;
			font.descent = -143;
		}
	}

	private static String[] names(FontEncoding encoding) {
		// An unknown or absent encoding falls back to StandardEncoding, so the result always has
		// 256 entries.
		if (encoding == null)
			encoding = FontEncoding.getEncoding("StandardEncoding");
		String[] names = new String[256];
		for (int code = 0; code < 256; code++)
			names[code] = encoding.getName(code);
		return names;
	}

	/**
	 * Enters the glyph names of an encoding dictionary's /Differences into names, which is
	 * returned: a number sets the code of the names after it.
	 */
	private static String[] applyDifferences(PdfObject encoding, String[] names) throws PDFException {
		PdfObject differences = encoding instanceof PdfDictionary
				? ((PdfDictionary) encoding).getResolvedIgnoreCase("Differences") : null;
		if (differences instanceof PdfArray) {
			PdfArray array = (PdfArray) differences;
			// Codes count from 0 until the first number in the array sets them.
			int code = 0;
			for (int i = 0; i < array.size(); i++) {
				PdfObject entry = array.getObject(i);
				if (entry instanceof PdfName) {
					// Names whose code falls outside 0 to 255 are skipped, but the count still
					// moves on. For example, [32 /space /exclam 65 /A] sets 32, 33 and 65.
					if (code >= 0 && code < 256)
						names[code] = nameOf(entry);
					code++;
				} else {
					code = NumberParser.toInt(entry);
				}
			}
		}
		return names;
	}

	private static String nameOf(PdfObject object) {
		return object instanceof PdfName ? ((PdfName) object).getName() : null;
	}

	/**
	 * Reads a font dictionary of any type (Type1, MMType1, TrueType, Type3, Type0).
	 */
	static PdfFont loadFont(PdfDictionary dictionary, float size, ResourceContext rc, PageResources resources)
			throws PDFException {
		// The size given here is only the size of this first copy; FontCache and deriveFont make
		// the others.
		PdfFont font = new PdfFont();
		font.size = size;
		font.baseFont = nameOf(dictionary.getResolvedIgnoreCase("BaseFont"));
		// Read before the subtype branch, so every font type, Type 3 included, can map its codes
		// to text.
		PdfObject toUnicode = dictionary.getResolvedIgnoreCase("ToUnicode");
		if (toUnicode instanceof PDFStream)
			font.toUnicode = readToUnicode(((PDFStream) toUnicode).getDecodedData());

		// A missing or unknown subtype is treated as a simple font.
		String subtype = nameOf(dictionary.getResolvedIgnoreCase("Subtype"));
		if ("Type0".equals(subtype))
			loadComposite(font, dictionary);
		else if ("Type3".equals(subtype))
			loadType3(font, dictionary, rc, resources);
		else
			loadSimple(font, dictionary, subtype);
		return font;
	}

	private static int readDescriptor(PdfFont font, PdfDictionary descriptor) throws PDFException {
		if (descriptor == null)
			return 0;
		float ascent = NumberParser.toFloat(descriptor.getResolvedIgnoreCase("Ascent"));
		float descent = NumberParser.toFloat(descriptor.getResolvedIgnoreCase("Descent"));
		// An ascent that is not positive, or a descent that is not negative, is ignored, so the
		// font keeps its previous values for a zero or missing entry.
		if (ascent > 0)
			font.ascent = ascent;
		if (descent < 0)
			font.descent = descent;
		font.missingWidth = NumberParser.toFloat(descriptor.getResolvedIgnoreCase("MissingWidth"));
		// The flags drive the encoding choice in loadSimple and the family and style in
		// substitute; without a descriptor they are 0.
		return NumberParser.toInt(descriptor.getResolvedIgnoreCase("Flags"));
	}

	/**
	 * The embedded font program of a font descriptor, or null when there is none or it cannot be
	 * read.
	 */
	private static GlyphSource readProgram(PdfDictionary descriptor) throws PDFException {
		if (descriptor == null)
			return null;
		try {
			// FontFile, FontFile2 and FontFile3 are tried in this order, and the first stream
			// found wins.
			PdfObject file = descriptor.getResolvedIgnoreCase("FontFile");
			if (file instanceof PDFStream) {
				PDFStream stream = (PDFStream) file;
				// /Length1 gives the length of the clear-text part of the Type 1 program.
				return new Type1Program(stream.getDecodedData(), NumberParser.toInt(stream.getResolvedIgnoreCase("Length1")));
			}
			file = descriptor.getResolvedIgnoreCase("FontFile2");
			if (file instanceof PDFStream)
				return new TrueTypeProgram(((PDFStream) file).getDecodedData());
			file = descriptor.getResolvedIgnoreCase("FontFile3");
			if (file instanceof PDFStream) {
				byte[] data = ((PDFStream) file).getDecodedData();
				// An OpenType file tagged OTTO keeps its CFF outlines in a table, which
				// openTypeCff cuts out.
				if (data.length > 4 && new String(data, 0, 4, StandardCharsets.ISO_8859_1).equals("OTTO"))
					return new CffProgram(openTypeCff(data));
				// A TrueType file starts with the version bytes 0 and 1, so it is read as TrueType
				// even though it was found under FontFile3.
				if (data.length > 4 && data[0] == 0 && data[1] == 1)
					return new TrueTypeProgram(data);
				// Anything else under FontFile3 is taken as a bare CFF program.
				return new CffProgram(data);
			}
		} catch (Exception e) {
			// Any failure while parsing is reported and turns into null, which makes the caller
			// substitute a standard typeface.
			PDFErrorHandling.addError(e, "Error reading font program: ");
		}
		return null;
	}

	/**
	 * The CFF table of an OpenType font.
	 */
	private static byte[] openTypeCff(byte[] data) {
		// The table count is at offset 4, and each 16-byte table record after the 12-byte header
		// holds a tag, a checksum, an offset and a length. For example, the record of table 2
		// starts at 44, its offset is read at 52 and its length at 56.
		int tables = GlyphSource.readUnsignedShort(data, 4);
		for (int i = 0; i < tables; i++) {
			int entry = 12 + 16 * i;
			if (new String(data, entry, 4, StandardCharsets.ISO_8859_1).equals("CFF ")) {
				int offset = (int) GlyphSource.readInt(data, entry + 8);
				int length = (int) GlyphSource.readInt(data, entry + 12);
				byte[] cff = new byte[length];
				System.arraycopy(data, offset, cff, 0, length);
				return cff;
			}
		}
		// When no CFF table is found, the whole file is handed to CffProgram unchanged.
		return data;
	}

	/**
	 * A substitute standard font for a font that is not embedded: the standard font its name
	 * stands for, or one chosen by its descriptor flags.
	 */
	private static void substitute(PdfFont font, int flags) {
		String standardName = StandardFontTF.standardName(font.baseFont);
		if (standardName == null) {
			// The lower-cased name adds bold and italic when the flags do not give them.
			String name = font.baseFont == null ? "" : font.baseFont.toLowerCase();
			// Fixed pitch wins over serif. For example, flags 2 | 64 with the name "Foo-Bold" give
			// Times, bold and italic.
			String family = (flags & FLAG_FIXED_PITCH) != 0 ? "Courier" : (flags & FLAG_SERIF) != 0 ? "Times" : "Helvetica";
			standardName = StandardFontTF.styled(family, (flags & FLAG_FORCE_BOLD) != 0 || name.contains("bold"),
					(flags & FLAG_ITALIC) != 0 || name.contains("italic") || name.contains("oblique"));
		}
		font.typeface = StandardFontTF.getTypeface(standardName);
	}

	private static void loadSimple(PdfFont font, PdfDictionary dictionary, String subtype) throws PDFException {
		PdfObject descriptorObject = dictionary.getResolvedIgnoreCase("FontDescriptor");
		PdfDictionary descriptor = descriptorObject instanceof PdfDictionary ? (PdfDictionary) descriptorObject : null;
		// The descriptor is read first so that its ascent, descent and missing width are in place
		// before the encoding and widths are read.
		int flags = readDescriptor(font, descriptor);
		font.program = readProgram(descriptor);
		String standardName = StandardFontTF.standardName(font.baseFont);
		// Standard metrics apply only when there is no descriptor; otherwise the descriptor's
		// values stand.
		if (descriptor == null && standardName != null)
			setStandardMetrics(font, standardName);

		String[] names = null;
		// /Encoding may be a name or a dictionary; with a dictionary, its /BaseEncoding supplies
		// the name.
		PdfObject encoding = dictionary.getResolvedIgnoreCase("Encoding");
		PdfObject baseEncoding = encoding instanceof PdfDictionary
				? ((PdfDictionary) encoding).getResolvedIgnoreCase("BaseEncoding") : encoding;
		// The encodings are tried in order: a named encoding, the program's built-in encoding
		// (cloned so that Differences leave the program's array alone), the own encoding of Symbol
		// or ZapfDingbats, and StandardEncoding for non-symbolic or non-TrueType fonts. Only a
		// symbolic TrueType font with none of these keeps names null.
		if (baseEncoding instanceof PdfName)
			names = names(FontEncoding.getEncoding(nameOf(baseEncoding)));
		else if (font.program != null && font.program.getBuiltinEncoding() != null)
			names = font.program.getBuiltinEncoding().clone();
		else if ("Symbol".equals(standardName) || "ZapfDingbats".equals(standardName))
			names = names(FontEncoding.getEncoding(standardName));
		else if ((flags & FLAG_SYMBOLIC) == 0 || !"TrueType".equals(subtype))
			names = names(null);
		// Differences on a font with no base encoding start from an empty table, which then makes
		// names non-null.
		if (encoding instanceof PdfDictionary
				&& ((PdfDictionary) encoding).getResolvedIgnoreCase("Differences") instanceof PdfArray)
			names = applyDifferences(encoding, names != null ? names : new String[256]);
		font.glyphNames = names;
		// A TrueType program is told it is symbolic exactly when the font has no glyph names, so
		// that the codes select its glyphs directly.
		if (font.program instanceof TrueTypeProgram)
			((TrueTypeProgram) font.program).setSymbolic(names == null);

		PdfObject widths = dictionary.getResolvedIgnoreCase("Widths");
		if (widths instanceof PdfArray) {
			int first = NumberParser.toInt(dictionary.getResolvedIgnoreCase("FirstChar"));
			PdfArray array = (PdfArray) widths;
			font.widths = new float[256];
			// The value -1 marks codes outside the Widths array, so that width() falls back to the
			// glyph's own advance or /MissingWidth.
			Arrays.fill(font.widths, -1);
			// For example, FirstChar 32 with three widths fills codes 32 to 34; entries that would
			// land above 255 or below 0 are dropped.
			for (int i = 0; i < array.size() && first + i < 256; i++) {
				if (first + i >= 0)
					font.widths[first + i] = NumberParser.toFloat(array.getObject(i));
			}
		}
		// Substitution runs only after the encoding and widths are set, and it changes nothing but
		// the typeface.
		if (font.program == null)
			substitute(font, flags);
	}

	private static void loadComposite(PdfFont font, PdfDictionary dictionary) throws PDFException {
		// Codes become two bytes and are used directly as CIDs in the width lookups.
		font.kind = PdfFont.COMPOSITE;
		String encoding = nameOf(dictionary.getResolvedIgnoreCase("Encoding"));
		// Only a vertical CMap name such as Identity-V is recognised; other encoding names leave
		// horizontal writing.
		if (encoding != null && encoding.endsWith("-V"))
			font.writingMode = 1;
		PdfArray descendants = (PdfArray) dictionary.getResolvedIgnoreCase("DescendantFonts");
		// Only the first descendant font is read.
		PdfDictionary cidFont = (PdfDictionary) descendants.getObject(0);
		PdfObject descriptorObject = cidFont.getResolvedIgnoreCase("FontDescriptor");
		PdfDictionary descriptor = descriptorObject instanceof PdfDictionary ? (PdfDictionary) descriptorObject : null;
		int flags = readDescriptor(font, descriptor);

		// Without /DW the PdfFont keeps its initial default width.
		PdfObject dw = cidFont.getResolvedIgnoreCase("DW");
		if (dw != null)
			font.defaultWidth = NumberParser.toFloat(dw);
		PdfObject w = cidFont.getResolvedIgnoreCase("W");
		if (w instanceof PdfArray) {
			PdfArray array = (PdfArray) w;
			int i = 0;
			// The /W array mixes two forms, c [w1 w2 ...] and cfirst clast w. For example, [1 [500
			// 600] 10 20 300] gives 1 a width of 500, 2 a width of 600, and 10 to 20 a width of
			// 300 each.
			while (i + 1 < array.size()) {
				int first = NumberParser.toInt(array.getObject(i));
				PdfObject next = array.getObject(i + 1);
				if (next instanceof PdfArray) {
					PdfArray list = (PdfArray) next;
					for (int k = 0; k < list.size(); k++)
						font.cidWidths.put(first + k, NumberParser.toFloat(list.getObject(k)));
					i += 2;
				} else {
					// A range form missing its width at the end of the array stops the loop.
					if (i + 2 >= array.size())
						break;
					int last = NumberParser.toInt(next);
					float width = NumberParser.toFloat(array.getObject(i + 2));
					// At most 65536 CIDs are filled per range, which bounds the work on huge or
					// reversed ranges.
					for (int cid = first; cid <= last && cid - first < 65536; cid++)
						font.cidWidths.put(cid, width);
					i += 3;
				}
			}
		}

		font.program = readProgram(descriptor);
		if (font.program instanceof TrueTypeProgram) {
			int[] cidToGid = null;
			PdfObject map = cidFont.getResolvedIgnoreCase("CIDToGIDMap");
			// Only a stream gives a table; a name such as Identity, or no entry, passes null to
			// the program.
			if (map instanceof PDFStream) {
				byte[] data = ((PDFStream) map).getDecodedData();
				// Two bytes per CID, big-endian, so the CID is the index into the table; an odd
				// trailing byte is ignored.
				cidToGid = new int[data.length / 2];
				for (int cid = 0; cid < cidToGid.length; cid++)
					cidToGid[cid] = GlyphSource.readUnsignedShort(data, 2 * cid);
			}
			((TrueTypeProgram) font.program).setCidToGid(cidToGid);
		}
		if (font.program == null)
			substitute(font, flags);
	}

	private static void loadType3(PdfFont font, PdfDictionary dictionary, ResourceContext rc, PageResources resources)
			throws PDFException {
		font.kind = PdfFont.TYPE3;
		if (font.baseFont == null)
			font.baseFont = nameOf(dictionary.getResolvedIgnoreCase("Name"));
		// The font matrix maps glyph space to one em; drawString applies it after scaling by the
		// font size.
		float[] m = NumberParser.toFloatArray((PdfArray) dictionary.getResolvedIgnoreCase("FontMatrix"));
		font.fontMatrix = new Matrix();
		font.fontMatrix.setValues(PaintFactory.buildMatrix(m[0], m[1], m[2], m[3], m[4], m[5]));
		font.charProcs = (PdfDictionary) dictionary.getResolvedIgnoreCase("CharProcs");
		PdfObject ownResources = dictionary.getResolvedIgnoreCase("Resources");
		// When the font has its own /Resources, they are wrapped in a PageResources built on the
		// page resources; otherwise the page resources are used as they are.
		font.type3Resources = ownResources instanceof PdfDictionary
				? new PageResources(resources, (PdfDictionary) ownResources) : resources;
		font.type3Context = rc;

		// Type 3 glyph names come only from /Differences; a code without a name has no procedure
		// and draws nothing.
		font.glyphNames = applyDifferences(dictionary.getResolvedIgnoreCase("Encoding"), new String[256]);

		// Type 3 widths are in glyph space; they are kept in 1000 units per em.
		PdfObject widths = dictionary.getResolvedIgnoreCase("Widths");
		if (widths instanceof PdfArray) {
			int first = NumberParser.toInt(dictionary.getResolvedIgnoreCase("FirstChar"));
			PdfArray array = (PdfArray) widths;
			// Unlike simple fonts, the entries are not preset to -1, so codes outside Widths get
			// width 0.
			font.widths = new float[256];
			for (int i = 0; i < array.size() && first + i < 256; i++) {
				if (first + i >= 0)
					font.widths[first + i] = NumberParser.toFloat(array.getObject(i)) * m[0] * 1000;
			}
		}
	}

	/**
	 * The text of each code of a ToUnicode CMap (its bfchar and bfrange sections).
	 */
	static HashMap<Integer, String> readToUnicode(byte[] data) {
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		Matcher tokens = CMAP_TOKEN.matcher(new String(data, StandardCharsets.ISO_8859_1));
		String section = null;
		ArrayList<String> operands = new ArrayList<String>();
		boolean inArray = false;
		// Operands collect until a section can use them: a bfchar needs two, a bfrange three, or
		// two plus a bracketed list that is used when the list closes.
		while (tokens.find()) {
			String token = tokens.group();
			if (tokens.group(1) != null) {
				operands.add(tokens.group(1).replaceAll("\\s", ""));
				// Inside brackets the hex strings only collect, so a list of targets is handled as
				// one unit at the closing bracket.
				if (!inArray)
					section = consume(map, section, operands);
			} else if (token.equals("[")) {
				inArray = true;
			} else if (token.equals("]")) {
				inArray = false;
				section = consume(map, section, operands);
			} else if (token.equals("beginbfchar") || token.equals("beginbfrange")) {
				section = token;
				operands.clear();
			} else if (token.startsWith("end")) {
				section = null;
				operands.clear();
			}
		}
		return map;
	}

	private static String consume(HashMap<Integer, String> map, String section, ArrayList<String> operands) {
		// For example, <01> <0041> maps code 1 to "A".
		if ("beginbfchar".equals(section) && operands.size() == 2) {
			map.put(hexValue(operands.get(0)), utf16(operands.get(1)));
			operands.clear();
		} else if ("beginbfrange".equals(section) && operands.size() >= 3) {
			int low = hexValue(operands.get(0));
			int high = hexValue(operands.get(1));
			if (operands.size() == 3) {
				// The last char of the start text is incremented for each code. For example, <01>
				// <03> <0041> gives "A", "B" and "C" for codes 1, 2 and 3.
				String start = utf16(operands.get(2));
				// An empty target has no last char to increment, so the range is dropped.
				if (start.length() == 0) {
					operands.clear();
					return section;
				}
				for (int code = low; code <= high && code - low < 65536; code++) {
					char last = (char) (start.charAt(start.length() - 1) + (code - low));
					map.put(code, start.substring(0, start.length() - 1) + last);
				}
			} else {
				// The list form maps low, low+1, ... to the listed texts in turn; the high code is
				// not checked against the list length.
				for (int k = 2; k < operands.size(); k++)
					map.put(low + k - 2, utf16(operands.get(k)));
			}
			operands.clear();
		}
		return section;
	}

	private static int hexValue(String hex) {
		// An empty hex string counts as code 0; the value is parsed as a long and then narrowed to
		// int.
		return hex.length() == 0 ? 0 : (int) Long.parseLong(hex, 16);
	}

	private static String utf16(String hex) {
		StringBuilder text = new StringBuilder();
		// Every four hex digits give one UTF-16 unit, so "D83DDE00" gives a surrogate pair;
		// trailing digits that do not make a full group are ignored.
		for (int i = 0; i + 4 <= hex.length(); i += 4)
			text.append((char) Integer.parseInt(hex.substring(i, i + 4), 16));
		// A string of fewer than four digits is read as one char, so "41" gives "A".
		if (text.length() == 0 && hex.length() > 0)
			text.append((char) Integer.parseInt(hex, 16));
		return text.toString();
	}
}
