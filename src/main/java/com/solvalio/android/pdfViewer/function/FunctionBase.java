/*
 * Parses the Domain and Range arrays every function dictionary shares into pairs, and fails when
 * Domain is absent. Subclasses read their own keys after this constructor and hand out evaluators
 * through createEvaluator.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.output.NumberParser;

/**
 * Base of the PDF function types: the Domain and Range pairs, and evaluators made on demand.
 */
public abstract class FunctionBase {

	private static final String DOMAIN_KEY = "Domain";
	private static final String RANGE_KEY = "Range";

	/**
	 * m pairs of numbers, one per input.
	 */
	protected float[][] domain;

	/**
	 * n pairs of numbers, one per output; null when the function has no Range.
	 */
	protected float[][] range;

	public FunctionBase(PdfDictionary dictionary) throws PDFException {
		domain = readPairs((PdfArray) dictionary.getResolvedIgnoreCase(DOMAIN_KEY));
		if (domain == null)
			throw new PDFException("Missing function domain.");
		range = readPairs((PdfArray) dictionary.getResolvedIgnoreCase(RANGE_KEY));
	}

	/**
	 * Reads an array of 2 x k numbers as k pairs; null for a missing array.
	 */
	public float[][] readPairs(PdfArray array) throws PDFException {
		if (array == null)
			return null;
		// An odd count drops the last number: 5 numbers give 2 pairs, and an empty array gives
		// none.
		float[][] pairs = new float[array.size() / 2][2];
		for (int i = 0; i < pairs.length; i++) {
			pairs[i][0] = NumberParser.toFloat(array.getObject(2 * i));
			pairs[i][1] = NumberParser.toFloat(array.getObject(2 * i + 1));
		}
		return pairs;
	}

	/**
	 * A new evaluator, so that callers do not share buffers.
	 */
	public abstract FunctionEvaluator createEvaluator();
}
