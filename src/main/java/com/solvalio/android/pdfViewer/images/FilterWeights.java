package com.solvalio.android.pdfViewer.images;

/**
 * Each instance of this class stores the weights (i.e. the coefficients) to be
 * used for calculating a pixel value in the output image.
 * 
 */
public class FilterWeights {

	/**
	 * The first index of the input image to consider.
	 */
	public int firstIndex;

	/**
	 * The number of stored indices and weights.
	 */
	public int count = 0;

	/**
	 * The last index of the input image to consider, limited to the input size.
	 */
	public int lastIndex;

	/**
	 * The contribution (i.e., weight) of each stored input index. The value
	 * for the kth stored index is <code>weights[k]</code>.
	 */
	public float[] weights;

	/**
	 * The input image indices corresponding to each weight.
	 */
	public int[] indices;

	/**
	 * Compute and store the indices and the normalized weight for each index
	 * contributing to the output sample <code>numerator</code>.
	 * 
	 * @param numerator
	 * 			The index of the output sample.
	 * @param denominator
	 * 			The scaling factor in the x or y direction.
	 * @param num_columns
	 * 			The number of input samples.
	 * @param filter
	 * 			The filter used when creating a new pixel.
	 */
	public void computeWeights(int numerator, float denominator, int num_columns, ResampleFilter filter) {
		// "support" is the filter radius in the input domain
		float support = filter.getRadius() / denominator;

		// scaling factor
		float scale = 1.0f / denominator;

		// computes the center of the output sample in the input domain
		float center = (float) numerator / denominator;

		// the starting and ending indices of the contributing input samples
		int start = (int) Math.floor(center - support);
		// For example, radius 1 and denominator 0.5 give support 2, and output sample 3 has center
		// 6, so taps 4 through 8 are visited. Only nonzero weights are stored, so the arrays must
		// hold every nonzero tap in that window.
		int end = (int) Math.ceil(support + center);

		// the last index to consider in the source image
		lastIndex = Math.min(end, num_columns);

		// the index of the first sample of the contributing input samples
		firstIndex = Math.max(start, 0);

		// Scan the source space to get its contributing samples.
		float totalWeight = 0.0f;
		for (int dst = start; dst <= end; dst++) {
			// Stretches the filter by 1/denominator and divides by the same factor. With
			// denominator 0.5, tap 5 gets weightAt(0.5)/2.
			float weight = filter.weightAt((center - dst) / scale) / scale;

			// The sum is taken before the range check below, so a tap zeroed there still counts in
			// the divisor.
			totalWeight += weight;

			if (weight != 0.0f) {
				// determine the source index for the contribution, according
				// to right end padding logic.
				int index;
				if (dst < 0) {
					// place a copy of the first element before the start, -1 ==
					// 1
					index = -dst;
				} else if (dst >= num_columns) {
					// place the element in its mirrored position, i.e.
					// num_rows - (dst - num_rows - 1) = 2*num_rows - dst - 1
					index = 2 * num_columns - dst - 1; // (2*num_columns-1) - dst
				} else {
					// the normal, expected case
					index = dst;
				}

				// A reflection can still land outside the input. For example, with 3 columns dst
				// -4 maps to 4, so the index is stored with weight 0.
				if ((index < 0) || (index >= num_columns)) {
					// there will be no contribution
					weight = 0;
				}

				// count starts at 0 and is never reset, so each instance takes exactly one compute
				// call.
				indices[count] = index;
				weights[count] = weight;

				count++;
			}
		}

		// A zero totalWeight makes these weights NaN or infinite.
		for (int i = 0; i < count; i++) {
			// scale all of the weights so that the total is 1
			weights[i] /= totalWeight;
		}
	}
	
	/**
	 * Computes the same indices and normalized weights as computeWeights.
	 */
	public void computeWeightsWithFlag(int numerator,
			float denominator, int num_columns, ResampleFilter filter, boolean wantWeightsArray) {
		// "support" is the filter radius in the input domain
		float support = filter.getRadius() / denominator;

		// scaling factor
		float scale = 1.0f / denominator;

		// computes the center of the output sample in the input domain
		float center = (float) numerator / denominator;

		// the starting and ending indices of the contributing input samples
		int start = (int) Math.floor(center - support);
		int end = (int) Math.ceil(support + center);

		// the last index to consider in the source image
		lastIndex = Math.min(end, num_columns);

		// the index of the first sample of the contributing input samples
		firstIndex = Math.max(start, 0);

		// Scan the source space to get its contributing samples.
		float totalWeight = 0.0f;
		for (int dst = start; dst <= end; dst++) {
			float weight = filter.weightAt((center - dst) / scale) / scale;

			totalWeight += weight;

			if (weight != 0.0f) {
				// determine the source index for the contribution, according
				// to right end padding logic.
				int index;
				if (dst < 0) {
					// place a copy of the first element before the start, -1 ==
					// 1
					index = -dst;
				} else if (dst >= num_columns) {
					// place the element in its mirrored position, i.e.
					// num_rows - (dst - num_rows - 1) = 2*num_rows - dst - 1
					index = 2 * num_columns - dst - 1; // (2*num_columns-1) - dst
				} else {
					// the normal, expected case
					index = dst;
				}

				if ((index < 0) || (index >= num_columns)) {
					// there will be no contribution
					weight = 0;
				}

				indices[count] = index;
				weights[count] = weight;

				count++;
			}
		}

		for (int i = 0; i < count; i++) {
			// scale all of the weights so that the total is 1
			weights[i] /= totalWeight;
		}
	}

	/**
	 * Compute and store the indices and the unnormalized weight for each index
	 * contributing to the output sample <code>numerator</code>.
	 * @param numerator
	 * 			The index of the output sample.
	 * @param factor
	 * 			The scaling factor.
	 * @param filter
	 * 			The filter used when creating a new pixel.
	 * @param numCols
	 * 			The number of input samples.
	 */
	public void computeUpscaleWeights(int numerator, float factor, ResampleFilter filter, int numCols) {
		// Maps the output sample into input coordinates. For example, factor 2 and output 5 give
		// dist 2.5, and radius 1 visits taps 1 through 4.
		float dist = numerator / factor;
		float radius = filter.getRadius();
		int start = (int) Math.floor(dist - radius);
		int end = (int) Math.ceil(radius + dist);
		
		// the last index to consider in the source image
		lastIndex = Math.min(end, numCols);

		// the index of the first sample of the contributing input samples
		firstIndex = Math.max(start, 0);
		
		for (int dst = start; dst <= end; dst++) {
			// The filter is not stretched when upscaling, and these weights are left unnormalized.
			float weight = filter.weightAt(dist - dst);
			
			if (weight == 0.0f)
				continue;
			
			// determine the source index for the contribution, according
			// to right end padding logic.
			int index;
			if (dst < 0) {
				// place a copy of the first element before the start, -1 ==
				// 1
				index = -dst;
			} else if (dst >= numCols) {
				// place the element in its mirrored position, i.e.
				// num_rows - (dst - num_rows - 1) = 2*num_rows - dst - 1
				index = 2 * numCols - dst - 1; // (2*num_columns-1) - dst
			} else {
				// the normal, expected case
				index = dst;
			}

			if ((index < 0) || (index >= numCols)) {
				// there will be no contribution
				weight = 0;
			}

			indices[count] = index; 
			weights[count] = weight;

			count++;
		}
	}
	
	/**
	 * Creates one FilterWeights object for each output sample.
	 * @param factor
	 * 			The scaling factor.
	 * @param firstIndex
	 * 			Offset added to each output index when scaling down.
	 * @param numSamples
	 * 			The number of output samples.
	 * @param numCols
	 * 			The number of input samples.
	 * @param filter 
	 * 			The filter function to use.
	 * @return numSamples weight vectors
	 */
	public static FilterWeights[] createWeightTable (float factor, int firstIndex, int numSamples, int numCols, ResampleFilter filter) {
		FilterWeights[] table = new FilterWeights[numSamples];
		
		float filterRadius = filter.getRadius();
		// Only the downscale path adds firstIndex to each output index.
		if (factor < 1.0f) {
			// The window widens by 1/factor. For example, radius 2 at factor 0.25 gives 17 slots.
			int bucketLen = (int)((2.0f * (filterRadius / factor) + 1)); 
			for (int i = 0; i < numSamples; i++) {
				table[i] = new FilterWeights(bucketLen);
				table[i].computeWeights(i + firstIndex, factor, numCols, filter);
			}
		}
		else {
			// For example, radius 2 gives 5 slots.
			int bucketLen = (int)((2.0f * filterRadius + 1)); 
			for( int i = 0; i < numSamples; i++ ) { 
				table[i] = new FilterWeights(bucketLen);
				table[i].computeUpscaleWeights(i, factor, filter, numCols);
			}
		}
		return table;
	}

	/**
	 * @param maxNumContibs
	 *            the maximum number of contributing input samples
	 */
	public FilterWeights(int maxNumContibs) {
		indices = new int[maxNumContibs];
		weights = new float[maxNumContibs];
	}

}
