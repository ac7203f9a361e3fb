package com.solvalio.android.pdf.content;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.columns.ShapeBuilder;
import com.solvalio.android.pdf.transparency.TransparencyGroup;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfKeyword;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfViewer.fonts.FontInfo;
import com.solvalio.android.pdfViewer.images.PdfImage;
import com.solvalio.android.pdfViewer.model.FormXObject;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.android.pdfViewer.pattern.PatternPainter;

import java.util.Stack;
import java.util.Vector;

/**
 * ContentProcessor that builds a list of {@link ShapeBuilder} for all the text
 * that would be drawn in the content stream.
 */
public class TextRenderer extends ContentProcessor {

	/**
	 * The {@link ShapeBuilder} will contain text and positioning information
	 * that allows them to be analyzed after processing is complete.
	 */
	private Vector<ShapeBuilder> textRuns = new Vector<ShapeBuilder>();
	
	private Matrix baseMatrix;
	private boolean hidden = false;
	
	/**
	 * Created without a bitmap; used only for its matrix stack, which saveState and restoreState
	 * keep paired.
	 */
	public Canvas canvas;
	
	/**
	 * Turn a text array with the given font into a ShapeBuilder representing the
	 * text.  It might contain multiple spaces, too.
	 */
	private ShapeBuilder layoutText(PdfArray array) throws PDFException {
		FontInfo fi = graphicsState.font;
		
		
		// Get the width of a single space
		float spaceWidth = (fi.getCharWidth(' ') / fi.getScale());
		// Falls back to the font's default width when a space has no width.
		if (spaceWidth == 0)
			spaceWidth = (fi.getDefaultWidth() / fi.getScale());
		
		ShapeBuilder mutableShape = null;
		
		// Process the arrays
		for (int i = 0; i < array.size(); i++) {
			PdfObject o = array.getObject(i);
			
			if (o instanceof PdfString) {
				PdfString s = (PdfString) o;
				ShapeBuilder sh = fi.toShape(s.getChars(), graphicsState);
				sh.getAdvance();
				
				if (mutableShape == null) {
					mutableShape = sh;
				} else {
					mutableShape.append(sh);
				}
				
			} else {
				// Array numbers are thousandths of text space, and positive values move left, so
				// -250 gives an advance of 0.25.
				float val = (float) -(NumberParser.toDouble(o) / 1000.0);
				
				if (mutableShape == null) {
					// An array that starts with a number still gets an empty shape, so the gap can
					// be recorded.
					mutableShape = fi.toShape(new char[0], graphicsState);
				}
				
				// If val is big enough to be a space, it's not the last thing and the text doesn't already end with a space, add a space
				if ((val >= spaceWidth * 0.6) && (i < array.size() - 1) && !(mutableShape.getText().length() > 0 && mutableShape.getText().charAt(mutableShape.getText().length() - 1) == ' ')) {
					// unless the next string already starts with a space
					if (array.getObject(i + 1) instanceof PdfString && ((PdfString) array.getObject(i + 1)).getText().length() > 0 && ((PdfString) array.getObject(i + 1)).getText().charAt(0) == ' ') {
						mutableShape.extendAdvance(val);
					} else {
						// With a space width of 0.25, any gap of at least 0.15 becomes a space
						// whose advance is the gap itself.
						mutableShape.appendChar(' ', val);
					}
				} else {
					mutableShape.extendAdvance(val);
				}
				
			}
		}
		return mutableShape != null ? mutableShape : fi.toShape(new char[0], graphicsState);
	}
	
	@Override
	protected void restoreState() {
		super.restoreState();
		
		canvas.restore();
	}
	
	@Override
	protected void concatMatrix(Matrix matrix) {
		// Inside hidden content, matrix changes are not applied, yet canvas save and restore still
		// pair up.
		if (!hidden)
			canvas.concat(matrix);
	}
	
	public PageResources getRenderContext() {
		return resources;
	}
	
	@Override
	protected Matrix currentMatrix() {
		return canvas.getMatrix();
	}
	
	@Override
	protected void onMarkedContent(String tag) {
		// Hides text until the next endMarkedContent. Nesting is not counted, so any end clears
		// it.
		if (tag.equals("qsdw")) { //$NON-NLS-1$
			hidden = true;
		} 
	}

	@Override
	protected void endMarkedContent() {
		hidden = false;
	}
	
	@Override
	protected void saveState() {
		super.saveState();
		
		canvas.save();
	}
	
	@Override
	protected void processUnknownOperator(PdfKeyword kw, Stack operands) throws PDFException {
		// Cleared so the operands do not carry over to the next operator.
		operands.clear();
	}
	
	@Override
	protected void buildPathSegment(PdfKeyword kw, Stack operands) throws PDFException {
		// Path operands are discarded; only text is collected.
		operands.clear();
	}
	
	@Override
	protected void onTextArray(PdfArray a) throws PDFException {
		if (optionalContentState != null && !optionalContentState.isVisible()) {
			//Don't draw invisible text
		} else if (hidden) {
			
		} else {
			emitTextRun(layoutText(a));
		}
	}

	@Override
	protected void onShading(PatternPainter pp) {
		//Do nothing
	}

	@Override
	protected void onImageObject(PdfImage image) {
		//Do nothing
		
	}
	
	@Override
	protected void onText(char[] text) {
		if (hidden || (optionalContentState != null && !optionalContentState.isVisible()))
			return;
		emitTextRun(graphicsState.font.toShape(text, graphicsState));
	}

	@Override
	protected void setSoftMask(TransparencyGroup softMask) {
		//Do nothing
	}
	
	public TextRenderer(PageResources resources, ResourceContext rf, Matrix baseMatrix) {
		super(resources, rf);
		this.baseMatrix = baseMatrix;
		canvas = new Canvas();
	}

	/**
	 * The last part of displaying text done when the text in the run is still
	 * just text.
	 * 
	 * @param shape The unrendered text in a matrixed context
	 */
	protected void emitTextRun(ShapeBuilder shape) {
		Matrix m2 = buildTextMatrix();

		float[] values = new float[9];
		m2.getValues(values);
		
		// fontSize serves as the running horizontal offset. buildTextMatrix translates by it, so
		// the matrix is built first, then the run's scaled advance is added. Empty runs still move
		// later text.
		graphicsState.fontSize += shape.getAdvance() * glyphScale();
		
		if (!shape.isEmpty()) {
			// Final matrix is baseMatrix, then the canvas transform, then the text matrix.
			Matrix m = new Matrix(baseMatrix);
			m.preConcat(canvas.getMatrix());
			m.preConcat(m2);
			
			shape.setMatrix(m);
			textRuns.add(shape);
		}
	}
	
	/**
	 * Build the matrix for rendering text.  
	 */
	private Matrix buildTextMatrix() {
		FontInfo font = graphicsState.font;
		Matrix ret = new Matrix(graphicsState.textMatrix);
		// Order matters: offset and rise, then shearY, then horizontal scale, then font scale.
		ret.preTranslate((float)graphicsState.fontSize, (float)graphicsState.textRise);
		ret.preTranslate(0, (float)graphicsState.shearY);
		ret.preScale((float)graphicsState.scale, 1);
		ret.preScale(font.getScale(), font.getScale());
		return ret;
	}
	
	private float glyphScale() {
		return (float)(graphicsState.font.getScale() * graphicsState.scale);
	}
	
	@Override
	protected void onClipPath(FormXObject xobject) throws PDFException {
		if (hidden)
			return;
		// Drawn inside a saved state so its transforms do not affect later text.
		saveState();
		xobject.drawTo(this);
		restoreState();
	}
	
	@Override
	protected void endText() {
		//Do nothing
	}
	
	public Vector<ShapeBuilder> getTextRuns() {
		return textRuns;
	}
	
	public ResourceContext getViewer() {
		return renderFactory;
	}
	
	public void setRenderContext(PageResources rc) {
		resources = rc;
	}
	
	public void setViewer(ResourceContext viewer) {
		renderFactory = viewer;
	}
}
