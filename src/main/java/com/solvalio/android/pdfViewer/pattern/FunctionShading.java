/*
 * Paints a shading whose color is a function of position. The constructor resolves the function
 * and the optional domain and stores the inverse of the given matrix. paintClipped finds the
 * clip's device-space bounds and skips empty or off-canvas areas. It then evaluates the function
 * once per pixel of a bitmap covering those bounds, converts each result through the color space,
 * and draws the bitmap inside the clip.
 */
package com.solvalio.android.pdfViewer.pattern;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.function.FunctionBase;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.viewer.cache.ErrorDialogHelper;

public class FunctionShading extends ShadingBase implements PatternPainter {
	private Matrix domainMatrix;
	private double[] domain = new double[] { 0, 1 };
	private FunctionBase function;
	private ColorSpace colorSpace;

	public FunctionShading(PdfDictionary shadingDictionary, ResourceContext rc, ColorSpace space, Matrix domainMatrix) throws PDFException {
		super();
		colorSpace = space;
		function = rc.getFunctions().createFunction(shadingDictionary.getResolvedIgnoreCase(FUNCTION_KEY));

		PdfArray domainObj = (PdfArray) shadingDictionary.getResolvedIgnoreCase(DOMAIN_KEY);
		
		if (domainObj != null) {
			domain[ZERO_INDEX] = NumberParser.toDouble(domainObj.getObject(0));
			domain[1] = NumberParser.toDouble(domainObj.getObject(1));
		}

		// store the inverse of the given matrix
		this.domainMatrix = new Matrix();
		// The parameter is inverted into the field, so the stored matrix undoes the given one.
		domainMatrix.invert(this.domainMatrix);
	}

	@Override
	public void paintUnclipped(Path clip, Canvas canvas, Matrix matrix, Paint paint) {
	}

	@Override
	public void paintClipped(Path clip, Canvas canvas, Matrix matrix, Paint paint) {
		RectF bounds = new RectF();
		clip.computeBounds(bounds, false);
		// The bounds are now in device space. They set both the bitmap size and the origin added
		// to each pixel position.
		matrix.mapRect(bounds);
		
		// the bounds are mapped already, so the canvas undoes the matrix for the check and the bitmap
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		canvas.save();
		canvas.concat(inverse);
		boolean rejected = canvas.quickReject(bounds, Canvas.EdgeType.AA);
		canvas.restore();
		// Sizes are truncated, so bounds less than one pixel wide or tall paint nothing. Bounds
		// rejected as outside the canvas clip also paint nothing.
		if((int) bounds.width() == 0 || (int) bounds.height() == 0) {
			return;
		} else if(rejected) {
			return;
		}
		Bitmap fill = Bitmap.createBitmap((int) bounds.width(), (int) bounds.height(), Bitmap.Config.ARGB_8888);
		try {
			Matrix transform = new Matrix(domainMatrix);
			float[] pixel = new float[2];
			float[] point = null;
			for (int y = 0; y < fill.getHeight(); ++y) {
				for (int x = 0; x < fill.getWidth(); ++x) {
					// Each pixel is offset by the bounds origin and then mapped through the
					// inverse matrix to give the function inputs.
					float[] screen = new float[] { x + bounds.left, bounds.top + y };
					transform.mapPoints(pixel, 0, screen, 0, 1);
					// point is passed back in as the output buffer, so the evaluator may reuse it
					// from one pixel to the next.
					point = function.createEvaluator().evaluate(pixel, point);
					int[] color = new int[point.length];
					for (int i = 0; i < point.length; i++)
						color[i] = (int) (point[i] * 255);
					fill.setPixel(x, y, colorSpace.toRgb(color));
				}
			}

			canvas.save();
			canvas.clipPath(clip);
			// The clip is applied before concat, so it uses the current matrix. The bitmap,
			// already in device units, is drawn with that matrix undone.
			canvas.concat(inverse);
			canvas.drawBitmap(fill, bounds.left, bounds.top, paint);
			canvas.restore();
		} catch (PDFException e) {
			ErrorDialogHelper.showError(e);
		}
	}
}
