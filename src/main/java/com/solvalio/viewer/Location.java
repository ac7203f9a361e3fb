/*
 * QPDFViewerView reads it to align the toolbar and to put the search bar opposite or below it.
 */
package com.solvalio.viewer;

/**
 * Edge of the viewer that a toolbar is docked to.
 */
public enum Location {
	TOP, BOTTOM
}
