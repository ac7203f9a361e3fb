package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;

/**
 * Evaluates a PDF function. An evaluator may keep buffers between calls, so it is used by one
 * caller at a time.
 */
public interface FunctionEvaluator {

	/**
	 * @param in the input values
	 * @param out an array to reuse for the result, or null
	 * @return the output values, in out when it has the right size
	 */
	float[] evaluate(float[] in, float[] out) throws PDFException;
}
