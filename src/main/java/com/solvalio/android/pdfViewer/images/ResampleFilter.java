package com.solvalio.android.pdfViewer.images;

/**
 * This class provides the basic interface for image re-sampling.
 *
 */

public abstract class ResampleFilter {
	/**
	 * Always greater than 0 once constructed, since every assignment goes through setRadius.
	 */
	private float radius;

	/**
	 * Sets the new sampling radius. Must be a positive value higher than 0.
	 * 
	 * @param val
	 *            The new radius to be set
	 *            
	 * @throws IllegalArgumentException
	 *             If val <= 0.0f
	 */
	public void setRadius(float val) {
		if (val <= 0.0f)
			throw new IllegalArgumentException("Sampling radius must be larger than 0.0f.");

		radius = val;
	}

	public ResampleFilter() {
		// getDefaultRadius is called before the subclass constructor runs, so it must not depend
		// on the subclass's own instance fields.
		setRadius( getDefaultRadius() );
	}
	
	public float getRadius() {
		return radius;
	}

	/**
	 * The default sampling radius for this filter
	 * 
	 * @return the default sampling radius
	 */
	public abstract float getDefaultRadius();

	/**
	 * Calculates the contribution weight of this filter for a certain sample
	 * 
	 * @param sample
	 *            The sample position
	 *            
	 * @return The contribution weight of the filter
	 */
	public abstract float weightAt(float sample);
	
	public abstract String getName();
}
