/*
 * Receives the layer and its new visibility in one callback.
 */
package com.solvalio.android.pdf;

/**
 * Told when a layer is shown or hidden.
 */
public interface LayerListener {

	void stateChanged(Layer layer, boolean visible);
}
