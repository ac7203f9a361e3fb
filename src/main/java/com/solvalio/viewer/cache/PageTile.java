package com.solvalio.viewer.cache;

import android.graphics.Rect;

import com.solvalio.android.pdfProcess.PDFPage;

/**
 * A rectangle of a page at one scale, kept in the cache and rendered by the executor.
 */
public class PageTile {

	// Page that this tile is rendered from.
	private PDFPage page;

	// Bounds for the tile for page
	public Rect bounds;

	// Scale value
	public float scale;

	// Initially -1, meaning that the tile was never assigned a number.
	private int pageNumber = -1;

	private boolean urgent = false;

	/**
	 * rendering is public and unsynchronized, so its state is not protected by the tile's lock.
	 */
	public boolean rendering = false;

	public PageTile(PDFPage inPage, Rect inBounds, float inScale) {
		page = inPage;
		bounds = inBounds;
		scale = inScale;
	}

	public synchronized void setPageNumber(int inNumber) {
		pageNumber = inNumber;
	}

	/**
	 * Convenient constructor with priority setting available.
	 *
	 * @param inPage
	 *            Page this tile is rendered from.
	 * @param inBounds
	 *            Tile bounds
	 * @param inScale
	 *            Scale
	 * @param inUrgent
	 *            Whether tile is urgent
	 */
	public PageTile(PDFPage inPage, Rect inBounds, float inScale, boolean inUrgent) {
		page = inPage;
		bounds = inBounds;
		scale = inScale;
		urgent = inUrgent;
	}

	public boolean isUrgent() {
		return urgent;
	}

	public PDFPage getPage() {
		return page;
	}

	public synchronized int getPageNumber() {
		return pageNumber;
	}

}
