/*
 * Evaluates an exponential function over one clamped input, producing one or more outputs that
 * move from c0 toward c1 as the input raised to the exponent grows. The constructor fixes the
 * output count. Each evaluate call clamps inputs to the domain, computes every output and clamps
 * the results to the range when one is given.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;

public class ExponentialFunctionEvaluator implements FunctionEvaluator {

	private ExponentialParams params;
	/**
	 * Taken from the range length, else the c0 length, else the c1 length; it stays 1 when all
	 * three are absent.
	 */
	private int outputCount = 1;
	
	ExponentialFunctionEvaluator(ExponentialParams params) { 
		this.params = params;
		
		if ( params.range != null )
			outputCount = params.range.length;
		else if ( params.c0 != null )
			outputCount = params.c0.length;
		else if ( params.c1 != null )
			outputCount = params.c1.length;
	}

	/**
	 * Scratch buffer kept between calls and reallocated only when the input count changes.
	 */
	float[] clampedInputs;
	
	@Override
	public float[] evaluate(float[] in, float[] out) throws PDFException {
		
		//initialize arrays if necessary
		if ( clampedInputs  == null || clampedInputs.length != in.length  )
			clampedInputs  = new float[in.length];
				
		//Make sure values only exist within the domain of the this function
		for ( int i=0; i < in.length; i++ )
			clampedInputs[i] = Math.min ( Math.max (in[i], params.domain[i][0]), params.domain[i][1] );
		
		// A caller's array is reused only when its length matches outputCount exactly, so callers
		// must use the returned array rather than assume theirs was filled.
		if ( out == null || out.length != outputCount )
			out = new float[outputCount];
		
		//Calculate the function values
		for ( int i=0; i < outputCount; i++ ) {
			
			double c0 = ( params.c0 != null && params.c0.length > i ) ? params.c0[i] : 0;
			double c1 = ( params.c1 != null && params.c1.length > i ) ? params.c1[i] : 1;
			
			// Only the first clamped input drives the result; for example, c0=0, c1=1, exponent 2
			// and x=0.5 give 0.25.
			out[i] = (float) (c0 + (c1-c0)*Math.pow(clampedInputs[0], params.exponent));
		}
				
		//Make sure they fall within range
		if ( params.range != null ) {
			for ( int i=0;  i < params.range.length; i++)
				out[i] = Math.min(Math.max(out[i], params.range[i][0]), params.range[i][1]);
		}
		
		return out;
	}

}
