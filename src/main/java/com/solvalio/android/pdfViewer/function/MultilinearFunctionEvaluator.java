/*
 * Interpolates sample-table values for any number of inputs by blending the 2^m grid points that
 * surround the input point. evaluate first computes the corner coordinates, reads each corner's
 * samples into cornerValues, then computes one weight per corner and adds the weighted samples
 * into the shared output array. Inputs must already be in sample-table coordinates, since corners
 * are plain floor and ceiling values.
 */
package com.solvalio.android.pdfViewer.function;

/**
 * Performs multilinear interpolation (N-linear interpolation) to calculate the function values.
 */
public class MultilinearFunctionEvaluator extends InterpolatorBase {
	
	/**
	 * The fractional part of each input value
	 */
	float[] fractions;
	
	/**
	 * Multi-Dimensional array ( 2^r, r ) holding the sample coordinates of each corner
	 */
	int[][] corners;
	
	/**
	 * array of size ( 2^r ) holding the weight of each corner
	 */
	float[] weights;

	/**
	 * The number of corners which equals to 2^(number of dimensions)
	 */
	private int cornerCount;
	
	private long[][] cornerValues;
	
	MultilinearFunctionEvaluator ( SampledFunction f ) { 
		super(f);
		// The corner count is fixed here from the domain size, while computeCorners and
		// computeWeights size their arrays from the input length, so the input length must equal
		// the domain length.
		cornerCount = (int) Math.pow ( 2, function.domain.length );
		cornerValues = new long[cornerCount][];
		for ( int i=0; i < cornerCount; i++ ) 
			cornerValues[i] = new long[function.range.length];
	}
	
	void computeWeights ( float[] in ) {
		
		if ( fractions == null || fractions.length != in.length )
			fractions = new float[in.length];
		
		//The fractional parts of the X parameters
		for ( int i=0; i < in.length; i++ )
			fractions[i] = (float) (in[i]-Math.floor(in[i]));
		
		//Final weighted product
		int y = (int) Math.pow (2, in.length);		
		if ( weights == null || weights.length != y )
			weights = new float[y];
		
		// Bit j of corner index i chooses the upper neighbour (weight f) or the lower one (weight
		// 1-f) in dimension j, the same bit rule computeCorners uses. For in=(1.25, 3.5), corner 0
		// gets 0.75*0.5=0.375 and corner 3 gets 0.25*0.5=0.125, and all four weights sum to 1.
		for ( int i=0; i < y; i++ ) {
			weights[i] = 1;
			for ( int j=0; j < in.length;  j++ ) {
				if ( ( (1<<j) & i ) != 0 )
					weights[i] *= fractions[j];
				else 
					weights[i] *= 1- fractions[j];
			}
		}
	}
	
	@Override
	protected float[] evaluate(float[] in)  {
		
		computeCorners(in);
		
		// Each corner's samples are read into its preallocated row, one value per range entry.
		for ( int i=0; i < cornerCount; i++ ) {
			readSamples ( corners[i], cornerValues[i] );
		}
	
		computeWeights(in);

		// Sums the weighted corner samples into output for each output component.
		for ( int j=0; j < function.range.length; j++  ) {
			for ( int i=0; i < cornerCount; i++ )
				output[j] += cornerValues[i][j]*weights[i];
		}
		
		return output;
	}

	void computeCorners(float[] in) {
		
		//Create versions of the parameters both rounded up and down
		int x = (int) Math.pow (2, in.length);		
		if ( corners == null || corners.length != x )
			corners = new int[x][];
		for ( int i=0; i < x; i++ ) {
			if ( corners[i] == null || corners[i].length != in.length )
				corners[i] = new int[in.length];
			for ( int j=0; j < in.length;  j++ ) {
				// For an integral input, ceil and floor coincide and that dimension's fraction is
				// 0, so the duplicated corner gets weight 0.
				if ( ( (1<<j) & i ) != 0 )
					corners[i][j] = (int) Math.ceil(in[j]);
				else 
					corners[i][j] = (int) Math.floor(in[j]);
			}
		}
	}

}
