/*
 * Weight falls linearly from 1 at distance 0 to 0 at distance 1, so a sample 0.25 away weighs
 * 0.75.
 */
package com.solvalio.android.pdfViewer.images;

/**
 * Triangle (linear) filter: each source sample weighs in proportion to its closeness, up to one
 * sample away.
 */
public class DefaultFilter extends ResampleFilter {

	@Override
	public float getDefaultRadius() {
		return 1.0f;
	}

	@Override
	public float weightAt(float sample) {
		float distance = Math.abs(sample);
		return distance < 1.0f ? 1.0f - distance : 0.0f;
	}

	@Override
	public String getName() {
		return "Triangle";
	}
}
