/*
 * Drives the one-page-at-a-time pager layout. Each page gets a PDFPageView inside its own
 * ZoomScrollView inside a ScrollViewWrapperSingle. The wrappers list is the adapter's data, so
 * pager position i, wrappers[i] and m_PageViews[i] all refer to page index i. Page changes arrive
 * through onPageSelected, which sets currentView and the one-based current page.
 * getCurrScrollView, getCurrScrollWrapper and validate then index wrappers with that number minus
 * one. Offsets, rect scrolling and per-rect redraws become whole-page moves or a redraw of the
 * shown page.
 */
package com.solvalio.viewer.core;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solvalio.android.navigation.Destination;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.cache.PageTile;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.ScrollViewWrapper;
import com.solvalio.viewer.views.ScrollViewWrapperSingle;
import com.solvalio.viewer.views.pages.ZoomScrollView;

import java.util.Vector;

public class PagerController extends PageNavigator implements ViewPager.OnPageChangeListener {

	private ViewPager pager;
	private PDFPageView currentView;
	private Vector<ScrollViewWrapper> wrappers = new Vector<ScrollViewWrapper>();

	/**
	 * Reads the pager from the layout, so the layout must be a PagerLayout whose views are already
	 * built; the first adapter wraps the still-empty wrappers list.
	 */
	public PagerController(LayoutBase layout) {
		super(layout);
		pager = ((PagerLayout)layout).getPager();
		pager.setAdapter(new PageAdapter());
		pager.setOnPageChangeListener(this);
	}

	@Override
	public void clearDoc() {
		m_PageViews.clear();
		wrappers.clear();
		pager.setAdapter(new PageAdapter());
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

	@Override
	public void goToPage(int pageNumber) {
		// Converts the one-based number to the pager's zero-based item and scrolls with animation;
		// page state is updated through onPageSelected.
		pager.setCurrentItem(pageNumber - 1, true);
	}

	@Override
	public void goToPage(int pageNumber, int off_x, int off_y) {
		// The offsets are dropped and only the page is shown.
		goToPage(pageNumber);
	}

	public PDFPageView getCurrPageView() {
		return currentView;
	}

	@Override
	public ZoomScrollView getCurrScrollView() {
		// Null until pages are loaded; otherwise child 0 of the current page's wrapper is its
		// ZoomScrollView, as built in loadPageView.
		if(wrappers.size() > 0)
			 return (ZoomScrollView) wrappers.get(m_CurrentPage - 1).getChildAt(0);

		return null;
	}

	@Override
	public FrameLayout getCurrScrollWrapper() {
		return wrappers.get(m_CurrentPage - 1) ;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Re-applies the viewer's own selected index before the page switch is recorded.
		m_View.setSelectedIndex(m_View.getSelectedIndex());
		currentView = m_PageViews.get(position);
		setCurrentPageNumber(position + 1);
	}

	@Override
	public Destination getCurrentDest(float scale) {
		// The index is the one-based current page minus one, so page 0 gives -1 and null; scroll
		// offsets come from the current page's own scroll view, divided by scale.
		int pn = getCurrentPage() - 1;
		return pn > -1 ? new Destination(pn, (int) (getCurrScrollView().getScrollX() / scale), (int) (getCurrScrollView().getScrollY() / scale), scale) : null;
	}

	@Override
	protected void loadPageViews() {
		for(int i = 0; i < m_View.getDocument().getPageCount(); i++) {
			loadPageView(i);
		}
		// The document must have at least one page, since get(0) is read; the first page becomes
		// the current view before the adapter is told the list grew.
		currentView = m_PageViews.get(0);;
		pager.getAdapter().notifyDataSetChanged();
	}

	@Override
	public View getViewAt(float x, float y) {
		// Only the shown page is hit-tested; a point outside its hit rect gives null.
		Rect pagerRect = new Rect();

		if (currentView != null) {
			currentView.getHitRect(pagerRect);
			if (pagerRect.contains((int) x, (int) y)) {
				return currentView;
			}
		}
		return null;
	}

	@Override
	protected void loadPageView(int i) {
		// Every page is built up front: a page view with the shared touch listener plus its own
		// zoom container and wrapper in the night or day colour. The wrapper is added to wrappers
		// at the same index as the page view.
		int backgroundColor = m_View.isNightMode() ? LayoutBase.darkColor : LayoutBase.lightColor;

		PDFPageView pageView = new PDFPageView(m_View.getView(), m_View.getDocument().getPage(i), m_View.getRenderer());
		pageView.setOnTouchListener(m_View.getTouchListener());
		m_PageViews.add(pageView);

		ZoomScrollView zsv = new ZoomScrollView(m_View.getView().getContext());
		zsv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		zsv.addView(pageView);
		zsv.setViewer(m_View);
		zsv.setBackgroundColor(backgroundColor);

		ScrollViewWrapperSingle swvs = new ScrollViewWrapperSingle(m_View.getView().getContext());
		swvs.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		swvs.addView(zsv);
		swvs.setBackgroundColor(backgroundColor);
		wrappers.add(swvs);
	}

	@Override
	public void pageViewDeleted(int pageIndex) {
	}

	@Override
	public void redrawPDFRect(int pageIndex, RectF pdfRect) {
		// The page index and rect are ignored; the shown page view is redrawn.
		currentView.postInvalidate();
	}

	@Override
	public void scrollToPDFRectVisible(int pageIdx, RectF containedRect, Rect visibleRect) {
		// Turns the zero-based page index into a one-based number; neither rect is used.
		goToPage(pageIdx + 1);
	}

	@Override
	public boolean isTileVisible(PDFPageView pageView, PageTile tile) {
		// Pager shows only a single page at a time
		return pageView == currentView;
	}

	@Override
	public void updatePageNumber(boolean showScrollbars) {
	}

	@Override
	public void validate() {
		((ZoomScrollView) wrappers.get(m_CurrentPage - 1).getChildAt(0)).validate();
	}

	/**
	 * Every page view gets the new zoom, not just the shown one; then only the current page's
	 * container is validated.
	 */
	@Override
	public void zoomChanged(float level) {
		for(PDFPageView pageView: m_PageViews) {
			pageView.zoomChanged(level);
		}
		validate();
	}

	/**
	 * Each item object is the wrapper view itself, so isViewFromObject is an identity test. Views
	 * are added on instantiate and removed on destroy without being rebuilt, and state saving does
	 * nothing.
	 */
	class PageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return wrappers.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(wrappers.get(position), 0);
			return wrappers.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public void finishUpdate(ViewGroup arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(ViewGroup arg0) {
		}
	}
}
