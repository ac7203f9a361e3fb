/*
 * Builds a FormXObject from a form stream's dictionary. It reads the optional six-number matrix
 * (identity otherwise), layers the form's Resources over the enclosing resources, and works out
 * the bounding box before and after the matrix. It also attaches an optional-content gate and the
 * transparency group flags. Keys are looked up ignoring case, except OC.
 */
package com.solvalio.android.pdfViewer.model;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.solvalio.android.common.PaintFactory;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.output.PdfConversions;
import com.solvalio.android.pdf.output.NumberParser;

public class FormFactory {

	private static final String MATRIX_KEY = "matrix";
	private static final String BBOX_KEY = "bbox";
	
	public FormXObject createForm( PDFStream stream, ResourceContext resources, PageResources formResources, RectF clip ) throws PDFException{
		Matrix matrix = new Matrix();
		if (stream.getResolvedIgnoreCase(MATRIX_KEY) != null) {
			PdfArray array = (PdfArray)stream.getResolvedIgnoreCase(MATRIX_KEY);
			// The six array entries fill the matrix values in order, so the array must hold at
			// least six numbers.
			matrix.setValues(PaintFactory.matrixValues(NumberParser.toFloat(array.getObject(0)),
					NumberParser.toFloat(array.getObject(1)), NumberParser.toFloat(array.getObject(2)),
					NumberParser.toFloat(array.getObject(3)), NumberParser.toFloat(array.getObject(4)), NumberParser.toFloat(array.getObject(5))));
		}
		PdfDictionary streamRes = (PdfDictionary)stream.getResolvedIgnoreCase("Resources");

		PageResources res = new PageResources(formResources, streamRes);

		RectF bbox = PdfConversions.toRect((PdfArray)stream.getResolvedIgnoreCase(BBOX_KEY));
		// Without a BBox the box falls back to the clip's size anchored at the origin, so this
		// path needs a non-null clip.
		if (bbox == null)
			bbox = new RectF (0, 0, clip.width(), clip.height());

		RectF transformedBBox = new RectF(bbox);
		matrix.mapRect(transformedBBox);

		// The clip takes priority; only when none is given do the matrix-mapped form bounds become
		// the render bounds.
		RectF bounds = clip == null ? new RectF(transformedBBox) : clip;

		//Gather the optional content entry
		VisibilityGate optionalContent = null;
		PdfDictionary optionalContentDic = (PdfDictionary)stream.getResolved("OC");
		if (optionalContentDic != null)
			optionalContent = new VisibilityGate(optionalContentDic, resources.getDrawState());

		//Determine if the form has a group
		boolean hasGroup = false;
		boolean isolated = false;
		PdfDictionary groupDic = (PdfDictionary)stream.getResolvedIgnoreCase("Group");
		if (groupDic != null) {
			//Transparency group parameter I - Default is false
			//This parameter specifies whether the objects in the group 
			//shall be composited against a transparent or opaque 
			//initial backdrop
			hasGroup = true;
			isolated = NumberParser.toBool(groupDic
					.getResolvedIgnoreCase("I"), false);
		}

		return new FormXObject(stream, resources,
				res, bounds, bbox, transformedBBox, optionalContent,
				matrix, hasGroup, isolated);
	}
}
