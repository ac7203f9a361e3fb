/*
 * Checked exception carrying only a message, with no cause.
 */
package com.solvalio.android.imaging.exceptions;

/**
 * Thrown when an image has a format that the bit image and JBIG2 encoder cannot handle.
 */
public class ImageFormatException extends Exception {

	public ImageFormatException(String message) {
		super(message);
	}
}
