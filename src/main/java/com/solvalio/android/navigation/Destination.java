/*
 * Immutable value object: all four fields are final and set once without checks, so any index,
 * offset or zoom is kept as given.
 */
package com.solvalio.android.navigation;

/**
 * A place in the document: a page (0-based), the scroll position on it in page units, and the
 * zoom it was seen with.
 */
public class Destination {

	private final int pageIndex;
	private final int x;
	private final int y;
	private final float zoom;

	public Destination(int pageIndex, int x, int y, float zoom) {
		this.pageIndex = pageIndex;
		this.x = x;
		this.y = y;
		this.zoom = zoom;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public float getZoom() {
		return zoom;
	}
}
