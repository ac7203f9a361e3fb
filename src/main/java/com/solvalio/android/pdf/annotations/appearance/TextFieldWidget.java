package com.solvalio.android.pdf.annotations.appearance;

import android.os.AsyncTask;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.WidgetText;
import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdf.form.acroform.BaseFormField;
import com.solvalio.android.pdf.form.acroform.TextFormField;
import com.solvalio.android.pdf.objects.PDFNull;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.ChunkedBuffer;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.output.TransformResult;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;
import com.solvalio.android.pdfViewer.fonts.FontFactory;
import com.solvalio.android.pdfViewer.fonts.PdfFont;
import com.solvalio.android.pdfViewer.fonts.charset.ByteEncoder;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.android.pdfViewer.model.TextState;
import com.solvalio.android.common.PaintFactory;

import java.text.NumberFormat;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Builds the appearance stream for a text form field widget: single-line, comb and multi-line
 * layouts, plus font auto-sizing when the default appearance font size is 0.
 */
public class TextFieldWidget extends Annotation2 implements WidgetText {

	private int maxLength = 0;

	public static final double DEFAULT_PADDING = 2;
	private TextState measureContext = new TextState();
	private static String barcodeErrorMessage = "Error drawing barcode";

	/**
	 * Get the x ccordinate to align a line of text properly in the appearance
	 * stream
	 * 
	 * @param line
	 * @param font
	 * @param width
	 * @param alignment
	 * @return the x coordinate
	 */
	private double alignedX(String line, PdfFont font, double width, int alignment) {
		// Widths are measured on the display form of the line, so the result can differ from the
		// raw value's width.
		char[] chars = NumberParser.toDisplayText(line).toCharArray();

		double lineWidth = font.getStringWidth(chars, new TextState());

		// Alignment code 4 puts the text against the right edge less the padding, and 0 centres
		// it. Any other value is left-aligned.
		if( alignment == 4 ) {
			return width - lineWidth - getPadding();
		} else if( alignment == 0 ) {
			return (width - lineWidth) / 2;
		} else {
			double pad = getPadding();
			// When single-line text is wider than the inner area, it starts at twice the border
			// width instead of at the padding, leaving more room before the clip.
			if( width - 2 * pad < lineWidth && !isMultiLine() ) {
				return 2 * getBorderWidth();
			} else {
				return pad;
			}
		}
	}

	/**
	 * Get the width of the glyph corresponding to the Character
	 * 
	 * @param ch the character
	 * @return the character's width
	 */
	public double charWidth(char ch) {
		byte[] bytes = getFont().encode(Character.toString(ch), false);

		return getFont().getStringWidth(PdfString.toChars(bytes), measureContext);
	}

	/**
	 * Get the vertical offset used for positioning text within the text field
	 * 
	 * @param font
	 * @param height
	 * @return the y coord used by T* to start the first line
	 */
	private double verticalOffset(PdfFont font, double height) {
		// Only the vertical alignment at index 0 is consulted. A value of 3 puts the baseline at
		// the font descent, 1 hangs the first line from the top inset, and anything else centres
		// the text.
		int align = ((TextFormField) formField).getVerticalAlignment(0);

		if( align == 3 ) {
			return font.getDescent();
		} else if( align == 1 ) {
			return height - ((TextFormField) formField).getInset(2) - font.getAscent();
		} else {
			// Example: with height 20, ascent 8 and descent -2, the baseline y is (20 - 8 + -2) /
			// 2 = 5.
			return (height - font.getAscent() + font.getDescent()) / 2;
		}

	}

	@Override
	protected void generateAppearance(PdfDictionary dict, ResourceContext loader, PageResources resources,
			Destinations dest, float boxHeight) throws PDFException {
		// A missing or non-numeric MaxLen is whatever NumberParser.toInt yields. The comb layout
		// only applies when the field's own max length is above 0.
		maxLength = NumberParser.toInt(dict.getResolvedIgnoreCase("MaxLen"));
		if( resources != null )
			resources.getOrCreateResources(null, false);
	}

	/**
	 * Wrap a very long word on to the next line(s)
	 */
	private StringBuffer wrapWord(String str, Vector lines, double width, Vector breaksWhenWriting) {
		StringBuffer line = new StringBuffer();
		line.append(str.charAt(0));
		getFont().getStringWidth(line.toString().toCharArray(), measureContext);

		for( int i = 1; i < str.length(); i++ ) {
			line.append(str.charAt(i));

			double lineWidth = getFont().getStringWidth(line.toString().toCharArray(), measureContext);

			if( lineWidth > width && str.charAt(i) != ' ' ) {

				// Each break pushed here is a soft break (0). breaksWhenWriting must stay
				// index-aligned with lines.
				breaksWhenWriting.add(new Integer(0));
				lines.add(line.substring(0, line.length() - 1));
				line = new StringBuffer();
				line.append(str.charAt(i));
				getFont().getStringWidth(line.toString().toCharArray(), measureContext);
			}
		}

		if( line.length() > 0 )
			return line;
		else
			return new StringBuffer();

	}

	/**
	 * Wrap the given text to a block with the given width and return a vector
	 * where each element is a line of text
	 * 
	 * @param text
	 * @param width
	 * @return as Vector
	 */
	public Vector wrapText(String text, double width) {
		return wrapLines(text, width, new Vector());
	}

	/**
	 * Given text and the maximum width of the box width, return the text
	 * segment that goes in the box
	 */
	public Vector wrapLines(String text, double width, Vector breaksWhenWriting) {

		Vector lines = new Vector();

		if( text == null || !isMultiLine() ) {
			lines.add(text);
			return lines;
		}

		// The tokenizer is only used to detect text with no tokens at all, such as an empty
		// string. LineReader does the real splitting.
		StringTokenizer tokenizer = new StringTokenizer(text, " ,\r\n", true);
		// contains no tokens
		if( !tokenizer.hasMoreTokens() ) {
			lines.add(text);
			return lines;
		}

		LineReader lineReader = new LineReader(text);
		String str = lineReader.nextToken();

		if( str == null ) {
			lines.add(text);
			return lines;
		}

		StringBuffer line = new StringBuffer();

		while( str != null ) {
			StringBuilder sb1 = new StringBuilder(line.toString());
			sb1.append(str);
			char[] chars = sb1.toString().toCharArray();
			double lineWidth = getFont().getStringWidth(chars, measureContext);
			// Tokens are added greedily. A token that overflows a non-empty line starts a new
			// line, and a single token that is too wide for an empty line is split character by
			// character.
			if( lineWidth <= width ) {
				line.append(str);
			} else if( line.length() > 0 ) {
				breaksWhenWriting.add(new Integer(0));
				lines.add(line.toString());
				if( getFont().getStringWidth(str.toCharArray(), measureContext) > width ) {
					line = wrapWord(str, lines, width, breaksWhenWriting);
				} else {
					line = new StringBuffer(str);
				}
			} else {
				line = wrapWord(str, lines, width, breaksWhenWriting);
			}

			// A hard newline always closes the current line, even an empty one, so blank lines are
			// kept. The space is put back because LineReader drops it from the token.
			if( lineReader.getBreakChar() == '\n' ) {
				breaksWhenWriting.add(new Integer(1));
				lines.add(line.toString());
				line = new StringBuffer();
			} else if( lineReader.getBreakChar() == ' ' ) {
				line.append(' ');
			}

			str = lineReader.nextToken();
		}

		if( line.length() > 0 ) {
			char[] chars = line.toString().toCharArray();
			double lineWidth = getFont().getStringWidth(chars, measureContext);
			if( lineWidth <= width ) {
				breaksWhenWriting.add(new Integer(0));
				lines.add(line.toString());
			} else {
				line = wrapWord(line.toString(), lines, width, breaksWhenWriting);
				if( line.length() > 0 ) {
					breaksWhenWriting.add(new Integer(0));
					lines.add(line.toString());
				}
			}
		}

		return lines;
	}

	@Override
	protected void render(final ContentWriter appearanceEditor, final PdfStrokeStyle drawContext)
			throws PDFException {
		// The value is formatted off the UI thread. applyAppearance runs in onPostExecute on the
		// main thread, so the appearance is updated after render returns. A formatting failure
		// renders empty text.
		AsyncTask<Object, Void, String> task = new AsyncTask<Object, Void, String>() {
			@Override
			protected String doInBackground(Object... arg0) {
				String text = "";
				try {
					text = formatWithJavaScript(getTextField().getValue());
				} catch( Exception e ) {
					return "";
				}

				return text;
			}

			@Override
			protected void onPostExecute(String text) {
				try {
					applyAppearance(text);

				} catch( Exception e ) {
					e.printStackTrace();
				}
			}
		};

		task.execute();
	}

	/**
	 * Apply the properties of the widget to the given textOutputStream bounded
	 * by the given width and height
	 */
	private byte[] buildTextStream(String text, double width, double height) {

		ChunkedBuffer textOutputStream = new ChunkedBuffer(256);

		textOutputStream.write(ByteEncoder.toBytes("/Tx BMC q "));
		// The clip rectangle covers the whole field box, so text that overflows is cut off rather
		// than drawn outside the widget.
		textOutputStream.write(ByteEncoder.toBytes("0 0 " + width + " " + height + " re W n"));
		textOutputStream.write(ByteEncoder.toBytes("\nBT\n"));

		String daStr = getAppearanceString();
		if( daStr != null ) {
			textOutputStream.write(ByteEncoder.toBytes(daStr));
		} else {

			String fontCommand = "/" + formField.getDescriptor().getFontName() + " "
					+ formField.getDescriptor().getFontSize() + " Tf";
			textOutputStream.write(ByteEncoder.toBytes(fontCommand));
		}

		// This second Tf comes after the DA string, so it overrides that font size with the size
		// of the current font, for example one chosen by autoSizeFont.
		String fontCommand = "/" + ((BaseFormField) getField()).getDescriptor().getFontName() + " "
				+ getFont().getSize() + " Tf";
		textOutputStream.write(ByteEncoder.toBytes("\n" + fontCommand));

		// skipped for empty contents
		if( !NumberParser.isEmpty((Object) text) ) {

			PdfFont font = getFont();

			// When the font cannot render, a substitute font is created, with the global
			// substitute flag turned on only briefly. The flag is always restored in the finally
			// block, and if creation fails the original font is kept.
			if( PdfFont.isUnsupported(font.getName()) || font.getTypeface() == null ) {
				// switch to a font we DO support
				boolean oldEL = PDFErrorHandling.isUseSubstituteFont();
				PDFErrorHandling.setUseSubstituteFont(true);
				try {
					font = FontFactory.createFont(font.getSize(), null);
					fontCommand = "/" + font.getName() + " " + font.getSize() + " Tf";
					textOutputStream.write(ByteEncoder.toBytes("\n" + fontCommand));
				} catch( PDFException exc ) {
					// just use original font at this point
				} finally {
					PDFErrorHandling.setUseSubstituteFont(oldEL);
				}
			}

			if( !isMultiLine() ) {
				double tX = alignedX(text, font, width, getHorzTextAlign());
				double tY = verticalOffset(font, height);

				NumberFormat format = DECIMAL_FORMAT;

				if( isCombFormat() ) {

					// Comb text starts at x 0. Each character is then centred in its own cell of
					// width getCombCellWidth(), and the next Td moves by blockWidth - charTX so
					// the origin lands at the start of the next cell.
					String alignCommand = format.format(0) + " " + format.format(tY) + " Td";
					textOutputStream.write(ByteEncoder.toBytes("\n" + alignCommand));
					double blockWidth = getCombCellWidth();

					byte[] chars;

					// The loop runs over the characters of text and encodes each one separately,
					// so a character may take one or more bytes.
					for( int i = 0; i < text.length(); i++ ) {

						/*
						 * Get the width of the character and then align it
						 * center to middle
						 */
						String charStr = text.substring(i, i + 1);
						chars = font.encode(charStr, false);
						double charTX = alignedX(charStr, getFont(), blockWidth, 0);
						String charStrTXTD = format.format(charTX) + " " + format.format(0) + " Td";
						textOutputStream.write(ByteEncoder.toBytes("\n" + charStrTXTD));
						String braces = "\n" + "(";
						textOutputStream.write(ByteEncoder.toBytes(braces));

						for( int j = 0; j < chars.length; j++ ) {
							if( PdfString.needsEscape(chars[j]) ) {
								byte escape = (byte) '\\';
								textOutputStream.write(escape);
							}

							textOutputStream.write(chars[j]);
						}

						braces = ") Tj";
						textOutputStream.write(ByteEncoder.toBytes(braces));

						// move on to the start of the next cell
						alignCommand = format.format(blockWidth - charTX) + " " + format.format(0) + " Td";
						textOutputStream.write(ByteEncoder.toBytes("\n" + alignCommand));

					}
				} else {

					String alignCommand = format.format(tX) + " " + format.format(tY) + " Td";
					textOutputStream.write(ByteEncoder.toBytes("\n" + alignCommand));

					textOutputStream.write(ByteEncoder.toBytes("\n("));

					byte[] chars = font.encode(text, false);
					byte[] escaped = PdfString.escape(chars, false, false);
					textOutputStream.write(escaped);

					textOutputStream.write(ByteEncoder.toBytes(") Tj"));
				}

			} else {
				byte[] arr = buildMultiLineStream(text, font, width, height);
				textOutputStream.write(arr);
			}
		}
		textOutputStream.write(ByteEncoder.toBytes("\nET \nQ EMC\n"));
		return textOutputStream.toByteArray();
	}

	/**
	 * Apply the properties of the widget to the given appearanceE bounded by
	 * the given width and height assuming that multiline for the widget is true
	 * 
	 * @param text
	 * @param font
	 * @param width
	 * @param height
	 * @return stream (as byte[])
	 */
	private byte[] buildMultiLineStream(String text, PdfFont font, double width, double height) {
		ChunkedBuffer textOutputStream = new ChunkedBuffer(256);
		// Lines are wrapped to the field width minus padding on both sides. Each line still gets
		// its own x from alignedX.
		Vector lines = wrapText(text, width - getPadding() * 2);
		double lineHeight = ((TextFormField) formField).getLineSpacing(font.getLineHeight());
		double borderWidth = ((TextFormField) formField).getInset(2);

		if( lines != null && lines.size() > 0 ) {
			String line = (String) lines.get(0);

			double currX = alignedX(line, font, width, getHorzTextAlign());

			// The first baseline is one line height below the top inset. The TL set next makes
			// each ' operator step down by lineHeight.
			String currentLine = new StringBuilder("\n ").append(DECIMAL_FORMAT.format(currX)).append(" ").append(DECIMAL_FORMAT.format(height - borderWidth - lineHeight)).append(" Td").toString();
			textOutputStream.write(ByteEncoder.toBytes(currentLine));
			textOutputStream.write(ByteEncoder.toBytes("\n " + lineHeight + " TL"));

			textOutputStream.write(ByteEncoder.toBytes("\n("));

			byte[] chars = font.encode(line, false);
			byte[] escaped = PdfString.escape(chars, false, false);
			textOutputStream.write(escaped);
			textOutputStream.write(ByteEncoder.toBytes(") Tj"));

			for( int i = 1; i < lines.size(); i++ ) {
				line = (String) lines.get(i);

				double nextX = alignedX(line, font, width, getHorzTextAlign());

				// Td is relative, so only the x difference from the previous line is applied. The
				// vertical step comes from ' using TL.
				currentLine = new StringBuilder("\n ").append(DECIMAL_FORMAT.format(nextX - currX)).append(" 0.0 Td").toString();
				textOutputStream.write(ByteEncoder.toBytes(currentLine));
				currX = nextX;

				textOutputStream.write(ByteEncoder.toBytes("\n("));

				chars = font.encode(line, false);
				escaped = PdfString.escape(chars, false, false);
				textOutputStream.write(escaped);
				textOutputStream.write(ByteEncoder.toBytes(") '"));
			}
		}
		return textOutputStream.toByteArray();
	}

	/**
	 * Converts the given string to an array of character codes using the given
	 * font
	 * 
	 * @param string
	 * @param font
	 * @return character codes
	 */
	private char[] toCharCodes(String string, PdfFont font) {
		if( string == null || string.length() == 0 )
			return new char[] {};

		byte[] arr = font.encode(string, true);
		// When encoding fails, null is returned rather than an empty array.
		return arr != null ? PdfString.toChars(arr) : null;
	}

	public TextFieldWidget(float height, BaseFormField field) {
		super(height, field);
	}

	/**
	 * Set the given value as the appearance stream of this annotation, removing
	 * any previous stream
	 * 
	 * @param value
	 * @throws PDFException
	 */
	private void applyAppearance(String value) throws PDFException {
		PdfDictionary annotDict = dictionary;
		PdfDictionary pageResources = ((BaseFormField) getField()).getForm().getResourceDict();

		if( annotDict != null ) {
			PdfObject currentStream = null;
			// AP is replaced by a fresh dictionary before the new stream is built. Any other
			// existing appearance entries, such as D, are dropped.
			PdfDictionary appDict = (PdfDictionary) annotDict.getResolvedIgnoreCase("AP");
			if( appDict != null ) {
				currentStream = appDict.getResolvedIgnoreCase("N");
			}

			// replace entire AP dictionary
			PdfDictionary aps = new PdfDictionary();
			annotDict.put("AP", aps);

			TransformResult matrixInfo = NumberParser.getRotatedBounds(getRotationAngle(), getRectangle());
			// With no usable old N stream, a new stream is built from scratch: the BBox is taken
			// from the rotated size, with a Matrix only when rotated, and the resources are the
			// form's default resources or a single Type1 font entry.
			if( currentStream == null || currentStream instanceof PDFNull ) {
				// no old appearance stream available. Just create one.
				PDFStream apStream = new PDFStream();

				// set up the BBox.
				PdfArray bbox = new PdfArray();
				bbox.add(new PdfNumber(0));
				bbox.add(new PdfNumber(0));
				bbox.add(new PdfNumber(Math.abs(matrixInfo.size.x)));
				bbox.add(new PdfNumber(Math.abs(matrixInfo.size.y)));
				apStream.put("BBox", bbox);

				// set up the Matrix.
				if( getRotationAngle() != 0 ) {
					PdfArray matrix = new PdfArray();
					PaintFactory.matrixToArray(matrix, matrixInfo.matrix);
					apStream.put("Matrix", matrix);
				}

				// set up the Resources
				PdfObject res;
				if( pageResources != null )
					res = pageResources.copy();
				else {
					// without form resources, create a font resource for the
					// field's font

					PdfDictionary fontDict = new PdfDictionary();
					fontDict.put("Type", new PdfName("Font"));
					fontDict.put("Subtype", new PdfName("Type1"));
					fontDict.put("Name", new PdfName(((BaseFormField) getField()).getDescriptor().getFontName()));
					fontDict.put("BaseFont", new PdfName(getFont().getName()));
					fontDict.put("Encoding", new PdfName("WinAnsiEncoding"));
					PdfDictionary fonts = new PdfDictionary();
					fonts.put(((BaseFormField) getField()).getDescriptor().getFontName(), fontDict);

					PdfDictionary res1 = new PdfDictionary();
					res1.put("Font", fonts);
					res = res1;
				}
				apStream.put("Resources", res);

				// Draw the text.

				byte[] c;

				c = buildTextStream(value, Math.abs(matrixInfo.size.x), Math.abs(matrixInfo.size.y));
				apStream.setData(c);

				aps.putReference("N", apStream);
			} else if( currentStream instanceof PDFStream ) {
				// we have an old stream. If possible we'll re-use it, removing the
				// old
				// text properties.
				PDFStream oldStream = (PDFStream) currentStream;
				byte[] oldContent = oldStream.getData();

				PDFStream newStream = new PDFStream();

				// copy over the resources
				mergeResources(newStream, pageResources);

				// copy over the BBox.
				PdfObject oldBBox = oldStream.getResolvedIgnoreCase("BBox");
				PdfObject newBBox;
				if( oldBBox instanceof PdfArray ) {
					newBBox = ((PdfArray) oldBBox).copy();
				} else {
					// if no previous BBox is given, set up one.
					PdfArray bbox = new PdfArray();
					bbox.add(new PdfNumber(0));
					bbox.add(new PdfNumber(0));
					bbox.add(new PdfNumber(Math.abs(matrixInfo.size.x)));
					bbox.add(new PdfNumber(Math.abs(matrixInfo.size.y)));
					newBBox = bbox;
				}
				newStream.put("BBox", newBBox);

				// copy over the Matrix.
				PdfObject oldMatrix = oldStream.getResolvedIgnoreCase("Matrix");
				PdfObject newMatrix;
				if( oldMatrix instanceof PdfArray ) {
					newMatrix = ((PdfArray) oldMatrix).copy();
					newStream.put("Matrix", newMatrix);
				} else if( getRotationAngle() != 0 ) {
					PdfArray matrix = new PdfArray();
					PaintFactory.matrixToArray(matrix, matrixInfo.matrix);
					newMatrix = matrix;
					newStream.put("Matrix", newMatrix);
				}

				// replace the old text section, if any, so that the text is not
				// drawn twice
				String content = new String(oldContent);
				// The old stream is reused by keeping everything before the first "/Tx" and after
				// the last "EMC", and putting the new text block in between. Old content with no
				// "/Tx" marker keeps everything, and the text is appended after it.
				int idx = content.indexOf("/Tx");
				int emc = content.lastIndexOf("EMC");

				ChunkedBuffer buf = new ChunkedBuffer(512);
				if( idx < 0 ) {
					buf.write(oldContent);
					buf.write((byte) ' ');

					byte[] c;

					c = buildTextStream(value, Math.abs(matrixInfo.size.x), Math.abs(matrixInfo.size.y));
					buf.write(c);
				} else {
					buf.write(ByteEncoder.toBytes(content.substring(0, idx)));

					byte[] c = buildTextStream(value, Math.abs(matrixInfo.size.x), Math.abs(matrixInfo.size.y));
					buf.write(c);

					if( emc != -1 )
						buf.write(ByteEncoder.toBytes(content.substring(emc + 3, content.length())));
				}

				// finalize the content of the stream.
				newStream.setData(buf.toByteArray());

				// FormType is only set when it is missing.
				if( newStream.getResolvedIgnoreCase("FormType") == null )
					newStream.put("FormType", new PdfInteger(1));

				aps.putReference("N", newStream);
			}
		}

		/*
		 * Clear the cached drawing of this annotation's appearance
		 */
		drawingPicture = null;
		drawingAppearance = null;
		fireDocumentChanged();
	}

	@Override
	public boolean doNotScroll() {
		return ((TextFormField) formField).isDoNotScroll();
	}

	@Override
	public void fieldValueChanged() throws PDFException {
		// A font size of 0 in the default appearance means auto size. The font is recomputed
		// before the base class handles the change.
		if( ((BaseFormField) getField()).getDescriptor().getFontSize() == 0 ) {
			autoSizeFont();
		}

		super.fieldValueChanged();
	}

	@Override
	public int getMaxLength() {
		return maxLength;
	}

	@Override
	public boolean isCombFormat() {
		return getTextField().isComb() && getTextField().getMaxLength() > 0 && !getTextField().isMultiLine();
	}

	@Override
	public boolean isMultiLine() {
		return ((TextFormField) formField).isMultiLine();
	}

	@Override
	public boolean isPassword() {
		return (getTextField()).isPasswordField();
	}

	@Override
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public double stringWidth(String string) {
		// Convert string to char codes then to PdfStrings, to measure it
		// correctly.
		byte[] arr = getFont().encode(string, false);
		return getFont().getStringWidth(PdfString.toChars(arr), measureContext);
	}

	public TextFormField getTextField() {
		return (TextFormField) formField;
	}

	public double getCombCellWidth() {
		if( !isCombFormat() )
			return 0;

		// Example: a rectangle 100 wide with MaxLen 10 gives cells 10 wide.
		return getRectangle().width() / getTextField().getMaxLength();
	}

	public double getLineHeight() {
		return getFont().getLineHeight();
	}

	/**
	 * Sets the font size so that the field's value fits within the field.
	 */
	public void autoSizeFont() {
		double availableXSpace = getRectangle().width();
		double availableYSpace = getRectangle().height();

		// For rotations of 90 or 270 the width and height are swapped, so the fit is measured
		// along the text direction.
		if( getRotationAngle() % 180 != 0 ) {
			availableXSpace = getRectangle().height();
			availableYSpace = getRectangle().width();
		}

		// The target size is 62% of the height, capped at 12 for multi-line fields and 42 for
		// single-line ones. Example: a height of 20 gives 12.4.
		float targetFontSize = (float) (.62 * availableYSpace);

		targetFontSize = Math.min(isMultiLine() ? 12 : 42, targetFontSize);

		String value = getTextField().getValue();
		if( value == null ) {
			return;
		}
		
		PdfFont newFont;

		if( !getTextField().isMultiLine() ) {
			PdfFont f = getFont();
			
			// scale the font so the value fills the available width, between
			// 4 and the target size
			float fontSizeCandidate = (float) ((availableXSpace - getPadding() * 2) / f.getStringWidth(value.toCharArray(), measureContext));
			
			fontSizeCandidate *= f.getSize();
			fontSizeCandidate = Math.min(targetFontSize, Math.max(4, fontSizeCandidate));
			
			newFont = f.deriveFont(fontSizeCandidate);
		} else {
			Vector lines = wrapText(value, availableXSpace - getPadding() * 2);
			double totalLineHeight = 0;
			int numLines = lines.size();
			if( value.endsWith("\n") ) {
				numLines++;
			}

			PdfFont f = getFont();
			totalLineHeight = (getTextField().getInset(2) * 2) + (f.getLineHeight() * numLines) + (f.getDescent());

			// A multi-line font grows in steps of 0.1 while the text still fits and then backs off
			// one step. When it overflows it shrinks down to a minimum of 4. The shrink path has
			// already set the font, so it returns early.
			if( totalLineHeight < availableYSpace ) {
				if( !(f.getSize() < targetFontSize) ) {
					return;
				}
				// increase the font size to increase totalLineHeight
				while( totalLineHeight < availableYSpace && f.getSize() <= targetFontSize ) {
					f = f.deriveFont(Math.min(targetFontSize + 0.1f, f.getSize() + 0.1f));
					setFont(f);
					lines = wrapText(value, availableXSpace - getPadding() * 2);
					numLines = lines.size();
					if( value.endsWith("\n") ) {
						numLines++;
					}
					totalLineHeight = (getTextField().getInset(2) * 2) + (f.getLineHeight() * numLines) + (f.getDescent());
				}
				f = f.deriveFont(f.getSize() - 0.1f);
			} else {
				if( totalLineHeight > availableYSpace ) {
					// decrease the font size to reduce totalLineHeight until we fit
					// the
					// available space, or until the font size reaches the minimum
					// value
					while( totalLineHeight > availableYSpace && f.getSize() > 4 ) {
						f = f.deriveFont(Math.max(4, f.getSize() - 0.1f));
						setFont(f);
						lines = wrapText(value, availableXSpace - getPadding() * 2);
						numLines = lines.size();
						if( value.endsWith("\n") ) {
							numLines++;
						}
						totalLineHeight = (getTextField().getInset(2) * 2) + (f.getLineHeight() * numLines) + (f.getDescent());
					}
				}
				return;
			}
			
			newFont = f;
		}				

		setFont(newFont);
	}

	public double getPadding() {
		// border width plus a minimum padding of 2
		double min = getBorderWidth() + 2;
		return ((TextFormField) formField).getPadding(min);
	}

	/**
	 * Read tokens from a text string.
	 */
	private static class LineReader {
		private String text;
		private int position;
		private char lastBreakChar;

		/**
		 * Creates a new reader from the given string.
		 */
		public LineReader(String text) {
			this.text = text;
		}

		/**
		 * Returns the character ending the token
		 * 
		 * @return the break character
		 */
		public char getBreakChar() {
			return lastBreakChar;
		}

		/**
		 * Gets the next token. Tokens end at spaces, commas and line breaks;
		 * a comma stays part of the token, spaces and line breaks do not.
		 */
		public String nextToken() {
			// Returns null when the text is used up. lastBreakChar keeps its previous value when
			// the text ends without a break character, and "\r\n" or a lone "\r" both count as
			// '\n'.
			if( position >= text.length() ) {
				return null;
			}

			StringBuffer token = new StringBuffer();
			while( position < text.length() ) {
				char c = text.charAt(position++);
				if( c == '\r' ) {
					if( position < text.length() && text.charAt(position) == '\n' ) {
						position++;
					}
					lastBreakChar = '\n';
					break;
				} else if( c == '\n' || c == ' ' ) {
					lastBreakChar = c;
					break;
				}
				token.append(c);
				if( c == ',' ) {
					lastBreakChar = c;
					break;
				}
			}
			return token.toString();
		}
	}

}
