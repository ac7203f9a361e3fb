package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;

/**
 * A push button; it holds no value.
 */
public interface PushButtonField extends FormField {

	/**
	 * Removes the image of an image button.
	 */
	public void clearImage() throws PDFException;
}
