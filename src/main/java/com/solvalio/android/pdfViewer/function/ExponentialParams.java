/*
 * Plain holder filled by ExponentialFunction and handed to its evaluators.
 */
package com.solvalio.android.pdfViewer.function;

/**
 * The values of an exponential interpolation (type 2) function.
 */
public class ExponentialParams {
	public double[] c0;
	public double[] c1;
	public double exponent;
	public float[][] domain;
	public float[][] range;
}
