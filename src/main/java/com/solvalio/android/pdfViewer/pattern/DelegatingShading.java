package com.solvalio.android.pdfViewer.pattern;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfViewer.function.FunctionBase;
import com.solvalio.android.pdfViewer.function.FunctionEvaluator;

/**
 * A shading function that creates its functions from a function source.
 * 
 */
public class DelegatingShading extends ShadingFunction
{
	private FunctionBase source;

	/**
	 * The source supplies a fresh evaluator for each createEvaluator call.
	 */
	public DelegatingShading(FunctionBase source)
	{
		this.source = source;
	}

	@Override
	public FunctionEvaluator createEvaluator()
	{
		// Each call returns its own delegate, so separate paints do not share function state.
		return new DelegatingFunction();
	}

	/**
	 * A function that forwards evaluation to a function created by the source.
	 * 
	 */
	class DelegatingFunction implements FunctionEvaluator
	{
		FunctionEvaluator delegate;

		DelegatingFunction()
		{
			delegate = source.createEvaluator();
		}

		@Override
		public float[] evaluate(float[] params_, float[] output) throws PDFException
		{
			return delegate.evaluate(params_, output);
		}

	}

}
