/*
 * Pairs a page with a four-value bounds array and derives a y offset from the page's rotation and
 * crop box. Index 0 is the minimum x, index 1 the minimum y and index 3 the maximum y.
 */
package com.solvalio.android.pdfViewer.model;

import com.solvalio.android.pdfProcess.PDFPage;

public class PageGeometry {

	private PDFPage page;
	private double[] bounds;

	public PageGeometry(PDFPage page, double[] bounds) {
		super();
		this.page = page;
		this.bounds = bounds;
	}

	public double getMaxY() {
		return bounds[3];
	}
	
	public int getRotatedOffsetY(){		
		
		double y = bounds[1];
		double baseY;
		if (this.getMinX() != 0 && this.getMinX() != 7){
			baseY = bounds[1];
		} else {
			baseY = bounds[2];
		}
		
		int i = page.getPageRotation();
		// Negative rotations are brought to non-negative values, for example -90 becomes 270.
		while (i < 0){
			i += 360;
		}
		
		// For 270, y is the crop box's right edge minus bounds[1]. A 90 rotation matches no branch
		// and keeps bounds[1]. Angles that are not multiples of 90 give 0.
		if (i % 360 == 0) {
			y = page.getCropBox().bottom - baseY;
		} else if (i % 270 == 0) {
			y = page.getCropBox().right - y;
		} else if (i % 180 == 0) {
			y = baseY;
		} else if (i % 90 != 0) {
			y = 0;
		}
        int oy = (int) y;
        return oy;
	}
	public double getMinX() {
		return bounds[0];
	}

	public PDFPage getPage() {
		return page;
	}

	public int getMinY() {
		return (int)bounds[1];
	}
}
