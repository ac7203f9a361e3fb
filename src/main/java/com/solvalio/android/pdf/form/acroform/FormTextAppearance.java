/*
 * Parses a form field's default appearance string (DA) into the font, font size and colors used to
 * draw its text. The constructor takes DA from the field dictionary or a fallback string, strips
 * Td positioning, then calls parseDefaultAppearance. That method tokenizes the string with
 * ObjectParser, keeps operands on a stack and hands Tf and color operators to their handlers.
 * Color operators overwrite textColor or borderColor and a stroke or fill color space, and record
 * their own text in contentStream. The font name is then resolved against the page resources,
 * falling back to the factory default font.
 */
package com.solvalio.android.pdf.form.acroform;

import android.graphics.Color;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.ContentProcessor;
import com.solvalio.android.pdf.content.ObjectParser;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfEndOfStream;
import com.solvalio.android.pdf.objects.PdfKeyword;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.output.PeekableInput;
import com.solvalio.android.pdfViewer.colorspace.CmykColorSpace;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;
import com.solvalio.android.pdfViewer.colorspace.RgbColorSpace;
import com.solvalio.android.pdfViewer.fonts.FontFactory;
import com.solvalio.android.pdfViewer.fonts.PdfFont;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

import java.io.ByteArrayInputStream;
import java.util.Stack;

public class FormTextAppearance {

	private String defaultAppearance;
	private PdfFont font;
	private float fontSize;
	/**
	 * ARGB ints from the Android Color class. Lowercase color operators write textColor and
	 * uppercase ones write borderColor; both stay black until an operator or setter changes them.
	 */
	private int textColor, borderColor;
	/**
	 * Becomes true only through setTextColor, which the lowercase color operators call, so it
	 * tells whether a text color was given rather than left at the black default.
	 */
	private boolean colorSet;
	private String fontName;
	/**
	 * Holds the operands and operator of the most recent color operator as text; each color
	 * operator replaces it, so earlier ones are not kept.
	 */
	private String contentStream;
	/**
	 * Lowercase operators (rg, k, g, cs) store their space in strokeColor and uppercase ones in
	 * fillColor, while sc/scn read strokeColor and SC/SCN read fillColor, so a cs followed by sc
	 * converts components in the space cs just chose.
	 */
	private ColorSpace strokeColor;
	private ColorSpace fillColor;

	public FormTextAppearance() {
		fontSize = 0f;
		textColor = Color.BLACK;
		borderColor = Color.BLACK;
		colorSet = false;
		contentStream = "";
		strokeColor = RgbColorSpace.getInstance();
		fillColor = RgbColorSpace.getInstance();
	}

	public static FormTextAppearance create(String defaultAppearance, Object resources, ResourceContext resourceContext) {
		return null;
	}

	public PdfFont getFont() {
		return font;
	}

	public FormTextAppearance(PdfDictionary acroForm, PageResources resources,
			ResourceContext ctx, String secondaryDefaults) throws PDFException {
		this();

		// Looked up case-insensitively; without a DA entry the caller's secondaryDefaults is used,
		// and if that is null parsing only assigns the default font.
		PdfString pstr = (PdfString) acroForm.getResolvedIgnoreCase("DA");
		if (pstr != null) {
			defaultAppearance = pstr.getText();
		} else {
			defaultAppearance = secondaryDefaults;
		}

		// Stripping happens before parsing so Td and its two operands never reach the operand
		// stack.
		defaultAppearance = removeTextPositioning(defaultAppearance);

		parseDefaultAppearance(resources, ctx);
	}

	public ColorSpace getStrokeColor() {
		return strokeColor;
	}

	public void setTextColor(int cr) {
		colorSet = true;
		textColor = cr;
	}

	// remove text positioning from given appearance
	private String removeTextPositioning(String defaultAppearance) {
		if (defaultAppearance != null) {
			// make sure to remove text positioning
			int tdInd = defaultAppearance.indexOf("Td");
			// kept across iterations
			int end = 0;
			while (tdInd >= 0) {
				// Each pass cuts from the second-to-last space before Td through the character
				// after Td. For "0 0 Td /Helv 12 Tf 0 g": Td is at 4, the last space in "0 0" is
				// at 1, no space precedes that so end is 0, and the text from index 7 remains,
				// "/Helv 12 Tf 0 g".
				String sub = defaultAppearance.substring(0, tdInd - 1);
				int ind = sub.lastIndexOf(" ");
				if (ind >= 0) {
					end = Math.max(0, defaultAppearance.substring(0, ind).lastIndexOf(" "));
				}

				String st = defaultAppearance.substring(0, end) + defaultAppearance.substring(Math.min(tdInd + 3, defaultAppearance.length()));
				defaultAppearance = st;
				// Searching again from the start removes several Td operators, one per pass.
				tdInd = defaultAppearance.indexOf("Td");
			}
		}

		return defaultAppearance;
	}

	public void setFillColor(ColorSpace fillColor) {
		this.fillColor = fillColor;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public void setBorderColor(int cr) {
		borderColor = cr;
	}

	private void applyColorOperator(PdfKeyword op, Stack s, PageResources pres, ResourceContext ctx) throws PDFException {
		// Operands are appended from the bottom of the stack up, so contentStream keeps their
		// written order, e.g. "1 0 0 rg".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.size(); i++) {
			sb.append(s.get(i) + " ");
		}

		contentStream = sb.toString() + op.getToken();

		int color;
		if (op.matchesName("rg") || op.matchesName("RG")) {
			// Operands pop in reverse, so r holds the last written component (blue) and b the
			// first (red); Color.rgb(b, g, r) restores the order. For "1 0.5 0 rg": r=0, g=127,
			// b=255, giving rgb(255, 127, 0). Each value is clamped to 0..1 before scaling.
			int r = (int) (255 * Math.max(0, Math.min(1, NumberParser.toFloat(s.pop()))));
			int g = (int) (255 * Math.max(0, Math.min(1, NumberParser.toFloat(s.pop()))));
			int b = (int) (255 * Math.max(0, Math.min(1, NumberParser.toFloat(s.pop()))));
			color = Color.rgb(b, g, r);

			if (op.matchesName("rg")) {
				setTextColor(color);
				setStrokeColor(RgbColorSpace.getInstance());
			} else {
				setBorderColor(color);
				setFillColor(RgbColorSpace.getInstance());
			}
		} else if (op.matchesName("k") || op.matchesName("K")) {
			// CMYK operands are likewise popped last to first, then turned into an RGB int by the
			// CMYK color space.
			float k = NumberParser.toFloat(s.pop());
			float y = NumberParser.toFloat(s.pop());
			float m = NumberParser.toFloat(s.pop());
			float c = NumberParser.toFloat(s.pop());

			color = CmykColorSpace.getInstance().toRgb(new float[] { c, m, y, k });

			if (op.matchesName("k")) {
				setTextColor(color);
				setStrokeColor(CmykColorSpace.getInstance());
			} else {
				setBorderColor(color);
				setFillColor(CmykColorSpace.getInstance());
			}
		} else if (op.matchesName("g") || op.matchesName("G")) {
			float gr = NumberParser.toFloat(s.pop());
			color = Color.rgb((int) (255 * gr), (int) (255 * gr), (int) (255 * gr));

			if (op.matchesName("g")) {
				setTextColor(color);
				setStrokeColor(GrayColorSpace.getInstance());
			} else {
				setBorderColor(color);
				setFillColor(GrayColorSpace.getInstance());
			}
		} else if (op.matchesName("sc") || op.matchesName("SC") || op.matchesName("scn") || op.matchesName("SCN")) {
			ColorSpace cs = op.matchesName("sc") || op.matchesName("scn") ? getStrokeColor() : getFillColor();

			// A trailing name on scn/SCN is a pattern: it is removed and the color becomes black.
			// Every remaining stack entry is read as a component in written order, and the stack
			// is then emptied.
			PdfName pat = (op.matchesName("scn") || op.matchesName("SCN")) && s.peek() instanceof PdfName ? (PdfName) s.pop() : null;
			float[] comps = new float[s.size()];

			for (int i = 0; i < s.size(); i++) {
				comps[i] = NumberParser.toFloat(s.elementAt(i));
			}

			s.clear();
			color = pat != null ? Color.BLACK : cs.toRgb(comps);

			if (op.matchesName("sc") || op.matchesName("scn")) {
				setTextColor(color);
			} else {
				setBorderColor(color);
			}
		} else if (op.matchesName("CS") || op.matchesName("cs")) {
			PdfObject pobj = (PdfObject) s.pop();
			// The operand, usually a name, is resolved through the context's color spaces together
			// with the page resources.
			ColorSpace cs = ctx.getColorSpaces().getColorSpace(pobj, pres, ctx);
			if (op.matchesName("CS")) {
				setFillColor(cs);
			} else {
				setStrokeColor(cs);
			}
		} else {
			// A token listed in ContentProcessor.colorOperators but not handled above stops
			// parsing with a PDFException.
			throw new PDFException("Unsupported color operation: " + op);
		}
	}

	public void setStrokeColor(ColorSpace strokeColor) {
		this.strokeColor = strokeColor;
	}

	public void parseDefaultAppearance(PageResources pres, ResourceContext ctx) throws PDFException {
		PdfFont pfont = null;
		String fName = null;
		if (defaultAppearance != null) {
			// The string is encoded with the platform default charset and read token by token
			// until PdfEndOfStream.
			PeekableInput pin = new PeekableInput(new ByteArrayInputStream(defaultAppearance.getBytes()));
			PdfObject pobj = ObjectParser.parseObject(pin);
			Stack s = new Stack();

			// For "/Helv 12 Tf 0 g": /Helv and 12 are pushed, Tf pops 12 as the size and Helv as
			// the name, 0 is pushed, and g makes the text black in the gray space.
			while (!(pobj instanceof PdfEndOfStream)) {
				if (pobj.matchesName("Tf")) {
					// Probably font stuff here
					float sz = ((PdfObject) s.pop()).floatValue();
					setFontSize(sz);
					// The font name may be a name or a string; if neither is on top, fName keeps
					// its earlier value.
					if (s.peek() instanceof PdfName) {
						fName = ((PdfName) s.pop()).getName();
					} else if (s.peek() instanceof PdfString) {
						fName = ((PdfString) s.pop()).toString();
					}

					setFontName(fName);
				} else  if (pobj instanceof PdfKeyword && ContentProcessor.colorOperators.contains(((PdfKeyword) pobj).getToken())) {
					applyColorOperator((PdfKeyword) pobj, s, pres, ctx);
				} else {
					// Any token that is neither Tf nor a color operator, keywords included, stays
					// on the stack as a possible operand.
					s.push(pobj);
				}

				pobj = ObjectParser.parseObject(pin);
			}
		}

		pfont = FontFactory.defaultFont();
		if (fName != null) {
			PdfDictionary fontDict = null;
			if (pres != null) {
				fontDict = pres.findFont(fName);
			}
			if (fontDict != null) {
				try {
					// The font is loaded at the parsed size. If loading throws, the default font
					// is used and the old name is replaced in the DA text by its resource name;
					// replaceAll treats fName as a regular expression.
					pfont = ctx.getFonts().getFont(fontDict, getFontSize(), ctx, pres, Color.BLACK);
				} catch (Throwable e) {
					// No big deal, we'll just swap the font, but we still need to indicate the error
					pfont = FontFactory.defaultFont();
					defaultAppearance = defaultAppearance.replaceAll(fName, pfont.getResourceName());
					setFontName(pfont.getResourceName());
					DebugFlags.report(e);
				}
			} else {
				// No font by that name in the resources
				pfont = FontFactory.fontByName(fName, getFontSize());
				if (pfont == null) {
					pfont = FontFactory.defaultFont();
					defaultAppearance = defaultAppearance.replaceAll(fName, pfont.getResourceName());
					setFontName(pfont.getResourceName());
				}
			}
		} else {
			// With no Tf in the DA, the font name becomes the default font's resource name instead
			// of staying null.
			setFontName(pfont.getResourceName());
		}

		// The font is set last, after any rewrite of the DA, so font, fontName and
		// defaultAppearance describe the same font.
		setFont(pfont);
	}

	public void setFont(PdfFont pf) {
		font = pf;
	}

	public int getTextColor() {
		return textColor;
	}

	public ColorSpace getFillColor() {
		return fillColor;
	}

	public String getFontName() {
		return fontName;
	}

	public boolean isColorSet() {
		return colorSet;
	}

	public float getFontSize() {
		return fontSize;
	}

	public String getDefaultAppearance() {
		return defaultAppearance;
	}

	public byte[] toBytes() {
		return null;
	}

	public int getBorderColor() {
		return borderColor;
	}

	public String getContentStream() {
		return contentStream;
	}
}
