package com.solvalio.android.pdf;

/**
 * Asked for a password when a document cannot be opened with the empty one.
 */
public interface IPassword {

	/**
	 * @return the password the user entered, or null when none was given
	 */
	String getPassword();
}
