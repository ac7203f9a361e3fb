/*
 * Declares access to the point list of an open shape annotation.
 */
package com.solvalio.android.pdf.annotations;

/**
 * An open polyline annotation.
 */
public interface Polyline extends ShapeAnnotation {
	Vertices getVertices();
}
