/*
 * Exception for a bad colour array; it always carries the fixed message "Invalid color".
 */
package com.solvalio.android.pdf.annotations.appearance;

/**
 * Thrown for a colour array that is missing or has a component count other than 1, 3 or 4.
 */
public class InvalidColorException extends AppearanceException {

	public InvalidColorException() {
		super("Invalid color");
	}
}
