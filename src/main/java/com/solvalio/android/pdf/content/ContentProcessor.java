/*
 * Interprets a PDF content stream: it reads objects from a PDFTokenizer, pushes operands on a
 * stack and sends each operator keyword to a handler chosen by the operator sets declared below.
 * Text, colour, line-style, extended-state, marked-content and shading operators update the
 * current GraphicsState directly, and the q and Q operators save and restore it on a stack. Path
 * building, path painting, images, forms, shadings, text and the transform are passed to abstract
 * hooks, so a subclass decides what actually gets drawn or collected. Inline images between BI, ID
 * and EI are read here, and the end of their raw data is found in a way that depends on the
 * image's filter. parseContent is the entry point: it records whether the stream is a form, which
 * changes how soft masks and constant alpha are applied.
 */
package com.solvalio.android.pdf.content;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.codec.RunLengthStream;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfFlag;
import com.solvalio.android.pdf.objects.PdfKeyword;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.ChunkedBuffer;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.content.ObjectParser;
import com.solvalio.android.pdf.output.PDFTokenizer;
import com.solvalio.android.pdf.transparency.TransparencyGroup;
import com.solvalio.android.pdfViewer.colorspace.CmykColorSpace;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;
import com.solvalio.android.pdfViewer.colorspace.PatternColorSpace;
import com.solvalio.android.pdfViewer.colorspace.RgbColorSpace;
import com.solvalio.android.pdfViewer.fonts.FontFactory;
import com.solvalio.android.pdfViewer.fonts.FontInfo;
import com.solvalio.android.pdfViewer.function.FunctionEvaluator;
import com.solvalio.android.pdfViewer.render.ClipRenderer;
import com.solvalio.android.pdfViewer.render.GraphicsState;
import com.solvalio.android.pdfViewer.images.PdfImage;
import com.solvalio.android.pdfViewer.model.FormXObject;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.android.pdfViewer.model.VisibilityGate;
import com.solvalio.android.pdfViewer.pattern.PatternPainter;
import com.solvalio.android.pdfViewer.pattern.ShadingFactory;
import com.solvalio.android.pdfViewer.pattern.TilingPattern;
import com.solvalio.android.common.PaintFactory;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Stack;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public abstract class ContentProcessor {

	/**
	 * Graphics state stack. When modifications are made to the graphics state,
	 * all modifications will be done to the top graphics state on the stack.
	 * When a q operator is encountered, the current graphics state will be
	 * duplicated and the copy placed on top of the stack. When a Q operator is
	 * encountered, the top graphics state will be removed for the stack.
	 */
	protected Stack<GraphicsState> graphicsStateStack;

	/**
	 * Current graphics state. When modifications are made to graphics state, the
	 * result is applied to the current graphics state.
	 */
	protected GraphicsState graphicsState;

	protected ObjectParser parser = new ObjectParser();

	/**
	 * The page resources used by this content stream.
	 */
	public PageResources resources;

	/**
	 * Source of the shared lookups used throughout: colour spaces, fonts, images, functions,
	 * shadings, the form factory and the draw state given to optional content gates.
	 */
	public ResourceContext renderFactory;

	/**
	 * Set on each parseContent call and read by applyExtGState: in form mode, CA and ca scale the
	 * alpha already stored in the state, and a non-dictionary SMask leaves the current mask in
	 * place.
	 */
	private boolean formMode;

	/**
	 * Set by a BDC with the OC tag and cleared by any EMC. While it is non-null and reports
	 * invisible, showText and showTextArray draw nothing. Null means content is always shown.
	 */
	protected VisibilityGate optionalContentState;

	/**
	 * The graphics state stack starts empty, so a Q that arrives before any q is ignored by
	 * restoreState.
	 */
	public ContentProcessor(PageResources resources, ResourceContext factory) {
		this.resources = resources;
		renderFactory = factory;

		graphicsState = new GraphicsState(true);
		graphicsStateStack = new Stack<GraphicsState>();
	}

	/**
	 * Abbreviated inline image keys and their full names. readInlineImage copies each abbreviated
	 * value to the full key, so the later lookups only need the long form.
	 */
	private static final String imageMaskKey = "ImageMask";
	private static final String inlineImageMaskKey = "IM";
	private static final String decodeParmsKey = "DecodeParms";
	private static final String decodeKey = "decode";
	private static final String decodeFlagKey = "D";
	private static final String filterKey = "F";
	private static final String colorSpaceKey = "CS";
	private static final String widthKey = "W";
	private static final String decodeParmsAbbrevKey = "DP";
	private static final String heightKey = "H";
	private static final String bitsPerComponentKey = "BPC";

	/**
	 * dispatchOperator tests the operator sets in a fixed order: graphics state, path
	 * construction, path painting, colour, text, XObject, type 3, marked content. A token is
	 * handled by the first set that contains it.
	 */
	public static final HashSet colorOperators = new HashSet();
	static {
		colorOperators.add("cs");
		colorOperators.add("CS");
		colorOperators.add("sc");
		colorOperators.add("scn");
		colorOperators.add("SC");
		colorOperators.add("SCN");
		colorOperators.add("g");
		colorOperators.add("G");
		colorOperators.add("rg");
		colorOperators.add("RG");
		colorOperators.add("k");
		colorOperators.add("K");
	}

	/**
	 * Painting operators are not interpreted here. The whole group goes to processUnknownOperator
	 * together with the operand stack.
	 */
	private static final HashSet pathPaintOperators = new HashSet();
	static {
		pathPaintOperators.add("S");
		pathPaintOperators.add("s");
		pathPaintOperators.add("F");
		pathPaintOperators.add("f");
		pathPaintOperators.add("f*");
		pathPaintOperators.add("B*");
		pathPaintOperators.add("b*");
		pathPaintOperators.add("B");
		pathPaintOperators.add("b");
		pathPaintOperators.add("n");
	}

	/**
	 * Includes the clip operators W and W*, so clipping reaches the subclass through
	 * buildPathSegment along with the path segments.
	 */
	private static final HashSet pathConstructOperators = new HashSet();
	static {
		pathConstructOperators.add("m");
		pathConstructOperators.add("l");
		pathConstructOperators.add("c");
		pathConstructOperators.add("v");
		pathConstructOperators.add("y");
		pathConstructOperators.add("re");
		pathConstructOperators.add("h");
		pathConstructOperators.add("W");
		pathConstructOperators.add("W*");
	}

	private static final HashSet graphicsStateOperators = new HashSet();
	static {
		graphicsStateOperators.add("Q");
		graphicsStateOperators.add("q");
		graphicsStateOperators.add("cm");
		graphicsStateOperators.add("w");
		graphicsStateOperators.add("J");
		graphicsStateOperators.add("j");
		graphicsStateOperators.add("M");
		graphicsStateOperators.add("d");
		graphicsStateOperators.add("ri");
		graphicsStateOperators.add("i");
		graphicsStateOperators.add("gs");
	}

	/**
	 * Besides the glyph metric operators d0 and d1, this set also routes the compatibility markers
	 * BX and EX (both ignored) and the sh shading operator through processType3Operator.
	 */
	private static final HashSet type3Operators = new HashSet();
	static {
		type3Operators.add("d0");
		type3Operators.add("d1");
		type3Operators.add("BX");
		type3Operators.add("EX");
		type3Operators.add("sh");
	}

	private static final HashSet textOperators = new HashSet();
	static {
		textOperators.add("BT");
		textOperators.add("ET");
		textOperators.add("Td");
		textOperators.add("TD");
		textOperators.add("Tm");
		textOperators.add("T*");
		textOperators.add("Tc");
		textOperators.add("Tw");
		textOperators.add("Tz");
		textOperators.add("TL");
		textOperators.add("Tf");
		textOperators.add("Tr");
		textOperators.add("Ts");
		textOperators.add("Tj");
		textOperators.add("'");
		textOperators.add("\"");
		textOperators.add("TJ");
	}

	private static final HashSet xObjectOperators = new HashSet();
	static {
		xObjectOperators.add("Do");
	}

	private static final HashSet markedContentOperators = new HashSet();
	static {
		markedContentOperators.add("BMC");
		markedContentOperators.add("BDC");
		markedContentOperators.add("EMC");
		markedContentOperators.add("DP");
		markedContentOperators.add("MP");
	}

	// //////////// Hook Methods /////////////////

	protected abstract void buildPathSegment(PdfKeyword op, Stack args) throws PDFException;

	/**
	 * Receives the TJ operand array once it has been popped from the stack. showTextArray is the
	 * helper that draws such an array onto a Canvas and advances the text position.
	 */
	protected abstract void onTextArray(PdfArray array) throws PDFException;

	/**
	 * Receives each Form XObject invoked by Do, built by the render factory's form factory with
	 * the current resources.
	 */
	protected abstract void onClipPath(FormXObject clip) throws PDFException;

	/**
	 * Receives the painter built for an sh operator. It is only called when ShadingFactory
	 * returned a non-null painter.
	 */
	protected abstract void onShading(PatternPainter shading);

	/**
	 * Receives both Do image XObjects and inline images decoded after ID.
	 */
	protected abstract void onImageObject(PdfImage image);

	/**
	 * Called for EMC after the optional content gate has already been cleared.
	 */
	protected abstract void endMarkedContent();

	/**
	 * Receives every path painting operator (S, s, f, F, f*, B, B*, b, b*, n) together with the
	 * operand stack.
	 */
	protected abstract void processUnknownOperator(PdfKeyword op, Stack args) throws PDFException;

	/**
	 * Receives the characters for Tj, ' and ". For ' and " the line has already been advanced by
	 * nextLine before this is called.
	 */
	protected abstract void onText(char [] chars);
	
	protected abstract void endText();

	// //////////// Functionality //////////////

	public void processStream(PDFTokenizer tokenizer) throws PDFException {
		// Top-level streams run with formMode false. ExtGState alpha is then scaled from 255, and
		// an SMask that is not a dictionary clears the mask.
		parseContent(tokenizer, false);
	}

	/**
	 * Builds an Android LinearGradient only for type 2 (axial) shadings found under the named
	 * pattern. Any other pattern, or a missing pattern, returns null.
	 */
	private Shader loadAxialShader(String shadingName) throws PDFException {
		Shader shader = null;

		PdfDictionary pattern = resources.findPattern(shadingName);
		if (pattern != null) {
			PdfDictionary shading = (PdfDictionary) pattern.getResolvedIgnoreCase("Shading");
			if (shading != null && NumberParser.toInt(shading.getResolvedIgnoreCase("ShadingType")) == 2) {
				PdfArray coordsObj = (PdfArray) shading.getResolvedIgnoreCase("Coords");
				float[] startCoords = new float[] { NumberParser.toFloat(coordsObj.getObject(0)), NumberParser.toFloat(coordsObj.getObject(1)) };
				float[] endCoords = new float[] { NumberParser.toFloat(coordsObj.getObject(2)), NumberParser.toFloat(coordsObj.getObject(3)) };

				PdfObject functionObj = shading.getResolvedIgnoreCase("Function");
				FunctionEvaluator function = renderFactory.getFunctions().createFunction(functionObj).createEvaluator();

				PdfArray domainObj = (PdfArray) shading.getResolvedIgnoreCase("Domain");
				float startDomain;
				if (domainObj != null) {
					startDomain = NumberParser.toFloat(domainObj.getObject(0));
					NumberParser.toFloat(domainObj.getObject(1));
				} else {
					startDomain = 0;
				}

				// The shading function is sampled at 20 evenly spaced inputs starting at the
				// domain start. With a start of 0 the inputs are 0, 0.05, …, 0.95. Each output's
				// first three components are scaled to 0–255 as RGB.
				int numStops = 20;

				int[] stops = new int[numStops];
				for (int i = 0; i < numStops; i++) {
					float[] out = function.evaluate(new float[] { 1.0f * i / numStops + startDomain }, null);
					stops[i] = Color.rgb((int) (out[0] * 0xff), (int) (out[1] * 0xff), (int) (out[2] * 0xff));
				}

				// Null positions spread the stops evenly along the axis. CLAMP repeats the end
				// colours beyond the coordinates.
				shader = new LinearGradient(startCoords[0], startCoords[1], endCoords[0], endCoords[1], stops, null, Shader.TileMode.CLAMP);
			}
		}
		return shader;
	}

	/**
	 * Rebuilds a dictionary from the operand stack back down to the "<<" marker, which is pushed
	 * for a literal "<<" or for BI. Pairs sit on the stack as key then value, so each pop yields
	 * the value first. Because the walk runs from the last pair to the first, a repeated key keeps
	 * its last written value: for /W 4 /W 8 it keeps 8. A key that is neither a name nor the
	 * marker throws.
	 */
	private PdfDictionary readInlineImageDict(Stack args) throws PDFException {
		PdfDictionary dictionary = new PdfDictionary();
		while (args.size() > 0) {
			PdfObject value = (PdfObject) args.pop();
			if (value.matchesName("<<"))
				break;

			PdfObject keyObject = (PdfObject) args.pop();
			if (keyObject instanceof PdfName) {
				PdfName key = (PdfName) keyObject;
				if (dictionary.getResolved(key.getName()) == null)
					dictionary.put(key.getName(), value);
			} else if (keyObject.matchesName("<<"))
				break;
			else
				throw new PDFException("Invalid dictionary entry.");
		}
		return dictionary;
	}

	/**
	 * Operands are popped in reverse order, so the last operand written comes off the stack first.
	 * Operand counts are not checked here: a stack that is too short fails in pop.
	 */
	private void processTextOperator(PdfKeyword op, Stack args) throws PDFException {
		if (op.matchesName("BT")) {
			// BT starts from an identity text matrix and zero positions, so nothing from an
			// earlier text object carries over.
			graphicsState.textMatrix = new Matrix();
			resetTextMatrix();
		} else if (op.matchesName("ET")) {
			endText();
		} else if (op.matchesName("Td")) {
			double y = NumberParser.toDouble(args.pop());
			double x = NumberParser.toDouble(args.pop());
			moveText(x, y);
		} else if (op.matchesName("TD")) {
			double y = NumberParser.toDouble(args.pop());
			double x = NumberParser.toDouble(args.pop());
			// TD stores -y in shearX, the same field TL sets, because nextLine subtracts it. A
			// later T* then steps by the same vertical amount that this TD moved.
			graphicsState.shearX = -y;
			moveText(x, y);
		} else if (op.matchesName("Tc")) {
			graphicsState.offsetX = NumberParser.toDouble(args.pop());
		} else if (op.matchesName("Tw")) {
			graphicsState.offsetY = NumberParser.toDouble(args.pop());
		} else if (op.matchesName("Tz")) {
			// Tz is given as a percentage. Tz 50 becomes 0.5, which showText applies as a
			// horizontal canvas scale.
			graphicsState.scale = (NumberParser.toDouble(args.pop()) / 100.0);
		} else if (op.matchesName("TL")) {
			graphicsState.shearX = NumberParser.toDouble(args.pop());
		} else if (op.matchesName("Tf")) {
			setFont(op, args);
		} else if (op.matchesName("Tr")) {
			graphicsState.mode = NumberParser.toInt(args.pop());
		} else if (op.matchesName("Ts")) {
			graphicsState.shearY = NumberParser.toDouble(args.pop());
		} else if (op.matchesName("Tj")) {
			// An empty stack makes Tj a no-op instead of throwing.
			if (!args.isEmpty()) {
				PdfString text = (PdfString) args.pop();
				onText(text.getChars());
				
			}
		} else if (op.matchesName("'")) {
			PdfString text = (PdfString) args.pop();
			nextLine();			
			onText(text.getChars());
			
		} else if (op.matchesName("\"")) {
			// The " operator's operands are word spacing, char spacing, then string. They pop in
			// the opposite order, and both spacings are stored before the line advance and the
			// draw.
			PdfString text = (PdfString) args.pop();
			double charSpacing = NumberParser.toDouble(args.pop());
			double wordSpacing = NumberParser.toDouble(args.pop());
			graphicsState.offsetY = wordSpacing;
			graphicsState.offsetX = charSpacing;
			nextLine();
			onText(text.getChars());
			
		} else if (op.matchesName("TJ")) {
			PdfArray array = (PdfArray) args.pop();
			onTextArray(array);
		} else if (op.matchesName("Tm")) {
			// Tm replaces the text matrix instead of concatenating onto it, and resetTextMatrix
			// returns both the line start and the current position to zero.
			float f = NumberParser.toFloat(args.pop());
			float e = NumberParser.toFloat(args.pop());
			float d = NumberParser.toFloat(args.pop());
			float c = NumberParser.toFloat(args.pop());
			float b = NumberParser.toFloat(args.pop());
			float a = NumberParser.toFloat(args.pop());

			float[] matrix = PaintFactory.buildMatrix(a, b, c, d, e, f);
			graphicsState.textMatrix.setValues(matrix);
			resetTextMatrix();
		} else if (op.matchesName("T*")) {
			nextLine();
		} else
			throw new PDFException("Unrecognized text command: " + op);
	}

	/**
	 * textSpacing and wordSpacing hold the x and y of the current line start. fontSize and
	 * textRise hold the current drawing position, which showText and showTextArray translate to
	 * and then advance.
	 */
	private void resetTextMatrix() {
		graphicsState.textSpacing = 0;
		graphicsState.wordSpacing = 0;
		graphicsState.fontSize = 0;
		graphicsState.textRise = 0;
	}

	/**
	 * Moves the line start down by shearX and the current position back to it. With TL 14 and a
	 * line start of (10, 100), T* gives (10, 86) for both.
	 */
	public void nextLine() {
		graphicsState.wordSpacing -= graphicsState.shearX;
		graphicsState.fontSize = graphicsState.textSpacing;
		graphicsState.textRise = graphicsState.wordSpacing;
	}

	/**
	 * Offsets are relative to the line start, not to the current position. If the line start is
	 * (10, 0) and drawn text has advanced x to 40, then Td 5 0 gives (15, 0).
	 */
	private void moveText(double x, double y) {
		graphicsState.textSpacing += x;
		graphicsState.wordSpacing += y;
		graphicsState.fontSize = graphicsState.textSpacing;
		graphicsState.textRise = graphicsState.wordSpacing;
	}

	/**
	 * d0 keeps only wx and passes a null box. d1 pops the four bounding box values first, discards
	 * wy, then reads wx.
	 */
	private void processType3Operator(PdfKeyword op, Stack args) throws PDFException {
		if (op.matchesName("d0")) {
			args.pop(); // y
			onType3GlyphWidth(NumberParser.toFloat(args.pop()), null);
		} else if (op.matchesName("d1")) {
			float ury = NumberParser.toFloat(args.pop());
			float urx = NumberParser.toFloat(args.pop());
			float lly = NumberParser.toFloat(args.pop());
			float llx = NumberParser.toFloat(args.pop());
			args.pop(); // wy
			onType3GlyphWidth(NumberParser.toFloat(args.pop()), new RectF(llx, lly, urx, ury));
		} else if (op.matchesName("BX")) {
			// Begin compatability section;
		} else if (op.matchesName("EX")) {
			// End compatability section
		} else if (op.matchesName("sh")) {
			PdfName name = (PdfName) args.pop();
			PdfDictionary shading = resources.findShading(name.getName());
			if (shading == null)
				throw new PDFException("Missing Shading dictionary.");
			// The shading is built with the current transform, so it lands in the coordinates in
			// effect when sh runs.
			PatternPainter painter = ShadingFactory.createShadingWithMatrix(shading, renderFactory, resources, graphicsState.transform);
			if (painter != null)
				onShading(painter);
		} else {
			throw new PDFException("Unrecognized type 3 command: " + op.toString());
		}
	}

	/**
	 * Does nothing by default. A subclass overrides it to receive the glyph width and the optional
	 * bounding box of a type 3 glyph.
	 */
	protected void onType3GlyphWidth(float width, RectF bbox) {

	}

	private void dispatchOperator(PdfKeyword op, Stack args) throws PDFException {
		String token = op.getToken();
		if (graphicsStateOperators.contains(token)) {
			processGraphicsOperator(op, args);
		} else if (pathConstructOperators.contains(token)) {
			buildPathSegment(op, args);
		} else if (pathPaintOperators.contains(token)) {
			processUnknownOperator(op, args);
		} else if (colorOperators.contains(token)) {
			processColorOperator(op, args);
		} else if (textOperators.contains(token)) {
			processTextOperator(op, args);
		} else if (xObjectOperators.contains(token)) {
			processXObject(op, args);
		} else if (type3Operators.contains(token)) {
			processType3Operator(op, args);
		} else if (markedContentOperators.contains(token)) {
			processMarkedContent(op, args);
		} else if (op.matchesName("%%EOF")) {
			// handle %%EOF inside content stream
		} else if (op.getToken().contains("q")) {
			// Split a token where "q" is joined to another operator
			String s = op.getToken();
			int lastIndex = s.indexOf("q");

			if (lastIndex == 0) {
				lastIndex = 1;
			}

			PdfKeyword q1 = new PdfKeyword(s.substring(0, lastIndex));
			PdfKeyword q2 = new PdfKeyword(s.substring(lastIndex, s.length()));

			dispatchOperator(q1, args);
			dispatchOperator(q2, args);
		} else {
			throw new PDFException("Unrecognized command: " + op.getToken());
		}
	}

	/**
	 * Supplied by the subclass, which owns the current transform. cm reaches it only through
	 * concatMatrix.
	 */
	protected abstract Matrix currentMatrix();

	protected abstract void concatMatrix(Matrix matrix);

	/**
	 * Operands for cm are popped from f back to a, so the stack's top is the last matrix value
	 * written. ri and i have their single operand popped and discarded.
	 */
	private void processGraphicsOperator(PdfKeyword op, Stack args) throws PDFException {
		if (op.matchesName("q")) {
			saveState();
		} else if (op.matchesName("Q")) {
			restoreState();
		} else if (op.matchesName("cm")) {
			float f = NumberParser.toFloat(args.pop());
			float e = NumberParser.toFloat(args.pop());
			float d = NumberParser.toFloat(args.pop());
			float c = NumberParser.toFloat(args.pop());
			float b = NumberParser.toFloat(args.pop());
			float a = NumberParser.toFloat(args.pop());

			Matrix m = new Matrix();
			m.setValues(PaintFactory.buildMatrix(a, b, c, d, e, f));
			concatMatrix(m);
		} else if (op.matchesName("w")) {
			float width = NumberParser.toFloat(args.pop());
			graphicsState.getStrokePaint().setStrokeWidth(width);
		} else if (op.matchesName("J")) {
			int style = NumberParser.toInt(args.pop());
			setLineCap(style);
		} else if (op.matchesName("j")) {
			int style = NumberParser.toInt(args.pop());
			setLineJoin(style);
		} else if (op.matchesName("M")) {
			float miter = NumberParser.toFloat(args.pop());
			setMiterLimit(miter);
		} else if (op.matchesName("d")) {
			float phase = NumberParser.toFloat(args.pop());
			PdfArray array = (PdfArray) args.pop();
			setDashPattern(phase, array);
		} else if (op.matchesName("gs")) {
			applyExtGState(op, args);
		} else if (op.matchesName("ri") || op.matchesName("i")) {
			args.pop();
		} else
			throw new PDFException("Unrecognized command: " + op.getToken());
	}

	/**
	 * The current state object itself is pushed and work continues on a copy. A later Q therefore
	 * restores the object exactly as it was, and every change made after q is dropped.
	 */
	protected void saveState() {
		graphicsStateStack.push(graphicsState);
		graphicsState = graphicsState.copy();
	}

	/**
	 * Each string is drawn at the current text position and then the position advances by the
	 * width returned from drawString. Numbers shift the position by -(n / 1000 × font size): with
	 * size 12, a value of 250 moves it by -3. In writing mode 1 the shifts run along y. The canvas
	 * is restored at the end, so the advance persists only in graphicsState.fontSize.
	 */
	protected void showTextArray(PdfArray array, Canvas canvas) throws PDFException {

		if (optionalContentState != null && !optionalContentState.isVisible())
			return;

		canvas.save();

		canvas.concat(graphicsState.textMatrix);
		canvas.translate((float) graphicsState.fontSize, (float) graphicsState.textRise);
		canvas.translate(0, (float) graphicsState.shearY);
		canvas.scale((float) graphicsState.scale, 1);

		Matrix textMatrix = null;

		// With a clip active, a separate matrix repeats every canvas transform so that drawString
		// can receive the text position as a Matrix. Each call gets a fresh copy, so the tracked
		// matrix does not depend on what drawString does with its argument.
		if (graphicsState.hasClip()) {
			textMatrix = new Matrix(graphicsState.textMatrix);
			textMatrix.preTranslate((float) graphicsState.fontSize, (float) graphicsState.textRise);
			textMatrix.preTranslate(0, (float) graphicsState.shearY);
			textMatrix.preScale((float) graphicsState.scale, 1);
		}

		for (int i = 0; i < array.size(); i++) {
			PdfObject element = array.getObject(i);
			if (element instanceof PdfString) {
				char[] chars = ((PdfString) element).getChars();
				float stringWidth;
				if (textMatrix == null) {
					stringWidth = graphicsState.font.drawString(chars, canvas, graphicsState, null);
				} else {
					stringWidth = graphicsState.font.drawString(chars, canvas, graphicsState, new Matrix(textMatrix));
				}

				graphicsState.fontSize += stringWidth;
				// Writing mode 1 advances vertically
				if (graphicsState.font.getWritingMode() == 1) {
					float offset = -stringWidth;
					canvas.translate(0, offset);
					if (textMatrix != null)
						textMatrix.preTranslate(0, offset);
				} else {
					canvas.translate(stringWidth, 0);
					if (textMatrix != null)
						textMatrix.preTranslate(stringWidth, 0);
				}
			} else {
				// Numbers adjust the position in thousandths of text space
				float adjustment = -(float) (NumberParser.toDouble(element) / 1000.0 * graphicsState.font.getSize());
				graphicsState.fontSize += adjustment;
				if (graphicsState.font.getWritingMode() == 1) {
					canvas.translate(0, adjustment);
					if (textMatrix != null)
						textMatrix.preTranslate(0, adjustment);
				} else {
					canvas.translate(adjustment, 0);
					if (textMatrix != null)
						textMatrix.preTranslate(adjustment, 0);
				}
			}
		}

		canvas.restore();
	}

	/**
	 * Draws one string with the same transform sequence as showTextArray: text matrix, then the
	 * current position, then the Ts rise, then the Tz scale. The returned width moves the current
	 * x, so back-to-back Tj operators continue on the same line.
	 */
	protected void showText(char[] toShow, Canvas canvas) {

		if (optionalContentState != null && !optionalContentState.isVisible())
			return;

		canvas.save();

		canvas.concat(graphicsState.textMatrix);
		canvas.translate((float) graphicsState.fontSize, (float) graphicsState.textRise);
		canvas.translate(0, (float) graphicsState.shearY);
		canvas.scale((float) graphicsState.scale, 1);

		Matrix textMatrix = null;

		if (graphicsState.hasClip()) {
			textMatrix = new Matrix(graphicsState.textMatrix);
			textMatrix.preTranslate((float) graphicsState.fontSize, (float) graphicsState.textRise);
			textMatrix.preTranslate(0, (float) graphicsState.shearY);
			textMatrix.preScale((float) graphicsState.scale, 1);
		}

		float stringWidth;

		if (textMatrix == null) {
			stringWidth = graphicsState.font.drawString(toShow, canvas, graphicsState, null);
		} else {
			stringWidth = graphicsState.font.drawString(toShow, canvas, graphicsState, new Matrix(textMatrix));
		}

		// Mark text matrix through translation on X axis
		graphicsState.fontSize += stringWidth;

		canvas.restore();
	}

	/**
	 * Applies the named ExtGState entries in the order the dictionary enumerates them. Keys that
	 * are listed as ignored, or that are not listed at all, change nothing. A missing dictionary
	 * throws.
	 */
	private void applyExtGState(PdfKeyword op, Stack args) throws PDFException {
		PdfName name = (PdfName) args.pop();
		PdfDictionary gsDict = resources.findExtGState(name.getName());
		if (gsDict == null)
			throw new PDFException("Missing Extended Graphic State Dictionary: " + name.getName());

		Enumeration e = gsDict.getKeys();
		while (e.hasMoreElements()) {
			String k = (String) e.nextElement();
			if (NumberParser.equalsAsString("LW", k)) {
				setLineWidth(NumberParser.toFloat(gsDict.getResolved(k)));
			} else if (NumberParser.equalsAsString("LC", k)) {
				setLineCap(NumberParser.toInt(gsDict.getResolved(k)));
			} else if (NumberParser.equalsAsString("LJ", k)) {
				setLineJoin(NumberParser.toInt(gsDict.getResolved(k)));
			} else if (NumberParser.equalsAsString("ML", k)) {
				setMiterLimit(NumberParser.toFloat(gsDict.getResolved(k)));
			} else if (NumberParser.equalsAsString("D", k)) {
				// ignored
			} else if (NumberParser.equalsAsString("RI", k)) {
				// ignored
			} else if (NumberParser.equalsAsString("OP", k) || NumberParser.equalsAsString("op", k)) {
				// ignored
			} else if (NumberParser.equalsAsString("OPM", k)) {
				// ignored
			} else if (NumberParser.equalsAsString("Font", k)) {
				// ignored
			} else if (NumberParser.equalsAsString("BG", k) || NumberParser.equalsAsString("BG2", k)) {
				// ignored
			} else if (NumberParser.equalsAsString("UCR", k) || NumberParser.equalsAsString("UCR2", k)) {
				// ignored
			} else if (NumberParser.equalsAsString("TR", k) || NumberParser.equalsAsString("TR2", k)) {
				// ignored
			} else if (NumberParser.equalsAsString("HT", k) || NumberParser.equalsAsString("HT2", k)) {
				// ignored
			} else if (NumberParser.equalsAsString("FL", k)) {
				// ignored
			} else if (NumberParser.equalsAsString("SM", k)) {
				// ignored
			} else if (NumberParser.equalsAsString("SA", k)) {
				// ignored
			} else if (NumberParser.equalsAsString("BM", k)) {
				// Multiply is the only blend mode applied, and it is set on the fill paint alone.
				// Other BM values leave the current transfer mode unchanged.
				PdfObject mode = gsDict.getResolved(k);
				if (mode instanceof PdfName && ((PdfName) mode).getName().equals("Multiply"))
					graphicsState.getFillPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
			} else if (NumberParser.equalsAsString("SMask", k)) {
				// A dictionary SMask becomes a TransparencyGroup stored through setSoftMask. Any
				// other value, such as a name, clears the mask only outside form mode.
				PdfObject mask = gsDict.getResolved(k);
				if (mask instanceof PdfDictionary) {
					PdfDictionary maskDict = (PdfDictionary) mask;
					TransparencyGroup group = new TransparencyGroup(maskDict, renderFactory, resources);
					setSoftMask(group);
				} else if (!formMode) {
					setSoftMask(null);
				}
			} else if (NumberParser.equalsAsString("CA", k)) {
				// Outside form mode alpha is scaled to 0–255, so CA 0.5 gives 127. In form mode it
				// is scaled by strokeAlpha instead: with a strokeAlpha of 200, CA 0.5 gives 100.
				float alpha = NumberParser.toFloat(gsDict.getResolved(k));
				if (!formMode)
					graphicsState.getStrokePaint().setAlpha((int) (alpha * 255f));
				else
					graphicsState.getStrokePaint().setAlpha((int) (alpha * graphicsState.strokeAlpha));
			} else if (NumberParser.equalsAsString("ca", k)) {
				float alpha = NumberParser.toFloat(gsDict.getResolved(k));
				if (!formMode)
					graphicsState.getFillPaint().setAlpha((int) (alpha * 255f));
				else
					graphicsState.getFillPaint().setAlpha((int) (alpha * graphicsState.fillAlpha));
			} else if (NumberParser.equalsAsString("AIS", k)) {
				// ignored
			} else if (NumberParser.equalsAsString("TK", k)) {
				// ignored
			} else if (NumberParser.equalsAsString("Type", k)) {
				// ignored
			} else if (NumberParser.equalsAsString("Name", k)) {
				// ignored
			}
		}
	}

	/**
	 * Stores the soft mask group through the state's setPattern. Null removes it.
	 */
	protected void setSoftMask(TransparencyGroup mask) {
		graphicsState.setPattern(mask);
	}

	/**
	 * The lowercase operators (rg, g, k, cs) record their colour space in strokeColor and set the
	 * fill paint, and sc/scn read their colour space back from strokeColor. The uppercase
	 * operators do the reverse with fillColor and the stroke paint. Both halves of each pairing
	 * must change together.
	 */
	private void processColorOperator(PdfKeyword op, Stack args) throws PDFException {
		if (op.matchesName("rg") || op.matchesName("RG")) {
			// Components are clamped to 0–1, scaled and truncated, so 0.5 becomes 127 and 1.4
			// becomes 255. The existing paint alpha is kept through Color.argb, and the renderer
			// is cleared so that a plain colour replaces any earlier pattern.
			float b = Math.max(0f, (Math.min(1f, NumberParser.toFloat(args.pop())))) * 255f;
			float g = Math.max(0f, (Math.min(1f, NumberParser.toFloat(args.pop())))) * 255f;
			float r = Math.max(0f, (Math.min(1f, NumberParser.toFloat(args.pop())))) * 255f;
			if (op.matchesName("rg")) {
				int color = Color.argb(graphicsState.getFillPaint().getAlpha(), (int) r, (int) g, (int) b);
				graphicsState.strokeColor = RgbColorSpace.getInstance();
				graphicsState.getFillPaint().setColor(color);
				graphicsState.setFillRenderer(null);
			} else {
				int color = Color.argb(graphicsState.getStrokePaint().getAlpha(), (int) r, (int) g, (int) b);
				graphicsState.fillColor = RgbColorSpace.getInstance();
				graphicsState.getStrokePaint().setColor(color);
				graphicsState.setStrokeRenderer(null);
			}
		} else if (op.matchesName("k") || op.matchesName("K")) {
			// CMYK values go to the colour space's toRgb without clamping. setColor also replaces
			// alpha, so the old alpha is saved and written back afterwards.
			float k = NumberParser.toFloat(args.pop());
			float y = NumberParser.toFloat(args.pop());
			float m = NumberParser.toFloat(args.pop());
			float c = NumberParser.toFloat(args.pop());
			int color = CmykColorSpace.getInstance().toRgb(new float[] { c, m, y, k });
			if (op.matchesName("k")) {
				graphicsState.strokeColor = CmykColorSpace.getInstance();
				int alpha = graphicsState.getFillPaint().getAlpha();
				graphicsState.getFillPaint().setColor(color);
				graphicsState.getFillPaint().setAlpha(alpha);
				graphicsState.setFillRenderer(null);
			} else {
				graphicsState.fillColor = CmykColorSpace.getInstance();
				int alpha = graphicsState.getStrokePaint().getAlpha();
				graphicsState.getStrokePaint().setColor(color);
				graphicsState.getStrokePaint().setAlpha(alpha);
				graphicsState.setStrokeRenderer(null);
			}
		} else if (op.matchesName("g") || op.matchesName("G")) {
			float g = Math.max(0f, (Math.min(1f, NumberParser.toFloat(args.pop())))) * 255f;
			if (op.matchesName("g")) {
				int color = Color.argb(graphicsState.getFillPaint().getAlpha(), (int) g, (int) g, (int) g);
				graphicsState.strokeColor = GrayColorSpace.getInstance();
				graphicsState.getFillPaint().setColor(color);
				graphicsState.setFillRenderer(null);
			} else {
				int color = Color.argb(graphicsState.getStrokePaint().getAlpha(), (int) g, (int) g, (int) g);
				graphicsState.fillColor = GrayColorSpace.getInstance();
				graphicsState.getStrokePaint().setColor(color);
				graphicsState.setStrokeRenderer(null);
			}
		} else if (op.matchesName("CS") || op.matchesName("cs")) {
			PdfObject name = (PdfObject) args.pop();
			ColorSpace space = renderFactory.getColorSpaces().getColorSpace(name, resources, renderFactory);
			if (op.matchesName("CS"))
				graphicsState.fillColor = space;
			else
				graphicsState.strokeColor = space;
		} else if (op.matchesName("sc") || op.matchesName("SC") || op.matchesName("scn") || op.matchesName("SCN")) {
			ColorSpace colorSpace = null;
			if (op.matchesName("sc") || op.matchesName("scn"))
				colorSpace = graphicsState.strokeColor;
			else
				colorSpace = graphicsState.fillColor;

			PdfName pattern = null;
			// A pattern name is the last operand of scn or SCN, so it sits on top of the stack. It
			// is taken off first, before the numeric components are read.
			if (op.matchesName("scn") || op.matchesName("SCN")) {
				if (args.peek() instanceof PdfName)
					pattern = (PdfName) args.pop();
			}

			// Components are read from the bottom of the stack to the top, which keeps their
			// written order. The whole stack is then cleared, so every value still on it is used
			// as a component or discarded.
			float[] components = new float[args.size()];
			for (int i = 0; i < args.size(); i++)
				components[i] = NumberParser.toFloat(args.elementAt(i));

			args.clear();

			if (pattern != null) {
				PdfDictionary pdict = resources.findPattern(pattern.getName());

				if (pdict != null) {
					PatternPainter painter = renderFactory.getShadings().getPattern(pdict, renderFactory, resources);
					// Components given with a tiling pattern are converted by the pattern colour
					// space to an RGB key for the pattern. A pattern name that is not found in the
					// resources leaves the paint unchanged.
					if (components.length > 0) {
						if (painter instanceof TilingPattern) {
							if (colorSpace instanceof PatternColorSpace) {
								int pcolor = colorSpace.toRgb(components);
								((TilingPattern) painter).setPaintKey(pcolor);
							}
						}
					}

					if (painter != null) {
						if (op.matchesName("sc") || op.matchesName("scn")) {
							graphicsState.setFillRenderer(new ClipRenderer(painter));
						} else {
							graphicsState.setStrokeRenderer(new ClipRenderer(painter));
						}
					}
				}
			} else {
				if (op.matchesName("sc") || op.matchesName("scn")) {
					int alpha = graphicsState.getFillPaint().getAlpha();
					graphicsState.getFillPaint().setColor(colorSpace.toRgb(components));
					graphicsState.getFillPaint().setAlpha(alpha);
					graphicsState.setFillRenderer(null);
				} else {
					int alpha = graphicsState.getStrokePaint().getAlpha();
					graphicsState.getStrokePaint().setColor(colorSpace.toRgb(components));
					graphicsState.getStrokePaint().setAlpha(alpha);
					graphicsState.setStrokeRenderer(null);
				}
			}
		} else
			throw new PDFException("Unsupported color operation: " + op);
	}

	private void setLineWidth(float width) {
		graphicsState.getStrokePaint().setStrokeWidth(width);
	}

	/**
	 * PDF cap styles 0 and 1 map to butt and round. Every other value, including ones out of
	 * range, maps to square.
	 */
	private void setLineCap(int style) {
		if (style == 0)
			graphicsState.getStrokePaint().setStrokeCap(Paint.Cap.BUTT);
		else if (style == 1)
			graphicsState.getStrokePaint().setStrokeCap(Paint.Cap.ROUND);
		else
			graphicsState.getStrokePaint().setStrokeCap(Paint.Cap.SQUARE);
	}

	/**
	 * Join styles 0 and 1 map to miter and round. Every other value maps to bevel.
	 */
	private void setLineJoin(int style) {
		if (style == 0)
			graphicsState.getStrokePaint().setStrokeJoin(Paint.Join.MITER);
		else if (style == 1)
			graphicsState.getStrokePaint().setStrokeJoin(Paint.Join.ROUND);
		else
			graphicsState.getStrokePaint().setStrokeJoin(Paint.Join.BEVEL);
	}

	private void setMiterLimit(float miter) {
		graphicsState.getStrokePaint().setStrokeMiter(miter);
	}

	/**
	 * An empty dash array removes the path effect, which gives a solid line. Otherwise the array's
	 * values become the dash intervals, with the phase as the offset.
	 */
	private void setDashPattern(float phase, PdfArray array) throws PDFException {
		if (array.size() > 0)
			graphicsState.getStrokePaint().setPathEffect(new DashPathEffect(PaintFactory.toFloatArray(array), phase));
		else
			graphicsState.getStrokePaint().setPathEffect(null);
	}

	/**
	 * Image XObjects go to onImageObject and Form XObjects to onClipPath. PostScript XObjects are
	 * skipped. Any other subtype throws only when debug is enabled and is otherwise ignored. A
	 * name not found in the resources always throws.
	 */
	private void processXObject(PdfKeyword op, Stack<PdfObject> args) throws PDFException {
		PdfName name = (PdfName) args.pop();
		PdfDictionary xobject = resources.findXObject(name.getName());
		if (xobject == null)
			throw new PDFException("Missing Resource: " + name.getName());
		if (xobject.getResolvedIgnoreCase("Subtype").equalsName("Image")) {
			PdfImage image = renderFactory.getImages().getImage((PDFStream) xobject, resources, renderFactory);
			onImageObject(image);
		} else if (xobject.getResolvedIgnoreCase("Subtype").equalsName("Form")) {
			FormXObject form = renderFactory.getFormFactory().createForm((PDFStream) xobject, renderFactory, resources, null);
			onClipPath(form);
		} else if (xobject.getResolvedIgnoreCase("Subtype").equalsName("PS")) {
			// PostScript XObjects are skipped
		} else if (DebugFlags.isDebugEnabled()) {
			throw new PDFException("Unsupported XObject type: " + xobject.getResolvedIgnoreCase("Subtype"));
		}
	}

	/**
	 * An unmatched Q leaves the current state as it is instead of failing on an empty stack.
	 */
	protected void restoreState() {
		if (graphicsStateStack.size() > 0)
			graphicsState = graphicsStateStack.pop();
	}

	/**
	 * The size is on top of the stack, above the font name. A name missing from the resources
	 * gives a placeholder font instead of an error. The current fill colour is passed to the font
	 * lookup.
	 */
	private void setFont(PdfKeyword op, Stack args) throws PDFException {
		float size = NumberParser.toFloat(args.pop());
		PdfName fontName = (PdfName) args.pop();
		PdfDictionary fontDictionary = resources.findFont(fontName.getName());
		FontInfo font;
		if (fontDictionary == null) {
			font = FontFactory.createMissingFont(size, "Missing Font: " + fontName);
		} else {
			font = renderFactory.getFonts().getFont(fontDictionary, size, renderFactory, resources, graphicsState.getFillPaint().getColor());
		}
		graphicsState.font = font;
	}

	/**
	 * Called only for BMC, with the tag name's string form. BDC does not call it.
	 */
	protected abstract void onMarkedContent(String name);

	private void processMarkedContent(PdfKeyword op, Stack args) throws PDFException {

		if (op.matchesName("BMC")) { // Begin marked content
			PdfName name = (PdfName) args.pop();
			if (name != null)
				onMarkedContent(name.toString());
		} else if (op.matchesName("BDC")) { // Begin marked content with properties
			// BDC's properties operand is on top of the stack, above its tag. Only the OC tag
			// affects drawing. Its properties may be an inline dictionary or a name looked up in
			// the Properties resources, and an unknown name leaves the gate unchanged.
			PdfObject props = (PdfObject) args.pop();
			PdfObject tag = (PdfObject) args.pop();

			if (tag.equalsName("OC")) {

				PdfDictionary propDict = null;
				if (props instanceof PdfDictionary)
					propDict = (PdfDictionary) props;
				else if (props instanceof PdfName)
					propDict = resources.findProperties(((PdfName) props).getName());
				
				if (propDict != null)
					optionalContentState = new VisibilityGate(propDict, renderFactory.getDrawState());
				
			}
		} else if (op.matchesName("EMC")) { // End marked content
			// Any EMC clears the gate, whether or not it closes the BDC that set it.
			optionalContentState = null;
			endMarkedContent();
		} else if (op.matchesName("DP")) {
			args.pop();
			args.pop();
		} else if (op.matchesName("MP"))
			args.pop();
		else
			throw new PDFException("Unrecognized marked content command: " + op.getToken());
	}

	/**
	 * When a width or height is given, the data length is computed from the image size. An
	 * ImageMask without a colour space counts as one gray component at 1 bit, and any other image
	 * without a colour space defaults to RGB at 8 bits. If both width and height are zero, the
	 * data is found by searching for EI instead.
	 */
	private byte[] readInlineImageData(PdfDictionary dict, PDFTokenizer tokenizer) throws PDFException {
		int w = NumberParser.toInt(dict.getResolvedIgnoreCase("Width"));
		int h = NumberParser.toInt(dict.getResolvedIgnoreCase("Height"));
		if (w != 0 || h != 0) {
			int bits = NumberParser.toIntOrDefault(dict.getResolvedIgnoreCase("BitsPerComponent"), 8);

			ColorSpace colorSpace = RgbColorSpace.getInstance();
			PdfObject colorSpaceObject = dict.getResolvedIgnoreCase("ColorSpace");
			if (colorSpaceObject != null)
				colorSpace = renderFactory.getColorSpaces().getColorSpace(colorSpaceObject, resources, renderFactory);
			else if (NumberParser.toBool(dict.getResolvedIgnoreCase(imageMaskKey), false)) {
				colorSpace = GrayColorSpace.getInstance();
				bits = 1;
			}

			// The checks keep rowBits × bits within 8 × Integer.MAX_VALUE and rowBytes × h within
			// Integer.MAX_VALUE, so neither the row size nor the array size overflows. For
			// example, width 10 in RGB at 8 bits gives a rowBits of 30 and 30 bytes per row. Width
			// 3 in gray at 1 bit gives (3 + 7) / 8 = 1 byte per row.
			long rowBits = (long) w * colorSpace.getComponentCount();
			if (w < 0 || h < 0 || bits < 0 || rowBits < 0 || (bits > 0 && rowBits > (8L * Integer.MAX_VALUE) / bits))
				throw new PDFException("Invalid inline image size.");
			long rowBytes = (rowBits * bits + 7) / 8;
			if (rowBytes > 0 && h > Integer.MAX_VALUE / rowBytes)
				throw new PDFException("Invalid inline image size.");
			int bytes = (int) rowBytes;
			try {
				// A single whitespace byte separates ID from the data. It is consumed here unless
				// a line end was already consumed, so data bytes that happen to look like
				// whitespace are not eaten.
				boolean lineEndSkipped = skipEndOfLine(tokenizer);
				int ch = tokenizer.peek();
				// character type 1 marks whitespace
				if (!lineEndSkipped && Lexer.charTypes[ch] == 1)
					tokenizer.read();

				byte[] data = new byte[bytes * h];
				tokenizer.read(data);

				// After the computed bytes, everything up to and including the next EI is
				// consumed, so the EI that parseContent later reads is the one after the image.
				skipInlineImageData(tokenizer);

				return data;
			} catch (IOException err) {
				throw new PDFException("Error reading inline image", err);
			}
		} else
			return readDelimitedData(tokenizer, "EI", null, true, false, false);
	}

	/**
	 * Consumes CR, LF or CR LF and reports whether anything was consumed. A lone CR followed by
	 * other data counts as a line end.
	 */
	private boolean skipEndOfLine(PDFTokenizer tokenizer) throws IOException {
		int ch = tokenizer.peek();
		boolean lineEndSkipped = false;
		if (ch == 0x0d) {
			lineEndSkipped = true;
			tokenizer.read();
			ch = tokenizer.peek();
		}
		if (ch == 0x0a) {
			lineEndSkipped = true;
			tokenizer.read();
		}
		return lineEndSkipped;
	}

	/**
	 * The buffer returned by readUntilToken ends with the end token. The token's length is
	 * removed, and then one trailing line end (CR LF, LF or CR) is trimmed. For "ABC\nEI" the
	 * count is 4, the last byte is LF, and the result is "ABC". Other whitespace before the token
	 * stays in the data.
	 */
	private byte[] readDelimitedData(PDFTokenizer tokenizer, String endToken, String filterToken, boolean skipLeadingWhite, boolean skipWhiteSpace, boolean appendBracket) throws PDFException {
		try {
			boolean lineEndSkipped = skipEndOfLine(tokenizer);
			int ch = tokenizer.peek();
			if (skipLeadingWhite && Lexer.charTypes[ch] == 1 && !lineEndSkipped)
				tokenizer.read();

			ChunkedBuffer tempBuffer = readUntilToken(tokenizer, endToken, filterToken, skipWhiteSpace, appendBracket);
			
			
			int count = tempBuffer.size() - endToken.length();
			if (count <= 0)
				return new byte[0];

			if (tempBuffer.byteAt(count - 1) == 0x0a) {
				if (count > 1 && tempBuffer.byteAt(count - 2) == 0x0d)
					return tempBuffer.readBytes(count - 2);
				else
					return tempBuffer.readBytes(count - 1);
			} else if (tempBuffer.byteAt(count - 1) == 0x0d) {
				return tempBuffer.readBytes(count - 1);
			} else
				return tempBuffer.readBytes(count);

		} catch (IOException err) {
			throw new PDFException("Error reading file.");
		}
	}

	// Reads bytes up to and including the end token. When a filter token is given, it
	// has to be found first and the end token is searched for after it. Whitespace bytes
	// are dropped when skipWhiteSpace is set, and a '>' is added after the filter token
	// when appendBracket is set. The end token only counts when followed by whitespace
	// or the end of the data.
	private ChunkedBuffer readUntilToken(PDFTokenizer tokenizer, String endToken, String filterToken, boolean skipWhiteSpace, boolean appendBracket) throws IOException {
		// Without a filter token, the search goes straight for the end token. With one, the filter
		// token must be matched first, and only then is the end token searched for.
		boolean onEndToken;
		if (filterToken == null) {
			filterToken = endToken;
			onEndToken = true;
		} else {
			onEndToken = false;
		}

		ChunkedBuffer chunk = new ChunkedBuffer(512);
		
		int ch = tokenizer.read();
		int indx = 0;
		for (; ch != -1; ch = tokenizer.read()) {
			if (skipWhiteSpace && Lexer.charTypes[ch] == 1)
				continue;

			chunk.appendByte((byte) ch);

			// indx counts how many characters of the current token have matched. A mismatch on a
			// character equal to the token's first character restarts the count at 1. For example,
			// searching "EI" through "EEI" gives 1, then 1 again, then a full match.
			if (ch == filterToken.charAt(indx)) {
				indx++;
				if (indx != filterToken.length())
					continue;

				// The '>' is appended whether or not it appears in the input. A '>' that does
				// appear is consumed, so it is not read again as data.
				if (appendBracket) {
					if (tokenizer.peek() == '>')
						tokenizer.read();
					chunk.appendByte((byte) '>');
					appendBracket = false;
				}

				if (!onEndToken) {
					filterToken = endToken;
					onEndToken = true;
				} else {
					// A full end-token match counts only when the next byte is whitespace other
					// than a zero byte, or the end of the data. This stops an "EI" inside the
					// image bytes from ending the read.
					int next = tokenizer.peek();
					if (next == -1 || (Lexer.charTypes[next] == 1 && next != 0))
						return chunk;

					// See if this starts a new token match
					if (ch == filterToken.charAt(0)) {
						indx = 1;
						continue;
					}
				}
			} else if (ch == filterToken.charAt(0)) {
				indx = 1;
				continue;
			}

			// Bad token match, start over.
			indx = 0;
		}

		// Reaching the end of the data returns everything read so far, even when the token was
		// never completed.
		return chunk;
	}

	/**
	 * Skip all the tokens until "EI" is found
	 */
	private void skipInlineImageData(PDFTokenizer tokenizer) throws IOException {
		// Matches EI without checking the following byte, and consumes up to and including the
		// first occurrence.
		String token1 = "EI";

		int ch = tokenizer.read();
		int indx = 0;
		while (ch != -1) {
			if (ch == token1.charAt(indx)) {
				indx++;
				if (indx == 2)
					break;
			} else if (ch == token1.charAt(0))
				indx = 1;
			else
				indx = 0;
			ch = tokenizer.read();
		}
	}

	/**
	 * {@link ContentProcessor#isCompleteFlate} checks if the compressed data in the array of byte
	 * appears to contain the last bytes of a flate stream.
	 */
	private boolean isCompleteFlate(byte[] flateData, Inflater inflater) throws PDFException {
		// The inflater keeps its state between calls. Each call feeds only the newly added segment
		// of data, and together the calls test whether the stream has ended so far.
		inflater.setInput(flateData);

		byte[] buffer = new byte[4096];
		try {
			int len;
			do {
				// Output is inflated and thrown away in 4 KB chunks until no more comes out. Only
				// the inflater's end-of-stream or needs-dictionary state decides the answer.
				len = inflater.inflate(buffer, 0, 4096);
				if (len < 0)
					return false;
			} while (len != 0);

			return inflater.finished() || inflater.needsDictionary();
		}
		catch (DataFormatException err) {
			// A corrupt stream is not treated as "incomplete". It aborts the parse with a
			// PDFException.
			throw new PDFException("Data format exception during test inflate", err);
		}
	}


	/**
	 * Only the first entry of a filter array decides how the end of the data is found. Flate is
	 * checked by trial inflation, run length is read by its decoder, ASCII85 searches for "~"
	 * (completing it to "~>") before EI, and ASCIIHex searches for ">" before EI. ASCII85 and
	 * ASCIIHex also drop whitespace while reading. Any other filter uses a plain search for EI.
	 */
	private PDFStream readInlineImage(Stack<PdfObject> args, PDFTokenizer tokenizer) throws PDFException {

		byte[] ret = null;

		PdfDictionary dict = readInlineImageDict(args);

		copyDictEntry(dict, colorSpaceKey, "ColorSpace");
		copyDictEntry(dict, bitsPerComponentKey, "BitsPerComponent");
		copyDictEntry(dict, decodeFlagKey, decodeKey);
		copyDictEntry(dict, filterKey, "Filter");
		copyDictEntry(dict, heightKey, "Height");
		copyDictEntry(dict, inlineImageMaskKey, imageMaskKey);
		copyDictEntry(dict, widthKey, "Width");
		copyDictEntry(dict, decodeParmsAbbrevKey, decodeParmsKey);

		PdfObject filters = dict.getResolved("Filter");
		if (filters != null) {

			if (filters instanceof PdfArray) {
				if (((PdfArray) filters).size() > 0)
					filters = ((PdfArray) filters).getObject(0);
			}
			if (filters.equalsName("FlateDecode") || filters.equalsName("Fl"))
				ret = readFlateInlineData(tokenizer);
			else if (filters.equalsName("RunLengthDecode") || filters.equalsName("RL"))
				ret = readRunLengthInlineData( tokenizer);
			else {
				String endMarker = null;
				boolean asciiStream = false;
				boolean closesWithBracket = false;
				
				if (filters.equalsName("ASCII85Decode")	|| filters.equalsName("A85")) {
					endMarker = "~";
					asciiStream = true;
					closesWithBracket = true;
				}
				else if (filters.equalsName("ASCIIHexDecode") || filters.equalsName("AHx")) {
					endMarker = ">";
					asciiStream = true;
				}
				ret = readDelimitedData(tokenizer, "EI", endMarker, true, asciiStream, closesWithBracket);
			}
		} else {
			// Without a filter, the data length is computed from the image's own size, which lets
			// binary data that contains "EI" pass through.
			ret = readInlineImageData(dict, tokenizer);
		}

		// The dictionary, with its full-name keys added, becomes the stream dictionary, and the
		// bytes read are stored as the stream's raw data.
		PDFStream stream = new PDFStream(dict);
		stream.setRawData(ret);
		return stream;

	}

	private byte[] readFlateInlineData(PDFTokenizer tokenizer) throws PDFException {
		try {
			boolean lineEndSkipped = skipEndOfLine(tokenizer);
			int ch = tokenizer.peek();
			if (Lexer.charTypes[ch] == 1 && !lineEndSkipped)
				tokenizer.read();

			ChunkedBuffer compressedDataBuffer = new ChunkedBuffer(512); 
			
			Inflater inflater = new Inflater();
			ch = tokenizer.read();
			int indx = 0;
			int lastflateStart = 0; 
			// Every byte is stored, including the candidate EI. An EI followed by whitespace is
			// accepted only if the compressed bytes before it complete the flate stream. Otherwise
			// the search goes on, and the next test starts where this segment ended.
			while (ch != -1) {
				compressedDataBuffer.appendByte((byte) ch);

				if (ch == "EI".charAt(indx)) {
					indx++;

					if (indx == 2) {
						int next = tokenizer.peek();

						// Is this the end of stream marker or just embedded text inside a compressed data
						if (Lexer.charTypes[next] == 1 && next != 0) {
							
							// Verify that we are at the right position by inflating the data 
							byte [] inflateData = compressedDataBuffer.copyRange(lastflateStart, compressedDataBuffer.size() -3);
							
							// Make sure we have reached a full inflate from that starting point
							if (isCompleteFlate(inflateData, inflater))
								break;
							else
								lastflateStart += inflateData.length;
							indx = 0;
						} else if (ch == "EI".charAt(0)) { // Check to see if this attempt to match the ending string could start a new attempt  
							indx = 1;
						} else
							indx = 0;
					}
				} else if (ch == "EI".charAt(0))
					indx = 1;
				else
					indx = 0;

				ch = tokenizer.read();
			}

			// Only the two EI bytes are dropped from what is returned, so the byte in front of EI
			// stays in the data.
			int count = compressedDataBuffer.size() - 2;
			if (count <= 0)
				return new byte[0];
			else {
				byte[] ret = compressedDataBuffer.readBytes(count);
				return ret;
			}
		} catch (IOException err) {
			throw new PDFException("Error reading file.");
		}
	}
	
	private byte[] readRunLengthInlineData( PDFTokenizer tokenizer) throws PDFException {
		try {
			boolean lineEndSkipped = skipEndOfLine(tokenizer);
			int ch = tokenizer.peek();
			if (!lineEndSkipped && Lexer.charTypes[ch] == 1)
				tokenizer.read();
			
			// Reading the decoder until it returns -1 lets the run-length encoding itself mark
			// where the data stops, so no EI search is needed. The stream's recorded bytes become
			// the image data.
			RunLengthStream runLength = new RunLengthStream(tokenizer, true); 
			while (runLength.read() != -1) {
			}
			
			return runLength.getRecorded();
			
			
		} catch (IOException err) {
			throw new PDFException("Error reading inline RL image", err);
		}
	}

	/**
	 * The value is found with a case-insensitive lookup and stored under the new key. The old key
	 * is left in place.
	 */
	private void copyDictEntry(PdfDictionary dictionary, String oldKey, String newKey) throws PDFException {
		if (dictionary.getResolvedIgnoreCase(oldKey) != null)
			dictionary.put(newKey, dictionary.getResolvedIgnoreCase(oldKey));
	}

	/**
	 * Treats a popped stream operand as an inline image and loads it. Any operator other than EI
	 * throws.
	 */
	private void processInlineImageEnd(PdfKeyword op, Stack args) throws PDFException {
		if (op.matchesName("EI")) {
			PDFStream stream = (PDFStream) args.pop();
			PdfImage image = renderFactory.getImages().loadImage(stream, resources, renderFactory);			
			onImageObject(image);
		}
		else
			throw new PDFException("Unrecognized inline image command: " + op);
	}

	/**
	 * Operands pile up on one stack until an operator consumes them. Operands that an operator
	 * does not pop stay on the stack for later operators, apart from the clear done by sc and scn.
	 * A PdfFlag object from the parser ends the loop.
	 */
	public void parseContent(PDFTokenizer tokenizer, boolean formMode) throws PDFException {
		this.formMode = formMode;
		
		Stack<PdfObject> args = new Stack<PdfObject>();
		while (true) {
			PdfObject obj = ObjectParser.parseObject(tokenizer);
			if (obj instanceof PdfFlag)
				break;			
			
			if (obj instanceof PdfKeyword) {
				// "[" and "<<" are pushed as markers. "]" and ">>" collapse everything above the
				// nearest marker into a single array or dictionary operand.
				if (obj.matchesName("[") || obj.matchesName("<<"))
					args.push(obj);
				else if (obj.matchesName("]"))
					args.push(collectArray(args));
				else if (obj.matchesName(">>"))
					args.push(readInlineImageDict(args));					
				else if (obj.matchesName("BI"))
					args.push(new PdfKeyword("<<"));
				else if (obj.matchesName("ID")) {
					// The image is read, loaded and delivered as soon as ID is seen.
					// readInlineImage consumes the bytes through the closing EI, and the EI
					// keyword that may still follow is skipped.
					PDFStream stream = readInlineImage(args, tokenizer);
					PdfImage image = renderFactory.getImages().loadImage(stream, resources, renderFactory);
					onImageObject(image);
				}
				else if (!obj.matchesName("EI")) {
					PdfKeyword token = (PdfKeyword) obj;
					dispatchOperator(token, args);
				}
			} else
				args.push(obj);
		}
	}

	/**
	 * Pops values down to the "[" marker and inserts each one at the front, which restores the
	 * written order. "[1 2 3]" pops 3, 2, 1 and yields [1, 2, 3]. Nested arrays work because each
	 * inner "]" collapses first. Without a marker, the whole stack is consumed.
	 */
	private PdfArray collectArray(Stack args) {
		PdfArray widths = new PdfArray();
		while (args.size() > 0) {
			PdfObject value = (PdfObject) args.pop();
			if (value.matchesName("["))
				break;
			widths.insert(value, 0);
		}
		return widths;
	}

}
