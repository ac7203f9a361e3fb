package de.melrobex.signosign.fileselector;

/**
 * To determine if it is a save or load type
 *
 */
public enum FileOperation {
	/**
	 * SAVE also shows the new-folder button; LOAD hides it.
	 */
	SAVE,
	LOAD

}
