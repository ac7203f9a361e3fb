/*
 * Colors one-component Separation tints. The colorant names All and None switch to fixed behavior:
 * All maps a tint to gray, running from white at 0 to black at 1, and None gives transparent.
 * Other colorants run the tint through tintTransform and color the result in the alternate space.
 * Float inputs are evaluated on every call, while int, pixel and plane inputs index a 256-entry
 * table filled once by buildLookupTable. The converter keeps one evaluator and one result buffer
 * across calls.
 */
package com.solvalio.android.pdfViewer.colorspace;

import android.graphics.Color;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfViewer.function.FunctionEvaluator;
import com.solvalio.android.pdfViewer.function.FunctionBase;

public class SeparationColorSpace implements ColorSpace {

	/**
	 * Built on the first int-based use and then kept for the life of the object. Index i holds the
	 * color of tint i / 255.
	 */
	private int[] lookupTable;

	private static final int TRANSPARENT = Color.argb(0, 0, 0, 0);

	private static final int MODE_LOOKUP = 0;
	private static final int MODE_ALL = 1;
	private static final int MODE_NONE = 2;

	private static final String NONE_KEY = "none";
	private static final String ALL_KEY = "all";

	private ColorSpace alternateSpace;
	private FunctionBase tintTransform;

	/**
	 * Set once in the constructor from the colorant name. MODE_LOOKUP covers every name other than
	 * all and none.
	 */
	private int mode = MODE_LOOKUP;

	public SeparationColorSpace(String name, ColorSpace alternate,
			FunctionBase tintTransform) {
		alternateSpace = alternate;
		this.tintTransform = tintTransform;

		if (NumberParser.equalsName(name, ALL_KEY)) {
			mode = MODE_ALL;
		} else if (NumberParser.equalsName(name, NONE_KEY)) {
			mode = MODE_NONE;
		}
	}

	@Override
	public int getComponentCount() {
		return 1;
	}

	@Override
	public int toRgb(float[] colorComponents) {
		if (mode == MODE_ALL) {
			float c1 = colorComponents[0] * 1;
			// Example: tint 0.25 gives 255 × 0.75 = 191.25, truncated to 191 on each channel.
			return Color.argb(0xFF, (int) (255 * (1 - c1)),
					(int) (255 * (1 - c1)), (int) (255 * (1 - c1)));

		} else if (mode == MODE_NONE) {
			return TRANSPARENT;
		}

		try {
			// A fresh evaluator is created on every call, whereas SeparationConverter keeps one.
			float[] alternate = tintTransform
					.createEvaluator().evaluate(colorComponents, null);
			return alternateSpace.toRgb(alternate);

		} catch (PDFException e) {
			// A failing tint transform gives black instead of propagating the exception.
			return Color.BLACK;
		}
	}

	@Override
	public int toRgb(int[] colorComponents) {
		// The int component must be in 0..255 to index the table.
		return buildLookupTable()[colorComponents[0]];
	}

	class SeparationConverter implements ColorConverter {

		/**
		 * Created once per converter. buffer holds the last result and is handed back to evaluate
		 * on the next call.
		 */
		FunctionEvaluator tintFunction;
		float[] buffer;

		public SeparationConverter() {
			tintFunction = tintTransform.createEvaluator();
		}

		@Override
		public int toRgb(float[] colorComponents) {
			if (mode == MODE_ALL) {
				float c1 = colorComponents[0] * 1;
				return Color.argb(0xFF, (int) (255 * (1 - c1)),
						(int) (255 * (1 - c1)), (int) (255 * (1 - c1)));

			} else if (mode == MODE_NONE) {
				return TRANSPARENT;
			}

			try {
				buffer = tintFunction.evaluate(colorComponents, buffer);
				return alternateSpace.toRgb(buffer);

			} catch (PDFException e) {
				return Color.BLACK;
			}

		}

		@Override
		public void toRgbPlanes(int[][] colorComponents, int[] output) {
			SeparationColorSpace.this.toRgbPlanes(colorComponents, output);
		}
	}

	@Override
	public ColorConverter createConverter() {
		return new SeparationConverter();
	}

	@Override
	public void toRgbPixels(int[] colorComponents, int componentOffset,
			int pixelCount, int[] output) {
		int[] lookup = buildLookupTable();
		for (int i = 0; i < pixelCount; i++) {
			// One sample per pixel, starting at componentOffset, and each must be in 0..255.
			output[i] = lookup[colorComponents[componentOffset + i]];
		}
	}

	@Override
	public void toRgbPlanes(int[][] colorComponents, int[] output) {
		int[] lookup = buildLookupTable();
		int num = output.length;
		for (int i = 0; i < num; i++) {
			output[i] = lookup[colorComponents[0][i]];
		}
	}

	private int[] buildLookupTable() {
		if (lookupTable == null) {
			lookupTable = new int[256];

			float[] in = new float[1];

			for (int i = 0; i < 256; i++) {
				// Example: i = 51 evaluates tint 0.2.
				float val = i / 255f;

				// If evaluation throws, the entry keeps Java's default 0, which as ARGB is
				// transparent black.
				try {
					in[0] = val;
					float[] alternate = tintTransform.createEvaluator().evaluate(
							in, null);

					lookupTable[i] = alternateSpace.toRgb(alternate);

				} catch (PDFException e) {
					// We won't register the color
				}
			}
		}
		return lookupTable;
	}

}
