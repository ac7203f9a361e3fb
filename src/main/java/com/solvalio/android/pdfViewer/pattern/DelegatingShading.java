package com.solvalio.android.pdfViewer.pattern;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfViewer.function.FunctionSource;
import com.solvalio.android.pdfViewer.function.PdfFunction;

/**
 * A shading function that creates its functions from a function source.
 * 
 */
public class DelegatingShading extends ShadingFunction
{
	private FunctionSource source;

	/**
	 * The source supplies a fresh function for each createFunction call.
	 */
	public DelegatingShading(FunctionSource source)
	{
		this.source = source;
	}

	@Override
	public PdfFunction createFunction()
	{
		// Each call returns its own delegate, so separate paints do not share function state.
		return new DelegatingFunction();
	}

	/**
	 * A function that forwards evaluation to a function created by the source.
	 * 
	 */
	class DelegatingFunction implements PdfFunction
	{
		PdfFunction delegate;

		DelegatingFunction()
		{
			delegate = source.createFunction();
		}

		@Override
		public float[] evaluate(float[] params_, float[] output) throws PDFException
		{
			return delegate.evaluate(params_, output);
		}

	}

}
