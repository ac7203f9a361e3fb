/*
 * Answers rendering questions from compile-time constants, so every method returns true and no
 * hint can be changed at run time.
 */
package com.solvalio.android.pdf;

/**
 * How the viewer draws the interactive parts of a page on screen: form fields highlighted, a
 * drop-down arrow on combo boxes, and a tag on signature fields, telling signed ones apart from
 * those still to sign.
 */
public class PDFRenderHints {

	private static final boolean HIGHLIGHT_FIELDS = true;
	private static final boolean RENDER_DROPDOWN = true;
	private static final boolean RENDER_SIGNATURE_TAG = true;
	private static final boolean RENDER_SIGNATURE_VERIFY = true;

	/**
	 * Static, so the answer is the same for every document and view.
	 */
	public static boolean isHighlightFields() {
		return HIGHLIGHT_FIELDS;
	}

	public static boolean isRenderDropdown() {
		return RENDER_DROPDOWN;
	}

	/**
	 * Whether an unsigned signature field shows the tag asking for a signature.
	 */
	public static boolean isRenderSignatureTag() {
		return RENDER_SIGNATURE_TAG;
	}

	/**
	 * Whether a signed signature field shows the mark of its validity.
	 */
	public static boolean isRenderSignatureVerify() {
		return RENDER_SIGNATURE_VERIFY;
	}
}
