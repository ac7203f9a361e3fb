package com.solvalio.android.pdf.annotations;

import android.graphics.Picture;

/**
 * A signature field widget.
 */
public interface WidgetSignature extends Widget {
	/**
	 * The picture that shows the signature state.
	 */
	Picture getAppearancePicture();
}
