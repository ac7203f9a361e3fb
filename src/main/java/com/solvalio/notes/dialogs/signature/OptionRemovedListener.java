package com.solvalio.notes.dialogs.signature;

/**
 * An object listening for removal of items from an option list
 */
public interface OptionRemovedListener {
	/**
	 * Called when an option has been removed from the list
	 * @param removed The option that has been removed
	 */
	void onOptionRemoved(String removed);
}
