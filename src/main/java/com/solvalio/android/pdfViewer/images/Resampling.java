package com.solvalio.android.pdfViewer.images;

/**
 * This class provides the basic resampling functions.
 *
 */
public abstract class Resampling {
	public static float sampleRatio( int inSamples, int outSamples ) {
		// When either side has one sample, the plain count ratio is used; for example, 10 to 1
		// gives 10.0. This also avoids dividing by zero. Otherwise the end samples are aligned, so
		// 10 to 4 gives 9 / 3 = 3.0.
		if ( outSamples == 1 || inSamples == 1 )
			return (float) inSamples / (float) outSamples;
		
		return (float) (inSamples - 1) / (float) (outSamples - 1);
	}
	
	protected static ResampleFilter createDefaultFilter() {
		return new DefaultFilter();
	}
	
	/**
	* To be able to use different weight filter functions, an instance of a
	* subclass of the abstract ResampleFilter class can be used. Get more
	* details in the API of the <code>ResampleFilter</code> class.
	*
	* A certain class implements the filter function so only its instance
	* has to be provided in this method.
	*
	* @param scale
	*          The image scaling factor (real)
	* @param dstSize
	*          The size of the resulting image in one dimension (x or y)
	* @param srcSize
	*          The size of the original image in the same dimension (x or y)
	* @param filter
	*          Instance of subclass of {@link ResampleFilter}
	*
	* @return
	*           Returns a newly allocated weights data structure
	*/
	public static FilterWeights[] computeContributions(float scale,
		int dstSize, int srcSize, ResampleFilter filter) {
		// One weight set per destination sample.
		FilterWeights[] weightsArr = new FilterWeights[dstSize];
		
		float width = filter.getRadius();
		int i = 0;

		/* Even though the filter function per se must take care of the inverse radius
		 * scaling, the interval of interest which is considered must be adjusted, also
		 * depending on the scale. Otherwise, values from a too "broad" interval might
		 * be considered.
		 */
		if ( scale < 1.0f ) { // minification
			// When shrinking, the window widens by 1 / scale. Radius 1 at scale 0.25 gives (1 /
			// 0.25) * 2 + 1 = 9 taps, truncated to an int.
			int windowSize = (int) ((width / scale) * 2.0f + 1);
			for (i = 0; i < dstSize; i++) {
				weightsArr[i] = new FilterWeights(windowSize);
				weightsArr[i].computeWeights( i, scale, srcSize, filter);
			}
		} else { // magnification
			// When enlarging, the window depends only on the radius: radius 1 gives 3 taps.
			int windowSize = (int) (width * 2.0f + 1);
			for (i = 0; i < dstSize; i++) {
				weightsArr[i] = new FilterWeights(windowSize);
				weightsArr[i].computeUpscaleWeights( i, scale, filter, srcSize );
			}
		}

		return weightsArr;
	}
}
