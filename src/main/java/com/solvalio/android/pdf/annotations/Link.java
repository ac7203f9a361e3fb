/*
 * Adds only a query for the type name to the base annotation contract.
 */
package com.solvalio.android.pdf.annotations;

/**
 * A link annotation.
 */
public interface Link extends Annotation {
	String getAnnotationType();
}
