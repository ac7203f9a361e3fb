/*
 * Reads C0, C1 and N from a type 2 function dictionary into one ExponentialParams, together with
 * the Domain and Range parsed by FunctionBase; every evaluator it creates gets that same params
 * object.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.output.NumberParser;

/**
 * Exponential interpolation function (type 2): C0 + x^N * (C1 - C0).
 */
public class ExponentialFunction extends FunctionBase {

	private ExponentialParams params = new ExponentialParams();

	public ExponentialFunction(PdfDictionary dictionary) throws PDFException {
		super(dictionary);
		params.domain = domain;
		params.range = range;
		params.c0 = readValues((PdfArray) dictionary.getResolvedIgnoreCase("C0"));
		params.c1 = readValues((PdfArray) dictionary.getResolvedIgnoreCase("C1"));
		params.exponent = NumberParser.toDouble(dictionary.getResolvedIgnoreCase("N"));
	}

	private static double[] readValues(PdfArray array) throws PDFException {
		// A missing C0 or C1 stays null in the params instead of failing here.
		if (array == null)
			return null;
		double[] values = new double[array.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = NumberParser.toDouble(array.getObject(i));
		return values;
	}

	@Override
	public FunctionEvaluator createEvaluator() {
		return new ExponentialFunctionEvaluator(params);
	}
}
