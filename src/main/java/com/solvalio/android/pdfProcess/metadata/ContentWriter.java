/*
 * Builds a PDF page content stream in memory by appending operator text to a ChunkedBuffer as
 * drawing, text and XObject calls arrive. Each coordinate method reads the vertical translation
 * from the shared matrix and writes y as that translation minus y, turning a top-down y into PDF's
 * bottom-up space. The constructor opens a q, and getContent and writeCompressed append the
 * closing Q, so every output is balanced. The paint last written is tracked in currentPaint, and
 * paintStack mirrors q/Q nesting, so applyPaint emits only changed state and restoreState brings
 * the tracked paint back. On writeTo the buffer is deflated and stored as FlateDecode data.
 */
package com.solvalio.android.pdfProcess.metadata;

import android.graphics.Color;
import android.graphics.Matrix;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDataSource;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfResolvable;
import com.solvalio.android.pdf.output.ChunkedBuffer;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.output.StringEncoder;
import com.solvalio.android.pdf.security.PDFDecryptor;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPaint.Composite;
import com.solvalio.android.pdfProcess.PDFPaint.Style;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.zip.DeflaterOutputStream;

public class ContentWriter extends PDFStream {
	public static final String CM_OP = " cm";
	public static final String TM_OP = " Tm";

	/**
	 * Byte values for the separator and the line end written after operators by writeOp and
	 * writeNumber.
	 */
	private static final byte SPACE = 32;
	public static final byte NEWLINE = 10;
	private static final byte[] SAVE_OP = "q\n".getBytes();
	private static final byte[] RESTORE_OP = "Q\n".getBytes();

	/**
	 * Coordinate methods read only its vertical translation; drawXObjectWithMatrix and showText
	 * concatenate the whole matrix.
	 */
	private Matrix matrix;
	private ChunkedBuffer buffer;
	private PDFPage page;
	/**
	 * Null until the first applyPaint, which then writes every paint setting in full.
	 */
	private PDFPaint currentPaint;
	/**
	 * Holds one entry per saveState, including the constructor's; a restoreState with the stack
	 * empty makes Stack.pop throw EmptyStackException.
	 */
	private Stack<PDFPaint> paintStack;

	public ContentWriter(Matrix matrix, PDFPage page) {
		super();
		this.matrix = matrix;
		this.page = page;
		buffer = new ChunkedBuffer(512);
		currentPaint = null;
		paintStack = new Stack<PDFPaint>();
		// Opens the outer q that the Q appended by getContent and writeCompressed closes, and
		// pushes the initial null paint.
		saveState();
	}

	@Override
	public DebugNode debugNode(String name) throws PDFException {
		// With no data source yet, the buffer is compressed first so the debug node reflects the
		// current content.
		if (dataSource == null) {
			try {
				writeCompressed();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return super.debugNode(name);
	}

	/**
	 * Components become 0..1 floats; for example, opaque red gives "1.0 0.0 0.0".
	 */
	private String colorToString(int c) {
		String r = String.valueOf(Color.red(c) / 255F);
		String g = String.valueOf(Color.green(c) / 255F);
		String b = String.valueOf(Color.blue(c) / 255F);
		return r + " " + g + " " + b;
	}
	
	private void setColor(int c){
		setFillColor(c);
		setStrokeColor(c);
	}

	/**
	 * Used only by copy; it skips buffer and stack setup, which copy then fills in.
	 */
	private ContentWriter(PdfDictionary dict, PdfDataSource ds) {
		super(dict, ds);
	}

	private void setLineWidth(float width) {
		writeNumber(width, true);
		writeOp("w", NEWLINE);
	}

	public void writeByte(int b) {
		buffer.appendByte((byte) b);
		markDirty();
	}

	// writes the value with at most two decimal places
	public void writeNumber(float value, boolean append) {
		if (value < 0) {
			writeString("-");
			value = -value;
		}
		// Example: 2.25 gives whole 2 and decimal 25, written as "2.25"; 2.0625 gives decimal 6,
		// padded to "2.06"; 2.996 rounds to decimal 100 and is written as "3".
		long whole = (long) value;
		long decimal = Math.round((value - whole) * 100);
		String str;
		if (decimal == 100) {
			str = Long.toString(whole + 1);
		} else {
			writeString(Long.toString(whole));
			writeString(".");
			if (decimal < 10) {
				writeString("0");
			}
			str = Long.toString(decimal);
		}
		writeString(str);
		if (append) {
			buffer.appendByte(SPACE);
		}
		markDirty();
	}

	public void moveTo(float x, float y) {
		float[] vals = new float[9];
		matrix.getValues(vals);

		// y coordinates are flipped against the matrix's vertical translation
		float translateY = vals[5];

		writeNumber(x, true);
		writeNumber(translateY - y, true);
		writeOp("m", SPACE);
	}

	public void lineTo(float x, float y) {
		float[] vals = new float[9];
		matrix.getValues(vals);

		float translateY = vals[5];

		writeNumber(x, true);
		writeNumber(translateY - y, true);
		writeOp("l", SPACE);

	}

	/**
	 * The flipped y uses y + height because the PDF rectangle starts at its lower corner:
	 * translation 792, y 100, height 50 gives 642. The W operator only marks the clip, which takes
	 * effect with the next path-painting operator.
	 */
	public void clipRect(float x, float y, float width, float height) {
		float[] vals = new float[9];
		matrix.getValues(vals);

		float translateY = vals[5];

		writeNumber(x, true);
		writeNumber(translateY - (y + height), true);
		writeNumber(width, true);
		writeNumber(height, true);
		writeOp("re", SPACE);
		writeOp("W", NEWLINE);
	}

	public void writeBytes(byte[] arr) {
		buffer.appendBytes(arr);
		markDirty();
	}

	public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
		float[] vals = new float[9];
		matrix.getValues(vals);

		float translateY = vals[5];

		writeNumber(x1, true);
		writeNumber(translateY - y1, true);
		writeNumber(x2, true);
		writeNumber(translateY - y2, true);
		writeNumber(x3, true);
		writeNumber(translateY - y3, true);

		writeOp("c", SPACE);
	}

	/**
	 * Always strokes with S, whatever the paint's style.
	 */
	public void drawLine(PDFPaint paint, float x1, float y1, float x2, float y2) {
		float[] vals = new float[9];
		matrix.getValues(vals);
		float translateY = vals[5];

		applyPaint(paint);

		writeNumber(x1, true);
		writeNumber(translateY - y1, true);
		writeOp("m", SPACE);

		writeNumber(x2, true);
		writeNumber(translateY - y2, true);
		writeOp("l", SPACE);

		writeOp("S", NEWLINE);
	}

	/**
	 * paintPath picks the painting operator from the applied paint's style; any other style leaves
	 * the path unpainted.
	 */
	public void fillRect(PDFPaint paint, float x, float y, float width, float height) {
		float[] vals = new float[9];
		matrix.getValues(vals);
		float translateY = vals[5];
		applyPaint(paint);

		writeNumber(x, true);
		writeNumber(translateY - (y + height), true);
		writeNumber(width, true);
		writeNumber(height, true);
		writeOp("re", SPACE);
		paintPath();
	}

	/**
	 * The caller passes the translation, such as a getTranslateY result, instead of this method
	 * reading the matrix.
	 */
	public void fillRectAt(float translateY, PDFPaint paint, float x, float y, float width, float height) {
		applyPaint(paint);

		writeNumber(x, true);
		writeNumber(translateY - (y + height), true);
		writeNumber(width, true);
		writeNumber(height, true);
		writeOp("re", SPACE);
		paintPath();
	}

	public void fillCurve(PDFPaint paint, float x, float y, float ctlx1, float ctly1, float ctlx2, float ctly2, float x2, float y2) {
		float[] vals = new float[9];
		matrix.getValues(vals);
		float translateY = vals[5];
		applyPaint(paint);

		writeNumber(x, true);
		writeNumber(translateY - y, true);
		writeOp("m", SPACE);

		writeNumber(ctlx1, true);
		writeNumber(translateY - ctly1, true);
		writeNumber(ctlx2, true);
		writeNumber(translateY - ctly2, true);
		writeNumber(x2, true);
		writeNumber(translateY - y2, true);
		writeOp("c", SPACE);
		paintPath();
	}

	/**
	 * The cm and paint changes are wrapped in q/Q, so they end at the Do, and restoreState puts
	 * back the tracked paint.
	 */
	public void drawXObject(XObject object, PDFPaint paint, Matrix m) {
		saveState();

		if (paint != null) {
			applyPaint(paint);
		}

		writeMatrixOp(m, CM_OP);
		writeString("/" + object.name + " Do\n");

		restoreState();
	}

	public void drawXObjectWithMatrix(XObject object, PDFPaint paint, Matrix m) {
		saveState();

		if (paint != null) {
			applyPaint(paint);
		}

		// preConcat makes m apply before the writer's own matrix.
		Matrix m2 = new Matrix(matrix);
		m2.preConcat(m);
		writeMatrixOp(m2, CM_OP);
		writeString("/" + object.name + " Do\n");

		restoreState();
	}

	public float getTranslateY() {
		float[] vals = new float[9];
		matrix.getValues(vals);
		return vals[5];
	}

	public void paintShape(PDFPaint paint) {
		applyPaint(paint);
		paintPath();
	}

	private void writeOp(String op, byte with) {
		buffer.appendBytes(op.getBytes());
		buffer.appendByte(with);
		markDirty();
	}

	/**
	 * Writes Android's matrix values in PDF's a b c d e f order: scale X, skew Y, skew X, scale Y,
	 * translate X, translate Y.
	 */
	private void writeMatrixOp(Matrix m, String op) {
		float[] vals = new float[9];
		m.getValues(vals);

		writeNumber(vals[Matrix.MSCALE_X], true);
		writeString(" ");
		writeNumber(vals[Matrix.MSKEW_Y], true);
		writeString(" ");
		writeNumber(vals[Matrix.MSKEW_X], true);
		writeString(" ");
		writeNumber(vals[Matrix.MSCALE_Y], true);
		writeString(" ");
		writeNumber(vals[Matrix.MTRANS_X], true);
		writeString(" ");
		writeNumber(vals[Matrix.MTRANS_Y], false);
		writeString(" ");
		writeString(op + "\n");
	}

	public void writeMatrix(Matrix m) {
		float[] vals = new float[9];
		m.getValues(vals);

		writeNumber(vals[Matrix.MSCALE_X], true);
		writeString(" ");
		writeNumber(vals[Matrix.MSKEW_Y], true);
		writeString(" ");
		writeNumber(vals[Matrix.MSKEW_X], true);
		writeString(" ");
		writeNumber(vals[Matrix.MSCALE_Y], true);
		writeString(" ");
		writeNumber(vals[Matrix.MTRANS_X], true);
		writeString(" ");
		writeNumber(vals[Matrix.MTRANS_Y], false);
		writeString(" ");
		writeOp("cm", NEWLINE);
	}

	/**
	 * The text matrix is written as given, whereas showText first concatenates it with the
	 * writer's matrix.
	 */
	public void showTextAbsolute(String text, int color, Matrix textMatrix, String fontName, float size) throws PDFException {
		saveState();
		// setColor writes rg and RG without updating currentPaint; the surrounding restoreState
		// keeps the tracked paint consistent.
		setColor(color);
		writeString("BT\n");
		writeMatrixOp(textMatrix, TM_OP);

		writeString("/" + fontName + " " + String.valueOf(size) + " Tf\n");
		// ZapfDingbats and Symbol use StringEncoder mode 1; every other font uses mode 0 followed
		// by WinAnsiEncoding bytes.
		if ("ZapfDingbats".equalsIgnoreCase(fontName) || "Symbol".equalsIgnoreCase(fontName)) {
			writeString(StringEncoder.encode(text, 1));
		} else {
			String win = StringEncoder.encode(text, 0);
			writeBytes(FontEncoding.getEncoding("WinAnsiEncoding").encode(win, false));
		}
		writeString(" Tj\n");
		writeString("ET\n");
		restoreState();
	}

	public void showText(String text, int color, Matrix textMatrix, String fontName, float size) throws PDFException {
		saveState();
		setColor(color);
		writeString("BT\n");
		Matrix m2 = new Matrix(matrix);
		m2.preConcat(textMatrix);
		writeMatrixOp(m2, TM_OP);

		writeString("/" + fontName + " " + String.valueOf(size) + " Tf\n");
		if ("ZapfDingbats".equalsIgnoreCase(fontName) || "Symbol".equalsIgnoreCase(fontName)) {
			writeString(StringEncoder.encode(text, 1));
		} else {
			String win = StringEncoder.encode(text, 0);
			writeBytes(FontEncoding.getEncoding("WinAnsiEncoding").encode(win, false));
		}
		writeString(" Tj\n");
		writeString("ET\n");
		restoreState();
	}

	public void saveState() {
		writeBytes(SAVE_OP);
		paintStack.add(currentPaint);
	}

	public PDFPage getPage() {
		return page;
	}

	public void restoreState() {
		buffer.appendBytes(RESTORE_OP);
		currentPaint = paintStack.pop();
		markDirty();
	}

	/**
	 * "Q q" closes the current save level and opens a new one at the same depth, so paintStack is
	 * left as it is.
	 */
	public void reset() {
		writeString("Q q\n");
		PDFPaint defaultPaint = new PDFPaint();
		applyPaint(defaultPaint);
	}

	// writes only the state that differs from the current paint
	private void applyPaint(PDFPaint paint) {
		// A null paint leaves both the stream and currentPaint unchanged.
		if (paint == null) {
			return;
		}
		
		if (currentPaint != null) {
			if (currentPaint.getFillColor() != paint.getFillColor()) {
				setFillColor(paint.getFillColor());
			}
			if (currentPaint.getStrokeColor() != paint.getStrokeColor()) {
				setStrokeColor(paint.getStrokeColor());
			}
			if (currentPaint.getStrokeWidth() != paint.getStrokeWidth()) {
				setLineWidth(paint.getStrokeWidth());
			}

			// Patterns are compared by reference, so the same array is never rewritten; "[] 0 d"
			// restores a solid line.
			if (currentPaint.getDashPattern() != paint.getDashPattern()) {
				if (paint.getDashPattern() != null) {
					setDash(paint.getDashPattern(), paint.getDashPhase());
				} else {
					writeString("[] 0 d\n");
				}
			}

			Composite comp1 = currentPaint.getComposite();
			Composite comp2 = paint.getComposite();
			int strokeAlpha1 = Color.alpha(currentPaint.getStrokeColor());
			int strokeAlpha2 = Color.alpha(paint.getStrokeColor());
			int fillAlpha1 = Color.alpha(currentPaint.getFillColor());
			int fillAlpha2 = Color.alpha(paint.getFillColor());
			// True when exactly one composite is null, or when both are set and differ.
			boolean setBlendMode = !(comp1 == null && comp2 == null) && ((comp1 == null && comp2 != null) || (comp1 != null && comp2 == null) || !comp1.equals(comp2));

			// rg and RG carry no alpha, so any alpha or blend change needs an ExtGState from the
			// page; for example, fill alpha 128 is passed as about 0.50.
			if (strokeAlpha1 != strokeAlpha2 || fillAlpha1 != fillAlpha2 || setBlendMode) {
				try {
					String blendMode = null;
					if (comp2 != null && comp2.equals(Composite.MULTIPLY)) {
						blendMode = "Multiply";
					}
					String graphicsName = page.useExtGState(strokeAlpha2 / 255F, fillAlpha2 / 255F, blendMode);
					writeString("/");
					writeString(graphicsName);
					writeString(" gs\n");
				} catch (PDFException e) {
					// Only the message is kept, so callers do not have to declare PDFException.
					throw new RuntimeException(e.getMessage());
				}
			}
		} else {
			// With nothing written yet, colours and width are always emitted, and the ExtGState
			// only when a composite is set or an alpha is below 255.
			setFillColor(paint.getFillColor());
			setStrokeColor(paint.getStrokeColor());
			setLineWidth(paint.getStrokeWidth());

			if (paint.getDashPattern() != null) {
				setDash(paint.getDashPattern(), paint.getDashPhase());
			}

			Composite comp = paint.getComposite();
			int strokeAlpha = Color.alpha(paint.getStrokeColor());
			int fillAlpha = Color.alpha(paint.getFillColor());
			if (comp != null || strokeAlpha != 255 || fillAlpha != 255) {
				try {
					String blendMode = null;
					if (comp != null && comp.equals(Composite.MULTIPLY)) {
						blendMode = "Multiply";
					}
					String graphicsName = page.useExtGState(strokeAlpha / 255F, fillAlpha / 255F, blendMode);
					writeString("/");
					writeString(graphicsName);
					writeString(" gs\n");
				} catch (PDFException e) {
					throw new RuntimeException(e.getMessage());
				}
			}

		}
		// Stores a new PDFPaint built from paint instead of the caller's object, which the caller
		// may later change.
		currentPaint = new PDFPaint(paint);
	}

	private void setFillColor(int c) {
		buffer.appendBytes((colorToString(c) + " rg\n").getBytes());
		markDirty();
	}

	private void setStrokeColor(int c) {
		buffer.appendBytes((colorToString(c) + " RG\n").getBytes());
		markDirty();
	}

	private void setDash(float[] dash, float phase) {
		PdfArray.writeFloatArray(this, dash);
		writeNumber(phase, true);
		writeOp("d", NEWLINE);
	}

	private void paintPath() {
		String op = null;
		// Reads currentPaint, so an applyPaint with a non-null paint must come first; with
		// currentPaint null this throws NullPointerException.
		if (currentPaint.getStyle() == Style.STROKE) {
			op = "S";
		} else if (currentPaint.getStyle() == Style.FILL) {
			op = "f";
		} else if (currentPaint.getStyle() == Style.FILLANDSTROKE) {
			op = "B";
		} else {
			return;
		}

		writeOp(op, NEWLINE);
	}

	@Override
	public byte[] getContent() throws PDFException {
		// Appends the Q that balances the constructor's q.
		return buffer.concat(RESTORE_OP);
	}

	@Override
	public void setContent(byte[] data) throws PDFException {
		// Replaces the buffer wholesale, while paintStack and currentPaint keep their state.
		buffer = new ChunkedBuffer(data);
		markDirty();
	}

	@Override
	public InputStream getInputStream() throws PDFException {
		// Reads the buffer from its start without the closing Q that getContent adds.
		return buffer.readerFrom(0);
	}

	private void writeCompressed() throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DeflaterOutputStream stream = new DeflaterOutputStream(os);
		// The stream is the buffer plus the balancing Q, deflated and stored with the FlateDecode
		// filter.
		buffer.writeTo(stream);
		stream.write(RESTORE_OP);
		stream.flush();
		stream.close();
		setFilteredData(os.toByteArray(), "FlateDecode");
	}

	public void writeWithPaint(byte[] bytes, PDFPaint paint) {
		applyPaint(paint);
		// The bytes are expected to build a path, which paintPath then fills or strokes.
		writeBytes(bytes);
		paintPath();
	}

	public void writeString(String str) {
		buffer.appendBytes(str.getBytes());
		markDirty();
	}

	public void writeFontOp(String op, String filter) {
		PdfName.writeEscaped(this, filter);
		writeString(" ");
		writeOp(op, NEWLINE);
	}

	@Override
	public void writeTo(CountingOutputStream os, PDFDecryptor sigHandler, int startOffset, int endOffset) throws IOException, PDFException {
		// Compresses again on every write, so the written data always matches the buffer as it
		// stands.
		writeCompressed();
		super.writeTo(os, sigHandler, startOffset, endOffset);
	}

	@Override
	public PdfObject copy() {
		// Passes this writer as the dictionary, with the same data source.
		ContentWriter stream = new ContentWriter(this, dataSource);
		stream.setParent((PdfResolvable) null);
		// The copy gets its own copy of the bytes, which already carry the paint state. Its
		// matrix, page and paint stack stay null.
		stream.buffer = new ChunkedBuffer(buffer.concat(new byte[0]));
		stream.currentPaint = currentPaint == null ? null : new PDFPaint(currentPaint);

		return stream;
	}
}
