/*
 * Draws PDF content-stream operations onto an Android Canvas, reacting to ContentProcessor
 * callbacks for path building, painting, text, images, forms, shadings and graphics-state save and
 * restore. Segment operators build up currentPath until processUnknownOperator sees a painting
 * operator, paints the path and applies any pending W or W* clip. clipPathStack follows canvas
 * save and restore so that the latest clip outline can be handed to shading painters. Setting a
 * soft mask sends drawing to an offscreen bitmap while groupCanvas holds the real canvas, and
 * flushGroup later composites that bitmap back. While a group is open, saves, restores, matrix
 * concatenations and clips go to both canvases so they stay in step.
 */
package com.solvalio.android.pdf.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.transparency.TransparencyGroup;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfKeyword;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfViewer.model.FormXObject;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.android.pdfViewer.pattern.PatternPainter;
import com.solvalio.android.pdfViewer.images.PdfImage;
import com.solvalio.viewer.cache.ErrorDialogHelper;

import java.util.Stack;

/**
 * Renders page content (paths, text, images, forms and shadings) onto an Android Canvas.
 */
public class PathCanvasRenderer extends ContentProcessor {
    protected Canvas canvas;
    /**
     * The path being built, or null between paths; the first segment operator creates it and
     * processUnknownOperator clears it.
     */
    private Path  currentPath;
    private Matrix baseMatrix;
    /**
     * Starts as the canvas clip bounds and is then replaced, not intersected, by each W or W*
     * path; it is only ever reassigned, so pushing the reference in saveState is enough.
     */
    private Path clipPath;
    private final Stack<Path> clipPathStack = new Stack<Path>();
    /**
     * Taken from the clip bounds at construction to size the group bitmap; both stay 0 when the
     * canvas is null.
     */
    int canvasWidth;
    int canvasHeight;

    /**
     * Both are non-null only while a soft-mask group is open, and groupCanvas then holds the real
     * canvas.
     */
    private Bitmap groupBitmap;
    private Canvas groupCanvas;

    public PathCanvasRenderer(PageResources paintRes, ResourceContext context, Canvas c, Matrix m) {
        super(paintRes, context);

        canvas = c;
        baseMatrix = m;
        clipPath = new Path();

        // With a null canvas, clipPath stays an empty path.
        if (canvas != null)
            clipPath.addRect(new RectF(canvas.getClipBounds()), Path.Direction.CW);

        if (c != null) {
            canvasWidth = c.getClipBounds().width();
            canvasHeight = c.getClipBounds().height();
        }
    }

    @Override
    protected void processUnknownOperator(PdfKeyword kw, Stack operands) throws PDFException {
        // Any unhandled operator is ignored when no path is open.
        if (currentPath == null) {
            return;
        }

        // The pending clip is read and cleared before painting, so it applies to this path only.
        String clipOp = graphicsState.pendingClipOp;
        graphicsState.pendingClipOp = null;

        // The n operator ends the path without painting it, so only its clip takes effect. A W or
        // W* clip takes effect after the path is painted.
        if (!kw.matchesName("n")) {
            paintPath(currentPath, kw);
        }

        if (clipOp != null) {
            // There is a pending clip operation as a result of seeing a W or W* operator.
            if (clipOp.equals("W"))
                currentPath.setFillType(Path.FillType.WINDING);
            else
                currentPath.setFillType(Path.FillType.EVEN_ODD);

            // Intersect the current clip with this path to clip the output.
            canvas.clipPath(currentPath);

            // The group canvas gets the same clip so that both canvases agree after a later flush.
            if (groupCanvas != null)
               groupCanvas.clipPath(currentPath);

            // Update the clipping path being tracked so it can be used to pass the clipping path to patterns.
            clipPath = new Path(currentPath);
        }

        // Clearing the path makes the next segment operator start a new Path.
        currentPath = null;
    }

    @Override
    protected void saveState() {
        super.saveState();
        clipPathStack.push(clipPath);
        canvas.save();

        if (groupCanvas != null)
            groupCanvas.save();
    }

    @Override
    protected void endMarkedContent() {
    }

    protected void paintPath(Path path, PdfKeyword kw) throws PDFException {
        // Only s, f, F, f*, b and b* close the path first; S, B and B* leave it open.
        if (kw.matchesName("s") || kw.matchesName("F") || kw.matchesName("f") || kw.matchesName("f*") || kw.matchesName("b") || kw.matchesName("b*"))
            path.close();

        // For S, s and n the path keeps whatever fill type it already had.
        if (kw.matchesName("f*") || kw.matchesName("b*") || kw.matchesName("B*"))
            path.setFillType(Path.FillType.EVEN_ODD);
        else if (kw.matchesName("F") || kw.matchesName("f") || kw.matchesName("B") || kw.matchesName("b"))
            path.setFillType(Path.FillType.WINDING);

        if (kw.matchesName("S") || kw.matchesName("s"))
            graphicsState.getStrokeRenderer().drawPath(path, canvas, graphicsState.transform, graphicsState.getStrokePaint());
        else if (kw.matchesName("f") || kw.matchesName("F") || kw.matchesName("f*"))
            graphicsState.getFillRenderer().drawPath(path, canvas, graphicsState.transform, graphicsState.getFillPaint());
        else if (kw.matchesName("B*") || kw.matchesName("b*") || kw.matchesName("B") || kw.matchesName("b")) {
            // The fill is drawn before the stroke so the stroke lies on top.
            graphicsState.getFillRenderer().drawPath(path, canvas, graphicsState.transform, graphicsState.getFillPaint());
            graphicsState.getStrokeRenderer().drawPath(path, canvas, graphicsState.transform, graphicsState.getStrokePaint());
        }
        else if (kw.matchesName("n"))
            ;
        else {
            throw new PDFException("Unrecognized path command: " + kw.getToken());
        }
    }

    @Override
    protected void concatMatrix(Matrix m) {
        // canvas.concat and preConcat both put m before the existing matrix, so
        // graphicsState.transform gathers the same content-stream concatenations as the canvas.
        canvas.concat(m);
        if (groupCanvas != null)
            groupCanvas.concat(m);
        graphicsState.transform.preConcat(m);
    }

    @Override
    protected Matrix currentMatrix() {
        return canvas.getMatrix();
    }

    @Override
    protected void endText() {
        // A path left by the text object becomes a clip on both canvases and is cleared so the
        // next text object starts empty.
        if (graphicsState.getPath() != null) {
            // Apply and then clear the pending clip operation.
            canvas.clipPath(graphicsState.getPath());

            if (groupCanvas != null)
                groupCanvas.clipPath(graphicsState.getPath());

            graphicsState.clearPath();
        }
    }

    @Override
    protected void buildPathSegment(PdfKeyword kw, Stack operands) throws PDFException {
        // An h with no open path is ignored rather than opening an empty path, and a new path
        // drops any stale pending clip.
        if (currentPath == null) {
            if (kw.matchesName("h"))
                return;
            currentPath = new Path();
            graphicsState.pendingClipOp = null;
        }

        if (kw.matchesName("m")) {
            // Operands come off the stack in reverse order; for "10 20 m", 20 is popped as y and
            // then 10 as x.
            float y = NumberParser.toFloat(operands.pop());
            float x = NumberParser.toFloat(operands.pop());
            currentPath.moveTo(x, y);
        } else if (kw.matchesName("l")) {
            float y = NumberParser.toFloat(operands.pop());
            float x = NumberParser.toFloat(operands.pop());
            currentPath.lineTo(x, y);
        } else if (kw.matchesName("c")) {
            float y3 = NumberParser.toFloat(operands.pop());
            float x3 = NumberParser.toFloat(operands.pop());
            float y2 = NumberParser.toFloat(operands.pop());
            float x2 = NumberParser.toFloat(operands.pop());
            float y1 = NumberParser.toFloat(operands.pop());
            float x1 = NumberParser.toFloat(operands.pop());
            currentPath.cubicTo(x1, y1, x2, y2, x3, y3);
        } else if (kw.matchesName("v")) {
            // Four operands are popped as end point and then control point, and that control point
            // fills both control slots of cubicTo.
            float y3 = NumberParser.toFloat(operands.pop());
            float x3 = NumberParser.toFloat(operands.pop());
            float y2 = NumberParser.toFloat(operands.pop());
            float x2 = NumberParser.toFloat(operands.pop());
            currentPath.cubicTo(x2, y2, x2, y2, x3, y3);
        } else if (kw.matchesName("y")) {
            // The second control point is the end point (x3, y3).
            float y3 = NumberParser.toFloat(operands.pop());
            float x3 = NumberParser.toFloat(operands.pop());
            float y1 = NumberParser.toFloat(operands.pop());
            float x1 = NumberParser.toFloat(operands.pop());
            currentPath.cubicTo(x1, y1, x3, y3, x3, y3);
        } else if (kw.matchesName("h")) {
            currentPath.close();
        } else if (kw.matchesName("re")) {
            // For "0 0 10 5 re" the corners are (0,0), (10,0), (10,5) and (0,5), closed as a
            // separate subpath.
            float height = NumberParser.toFloat(operands.pop());
            float width = NumberParser.toFloat(operands.pop());
            float y = NumberParser.toFloat(operands.pop());
            float x = NumberParser.toFloat(operands.pop());
            currentPath.moveTo(x, y);
            currentPath.lineTo(x + width, y);
            currentPath.lineTo(x + width, y + height);
            currentPath.lineTo(x, y + height);
            currentPath.close();
        } else if (kw.matchesName("W") || kw.matchesName("W*")) {
            // W and W* only record their token; the clip is applied when the next painting or n
            // operator arrives.
            graphicsState.pendingClipOp = kw.getToken();
        } else {
            throw new PDFException("Unrecognized path command: " + kw.getToken());
        }
    }

    @Override
    protected void onMarkedContent(String s) {
    }

    @Override
    protected void onTextArray(PdfArray a) throws PDFException {
        showTextArray(a, canvas);
    }


    @Override
    protected void setSoftMask(TransparencyGroup group) {
        // A group that is already open is flushed before a new one begins, so groups never nest.
        if (groupCanvas != null && graphicsState.getPattern() != null)
            flushGroup(graphicsState.getPattern());
        if (group != null)
            beginGroup();
        super.setSoftMask(group);
    }

    @Override
    protected void onClipPath(FormXObject formRes) throws PDFException {
        // The form is drawn only when both its own flag and any optional-content state allow it.
        boolean isVisible = formRes.isVisible();
        if (optionalContentState != null)
            isVisible = isVisible & optionalContentState.isVisible();

        if (isVisible) {
            // The save made by saveState is matched by the restore in restoreState, so the form
            // cannot leak matrix or clip changes.
            saveState();

            // The form is rendered with the matrix given at construction, not with
            // graphicsState.transform.
            formRes.renderTo(canvas, baseMatrix);

            restoreState();
        }
    }

    @Override
    protected void onShading(PatternPainter p) {
        // A shading fills the tracked clip outline under the current transform.
        p.paintClipped(clipPath, canvas, graphicsState.transform, graphicsState.getFillPaint());
    }

    @Override
    protected void onImageObject(PdfImage imObj) {
        boolean isVisible = imObj.isVisible();
        if (optionalContentState != null)
            isVisible = isVisible & optionalContentState.isVisible();

        if (isVisible) {
            int saveState = canvas.save();
            // Image pixels are mapped into a flipped unit square; for a 200x100 image, pixel (0,0)
            // goes to (0,-100) and then to (0,1), and pixel (200,100) goes to (200,0) and then to
            // (1,0).
            Matrix im = new Matrix();
            im.preScale(1.0f / imObj.getWidth(), -1.0f / imObj.getHeight());
            im.preTranslate(0, -imObj.getHeight());
            canvas.concat(im);
            // The fill paint is shared with path fills, so anti-aliasing is turned off only for
            // the image and then set back.
            boolean savedAntiAliasingSetting = graphicsState.getFillPaint().isAntiAlias();
            graphicsState.getFillPaint().setAntiAlias(false);
            imObj.draw(canvas, graphicsState.getFillPaint());
            graphicsState.getFillPaint().setAntiAlias(savedAntiAliasingSetting);
            // restoreToCount drops the image matrix so later drawing uses the unchanged transform.
            canvas.restoreToCount(saveState);
        }
    }

    @Override
    protected void onText(char[] c) {
        showText(c, canvas);
    }

    @Override
    protected void restoreState() {
        // The group is read before super.restoreState, because after the pop getPattern reports
        // the outer state.
        TransparencyGroup toFlush = graphicsState.getPattern();
        super.restoreState();
        // The empty check lets a restore without a matching save leave clipPath as it is.
        if (!clipPathStack.isEmpty())
            clipPath = clipPathStack.pop();
        // The group is composited only once super.restoreState has popped the state that owned it.
        if (toFlush != null && graphicsState.getPattern() == null)
            flushGroup(toFlush);

        // Canvas.restore throws when there are more restores than saves; the error is printed so
        // that rendering goes on.
        try {
            canvas.restore();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (groupCanvas != null)
            groupCanvas.restore();
    }

    // Redirects drawing into an offscreen bitmap until the group is flushed onto the original canvas.
    private void beginGroup() {
        // The real canvas moves to groupCanvas, and a bitmap the size of the clip bounds takes its
        // place with the same matrix and clip, so content lands on the same pixels.
        groupCanvas = canvas;
        groupBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(groupBitmap);
        canvas.setMatrix(groupCanvas.getMatrix());
        if (clipPath != null)
            canvas.clipPath(clipPath);
    }
    
    private void flushGroup(TransparencyGroup toFlush) {
        try {
            // The mask is applied to the bitmap, which is then drawn at an identity matrix so its
            // pixels line up one to one; save and restore keep groupCanvas's own transform.
            toFlush.apply(canvas, baseMatrix);
            groupCanvas.save();
            groupCanvas.setMatrix(new Matrix());
            groupCanvas.drawBitmap(groupBitmap, 0, 0, null);
            groupCanvas.restore();
        } catch (Throwable e) {
            // Even after an error the bitmap is recycled and the real canvas is put back.
            ErrorDialogHelper.showError(e);
        }

        if (groupBitmap != null) {
            groupBitmap.recycle();
        }
        canvas = groupCanvas;
        groupCanvas = null;
    }
}
