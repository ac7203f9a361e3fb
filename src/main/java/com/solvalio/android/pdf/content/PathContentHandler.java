/*
 * Renders a page's content stream onto a ContentCanvas by overriding ContentProcessor callbacks.
 * Path operators build up currentPath in buildPathSegment. The next operator routed to
 * processUnknownOperator paints that path, applies any pending W/W* clip, then drops it. Each clip
 * is also kept as a Path copy, saved and restored on clipPathStack alongside the graphics state,
 * so onShading can fill inside the clip in force. concatMatrix applies each matrix both to the
 * canvas and to graphicsState.transform, which the path and pattern painting calls receive.
 */
package com.solvalio.android.pdf.content;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.transparency.TransparencyGroup;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfKeyword;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.output.PDFTokenizer;
import com.solvalio.android.pdfViewer.render.GraphicsState;
import com.solvalio.android.pdfViewer.pattern.PatternPainter;
import com.solvalio.android.pdfViewer.images.PdfImage;
import com.solvalio.android.pdfViewer.model.FormXObject;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

import java.util.Stack;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class PathContentHandler extends ContentProcessor {
	public ContentCanvas canvas;
	// Needed by the 'v' operator, which uses the current point as its first control point.
	private PointF currentPoint;
	private Path currentPath;
	// Copy of the most recent clip path; null means no clip has been set at this save level.
	private Path clipPath;
	private int pendingClipCount = 0;
	// Pushed in saveState and popped in restoreState, so a clip set inside a q/Q pair is undone at
	// the matching Q.
	private final Stack<Path> clipPathStack = new Stack<Path>();
	private static final int MAX_CACHE_BYTES = 1024 * 1024;
	private static final int TILE_CACHE_BYTES = 50 * 1024;

	public PathContentHandler(PageResources resources, ResourceContext context, ContentCanvas canvas) {
		super(resources, context);
		this.canvas = canvas;
	}

	@Override
	protected void endMarkedContent() {
	}

	@Override
	protected Matrix currentMatrix() {
		return canvas.graphics.getMatrix();
	}

	@Override
	public void processStream(PDFTokenizer tokenizer) throws PDFException {
		super.processStream(tokenizer);
	}

	@Override
	protected void endText() {
		// The text clipping path gathered in graphicsState is applied to the canvas at end of
		// text, then cleared so the next text object starts empty.
		if (graphicsState.getPath() != null) {
			RectF bounds = new RectF();
			graphicsState.getPath().computeBounds(bounds, false);
			canvas.clipPath(graphicsState.getPath());
			graphicsState.clearPath();
		}
	}

	@Override
	protected void saveState() {
		super.saveState();
		clipPathStack.push(clipPath);
		canvas.finish();
	}

	public GraphicsState getState() {
		return graphicsState;
	}

	@Override
	protected void processUnknownOperator(PdfKeyword op, Stack operands) throws PDFException {
		// A painting operator that arrives with no path built is ignored.
		if (currentPath == null) {
			return;
		}

		// Read and cleared before painting, so a W or W* clips only the path it followed.
		String clipMode = graphicsState.pendingClipOp;
		graphicsState.pendingClipOp = null;

		// 'n' paints nothing but still falls through to apply the clip, as in "… W n".
		if (!op.matchesName("n")) {
			paintPath(currentPath, op);
		}

		if (clipMode != null) {
			// "W" selects nonzero winding; any other value, i.e. "W*", selects even-odd.
			if ("W".equals(clipMode)) {
				currentPath.setFillType(Path.FillType.WINDING);
			} else {
				currentPath.setFillType(Path.FillType.EVEN_ODD);
			}

			canvas.clipPath(currentPath);

			// A copy is kept because currentPath is dropped below; drawShading fills within this
			// saved clip.
			clipPath = new Path(currentPath);
		}

		currentPath = null;
	}

	protected void paintPath(Path path, PdfKeyword op) throws PDFException {
		if (op.matchesName("s") || op.matchesName("F") || op.matchesName("f") || op.matchesName("f*")
				|| op.matchesName("b") || op.matchesName("b*")) {
			// Only s, f, F, f*, b and b* close the subpath first; S, B and B* leave it open.
			path.close();
		}

		if (op.matchesName("f*") || op.matchesName("b*") || op.matchesName("B*")) {
			path.setFillType(Path.FillType.EVEN_ODD);
		} else if (op.matchesName("F") || op.matchesName("f") || op.matchesName("B") || op.matchesName("b")) {
			path.setFillType(Path.FillType.WINDING);
		}

		if (op.matchesName("S") || op.matchesName("s")) {
			graphicsState.getStrokeRenderer().drawPathTo(path, canvas, graphicsState.transform, graphicsState.getStrokePaint());
		} else if (op.matchesName("f") || op.matchesName("F") || op.matchesName("f*")) {
			graphicsState.getFillRenderer().drawPathTo(path, canvas, graphicsState.transform, graphicsState.getFillPaint());
		} else if (op.matchesName("B*") || op.matchesName("b*") || op.matchesName("B") || op.matchesName("b")) {
			graphicsState.getFillRenderer().drawPathTo(path, canvas, graphicsState.transform, graphicsState.getFillPaint());
			graphicsState.getStrokeRenderer().drawPathTo(path, canvas, graphicsState.transform, graphicsState.getStrokePaint());
		} else if (op.matchesName("n")) {
			// ends the path without painting it
		} else {
			throw new PDFException("Unrecognized path command: " + op.getToken());
		}
	}

	@Override
	protected void buildPathSegment(PdfKeyword op, Stack operands) throws PDFException {
		// A new path starts at the origin. An 'h' with no path is a no-op, and any stale clip
		// request is dropped.
		if (currentPath == null) {
			if (op.matchesName("h")) {
				return;
			}

			currentPath = new Path();
			currentPoint = new PointF(0, 0);
			graphicsState.pendingClipOp = null;
		}

		if (op.matchesName("m")) {
			// Operands come off the stack in reverse. For "10 20 m", 20 is popped as y first, then
			// 10 as x.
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
			// 'v' takes the current point as the first control point.
			currentPath.cubicTo(currentPoint.x, currentPoint.y, cx, cy, dx2, dy2);
			currentPoint.x = dx2;
			currentPoint.y = dy2;
		} else if (op.matchesName("y")) {
			float dy2 = NumberParser.toFloat(operands.pop());
			float dx2 = NumberParser.toFloat(operands.pop());
			float by = NumberParser.toFloat(operands.pop());
			float bx = NumberParser.toFloat(operands.pop());
			// 'y' repeats the end point as the second control point.
			currentPath.cubicTo(bx, by, dx2, dy2, dx2, dy2);
			currentPoint.x = dx2;
			currentPoint.y = dy2;
		} else if (op.matchesName("h")) {
			currentPath.close();
		} else if (op.matchesName("re")) {
			// For "0 0 100 50 re" the closed rectangle has corners (0,0), (100,0), (100,50) and
			// (0,50), and the current point becomes (0,0).
			float h = NumberParser.toFloat(operands.pop());
			float w = NumberParser.toFloat(operands.pop());
			float y = NumberParser.toFloat(operands.pop());
			float x = NumberParser.toFloat(operands.pop());

			currentPath.moveTo(x, y);
			currentPath.lineTo(x + w, y);
			currentPath.lineTo(x + w, y + h);
			currentPath.lineTo(x, y + h);
			currentPath.close();
			currentPoint.x = x;
			currentPoint.y = y;
		} else if (op.matchesName("W") || op.matchesName("W*")) {
			// The clip is only recorded here; processUnknownOperator applies it at the next
			// painting operator.
			graphicsState.pendingClipOp = op.getToken();
		} else {
			throw new PDFException("Unrecognized path command: " + op.getToken());
		}
	}

	@Override
	protected void onTextArray(PdfArray textArray) throws PDFException {
		showTextArray(textArray, canvas.graphics);
	}

	@Override
	protected void setSoftMask(TransparencyGroup group) {
		super.setSoftMask(group);

		canvas.setGroup(group, graphicsState.transform);
	}

	@Override
	protected void onText(char[] text) {
		showText(text, canvas.graphics);
	}

	@Override
	protected void onShading(PatternPainter pattern) {
		// Without a clip in force (none set, or popped by Q) the shading fills the canvas clip.
		Path clip = clipPath;
		// With no saved clip, the shading fills a rectangle over the canvas's current clip bounds.
		if (clip == null) {
			clip = new Path();
			clip.addRect(new RectF(canvas.graphics.getClipBounds()), Path.Direction.CW);
		}
		canvas.fillWithPattern(clip, pattern, graphicsState.transform, graphicsState.getFillPaint());
	}

	@Override
	protected void onImageObject(PdfImage image) {
		// Drawn only when the image is visible and no optional content state is set or that state
		// is visible.
		if (image.isVisible() & (optionalContentState == null || optionalContentState.isVisible()))
			canvas.drawImage(image, graphicsState.getFillPaint());
	}

	@Override
	protected void onClipPath(FormXObject formXObject) throws PDFException {
		if (formXObject.isVisible() & (optionalContentState == null || optionalContentState.isVisible())) {
			// The form is painted between save and restore, so its state and clip changes are
			// undone afterwards.
			saveState();
			formXObject.paintTo(this);
			restoreState();
		}
	}

	@Override
	protected void restoreState() {
		// Whether a pattern was set before the restore. If the restore removes it, the canvas
		// group is cleared.
		boolean hadGroup = graphicsState.getPattern() != null;
		super.restoreState();
		// Popped only when non-empty, so an extra Q keeps the current clip path.
		if (!clipPathStack.isEmpty()) {
			clipPath = clipPathStack.pop();
		}
		if (hadGroup && graphicsState.getPattern() == null) {
			canvas.setGroup(null, null);
		}

		canvas.flush();
	}

	public void setState(GraphicsState state) {
		this.graphicsState = state;
	}

	@Override
	protected void onMarkedContent(String s) {
	}

	public void renderContent(PDFTokenizer tokenizer, boolean resetGraphics) throws PDFException {
		super.parseContent(tokenizer, resetGraphics);
	}

	@Override
	protected void concatMatrix(Matrix matrix) {
		// Applied to both the canvas and graphicsState.transform so that the two stay in step.
		canvas.concat(matrix);
		graphicsState.transform.preConcat(matrix);
	}

}
