/*
 * Builds a painter for a shading. createShading takes a pattern dictionary, reads its Shading
 * entry and its optional six-number Matrix, and passes both to createShadingWithMatrix. That
 * method resolves the color space against resources that include the shading's own Resources, then
 * picks a painter by ShadingType. Only the function, axial and radial types produce a painter;
 * every other type yields null, so callers must handle a null result.
 */
package com.solvalio.android.pdfViewer.pattern;

import android.graphics.Matrix;

import com.solvalio.android.common.PaintFactory;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

public abstract class ShadingFactory {
	protected static final String COLOR_SPACE_KEY = "ColorSpace";
	protected static final String SHADING_TYPE_KEY = "ShadingType";
	protected static final int TYPE_FUNCTION = 1;
	protected static final int TYPE_AXIAL = 2;
	protected static final int TYPE_RADIAL = 3;
	protected static final int TYPE_FREE_FORM = 4;
	protected static final int TYPE_LATTICE = 5;
	protected static final int TYPE_COONS = 6;
	protected static final int TYPE_TENSOR = 7;
	private static final String BACKGROUND_KEY = "Background";

	public static PatternPainter createShading(PdfDictionary pat, ResourceContext rc, PageResources resources) throws PDFException {
		PdfDictionary shading = (PdfDictionary) pat.getResolvedIgnoreCase("Shading");
		// Without a Matrix entry the identity matrix is used.
		Matrix objectSpace = new Matrix();
		PdfArray PdfObjectSpace = (PdfArray) pat.getResolvedIgnoreCase("Matrix");
		if (PdfObjectSpace != null) {
			// The six PDF entries are turned by PaintFactory into the nine values that
			// Matrix.setValues expects.
			objectSpace.setValues(PaintFactory.toMatrixValues(NumberParser.toFloat(PdfObjectSpace.getObject(0)), NumberParser.toFloat(PdfObjectSpace.getObject(1)), NumberParser.toFloat(PdfObjectSpace.getObject(2)),
					NumberParser.toFloat(PdfObjectSpace.getObject(3)), NumberParser.toFloat(PdfObjectSpace.getObject(4)), NumberParser.toFloat(PdfObjectSpace.getObject(5))));
		}
		return createShadingWithMatrix(shading, rc, resources, objectSpace);
	}

	public static PatternPainter createShadingWithMatrix(PdfDictionary sh, ResourceContext rc, PageResources resources, Matrix objectSpace) throws PDFException {
		// The color space is resolved against a resource set built from the page resources and the
		// shading's own Resources entry.
		PageResources shadingResources = new PageResources(resources, (PdfDictionary) sh.getResolvedIgnoreCase("Resources"));
		// Whatever NumberParser.toInt returns here, any value other than 1, 2 or 3 reaches the
		// final null.
		int type = NumberParser.toInt(sh.getResolvedIgnoreCase(SHADING_TYPE_KEY));
		PdfObject colorSpaceObj = sh.getResolvedIgnoreCase(COLOR_SPACE_KEY);
		ColorSpace space = rc.getColorSpaces().getColorSpace(colorSpaceObj, shadingResources, rc);
		PdfArray background = (PdfArray) sh.getResolvedIgnoreCase(BACKGROUND_KEY);
		if (background != null) {
			float[] bgColor = new float[background.size()];
			for (int i = 0; i < background.size(); ++i) {
				bgColor[i] = NumberParser.toFloat(background.getObject(i));
			}
		}

		if (type == TYPE_FUNCTION) {
			return new FunctionShading(sh, rc, space, objectSpace);
		} else if (type == TYPE_AXIAL) {
			return new AxialShading(sh, rc, space, objectSpace);
		} else if (type == TYPE_RADIAL) {
			return new RadialShading(sh, rc, space, objectSpace);
		}

		// The free-form, lattice, Coons and tensor types end here, as do unknown types.
		return null;
	}

}
