package com.solvalio.viewer.cache;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solvalio.android.pdf.nativ.NativeBitmapCache21;
import com.solvalio.android.pdf.nativ.NativeBitmapCache22;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.core.DocumentViewer;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.views.PDFPageView;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Memory cache. Render request is submitted to a thread executor.
 *
 */

public class PageCache implements DocumentListener {

	/**
	 * A single worker thread means render tasks run one at a time, in submission order.
	 */
	protected ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 250, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

	public static int cacheSize = 16;
	public static int tileWidth = 512;
	public static int tileHeight = 512;

	public static int queueCapacity = 10;

	RecentSlots requestQueue;

	static private boolean nativeReady = false;
	// Tiles held by the cache
	RenderSlots tileStore;

	public PageCache(DocumentViewer inViewer) {

		initCache();
		if (tileStore == null) {
			tileStore = new RenderSlots(cacheSize);
		}
		requestQueue = new RecentSlots(queueCapacity);

		viewer = inViewer;

	}

	protected DocumentViewer viewer;

	/**
	 * Resets the request queue by replacing it with a new one.
	 */
	public void resetQueue() {
		synchronized (requestQueue) {
			requestQueue = new RecentSlots(queueCapacity);
		}
	}

	/**
	 * Picks the cache size from the heap limit and sets up a native bitmap
	 * cache, falling back to a Java one.
	 */

	private void initCache() {

		long maxHeap = Runtime.getRuntime().maxMemory();

		// Below 32 MB of heap the cache gets one slot per megabyte, e.g. a 24 MB heap gives 24
		// slots; Long.MAX_VALUE means no limit was reported.
		if (maxHeap != Long.MAX_VALUE && maxHeap < 33554432) { // < 32 MB
			cacheSize = (int) (maxHeap / 1048576);
		} else {
			cacheSize = 32;
		}
		if (NativeBitmapCache22.isNativeAvailable()) {
			if (nativeCache == null) {
				nativeCache = new NativeBitmapCache22();
			}
			// nativeReady is static, so the native cache is initialised only once per process even
			// when several PageCache objects are built.
			if (!nativeReady) {
				int ninit = nativeCache.init(cacheSize, tileHeight, tileWidth);
				// An init result of -1 drops the native cache so that the next option is tried.
				if (ninit == -1)
					nativeCache = null;
				else
					nativeReady = true;
			}
		}

		// The second native cache is tried only when the first was unavailable or failed to
		// initialise.
		if (nativeCache == null && NativeBitmapCache21.isNativeAvailable()) {
			if (nativeCache == null) {
				nativeCache = new NativeBitmapCache21();
			}
			if (!nativeReady) {
				int ninit = nativeCache.init(cacheSize, tileHeight, tileWidth);
				if (ninit == -1)
					nativeCache = null;
				else
					nativeReady = true;
			}
		}

		// The Java fallback replaces the heap-based size with a smaller step, e.g. a 40 MB heap
		// gives 16 tiles instead of 32.
		if (nativeCache == null || nativeCache instanceof TileBitmapCache) {

			int maxheapMB = (int) (maxHeap / 1048576);

			if (maxheapMB >= 48) {
				cacheSize = 32;
			} else if (maxheapMB >= 32) {
				cacheSize = 16;
			} else if (maxheapMB >= 24) {
				cacheSize = 8;
			} else {
				cacheSize = 6;
			}

			if (nativeCache == null) {
				nativeCache = new TileBitmapCache();
				nativeCache.init(cacheSize, tileHeight, tileWidth);
			}
		}
	}

	static BitmapCache nativeCache;

	/**
	 * Draws scaled bitmap of a page.
	 *
	 * @param inC
	 *            Canvas
	 * @param inPageNo
	 *            Page number for which a scaled version is requested.
	 * @param inScale
	 *            Scale needed.
	 */
	public void drawScaled(Canvas inC, int inPageNo, float inScale, int left, int top, Paint paint) {
		// nativeCache is static and shared, so drawing is serialised across all PageCache
		// instances through this lock.
		synchronized (nativeCache) {
			nativeCache.render(inC, inPageNo, inScale, left, top, paint);
		}
	}

	public void requestPage(PDFPageView pageView) {

		// getTiles returns the store's items; slots may be null and are skipped.
		Object[] slots = getTiles();
		for (int i = 0; i < slots.length; i++) {
			PageTile slot = (PageTile) slots[i];

			if (slot != null && slot.getPage() == pageView.getPage()) {
				submitRender(slot, pageView, true);
			}
		}

	}

	/**
	 * Draws multi-tile version of a full page.
	 *
	 * @param inC
	 *            Canvas
	 * @param inPageNo
	 *            Page number
	 * @param left
	 *            Left position
	 * @param top
	 *            Top position
	 * @param paint
	 *            Paint object
	 */
	public void draw(Canvas inC, int inPageNo, int left, int top, Paint paint) {
		synchronized (nativeCache) {
			nativeCache.render(inC, inPageNo, left, top, paint);
		}
	}

	/**
	 * Re-renders the tiles of the given page view that intersect the given
	 * region.
	 *
	 * @param inBox
	 *            Region
	 * @param pageView
	 *            Page view whose tiles are checked
	 */
	public void requestRegion(Rect inBox, PDFPageView pageView) {

		Object[] slots = getTiles();
		for (int i = 0; i < slots.length; i++) {
			PageTile slot = (PageTile) slots[i];
			if (slot != null && slot.getPage() == pageView.getPage()) {
				// Tile bounds are copied and moved by the view offset so they can be compared with
				// inBox in the same coordinates.
				Rect box1 = new Rect(slot.bounds);
				box1.offset(pageView.getLeft(), pageView.getTop());

				if (Rect.intersects(box1, inBox)) {
					submitRender(slot, pageView, true);
				}
			}

		}
	}

	@Override
	public void documentOpened() {
	}

	@Override
	public void documentSaved(String path) {
	}

	public void documentChanged(PDFDocument doc) {

		synchronized (executor) {
			// Only queued tasks are dropped; a render already running on the worker still
			// completes.
			executor.getQueue().clear();
		}

		// Tiles of the old document are removed before the request queue is replaced.
		synchronized (tileStore) {
			tileStore.removeDocument(doc);
		}

		synchronized (requestQueue) {
			requestQueue = new RecentSlots(queueCapacity);
		}

	}

	public void addTile(PageTile slot) {
		synchronized (tileStore) {
			tileStore.push(slot);
		}
	}

	@Override
	public void zoomChanged(float zoom) {

		// This clears the queue without the executor lock that documentChanged takes.
		executor.getQueue().clear();
	}

	/**
	 * Submits a render task for the given tile to the executor.
	 *
	 * @param tile
	 *            Tile to be rendered
	 * @see PageTile
	 * @param page
	 *            Page to render a tile from.
	 * @see PDFPageView
	 * @param urgent
	 *            Flag passed on to the render task.
	 */
	public void submitRender(PageTile tile, PDFPageView page, boolean urgent) {
		executor.submit(new TileCleanupRenderTask(tile, page, this, urgent));
	}

	public void reloadPage(PDFPageView p) {

		// The request queue is replaced before the page's tiles are submitted again.
		synchronized (requestQueue) {
			requestQueue = new RecentSlots(queueCapacity);
		}

		Object[] slots = getTiles();
		for (int i = 0; i < slots.length; i++) {
			PageTile slot = (PageTile) slots[i];

			if (slot != null && slot.getPage() == p.getPage()) {
				submitRender(slot, p, true);
			}
		}
	}

	public void redrawAll() {

		Object[] slots = getTiles();
		for (int i = 0; i < slots.length; i++) {
			PageTile slot = (PageTile) slots[i];

			if (slot != null) {

				// Tiles whose page has no current view are not re-rendered.
				PDFPageView pageView = viewer.getPageContainer().getPageView(slot.getPage());
				if (pageView != null) {
					submitRender(slot, pageView, true);
				}
			}
		}
	}

	public void restartRedraw() {

		synchronized (requestQueue) {
			requestQueue = new RecentSlots(queueCapacity);
		}

		Object[] slots = getTiles();
		for (int i = 0; i < slots.length; i++) {
			PageTile slot = (PageTile) slots[i];

			if (slot != null) {
				PDFPageView pageView = viewer.getPageContainer().getPageView(slot.getPage());
				if (pageView != null) {
					submitRender(slot, pageView, true);
				}
			}
		}
	}

	public Object[] getTiles() {
		return tileStore.snapshot();
	}

	public DocumentViewer getViewer() {
		return viewer;
	}
}
