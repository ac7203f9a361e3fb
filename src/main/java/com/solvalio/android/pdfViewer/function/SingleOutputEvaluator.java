/*
 * Interpolates linearly between the two samples around the single encoded coordinate, reading both
 * through readSamples into buffers kept across calls.
 */
package com.solvalio.android.pdfViewer.function;

/**
 * Linear interpolation for sampled functions with one input.
 */
public class SingleOutputEvaluator extends InterpolatorBase {

	private int[] position = new int[1];
	private long[] low;
	private long[] high;

	SingleOutputEvaluator(SampledFunction function) {
		super(function);
		low = new long[output.length];
		high = new long[output.length];
	}

	@Override
	protected float[] evaluate(float[] in) {
		int i0 = (int) Math.floor(in[0]);
		float f = in[0] - i0;
		position[0] = i0;
		readSamples(position, low);
		// At the last sample, i0 + 1 is past the end; readSamples clamps it, so both reads return
		// the same sample. Example: coordinate 2.25 blends samples 2 and 3 with weight 0.25.
		position[0] = i0 + 1;
		readSamples(position, high);
		for (int j = 0; j < output.length; j++)
			output[j] = low[j] + f * (high[j] - low[j]);
		return output;
	}
}
