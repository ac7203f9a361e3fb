/*
 * Shared logic for continuous layouts, where every page view sits in one LinearLayout inside one
 * ZoomScrollView and its wrapper, all taken from a ContinuousLayout in the constructor.
 * pagesLayout alternates each PDFPageView with the break view a subclass makes in createPageView,
 * while m_PageViews holds only the page views in page order. Most methods here use the vertical
 * scroll position and the top and bottom edges of pages; HorizontalController overrides the parts
 * that depend on direction. Hit tests, tile visibility and redraws work in content coordinates by
 * comparing page rects with the scroll view's drawing rect.
 */
package com.solvalio.viewer.core;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solvalio.android.navigation.Destination;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.cache.PageTile;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.pages.ScalablePageView;
import com.solvalio.viewer.views.pages.ZoomScrollView;

public abstract class ScrollController extends PageNavigator {
	private FrameLayout wrapper;
	protected LinearLayout pagesLayout;
	protected ZoomScrollView scrollView;

	public ScrollController(LayoutBase layout){
		super(layout);
		// The cast means this controller works only with a ContinuousLayout whose views exist
		// before construction.
		ContinuousLayout sc = (ContinuousLayout) layout;

		scrollView = sc.getScrollContainer();
		wrapper = sc.getScrollWrapper();
		pagesLayout = sc.getContentLayout();
	}

	@Override
	public PDFPageView getPageView(int pgNum) {
		return m_PageViews.get(pgNum);
	}

	@Override
	public PDFPageView getPageView(PDFPage pg) {
		for (PDFPageView pdfPageView : m_PageViews)
			if (pdfPageView.getPage() == pg)
				return pdfPageView;

		return null;
	}

	/**
	 * Turns a PDF rect on a page into content coordinates: after computePageBounds receives the
	 * rect, its values are read as offsets within the page view, shifted by the page's left and
	 * top and padded by 1 px on each side.
	 */
	private Rect getPageRect(int pdfPageIdx, RectF pdfRect) {
		PDFPageView pageView = m_PageViews.get(pdfPageIdx);
		ErrorDialogHelper.computePageBounds(pdfRect, pageView.getPage(), m_View.getView());

		return new Rect((int) (pdfRect.left) + pageView.getLeft() - 1, (int) (pdfRect.top) + pageView.getTop() - 1,
				(int) (pdfRect.right) + pageView.getLeft() + 1, (int) (pdfRect.bottom) + pageView.getTop() + 1);
	}

	@Override
	public void clearDoc() {
		// Child 0, the scroll container, stays; every later child, such as a component
		// AnnotationManager adds to this wrapper, is removed.
		while (wrapper.getChildCount() > 1)
			wrapper.removeView(wrapper.getChildAt(1));

		// Page views and break views are removed together and the page list is emptied with them;
		// the scroll then returns to the origin.
		if (pagesLayout.getChildCount() > 0) {
			pagesLayout.removeAllViews();
			m_PageViews.clear();
		}

		scrollView.scrollTo(0, 0);
	}

	protected abstract ScalablePageView createPageView(PDFPageView pv);

	@Override
	public ZoomScrollView getCurrScrollView() {
		return scrollView;
	}

	@Override
	public Destination getCurrentDest(float scale) {
		int pn = -1;
		float y = -1;

		// The first page whose bottom is not above scrollY is at the viewport's top, and y is how
		// far into it. Example: pages at 0-1000 and 1010-2010 with scrollY 1200 skip page 0 and
		// give y 190, which becomes 95 at scale 2.
		for (int i=0; i < m_PageViews.size(); i++){
			PDFPageView pv = m_PageViews.get(i);

			if (scrollView.getScrollY() > pv.getBottom()) {
				continue;
			}

			pn = pv.getPage().getPageIndex();
			y = scrollView.getScrollY() - pv.getTop();

			break;
		}

		return pn > -1 ? new Destination(pn, (int) (scrollView.getScrollX() / scale), (int) (y / scale), scale) : null;
	}

	@Override
	public View getViewAt(float x, float y) {
		Rect pagersRect = new Rect();

		// Every child is tested, break views included, using the layout's own child coordinates,
		// so x and y must be relative to pagesLayout.
		for (int i = 0; i < pagesLayout.getChildCount(); i++) {
			pagesLayout.getChildAt(i).getHitRect(pagersRect);
			if (pagersRect.contains((int) x, (int) y)) {
				return pagesLayout.getChildAt(i);
			}
		}
		return null;
	}

	@Override
	public FrameLayout getCurrScrollWrapper() {
		return wrapper;
	}

	@Override
	public boolean isTileVisible(PDFPageView pageView, PageTile tile) {
		// get the position of the page in the content
		Rect pageHitRect = new Rect();
		pageView.getHitRect(pageHitRect);

		// move the tile bounds into the content coordinates
		Rect hitRect = new Rect(tile.bounds);
		// tile.bounds is relative to its page, so shifting it by the page's hit rect origin moves
		// it into content coordinates; e.g. a tile at 0,0 on a page whose top is 1500 becomes
		// 0,1500 and counts only if the drawing rect reaches y 1500.
		hitRect.offset(pageHitRect.left, pageHitRect.top);

		// get the view port from the scroll view and return whether it intersects the tile
		Rect viewRect = new Rect();
		scrollView.getDrawingRect(viewRect);
		return Rect.intersects(viewRect, hitRect);
	}


	@Override
	protected void loadPageView(int i) {
		PDFPageView pv = new PDFPageView(m_View.getView(), m_View.getDocument().getPage(i), m_View.getRenderer());

		pv.setOnTouchListener(m_View.getTouchListener());

		// The page view copies the content layout's own params with zero margins; the break view
		// follows it, so children run page, break, page, break.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pagesLayout.getLayoutParams());
		lp.setMargins(0, 0, 0, 0);

		pagesLayout.addView(pv, lp);
		m_PageViews.add(pv);

		// add the page break view after the page
		pagesLayout.addView(createPageView(pv));
	}

	@Override
	protected void loadPageViews() {
		for(int i = 0; i < m_View.getDocument().getPageCount(); i++) {
			loadPageView(i);
		}
	}

	@Override
	public void pageViewDeleted(int pageIdx) {
		// Look for the PDFPageView of the deleted page and remove it
		for (int i=0; i < pagesLayout.getChildCount(); i++){
			if (pagesLayout.getChildAt(i) instanceof PDFPageView){
				PDFPageView pv = (PDFPageView) pagesLayout.getChildAt(i);
				// A deleted page is recognised by page index -1; after it is removed at i, its
				// break view has shifted to i, so the same index removes that.
				if (pv.getPage().getPageIndex() == -1) {
					// remove the pdf page view
					pagesLayout.removeViewAt(i);

					// remove the pagebreak view if loaded
					if (pagesLayout.getChildAt(i) instanceof ScalablePageView)
						pagesLayout.removeViewAt(i);

					break;
				}
			}
		}

		// m_PageViews is trimmed by the caller's index, separately from the layout search above.
		m_PageViews.remove(pageIdx);
	}

	@Override
	public void redrawPDFRect(int pageIndex, RectF pdfRect) {
		Rect currentRect = new Rect();
		scrollView.getDrawingRect(currentRect);

		Rect invalidRect = getPageRect(pageIndex, pdfRect);

		// When any part of the page rect overlaps the viewport, the whole wrapper is invalidated,
		// not just the rect.
		if (currentRect.contains(invalidRect) || invalidRect.intersect(currentRect)) {
			// Part of the rect is visible
			wrapper.postInvalidate();
		}
	}

	@Override
	public void scrollToPDFRectVisible(int pageIdx, RectF containedRect, Rect visibleRect) {
		RectF rect = new RectF(containedRect);
		Rect visible_rect = new Rect();
		scrollView.getDrawingRect(visible_rect);

		Rect annot_rect = getPageRect(pageIdx, rect);
		// The target scroll centres the rect in the viewport, clamped at 0; e.g. a rect centre of
		// 2000 in a 1200 px tall viewport gives scrollY 1400.
		int scrollX = Math.max(annot_rect.centerX() - visible_rect.width() / 2, 0);
		int scrollY = Math.max(annot_rect.centerY() - visible_rect.height() / 2, 0);

		// A rect already fully shown is moved into viewport coordinates and compared with
		// visibleRect, and no overlap means no scroll; a rect partly or fully off screen always
		// scrolls.
		if (visible_rect.contains(annot_rect)) {
			// See if the annot rect intersects the rectangle
			annot_rect = new Rect(annot_rect.left - visible_rect.left, annot_rect.top - visible_rect.top,
					annot_rect.right - visible_rect.left, annot_rect.bottom - visible_rect.top);

			if (!Rect.intersects(visibleRect, annot_rect)) {
				// Do not scroll
				return;
			}
		}

		scrollView.scrollTo(scrollX, scrollY);
	}

	@Override
	public void validate() {
		scrollView.validate();
	}

	@Override
	public void zoomChanged(float level) {
		// Any child that is not a PDFPageView is cast to ScalablePageView, so break views must be
		// the only other children.
		for (int i = 0; i < pagesLayout.getChildCount(); i++) {
			View view = pagesLayout.getChildAt(i);
			if (view instanceof PDFPageView) {
				PDFPageView pv = (PDFPageView) view;
				pv.zoomChanged(level);
			} else {
				ScalablePageView pbv = (ScalablePageView) view;
				pbv.zoomChanged(level);
			}
		}

		scrollView.validate();
	}
}
