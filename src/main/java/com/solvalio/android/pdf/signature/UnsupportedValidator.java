/*
 * Puts the filter and sub-filter names into the reason that verify() reports.
 */
package com.solvalio.android.pdf.signature;

/**
 * A signature made by a handler that has no validator here.
 */
public class UnsupportedValidator extends FallbackValidator {

	public UnsupportedValidator(String filter, String subFilter) {
		super("Unsupported signature type " + filter + " / " + subFilter + ".");
	}
}
