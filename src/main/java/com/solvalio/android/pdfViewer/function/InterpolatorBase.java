/*
 * Works on the SampledFunction's domain, encode, decode, range, sizes and packed rawData, while
 * subclasses supply only the interpolation and fetch samples through readSamples. The encoded and
 * output buffers are allocated once and reused by every call on the instance.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;

/**
 * Evaluates a sampled function: inputs are clipped to the domain and encoded into sample
 * coordinates, the subclass interpolates raw sample values into {@link #output}, and those are
 * decoded into the range.
 */
public abstract class InterpolatorBase implements FunctionEvaluator {

	protected SampledFunction function;

	/**
	 * Raw interpolated sample values, one per output, cleared before each evaluation.
	 */
	protected float[] output;

	private float[] encoded;

	InterpolatorBase(SampledFunction function) {
		this.function = function;
		// One slot per output component (range pair) and one per input (domain pair).
		output = new float[function.range.length];
		encoded = new float[function.domain.length];
	}

	/**
	 * Interpolates the raw sample values at the given sample coordinates into {@link #output}.
	 */
	protected abstract float[] evaluate(float[] in);

	@Override
	public float[] evaluate(float[] in, float[] out) throws PDFException {
		for (int i = 0; i < encoded.length; i++) {
			float[] d = function.domain[i];
			float x = Math.max(d[0], Math.min(d[1], in[i]));
			float[] e = function.encode[i];
			// A zero-width domain maps every input to t = 0, which avoids a division by zero.
			// Example: domain 0..1, Encode 0..255 and size 256 turn input 0.5 into coordinate
			// 127.5; the result is then clamped to 0..size-1.
			float t = d[1] == d[0] ? 0 : (x - d[0]) / (d[1] - d[0]);
			encoded[i] = Math.max(0, Math.min(function.sizes[i] - 1, e[0] + t * (e[1] - e[0])));
		}

		// Cleared so that subclasses which accumulate into output start from zero.
		for (int j = 0; j < output.length; j++)
			output[j] = 0;
		evaluate(encoded);

		// The caller's array is filled only when its length matches; otherwise a new one is
		// returned, so callers must use the return value.
		if (out == null || out.length != output.length)
			out = new float[output.length];
		for (int j = 0; j < output.length; j++) {
			float[] dec = function.decode[j];
			float[] r = function.range[j];
			// Example: with Decode 0..1 and maxSampleValue 255, a raw value of 51 gives 0.2 before
			// range clamping.
			float v = dec[0] + output[j] * (dec[1] - dec[0]) / function.maxSampleValue;
			out[j] = Math.max(r[0], Math.min(r[1], v));
		}
		return out;
	}

	/**
	 * Reads the samples of all outputs at the given sample coordinates. Coordinates past the last
	 * sample are clamped to it.
	 */
	protected void readSamples(int[] coords, long[] values) {
		// Builds a row-major index with the first input varying fastest: for sizes {4, 3},
		// coordinates {2, 1} give 2 + 1 × 4 = 6.
		long index = 0;
		long stride = 1;
		for (int i = 0; i < coords.length; i++) {
			int c = Math.max(0, Math.min(function.sizes[i] - 1, coords[i]));
			index += c * stride;
			stride *= function.sizes[i];
		}
		int bits = function.bitsPerSample;
		// Samples are packed back to back, high bit first, with all outputs of one position
		// together. Position 6 with 3 outputs at 8 bits starts at bit 144.
		long bitPos = index * values.length * bits;
		byte[] data = function.rawData;
		for (int j = 0; j < values.length; j++) {
			long v = 0;
			for (int b = 0; b < bits; b++, bitPos++) {
				int byteIndex = (int) (bitPos >> 3);
				// Bits past the end of the data read as 0, so a short stream yields zero samples
				// instead of an exception.
				int bit = byteIndex < data.length ? (data[byteIndex] >> (7 - (int) (bitPos & 7))) & 1 : 0;
				v = (v << 1) | bit;
			}
			values[j] = v;
		}
	}
}
