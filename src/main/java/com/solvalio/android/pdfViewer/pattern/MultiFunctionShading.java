/*
 * Combines several functions into one shading function whose output has one component per
 * function. Each evaluator builds its own per-function evaluators when it is constructed. For a
 * given input, slot i is filled with the first value returned by function i.
 */
package com.solvalio.android.pdfViewer.pattern;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfViewer.function.FunctionBase;
import com.solvalio.android.pdfViewer.function.FunctionEvaluator;

public class MultiFunctionShading extends ShadingFunction {
	private FunctionBase[] functions;

	public MultiFunctionShading(FunctionBase[] functions) {
		this.functions = functions;
	}

	@Override
	public FunctionEvaluator createEvaluator() {
		return new CombinedEvaluator();
	}

	class CombinedEvaluator implements FunctionEvaluator {
		FunctionEvaluator[] evaluators = new FunctionEvaluator[functions.length];

		CombinedEvaluator() {
			for (int i = 0; i < functions.length; ++i) {
				evaluators[i] = functions[i].createEvaluator();
			}
		}

		@Override
		public float[] evaluate(float[] inputs, float[] outputs) throws PDFException {
			// A missing buffer, or one of the wrong size, is replaced, so the result always has
			// exactly one entry per function.
			if (outputs == null || outputs.length != evaluators.length) {
				outputs = new float[evaluators.length];
			}

			// each function contributes the first value of its result
			for (int i = 0; i < evaluators.length; ++i) {
				outputs[i] = evaluators[i].evaluate(inputs, outputs)[0];
			}

			return outputs;
		}
	}

}
