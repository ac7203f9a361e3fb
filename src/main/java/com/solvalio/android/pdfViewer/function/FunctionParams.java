/*
 * Turns a function dictionary or stream into the FunctionBase subclass chosen by its FunctionType,
 * and caches the result per object so repeated references share one instance. Stitching functions
 * are handed this factory and call createFunction for their parts, so nested functions use the
 * same cache.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.output.NumberParser;

import java.util.Hashtable;

/**
 * Creates PDF functions from their dictionaries or streams, keeping each one for reuse.
 */
public class FunctionParams {

	private static final String FUNCTION_TYPE_KEY = "FunctionType";
	private static final int TYPE_SAMPLED = 0;
	private static final int TYPE_EXPONENTIAL = 2;
	private static final int TYPE_STITCHING = 3;
	private static final int TYPE_POSTSCRIPT = 4;

	/**
	 * Maps each function object to its built FunctionBase; entries are never removed, so it grows
	 * for the life of this factory.
	 */
	private Hashtable functionCache = new Hashtable();

	public FunctionBase createFunction(PdfObject functionObj) throws PDFException {
		if (!(functionObj instanceof PdfDictionary))
			throw new PDFException("Invalid function: " + functionObj);
		FunctionBase function = (FunctionBase) functionCache.get(functionObj);
		if (function != null)
			return function;

		PdfDictionary dictionary = (PdfDictionary) functionObj;
		int type = NumberParser.toInt(dictionary.getResolvedIgnoreCase(FUNCTION_TYPE_KEY));
		// Sampled (0) and PostScript (4) functions need stream data, so a plain dictionary of
		// either type falls through to the unsupported-type error, as does any other type number.
		if (type == TYPE_SAMPLED && dictionary instanceof PDFStream)
			function = new SampledFunction((PDFStream) dictionary);
		else if (type == TYPE_EXPONENTIAL)
			function = new ExponentialFunction(dictionary);
		else if (type == TYPE_STITCHING)
			function = new StitchingFunction(dictionary, this);
		else if (type == TYPE_POSTSCRIPT && dictionary instanceof PDFStream)
			function = new PostScriptFunction((PDFStream) dictionary);
		else
			throw new PDFException("Unsupported function type: " + type);

		// Stored only after a successful build; a constructor that throws leaves no entry behind.
		functionCache.put(functionObj, function);
		return function;
	}
}
