/*
 * Callbacks for an opened document, for a saved one with its file name, and for a new zoom level.
 */
package com.solvalio.viewer.listeners;

/**
 * Told by the viewer when a document has been opened or saved and when the zoom changes.
 */
public interface DocumentListener
{
	public void documentOpened();

	public void documentSaved(String fileName);

	public void zoomChanged(float zoom);
}
