/*
 * Finds the grid cell around the input point, reads its four corner samples and blends them along
 * the first input, then the second, reusing the corner buffers on every call.
 */
package com.solvalio.android.pdfViewer.function;

/**
 * Bilinear interpolation for sampled functions with two inputs.
 */
public class DualOutputEvaluator extends InterpolatorBase {

	private int[] position = new int[2];
	private long[][] corners;

	DualOutputEvaluator(SampledFunction function) {
		super(function);
		corners = new long[4][output.length];
	}

	@Override
	protected float[] evaluate(float[] in) {
		int x0 = (int) Math.floor(in[0]);
		int y0 = (int) Math.floor(in[1]);
		// With in = (2.25, 3.5) the cell is (2, 3), fx is 0.25 and fy is 0.5.
		float fx = in[0] - x0;
		float fy = in[1] - y0;
		for (int c = 0; c < 4; c++) {
			// Bit 0 of c steps the first input and bit 1 the second: c = 3 reads (x0 + 1, y0 + 1).
			position[0] = x0 + (c & 1);
			position[1] = y0 + (c >> 1);
			readSamples(position, corners[c]);
		}
		for (int j = 0; j < output.length; j++) {
			float top = corners[0][j] + fx * (corners[1][j] - corners[0][j]);
			float bottom = corners[2][j] + fx * (corners[3][j] - corners[2][j]);
			output[j] = top + fy * (bottom - top);
		}
		return output;
	}
}
