/*
 * Declares a named layer that can be shown or hidden; listeners added here receive stateChanged
 * through LayerListener.
 */
package com.solvalio.android.pdf;

/**
 * An optional content group of a document, whose content is shown only while it is visible.
 */
public abstract class Layer {

	public abstract String getName();

	public abstract boolean isVisible();

	/**
	 * Shows or hides the layer and tells the listeners when the state changes.
	 */
	public abstract void setVisible(boolean visible);

	public abstract void addLayerListener(LayerListener listener);

	public abstract void removeLayerListener(LayerListener listener);
}
