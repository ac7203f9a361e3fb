/*
 * Returns whatever CmykColorSpace.getInstance() gives, so preparing and getting the space are one
 * call.
 */
package com.solvalio.android.pdfViewer.color;

import com.solvalio.android.pdfViewer.colorspace.CmykColorSpace;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;

/**
 * Makes CMYK colour conversion ready before CMYK colours are converted.
 */
public class CmykSupport {

	public static ColorSpace prepare() {
		return CmykColorSpace.getInstance();
	}
}
