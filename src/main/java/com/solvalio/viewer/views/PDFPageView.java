/*
 * Draws one page as a white sheet covered by bitmap tiles from the PageCache, then its annotations
 * and search highlights in page space. Each onDraw takes one snapshot of the cache and draws the
 * stretched tiles of other scales. It then asks for the current scale's missing visible tiles and
 * draws that scale's tiles on top. The tiles map and the requested list belong to one scale and
 * are cleared by zoomChanged.
 */
package com.solvalio.viewer.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.cache.PageCache;
import com.solvalio.viewer.cache.PageTile;
import com.solvalio.viewer.cache.SearchHighlight;

import java.util.HashMap;
import java.util.Vector;

/**
 * Shows one page at the viewer's scale. The page is drawn from bitmap tiles that the page cache
 * renders in the background; a tile that is not ready yet is covered by tiles of an earlier
 * scale, if any. Interactive annotations and search hits are drawn over the tiles.
 */
public class PDFPageView extends View {
	/**
	 * Shared by every page view; the first constructor creates it.
	 */
	private static Paint whitePaint;

	private QPDFViewerView viewer;
	private PDFPage page;
	private PageCache renderer;
	private float scale;

	/**
	 * The tiles of the current scale by their bounds, and those of them asked for since the page
	 * last moved on screen.
	 */
	private HashMap<Rect, PageTile> tiles = new HashMap<Rect, PageTile>();
	private Vector<PageTile> requested = new Vector<PageTile>();
	/**
	 * The visible rectangle of the last onDraw; a change empties the requested list.
	 */
	private Rect lastVisible = new Rect();

	private Vector<Annotation> annots;
	/**
	 * Set true even when setAnnots is given null.
	 */
	private boolean annotsInited = false;
	private Vector<SearchHighlight> textSearchResults = new Vector<SearchHighlight>();

	public PDFPageView(QPDFViewerView viewer, PDFPage page, PageCache renderer) {
		super(viewer.getContext());
		this.viewer = viewer;
		this.page = page;
		this.renderer = renderer;
		this.scale = viewer.getCurrentScale();

		if (whitePaint == null) {
			whitePaint = new Paint();
			whitePaint.setColor(Color.WHITE);
			whitePaint.setStyle(Paint.Style.FILL);
		}
	}

	public PDFPage getPage() {
		return page;
	}

	public QPDFViewerView getViewer() {
		return viewer;
	}

	public void zoomChanged(float level) {
		scale = level;
		// Tiles are keyed by their bounds at one scale, so the old entries would never match
		// again.
		tiles.clear();
		requested.clear();
		requestLayout();
		invalidate();
	}

	public boolean isAnnotsInited() {
		return annotsInited;
	}

	/**
	 * The annotations this view draws itself; null when there are none.
	 */
	public void setAnnots(Vector<Annotation> annots) {
		this.annots = annots;
		annotsInited = true;
	}

	public Vector<SearchHighlight> getTextSearchResults() {
		return textSearchResults;
	}

	public void setTextSearchResults(Vector<SearchHighlight> results) {
		textSearchResults = results;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A page 600 by 800 at scale 1.5 measures 900 by 1200, whatever the parent's specs.
		setMeasuredDimension(Math.round(NumberParser.pageWidth(page) * scale), Math.round(NumberParser.pageHeight(page) * scale));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect pageRect = new Rect(0, 0, getWidth(), getHeight());
		canvas.drawRect(pageRect, whitePaint);

		// Tiles are asked for where the page is on screen. Once that changes, tiles asked for
		// earlier are asked for again, since the cache skips a tile that is off screen when its
		// turn comes.
		Rect visible = new Rect();
		// Off screen, the empty rectangle makes requestMissingTiles ask for nothing.
		if (!getLocalVisibleRect(visible))
			visible.setEmpty();
		if (!visible.equals(lastVisible)) {
			requested.clear();
			lastVisible.set(visible);
		}

		Object[] cached = renderer.getTiles();
		// Other scales go first so that the current scale's tiles, drawn second, cover them.
		drawTiles(canvas, cached, pageRect, false);
		requestMissingTiles(visible, cached);
		drawTiles(canvas, cached, pageRect, true);

		int save = canvas.save();
		canvas.concat(ErrorDialogHelper.pageToView(page, scale));
		drawAnnotations(canvas);
		for (SearchHighlight highlight : textSearchResults)
			highlight.draw(canvas);
		canvas.restoreToCount(save);
	}

	/**
	 * Draws the rendered tiles of this page, either those of the current scale or, scaled to it,
	 * those of other scales.
	 */
	private void drawTiles(Canvas canvas, Object[] cached, Rect pageRect, boolean currentScale) {
		for (Object o : cached) {
			PageTile tile = (PageTile) o;
			// A getPageNumber of -1, which requestMissingTiles treats as not yet rendered, is
			// skipped like an empty entry; any other value is the slot the cache draws.
			int slot = tile == null ? -1 : tile.getPageNumber();
			if (slot == -1 || tile.getPage() != page || (tile.scale == scale) != currentScale)
				continue;

			// A tile of scale 1 with bounds 256,0,512,256, shown at scale 2, gives s = 2 and an
			// area of 512,0,1024,512.
			float s = scale / tile.scale;
			RectF area = new RectF(tile.bounds.left * s, tile.bounds.top * s, tile.bounds.right * s, tile.bounds.bottom * s);
			int save = canvas.save();
			canvas.clipRect(pageRect);
			canvas.clipRect(area);
			if (currentScale)
				renderer.draw(canvas, slot, tile.bounds.left, tile.bounds.top, null);
			else
				renderer.drawScaled(canvas, slot, s, tile.bounds.left, tile.bounds.top, null);
			canvas.restoreToCount(save);
		}
	}

	/**
	 * Asks the page cache for the tiles of the current scale that cover the given area and are
	 * neither rendered nor asked for.
	 */
	private void requestMissingTiles(Rect area, Object[] cached) {
		int tw = PageCache.tileWidth;
		int th = PageCache.tileHeight;
		// Rows start on a multiple of the tile size: with 256-pixel tiles and a visible top of
		// 300, rows are 256, 512 and on while they are above the visible bottom.
		for (int y = area.top / th * th; y < area.bottom; y += th) {
			for (int x = area.left / tw * tw; x < area.right; x += tw) {
				// Edge tiles are cut at the view's size, so a page 900 pixels wide ends with a
				// column from 768 to 900.
				Rect bounds = new Rect(x, y, Math.min(x + tw, getWidth()), Math.min(y + th, getHeight()));
				PageTile tile = tiles.get(bounds);
				if (tile == null) {
					tile = findTile(cached, bounds);
					// Keeping the object lets requested.contains recognise it on later draws.
					tiles.put(bounds, tile);
				}
				// Each missing tile is submitted once until the view moves on screen or the zoom
				// changes.
				if (tile.getPageNumber() == -1 && !requested.contains(tile)) {
					requested.add(tile);
					renderer.submitRender(tile, this, false);
				}
			}
		}
	}

	/**
	 * The cached tile of this page and scale with the given bounds, or a new one.
	 */
	private PageTile findTile(Object[] cached, Rect bounds) {
		for (Object o : cached) {
			PageTile tile = (PageTile) o;
			// Page by identity, scale by exact equality, bounds by value.
			if (tile != null && tile.getPage() == page && tile.scale == scale && tile.bounds.equals(bounds))
				return tile;
		}
		return new PageTile(page, bounds, scale);
	}

	/**
	 * Draws the annotations that the tiles leave out, each at its rectangle in page space.
	 */
	private void drawAnnotations(Canvas canvas) {
		if (annots == null)
			return;
		for (Annotation annotation : annots) {
			int save = canvas.save();
			RectF r = annotation.getRectangle();
			canvas.translate(r.left, r.top);
			try {
				annotation.paint(canvas, false);
			} catch (Exception e) {
				// One failing annotation is reported and the rest are still drawn.
				ErrorDialogHelper.showError(e);
			}
			canvas.restoreToCount(save);
		}
	}
}
