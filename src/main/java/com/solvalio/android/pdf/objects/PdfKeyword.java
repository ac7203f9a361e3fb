/*
 * Holds the token strings of PDF file syntax and of content-stream operators as constants, plus a
 * static table that maps each of them to itself. An instance wraps one token read from input: it
 * writes no bytes, gives no debug node, and compares with other keywords by exact token text.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.security.PDFDecryptor;
import com.solvalio.android.pdf.output.CountingOutputStream;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Tokens are compared case-sensitively throughout, which matters because many operators differ
 * only in case, such as "f" and "F" or "s" and "S".
 */
public class PdfKeyword extends PdfObject {

	/**
	 * "<<" and ">>" open and close a dictionary in PDF syntax.
	 */
	public static final String DICT_START = "<<"; //$NON-NLS-1$

	public static final String DICT_END = ">>"; //$NON-NLS-1$

	/**
	 * Brackets open and close an array.
	 */
	public static final String ARRAY_OPEN = "["; //$NON-NLS-1$

	public static final String ARRAY_CLOSE = "]"; //$NON-NLS-1$

	/**
	 * Braces enclose the code of a PostScript calculator function.
	 */
	public static final String BRACE_OPEN = "{"; //$NON-NLS-1$

	public static final String BRACE_CLOSE = "}"; //$NON-NLS-1$

	/**
	 * "obj" and "endobj" enclose an indirect object after its "number generation" header.
	 */
	public static final String OBJ_KEYWORD = "obj"; //$NON-NLS-1$

	public static final String ENDOBJ_KEYWORD = "endobj"; //$NON-NLS-1$

	/**
	 * Starts the cross-reference table of byte offsets.
	 */
	public static final String XREF_KEYWORD = "xref"; //$NON-NLS-1$

	/**
	 * Introduces the trailer dictionary that follows the cross-reference table.
	 */
	public static final String TRAILER_KEYWORD = "trailer"; //$NON-NLS-1$

	/**
	 * Followed by the byte offset of the last cross-reference section.
	 */
	public static final String STARTXREF_KEYWORD = "startxref"; //$NON-NLS-1$

	/**
	 * "stream" and "endstream" enclose the stored bytes of a stream object.
	 */
	public static final String STREAM_KEYWORD = "stream"; //$NON-NLS-1$

	public static final String ENDSTREAM_KEYWORD = "endstream"; //$NON-NLS-1$

	/**
	 * Ends an indirect reference, as in "12 0 R".
	 */
	public static final String REF_KEYWORD = "R"; //$NON-NLS-1$

	public static final String VENDOR_STRING = "verypdf.com"; //$NON-NLS-1$

	/**
	 * Marks the end of a PDF file.
	 */
	public static final String EOF_MARKER = "%%EOF"; //$NON-NLS-1$

	/**
	 * The word after "%" in the file header, as in "%PDF-".
	 */
	public static final String PDF_HEADER = "PDF"; //$NON-NLS-1$

	// XObject, marked content, compatibility and text object operators
	public static final String OP_INVOKE_XOBJ 		= "Do"; //$NON-NLS-1$
	/**
	 * Opens a marked-content sequence with a tag; BDC also takes a property list.
	 */
	public static final String OP_BEGIN_MARKED 		= "BMC"; //$NON-NLS-1$
	public static final String OP_BEGIN_MARKED_PROPS= "BDC"; //$NON-NLS-1$
	/**
	 * Closes the sequence opened by BMC or BDC.
	 */
	public static final String OP_END_MARKED 		= "EMC"; //$NON-NLS-1$
	/**
	 * MP marks a single point; DP adds a property list.
	 */
	public static final String OP_MARKED_POINT 		= "MP"; //$NON-NLS-1$
	public static final String OP_MARKED_POINT_PROPS= "DP"; //$NON-NLS-1$
	/**
	 * BX and EX enclose a section where unknown operators are ignored.
	 */
	public static final String OP_BEGIN_COMPAT 		= "BX"; //$NON-NLS-1$
	public static final String OP_END_COMPAT 		= "EX"; //$NON-NLS-1$
	/**
	 * BT and ET enclose a text object.
	 */
	public static final String OP_BEGIN_TEXT 		= "BT"; //$NON-NLS-1$
	public static final String OP_END_TEXT 			= "ET"; //$NON-NLS-1$

	// Path construction commands
	public static final String OP_MOVE_TO		= "m"; //$NON-NLS-1$
	/**
	 * Appends a straight segment to the current point.
	 */
	public static final String OP_LINE_TO		= "l"; //$NON-NLS-1$
	/**
	 * Appends a cubic curve with two control points; v reuses the current point as the first
	 * control point and y reuses the end point as the second.
	 */
	public static final String OP_CURVE_TO		= "c"; //$NON-NLS-1$
	public static final String OP_CURVE_V		= "v"; //$NON-NLS-1$
	public static final String OP_CURVE_Y		= "y"; //$NON-NLS-1$
	/**
	 * Appends a rectangle from x, y, width and height.
	 */
	public static final String OP_RECT			= "re"; //$NON-NLS-1$
	/**
	 * Closes the current subpath with a line back to its start.
	 */
	public static final String OP_CLOSE_PATH	= "h"; //$NON-NLS-1$

	// Clip commands
	public static final String OP_CLIP			= "W"; //$NON-NLS-1$
	/**
	 * Clips with the even-odd rule instead of the nonzero rule of W.
	 */
	public static final String OP_CLIP_EO		= "W*"; //$NON-NLS-1$

	// Path paint operations (path terminator operators)
	public static final String OP_STROKE					= "S"; //$NON-NLS-1$
	/**
	 * Closes the path, then strokes it.
	 */
	public static final String OP_CLOSE_STROKE				= "s"; //$NON-NLS-1$
	public static final String OP_FILL						= "f"; //$NON-NLS-1$
	/**
	 * An older spelling of f, filling with the nonzero rule.
	 */
	public static final String OP_FILL_OLD					= "F"; //$NON-NLS-1$
	/**
	 * Fills using the even-odd rule.
	 */
	public static final String OP_FILL_EO					= "f*"; //$NON-NLS-1$
	/**
	 * B fills then strokes; the lower-case b closes the path first, and the starred forms use the
	 * even-odd rule.
	 */
	public static final String OP_FILL_STROKE				= "B"; //$NON-NLS-1$
	public static final String OP_FILL_STROKE_EO			= "B*"; //$NON-NLS-1$
	public static final String OP_CLOSE_FILL_STROKE			= "b"; //$NON-NLS-1$
	public static final String OP_CLOSE_FILL_STROKE_EO		= "b*"; //$NON-NLS-1$
	/**
	 * Ends the path without painting it, so a preceding W or W* only sets the clip.
	 */
	public static final String OP_END_PATH					= "n"; //$NON-NLS-1$
	/**
	 * This and the next constant repeat the tokens "n" and "f".
	 */
	public static final String OP_END_PATH_ALT				= "n"; //$NON-NLS-1$
	public static final String OP_FILL_ALT					= "f"; //$NON-NLS-1$
	
	// Rendering
	public static final String OP_SHADING					= "sh"; //$NON-NLS-1$

	// Text representation operations
	public static final String OP_SHOW_TEXT					= "Tj"; //$NON-NLS-1$
	/**
	 * Moves to the start of the next line by an offset; TD also sets the leading to minus the
	 * vertical offset.
	 */
	public static final String OP_TEXT_MOVE					= "Td"; //$NON-NLS-1$
	public static final String OP_TEXT_MOVE_LEADING			= "TD"; //$NON-NLS-1$
	/**
	 * Sets the text matrix and the line matrix directly.
	 */
	public static final String OP_TEXT_MATRIX				= "Tm"; //$NON-NLS-1$
	/**
	 * Moves to the next line by the current leading.
	 */
	public static final String OP_NEXT_LINE					= "T*"; //$NON-NLS-1$
	/**
	 * Tc sets character spacing and Tw word spacing, both in unscaled text units.
	 */
	public static final String OP_CHAR_SPACING				= "Tc"; //$NON-NLS-1$
	public static final String OP_WORD_SPACING				= "Tw"; //$NON-NLS-1$
	/**
	 * Sets horizontal scaling as a percentage.
	 */
	public static final String OP_TEXT_SCALE				= "Tz"; //$NON-NLS-1$
	public static final String OP_TEXT_LEADING				= "TL"; //$NON-NLS-1$
	/**
	 * Selects a font resource and its size.
	 */
	public static final String OP_FONT						= "Tf"; //$NON-NLS-1$
	/**
	 * Sets the text rendering mode, such as fill, stroke or invisible.
	 */
	public static final String OP_TEXT_RENDER				= "Tr"; //$NON-NLS-1$
	public static final String OP_TEXT_RISE					= "Ts"; //$NON-NLS-1$
	/**
	 * Shows an array of strings with numeric position adjustments between them.
	 */
	public static final String OP_SHOW_TEXT_ARRAY			= "TJ"; //$NON-NLS-1$
	/**
	 * Moves to the next line and shows a string; the double-quote form also sets word and
	 * character spacing first.
	 */
	public static final String OP_NEXT_LINE_SHOW			= "\'"; //$NON-NLS-1$
	public static final String OP_NEXT_LINE_SPACED			= "\""; //$NON-NLS-1$

	// Inline images
	public static final String OP_BEGIN_INLINE_IMAGE		= "BI"; //$NON-NLS-1$
	/**
	 * Separates an inline image's parameters from its data; EI ends the data.
	 */
	public static final String OP_IMAGE_DATA				= "ID"; //$NON-NLS-1$
	public static final String OP_END_IMAGE					= "EI"; //$NON-NLS-1$
	
	// Graphics state ops
	public static final String OP_SAVE_STATE			= "q"; //$NON-NLS-1$
	/**
	 * Restores the graphics state saved by the matching q.
	 */
	public static final String OP_RESTORE_STATE			= "Q"; //$NON-NLS-1$
	/**
	 * Concatenates a matrix onto the current transformation matrix.
	 */
	public static final String OP_CONCAT_MATRIX			= "cm"; //$NON-NLS-1$
	public static final String OP_LINE_WIDTH			= "w"; //$NON-NLS-1$
	/**
	 * J sets the line cap style and j the line join style.
	 */
	public static final String OP_LINE_CAP				= "J"; //$NON-NLS-1$
	public static final String OP_LINE_JOIN				= "j"; //$NON-NLS-1$
	/**
	 * Sets the miter limit for miter joins.
	 */
	public static final String OP_MITER_LIMIT			= "M"; //$NON-NLS-1$
	/**
	 * Sets the dash array and phase.
	 */
	public static final String OP_DASH					= "d"; //$NON-NLS-1$
	/**
	 * Sets the rendering intent.
	 */
	public static final String OP_RENDER_INTENT			= "ri"; //$NON-NLS-1$
	/**
	 * Sets the flatness tolerance.
	 */
	public static final String OP_FLATNESS				= "i"; //$NON-NLS-1$
	
	/**
	 * Applies a graphics state parameter dictionary named in the resources.
	 */
	public static final String OP_GRAPHICS_STATE		= "gs"; //$NON-NLS-1$
	
	// Color
	public static final String OP_GRAY_FILL				= "g"; //$NON-NLS-1$
	/**
	 * Gray, RGB and CMYK operators come in pairs: lower case sets the fill color, upper case the
	 * stroke color.
	 */
	public static final String OP_STROKE_GRAY			= "G"; //$NON-NLS-1$
	public static final String OP_RGB_FILL				= "rg"; //$NON-NLS-1$
	public static final String OP_RGB_STROKE			= "RG"; //$NON-NLS-1$
	public static final String OP_CMYK_FILL				= "k"; //$NON-NLS-1$
	public static final String OP_CMYK_STROKE			= "K"; //$NON-NLS-1$
	/**
	 * SC and sc set color components in the current color space; the N forms also accept a pattern
	 * name.
	 */
	public static final String OP_SET_STROKE_COLOR		= "SC"; //$NON-NLS-1$
	public static final String OP_SET_COLOR				= "sc"; //$NON-NLS-1$
	public static final String OP_SET_STROKE_COLOR_N	= "SCN"; //$NON-NLS-1$
	public static final String OP_SET_COLOR_N			= "scn"; //$NON-NLS-1$
	/**
	 * Selects the stroke (CS) or fill (cs) color space.
	 */
	public static final String OP_STROKE_COLOR_SPACE	= "CS"; //$NON-NLS-1$
	public static final String OP_COLOR_SPACE			= "cs"; //$NON-NLS-1$

	// Type3 fonts
	public static final String OP_GLYPH_WIDTH			= "d0"; //$NON-NLS-1$
	/**
	 * Sets the width and bounding box of a Type 3 glyph; d0 sets the width only.
	 */
	public static final String OP_GLYPH_BBOX			= "d1"; //$NON-NLS-1$
	

	/**
	 * Each constant of the class is stored with itself as value; because Hashtable keys are
	 * unique, the repeated "n" and "f" each give one entry.
	 */
	private static final Hashtable KEYWORDS = new Hashtable();
	static {
		KEYWORDS.put(DICT_START, DICT_START);
		KEYWORDS.put(DICT_END, DICT_END);
		KEYWORDS.put(ARRAY_OPEN, ARRAY_OPEN);
		KEYWORDS.put(ARRAY_CLOSE, ARRAY_CLOSE);

		KEYWORDS.put(XREF_KEYWORD, XREF_KEYWORD);
		KEYWORDS.put(TRAILER_KEYWORD, TRAILER_KEYWORD);
		KEYWORDS.put(STARTXREF_KEYWORD, STARTXREF_KEYWORD);
		KEYWORDS.put(OBJ_KEYWORD, OBJ_KEYWORD);
		KEYWORDS.put(ENDOBJ_KEYWORD, ENDOBJ_KEYWORD);
		KEYWORDS.put(REF_KEYWORD, REF_KEYWORD);
		KEYWORDS.put(STREAM_KEYWORD, STREAM_KEYWORD);
		KEYWORDS.put(ENDSTREAM_KEYWORD, ENDSTREAM_KEYWORD);

		KEYWORDS.put(OP_STROKE, OP_STROKE);
		KEYWORDS.put(OP_CLOSE_STROKE, OP_CLOSE_STROKE);
		KEYWORDS.put(OP_FILL, OP_FILL);
		KEYWORDS.put(OP_FILL_OLD, OP_FILL_OLD);
		KEYWORDS.put(OP_FILL_EO, OP_FILL_EO);
		KEYWORDS.put(OP_FILL_STROKE_EO, OP_FILL_STROKE_EO);
		KEYWORDS.put(OP_CLOSE_FILL_STROKE_EO, OP_CLOSE_FILL_STROKE_EO);
		KEYWORDS.put(OP_FILL_STROKE, OP_FILL_STROKE);
		KEYWORDS.put(OP_CLOSE_FILL_STROKE, OP_CLOSE_FILL_STROKE);
		KEYWORDS.put(OP_END_PATH, OP_END_PATH);

		KEYWORDS.put(OP_SHADING, OP_SHADING);
		KEYWORDS.put(OP_RGB_FILL, OP_RGB_FILL);
		KEYWORDS.put(OP_RGB_STROKE, OP_RGB_STROKE);
		KEYWORDS.put(OP_GRAY_FILL, OP_GRAY_FILL);
		KEYWORDS.put(OP_STROKE_GRAY, OP_STROKE_GRAY);
		KEYWORDS.put(OP_CMYK_FILL, OP_CMYK_FILL);
		KEYWORDS.put(OP_CMYK_STROKE, OP_CMYK_STROKE);
		KEYWORDS.put(OP_SET_STROKE_COLOR, OP_SET_STROKE_COLOR);
		KEYWORDS.put(OP_SET_COLOR, OP_SET_COLOR);
		KEYWORDS.put(OP_SET_STROKE_COLOR_N, OP_SET_STROKE_COLOR_N);
		KEYWORDS.put(OP_SET_COLOR_N, OP_SET_COLOR_N);
		KEYWORDS.put(OP_STROKE_COLOR_SPACE, OP_STROKE_COLOR_SPACE);
		KEYWORDS.put(OP_COLOR_SPACE, OP_COLOR_SPACE);

		KEYWORDS.put(OP_BEGIN_TEXT, OP_BEGIN_TEXT);
		KEYWORDS.put(OP_END_TEXT, OP_END_TEXT);
		KEYWORDS.put(OP_TEXT_MOVE, OP_TEXT_MOVE);
		KEYWORDS.put(OP_TEXT_MOVE_LEADING, OP_TEXT_MOVE_LEADING);
		KEYWORDS.put(OP_TEXT_MATRIX, OP_TEXT_MATRIX);
		KEYWORDS.put(OP_NEXT_LINE, OP_NEXT_LINE);
		KEYWORDS.put(OP_CHAR_SPACING, OP_CHAR_SPACING);
		KEYWORDS.put(OP_WORD_SPACING, OP_WORD_SPACING);
		KEYWORDS.put(OP_TEXT_SCALE, OP_TEXT_SCALE);
		KEYWORDS.put(OP_TEXT_LEADING, OP_TEXT_LEADING);
		KEYWORDS.put(OP_FONT, OP_FONT);
		KEYWORDS.put(OP_TEXT_RENDER, OP_TEXT_RENDER);
		KEYWORDS.put(OP_TEXT_RISE, OP_TEXT_RISE);
		KEYWORDS.put(OP_SHOW_TEXT, OP_SHOW_TEXT);
		KEYWORDS.put(OP_NEXT_LINE_SHOW, OP_NEXT_LINE_SHOW);
		KEYWORDS.put(OP_NEXT_LINE_SPACED, OP_NEXT_LINE_SPACED);
		KEYWORDS.put(OP_SHOW_TEXT_ARRAY, OP_SHOW_TEXT_ARRAY);
		KEYWORDS.put(OP_GLYPH_WIDTH, OP_GLYPH_WIDTH);
		KEYWORDS.put(OP_GLYPH_BBOX, OP_GLYPH_BBOX);

		KEYWORDS.put(OP_SAVE_STATE, OP_SAVE_STATE);
		KEYWORDS.put(OP_RESTORE_STATE, OP_RESTORE_STATE);
		KEYWORDS.put(OP_CONCAT_MATRIX, OP_CONCAT_MATRIX);
		KEYWORDS.put(OP_LINE_WIDTH, OP_LINE_WIDTH);
		KEYWORDS.put(OP_LINE_CAP, OP_LINE_CAP);
		KEYWORDS.put(OP_LINE_JOIN, OP_LINE_JOIN);
		KEYWORDS.put(OP_MITER_LIMIT, OP_MITER_LIMIT);
		KEYWORDS.put(OP_DASH, OP_DASH);
		KEYWORDS.put(OP_RENDER_INTENT, OP_RENDER_INTENT);
		KEYWORDS.put(OP_FLATNESS, OP_FLATNESS);
		KEYWORDS.put(OP_GRAPHICS_STATE, OP_GRAPHICS_STATE);
		KEYWORDS.put(OP_INVOKE_XOBJ, OP_INVOKE_XOBJ);

		KEYWORDS.put(OP_MOVE_TO, OP_MOVE_TO);
		KEYWORDS.put(OP_LINE_TO, OP_LINE_TO);
		KEYWORDS.put(OP_CURVE_TO, OP_CURVE_TO);
		KEYWORDS.put(OP_CURVE_V, OP_CURVE_V);
		KEYWORDS.put(OP_CURVE_Y, OP_CURVE_Y);
		KEYWORDS.put(OP_RECT, OP_RECT);
		KEYWORDS.put(OP_CLOSE_PATH, OP_CLOSE_PATH);
		KEYWORDS.put(OP_CLIP, OP_CLIP);
		KEYWORDS.put(OP_CLIP_EO, OP_CLIP_EO);

		KEYWORDS.put(OP_BEGIN_COMPAT, OP_BEGIN_COMPAT);
		KEYWORDS.put(OP_END_COMPAT, OP_END_COMPAT);
		KEYWORDS.put(OP_BEGIN_MARKED, OP_BEGIN_MARKED);
		KEYWORDS.put(OP_BEGIN_MARKED_PROPS, OP_BEGIN_MARKED_PROPS);
		KEYWORDS.put(OP_END_MARKED, OP_END_MARKED);
		KEYWORDS.put(OP_MARKED_POINT, OP_MARKED_POINT);
		KEYWORDS.put(OP_MARKED_POINT_PROPS, OP_MARKED_POINT_PROPS);
		KEYWORDS.put(OP_BEGIN_INLINE_IMAGE, OP_BEGIN_INLINE_IMAGE);
		KEYWORDS.put(OP_END_IMAGE, OP_END_IMAGE);
		KEYWORDS.put(OP_IMAGE_DATA, OP_IMAGE_DATA);

		KEYWORDS.put(OP_FILL_ALT, OP_FILL_ALT);
		KEYWORDS.put(OP_END_PATH_ALT, OP_END_PATH_ALT);

		KEYWORDS.put(EOF_MARKER, EOF_MARKER);
		KEYWORDS.put(BRACE_OPEN, BRACE_OPEN);
		KEYWORDS.put(BRACE_CLOSE, BRACE_CLOSE);
		KEYWORDS.put(PDF_HEADER, PDF_HEADER);
		KEYWORDS.put(VENDOR_STRING, VENDOR_STRING);
	}

	/**
	 * Leaves token null for a subclass to set.
	 */
	protected PdfKeyword() {
	}

	@Override
	public DebugNode debugNode(String key) throws PDFException {
		// A null node means dictionaries leave keywords out of their debug tree.
		return null;
	}

	/**
	 * The token text exactly as read.
	 */
	protected String token;

	public PdfKeyword(String token) throws PDFException {
		this.token = token;
	}

	@Override
	public void writeTo(CountingOutputStream output, PDFDecryptor decryptor, int objectNum, int generation) throws IOException, PDFException {
		// Keywords produce no output
	}

	@Override
	public boolean sameAs(PdfObject other) {
		// Exact, case-sensitive comparison of the token text.
		if (other instanceof PdfKeyword) {
			return token.equals(((PdfKeyword) other).token);
		}
		return false;
	}

	@Override
	public boolean matchesName(String name) {
		// Exact comparison, unlike PdfName.matches, which goes through NumberParser.namesMatch.
		return name.equals(token);
	}

	@Override
	public String toString() {
		return token;
	}

	public String getToken() {
		return token;
	}

}
