/*
 * Unchecked exception for XML input that cannot be parsed, carrying the underlying cause.
 */
package com.solvalio.android.xml;

/**
 * Thrown by DebugNode.parse when the input is not well-formed XML.
 */
public class DebugParseException extends RuntimeException {

	public DebugParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
