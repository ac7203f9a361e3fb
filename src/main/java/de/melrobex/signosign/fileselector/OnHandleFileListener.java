package de.melrobex.signosign.fileselector;

/**
 * OnHandleFileListener is the interface to implement for a callback
 * after a user select the file to handle.
 *
 */
public interface OnHandleFileListener {
	/**
	 * This is a callback method 
	 * @param fileToHandle The file select by the user
	 */
	public void handleFile(String fileToHandle, int IntentID);
}
