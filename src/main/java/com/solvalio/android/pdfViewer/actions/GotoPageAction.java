/*
 * Records the target page object and, for the XYZ mode, a position and a scale; everything but the
 * page is set after construction.
 */
package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdfProcess.PDFPage;

/**
 * Go to a page of this document. The zoom mode is 1 for Fit, 2 for FitH, 3 for FitV and 4 for
 * XYZ, which also uses x, y and scale.
 */
public class GotoPageAction extends Action {
	private PDFPage page;
	/**
	 * Starts at 0, which is none of the listed modes, until setZoomMode is called.
	 */
	private int zoomMode;
	private float x;
	private float y;
	private double scale;

	public GotoPageAction(PDFPage page) {
		this.page = page;
	}

	@Override
	public String getActionType() {
		return "GoTo";
	}

	public PDFPage getPage() {
		return page;
	}

	public int getZoomMode() {
		return zoomMode;
	}

	public void setZoomMode(int zoomMode) {
		this.zoomMode = zoomMode;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}
}
