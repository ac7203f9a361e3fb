/*
 * Turns a shading's Function entry into a ShadingFunction. A dictionary becomes a single function
 * behind DelegatingShading, and an array becomes a MultiFunctionShading with one function per
 * element. Anything else, including null, raises a PDFException naming the entry.
 */
package com.solvalio.android.pdfViewer.pattern;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdfViewer.function.FunctionBase;
import com.solvalio.android.pdfViewer.function.FunctionEvaluator;
import com.solvalio.android.pdfViewer.model.ResourceContext;

public abstract class ShadingFunction {
	public static ShadingFunction create(PdfObject f, ResourceContext resources) throws PDFException {
		if (f instanceof PdfDictionary) {
			return new DelegatingShading(resources.getFunctions().createFunction(f));
		} else if (f instanceof PdfArray) {
			PdfArray functionsObj = (PdfArray) f;
			FunctionBase[] tempFunctions = new FunctionBase[functionsObj.size()];
			for (int i = 0; i < tempFunctions.length; ++i) {
				tempFunctions[i] = resources.getFunctions().createFunction(functionsObj.getObject(i));
			}
			return new MultiFunctionShading(tempFunctions);
		}
		throw new PDFException("Invalid function entry in shading definition: " + f);
	}

	/**
	 * Subclasses supply the evaluator that maps shading inputs to color components.
	 */
	public abstract FunctionEvaluator createEvaluator();
}
