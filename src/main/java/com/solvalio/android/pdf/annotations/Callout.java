package com.solvalio.android.pdf.annotations;

/**
 * A free text annotation with a leader line.
 */
public interface Callout extends Annotation {
}
