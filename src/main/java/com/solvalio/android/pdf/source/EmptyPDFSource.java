/*
 * Starts with zero bytes, so a save with append adds to empty content.
 */
package com.solvalio.android.pdf.source;

/**
 * The source of a new document, which starts with no bytes and is saved in memory.
 */
public class EmptyPDFSource extends InputStreamPDFSource {

	public EmptyPDFSource() {
		super(new byte[0]);
	}
}
