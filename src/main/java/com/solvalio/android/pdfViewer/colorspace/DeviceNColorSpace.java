/*
 * Converts a DeviceN colour by evaluating the tint transform on the n components and passing its
 * output to the alternate space. Every ColorSpace method does this through a fresh
 * DeviceNConverter, which owns the scratch arrays. The 0..255 entry points first look the
 * component values up in the cache shared by all converters of this space; only on a miss do they
 * scale the values to 0..1 and evaluate.
 */
package com.solvalio.android.pdfViewer.colorspace;

import android.graphics.Color;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdfViewer.function.FunctionBase;
import com.solvalio.android.pdfViewer.function.FunctionEvaluator;
import com.solvalio.android.pdfViewer.images.IntArrayCache;

/**
 * DeviceN: n colorants mapped into the alternate space by the tint transform. Pixel rows are
 * converted through a cache, because images repeat the same colours many times.
 */
public class DeviceNColorSpace implements ColorSpace {

	private int componentCount;
	private ColorSpace alternateSpace;
	private FunctionBase tintTransform;
	private IntArrayCache cache = new IntArrayCache(1024);

	public DeviceNColorSpace(PdfArray names, ColorSpace alternate, FunctionBase tintTransform) {
		// One component per colorant name.
		this.componentCount = names.size();
		this.alternateSpace = alternate;
		this.tintTransform = tintTransform;
	}

	@Override
	public int getComponentCount() {
		return componentCount;
	}

	@Override
	public int toRgb(float[] colorComponents) {
		return new DeviceNConverter().toRgb(colorComponents);
	}

	@Override
	public int toRgb(int[] colorComponents) {
		return new DeviceNConverter().toRgb(colorComponents);
	}

	class DeviceNConverter implements ColorConverter {

		FunctionEvaluator tintFunction = tintTransform.createEvaluator();
		float[] input = new float[componentCount];
		int[] key = new int[componentCount];
		/**
		 * Output of the last evaluation, passed back to the evaluator with each call.
		 */
		float[] buffer;

		@Override
		public int toRgb(float[] colorComponents) {
			try {
				buffer = tintFunction.evaluate(colorComponents, buffer);
				return alternateSpace.toRgb(buffer);
			} catch (PDFException e) {
				// A failing tint transform gives black instead of stopping the conversion.
				return Color.BLACK;
			}
		}

		/**
		 * 0..255 components; results are cached by their component values.
		 */
		int toRgb(int[] colorComponents) {
			Integer cached = cache.get(colorComponents);
			if (cached != null)
				return cached.intValue();
			for (int i = 0; i < componentCount; i++)
				input[i] = colorComponents[i] / 255f;
			int color = toRgb(input);
			cache.put(colorComponents, color);
			return color;
		}

		@Override
		public void toRgbPlanes(int[][] colorComponents, int[] output) {
			// One pixel per output entry: component c of pixel i is colorComponents[c][i].
			for (int i = 0; i < output.length; i++) {
				for (int c = 0; c < componentCount; c++)
					key[c] = colorComponents[c][i];
				output[i] = toRgb(key);
			}
		}

		void toRgbPixels(int[] colorComponents, int componentOffset, int pixelCount, int[] output) {
			for (int i = 0; i < pixelCount; i++) {
				// With 4 colorants and offset 0, pixel 0 reads indexes 0..3 and pixel 1 reads
				// 4..7.
				System.arraycopy(colorComponents, componentOffset, key, 0, componentCount);
				componentOffset += componentCount;
				output[i] = toRgb(key);
			}
		}
	}

	@Override
	public ColorConverter createConverter() {
		return new DeviceNConverter();
	}

	@Override
	public void toRgbPixels(int[] colorComponents, int componentOffset, int pixelCount, int[] output) {
		new DeviceNConverter().toRgbPixels(colorComponents, componentOffset, pixelCount, output);
	}

	@Override
	public void toRgbPlanes(int[][] colorComponents, int[] output) {
		new DeviceNConverter().toRgbPlanes(colorComponents, output);
	}
}
