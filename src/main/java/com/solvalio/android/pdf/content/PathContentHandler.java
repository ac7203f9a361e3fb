package com.solvalio.android.pdf.content;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.graphics.TransparencyGroup;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfKeyword;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.output.PDFTokenizer;
import com.solvalio.android.pdfViewer.rendering.GraphicsState;
import com.solvalio.android.pdfViewer.pattern.PatternPainter;
import com.solvalio.android.pdfViewer.images.PdfImage;
import com.solvalio.android.pdfViewer.model.FormXObject;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

import java.util.Stack;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class PathContentHandler extends ContentProcessor {
	public ContentCanvas canvas;
	private PointF currentPoint;
	private Path currentPath;
	private Path clipPath;
	private int pendingClipCount = 0;
	private static final int MAX_CACHE_BYTES = 1024 * 1024;
	private static final int TILE_CACHE_BYTES = 50 * 1024;

	public PathContentHandler(PageResources resources, ResourceContext context, ContentCanvas canvas) {
		super(resources, context);
		this.canvas = canvas;
	}

	@Override
	protected void reset() {
	}

	@Override
	protected Matrix currentMatrix() {
		return canvas.graphics.getMatrix();
	}

	@Override
	public void parseContent(PDFTokenizer tokenizer) throws PDFException {
		super.parseContent(tokenizer);
	}

	@Override
	protected void applyClip() {
		if (state.getClipPath() != null) {
			RectF bounds = new RectF();
			state.getClipPath().computeBounds(bounds, false);
			canvas.clipPath(state.getClipPath());
			state.clearClipPath();
		}
	}

	@Override
	protected void finishContent() {
		super.finishContent();
		canvas.finish();
	}

	public GraphicsState getState() {
		return state;
	}

	@Override
	protected void fillAndClose(PdfKeyword op, Stack operands) throws PDFException {
		if (currentPath == null) {
			return;
		}

		// A pending W or W* clip is consumed by the next painting operator, so it is read and
		// cleared before painting; a leftover mode would clip a later, unrelated path.
		String clipMode = state.pendingClipMode;
		state.pendingClipMode = null;

		if (clipMode != null) {
			if ("W".equals(clipMode)) {
				currentPath.setFillType(Path.FillType.WINDING);
			} else {
				currentPath.setFillType(Path.FillType.EVEN_ODD);
			}

			canvas.clipPath(currentPath);

			// A copy is kept because currentPath is dropped below and may be closed or retyped by
			// paintPath; drawShading fills within this saved clip.
			clipPath = new Path(currentPath);
		}

		// The n operator only ends the path, so it can still set a clip but never reaches
		// paintPath, which would otherwise do nothing for it.
		if (!op.matchesName("n")) {
			paintPath(currentPath, op);
		}

		currentPath = null;
	}

	protected void paintPath(Path path, PdfKeyword op) throws PDFException {
		// The lowercase forms and F, f, f* close the path before painting; S and B keep an open
		// path open.
		if (op.matchesName("s") || op.matchesName("F") || op.matchesName("f") || op.matchesName("f*")
				|| op.matchesName("b") || op.matchesName("b*")) {
			path.close();
		}

		if (op.matchesName("f*") || op.matchesName("b*") || op.matchesName("B*")) {
			path.setFillType(Path.FillType.EVEN_ODD);
		} else if (op.matchesName("F") || op.matchesName("f") || op.matchesName("B") || op.matchesName("b")) {
			path.setFillType(Path.FillType.WINDING);
		}

		if (op.matchesName("S") || op.matchesName("s")) {
			state.getStrokePainter().draw(path, canvas, state.ctm, state.getStrokePaint());
		} else if (op.matchesName("f") || op.matchesName("F") || op.matchesName("f*")) {
			state.getFillPainter().draw(path, canvas, state.ctm, state.getFillPaint());
		} else if (op.matchesName("B*") || op.matchesName("b*") || op.matchesName("B") || op.matchesName("b")) {
			state.getFillPainter().draw(path, canvas, state.ctm, state.getFillPaint());
			state.getStrokePainter().draw(path, canvas, state.ctm, state.getStrokePaint());
		} else if (op.matchesName("n")) {
			// ends the path without painting it
		} else {
			throw new PDFException("Unrecognized path command: " + op.getToken());
		}
	}

	@Override
	protected void buildPathSegment(PdfKeyword op, Stack operands) throws PDFException {
		// A path starts on the first segment operator; a lone h with no path is ignored instead of
		// creating an empty path.
		if (currentPath == null) {
			if (op.matchesName("h")) {
				return;
			}

			currentPath = new Path();
			currentPoint = new PointF(0, 0);
			// Starting a new path discards any clip mode left from before it, so a W can only
			// apply to the path it belongs to.
			state.pendingClipMode = null;
		}

		if (op.matchesName("m")) {
			// Operands are popped in reverse because the last operand written sits on top of the
			// stack; y is popped before x.
			float dy = NumberParser.toFloat(operands.pop());
			float dx = NumberParser.toFloat(operands.pop());
			currentPath.moveTo(dx, dy);
			currentPoint.x = dx;
			currentPoint.y = dy;
		} else if (op.matchesName("l")) {
			float dy = NumberParser.toFloat(operands.pop());
			float dx = NumberParser.toFloat(operands.pop());
			currentPath.lineTo(dx, dy);
			currentPoint.x = dx;
			currentPoint.y = dy;
		} else if (op.matchesName("c")) {
			float dy2 = NumberParser.toFloat(operands.pop());
			float dx2 = NumberParser.toFloat(operands.pop());
			float cy = NumberParser.toFloat(operands.pop());
			float cx = NumberParser.toFloat(operands.pop());
			float by = NumberParser.toFloat(operands.pop());
			float bx = NumberParser.toFloat(operands.pop());
			currentPath.cubicTo(bx, by, cx, cy, dx2, dy2);
			currentPoint.x = dx2;
			currentPoint.y = dy2;
		} else if (op.matchesName("v")) {
			float dy2 = NumberParser.toFloat(operands.pop());
			float dx2 = NumberParser.toFloat(operands.pop());
			float cy = NumberParser.toFloat(operands.pop());
			float cx = NumberParser.toFloat(operands.pop());
			// For v the first control point is the current point, so currentPoint must be kept up
			// to date by every segment operator.
			currentPath.cubicTo(currentPoint.x, currentPoint.y, cx, cy, dx2, dy2);
			currentPoint.x = dx2;
			currentPoint.y = dy2;
		} else if (op.matchesName("y")) {
			float dy2 = NumberParser.toFloat(operands.pop());
			float dx2 = NumberParser.toFloat(operands.pop());
			float by = NumberParser.toFloat(operands.pop());
			float bx = NumberParser.toFloat(operands.pop());
			// For y the second control point equals the end point.
			currentPath.cubicTo(bx, by, dx2, dy2, dx2, dy2);
			currentPoint.x = dx2;
			currentPoint.y = dy2;
		} else if (op.matchesName("h")) {
			currentPath.close();
		} else if (op.matchesName("re")) {
			float h = NumberParser.toFloat(operands.pop());
			float w = NumberParser.toFloat(operands.pop());
			float y = NumberParser.toFloat(operands.pop());
			float x = NumberParser.toFloat(operands.pop());

			currentPath.moveTo(x, y);
			currentPath.lineTo(x + w, y);
			currentPath.lineTo(x + w, y + h);
			currentPath.lineTo(x, y + h);
			currentPath.close();
			// After re the current point is the rectangle's start corner (x, y), which a following
			// v uses as its first control point.
			currentPoint.x = x;
			currentPoint.y = y;
		} else if (op.matchesName("W") || op.matchesName("W*")) {
			state.pendingClipMode = op.getToken();
		} else {
			throw new PDFException("Unrecognized path command: " + op.getToken());
		}
	}

	@Override
	protected void showTextArray(PdfArray textArray) throws PDFException {
		showTextArray(textArray, canvas.graphics);
	}

	@Override
	protected void applyState(TransparencyGroup group) {
		super.applyState(group);

		canvas.setGroup(group, state.ctm);
	}

	@Override
	protected void showChars(char[] text) {
		showChars(text, canvas.graphics);
	}

	@Override
	protected void drawShading(PatternPainter pattern) {
		canvas.fillPattern(clipPath, pattern, state.ctm, state.getFillPaint());
	}

	@Override
	protected void drawImageObject(PdfImage image) {
		if (image.isEnabled() & (visibilityGate == null || visibilityGate.isOpen()))
			canvas.drawImage(image, state.getFillPaint());
	}

	@Override
	protected void drawForm(FormXObject formXObject) throws PDFException {
		if (formXObject.isEnabled() & (visibilityGate == null || visibilityGate.isOpen())) {
			// Pending content is finished before the form draws so its output is ordered after
			// what came before; paint is flushed afterwards for the same reason.
			finishContent();
			formXObject.draw(this);
			flushPaint();
		}
	}

	@Override
	protected void flushPaint() {
		// The group is checked before and after the flush so the canvas group is cleared only when
		// the flush ended an active group.
		boolean hadGroup = state.getGroup() != null;
		super.flushPaint();
		if (hadGroup && state.getGroup() == null) {
			canvas.setGroup(null, null);
		}

		canvas.flush();
	}

	public void setState(GraphicsState state) {
		this.state = state;
	}

	@Override
	protected void showText(String s) {
	}

	public void renderContent(PDFTokenizer tokenizer, boolean resetGraphics) throws PDFException {
		super.runContent(tokenizer, resetGraphics);
	}

	@Override
	protected void applyMatrix(Matrix matrix) {
		canvas.concat(matrix);
		// The canvas and the state matrix are updated together; changing only one would let
		// drawing and later coordinate math disagree.
		state.ctm.preConcat(matrix);
	}

}
