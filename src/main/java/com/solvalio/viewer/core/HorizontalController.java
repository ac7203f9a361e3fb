/*
 * Navigation for the horizontal continuous layout, where pages sit side by side in the shared
 * scroll container. It replaces the vertical logic of ScrollController by reading the left and
 * right edges of page views and the horizontal scroll offset. Each page gets a PortraitPageView
 * break view sized by the page's display height. Page numbers passed in are one-based, while
 * m_PageViews indices are zero-based.
 */
package com.solvalio.viewer.core;

import com.solvalio.android.navigation.Destination;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.pages.PortraitPageView;
import com.solvalio.viewer.views.pages.ScalablePageView;

public class HorizontalController extends ScrollController {
	public HorizontalController(LayoutBase layout){
		super(layout);
	}

	@Override
	public void goToPage(int pageNumber) {
		// Numbers below 1 or above the loaded page count are ignored; the vertical scroll position
		// is kept.
		if (pageNumber > 0 && (pageNumber - 1) < m_PageViews.size()) {
			int pageOffset = m_PageViews.get(pageNumber - 1).getLeft();
			scrollView.scrollTo(pageOffset, scrollView.getScrollY());

			setCurrentPageNumber(pageNumber);
		}
	}

	@Override
	public void goToPage(int pageNumber, int off_x, int off_y) {
		// The offsets are relative to the display size of the page,
		// so they are scaled to the size of the page view
		if (pageNumber > 0 && (pageNumber - 1) < m_PageViews.size()) {
			PDFPageView pv = m_PageViews.get(pageNumber - 1);

			// Example: off_x 300 on a page of display width 600 gives x_factor 0.5, so on a 1200
			// px wide view starting at left 2400, hpos is 2400 + 600 = 3000; vpos gets no page top
			// added because pages share one row.
			float x_factor = (float) off_x / pv.getPage().getDisplayWidth();
			float y_factor = (float) off_y / pv.getPage().getDisplayHeight();

			int hpos = (int) (pv.getLeft() + x_factor * pv.getWidth());
			int vpos = (int) (y_factor * pv.getHeight());

			scrollView.scrollTo(hpos, vpos);

			setCurrentPageNumber(pageNumber);
		}
	}

	@Override
	protected ScalablePageView createPageView(PDFPageView pv) {
		int backColor = m_View.isNightMode() ? LayoutBase.darkColor : LayoutBase.lightColor;
		return new PortraitPageView(m_View.getContext(), m_View.getRenderer(),
										pv.getPage().getDisplayHeight(), backColor);
	}

	@Override
	public Destination getCurrentDest(float scale) {
		int pn = -1;
		float x = -1;

		// The first page whose right edge is not left of scrollX is the one at the viewport's left
		// edge, and x is how far into it the view is scrolled; dividing by scale gives unscaled
		// units, and with no pages null is returned.
		for (int i=0; i < m_PageViews.size(); i++){
			PDFPageView pv = m_PageViews.get(i);

			if (scrollView.getScrollX() > pv.getRight()) {
				continue;
			}

			pn = pv.getPage().getPageIndex();
			x = scrollView.getScrollX() - pv.getLeft();

			break;
		}

		return pn > -1 ? new Destination(pn, (int)(x / scale), (int) (scrollView.getScrollY() / scale), scale) : null;
	}

	@Override
	public void updatePageNumber(boolean showScrollbars) {
		if (m_PageViews.size() == 0) setCurrentPageNumber(0);

		// The page holding the viewport's horizontal centre counts as current, e.g. scrollX 1000
		// on an 800 px wide view tests x 1400 against each right edge; if the centre is past every
		// page, page 1 is set.
		int scroll_x = scrollView.getScrollX() + m_View.getView().getWidth()/2;

		for (int idx=0; idx < m_PageViews.size();idx++){
			PDFPageView pv = m_PageViews.get(idx);
			if (scroll_x <= pv.getRight()){
				setCurrentPageNumber(pv.getPage().getPageIndex() + 1);
				return;
			}
		}

		setCurrentPageNumber(1);
	}
}
