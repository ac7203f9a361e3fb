package com.solvalio.android.pdf.codec;

/**
 * FilterConstants defines constants for use in stream filters.
 */
public interface FilterConstants {

	/**
	 * Constant which indicates that filter has reached the end of file.
	 */
	public static int EOF = -1;
}
