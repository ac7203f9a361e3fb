/*
 * Picks the subfunction whose interval holds the clamped input, rescales the input within that
 * interval through its Encode pair, and hands it to that subfunction's evaluator. createEvaluator
 * builds one child evaluator per subfunction before any evaluation.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.output.NumberParser;

/**
 * Stitching function (type 3): the domain is split at the Bounds values, and each part is mapped
 * through its Encode pair into one of the one-input Functions.
 */
public class StitchingFunction extends FunctionBase {

	private FunctionBase[] functions;
	private float[] bounds;
	private float[][] encode;

	public StitchingFunction(PdfDictionary dictionary, FunctionParams factory) throws PDFException {
		super(dictionary);
		PdfArray functionArray = (PdfArray) dictionary.getResolvedIgnoreCase("Functions");
		functions = new FunctionBase[functionArray.size()];
		// Each entry goes through the factory, so a subfunction object referenced elsewhere reuses
		// its cached instance.
		for (int i = 0; i < functions.length; i++)
			functions[i] = factory.createFunction(functionArray.getObject(i));
		PdfArray boundsArray = (PdfArray) dictionary.getResolvedIgnoreCase("Bounds");
		// k functions need k - 1 bounds, and only that many entries are read from Bounds.
		bounds = new float[functions.length - 1];
		for (int i = 0; i < bounds.length; i++)
			bounds[i] = NumberParser.toFloat(boundsArray.getObject(i));
		encode = readPairs((PdfArray) dictionary.getResolvedIgnoreCase("Encode"));
		// A missing Encode array, or fewer pairs than functions, is rejected.
		if (encode == null || encode.length < functions.length)
			throw new PDFException("Invalid stitching function.");
	}

	@Override
	public FunctionEvaluator createEvaluator() {
		final FunctionEvaluator[] evaluators = new FunctionEvaluator[functions.length];
		for (int i = 0; i < evaluators.length; i++)
			evaluators[i] = functions[i].createEvaluator();

		return new FunctionEvaluator() {
			float[] input = new float[1];

			@Override
			public float[] evaluate(float[] in, float[] out) throws PDFException {
				float x = Math.max(domain[0][0], Math.min(domain[0][1], in[0]));
				int k = 0;
				// Interval k is the number of bounds at or below x, so an input exactly on a bound
				// goes to the interval on its right. Example: with domain 0..1 and bounds {0.5}, x
				// = 0.75 selects k = 1 with low 0.5, high 1 and t = 0.5.
				while (k < bounds.length && x >= bounds[k])
					k++;
				float low = k == 0 ? domain[0][0] : bounds[k - 1];
				float high = k == bounds.length ? domain[0][1] : bounds[k];
				// An empty interval maps to the start of its Encode pair.
				float t = high == low ? 0 : (x - low) / (high - low);
				input[0] = encode[k][0] + t * (encode[k][1] - encode[k][0]);
				// The caller's output array is passed straight through to the subfunction's
				// evaluator.
				return evaluators[k].evaluate(input, out);
			}
		};
	}
}
