/*
 * Navigates a continuous vertical stack of page views kept in m_PageViews. It builds a
 * LandscapePageView for each page, sized to the page's display width and tinted for the current
 * theme. It scrolls the shared scroll view to a page's top, or to a relative point inside the
 * page, and works out the current page from the scroll position. Page numbers are 1-based, while
 * m_PageViews is indexed from 0. Every successful jump or update ends in setCurrentPageNumber,
 * which refreshes the toolbar counter.
 */
package com.solvalio.viewer.core;

import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.pages.LandscapePageView;
import com.solvalio.viewer.views.pages.ScalablePageView;

public class ContinuousPageNavigator extends ScrollController
{
	public ContinuousPageNavigator(LayoutBase aParent)
	{
		super(aParent);
	}

	@Override
	protected ScalablePageView createPageView(PDFPageView pageView)
	{
		// The background color resource follows the viewer's theme, dark or light.
		int colorRes = (m_View.isDarkTheme()) ? LayoutBase.darkColor : LayoutBase.lightColor;

		return new LandscapePageView(m_View.getHostActivity(), m_View.getPageRenderer(), 
				pageView.getPage().getDisplayWidth(), colorRes);
	}

	@Override
	public void goToPage (int pageNumber)
	{
		// Only numbers from 1 to the count of page views are accepted; with 3 pages, 0 or 4 is
		// ignored and neither the scroll nor the page number changes.
		if (pageNumber > 0 && pageNumber - 1 < m_PageViews.size())
		{
			PDFPageView pageView = m_PageViews.get(pageNumber - 1);
			int scrollY = pageView.getTop();

			// The horizontal scroll is kept as it is, and only the vertical position moves so the
			// page's top sits at the top of the view.
			scrollView.scrollTo(scrollView.getScrollX(), scrollY);

			setCurrentPageNumber(pageNumber);
		}
	}
	
	@Override
	public void goToPage (int pageNumber, int xOffset, int yOffset)
	{
		if (pageNumber > 0 && pageNumber-1 < m_PageViews.size())
		{
			PDFPageView pageView = m_PageViews.get(pageNumber - 1);

			// Offsets in page display units become fractions of the page and are then scaled by
			// the view's size; for example, yOffset 396 on a page 792 high gives 0.5, so a view
			// 1600 px tall with top 4000 scrolls to 4800.
			float relXOffset = xOffset / pageView.getPage().getDisplayWidth();
			float relYOffset = yOffset / pageView.getPage().getDisplayHeight();
			
			int scrollY = (int)(pageView.getTop() + (relYOffset * pageView.getHeight()));
			int scrollX = (int)(relXOffset * pageView.getWidth());
			
			scrollView.scrollTo(scrollX, scrollY);

			setCurrentPageNumber(pageNumber);
		}
	}

	@Override
	public void updatePageNumber(boolean aToolbarVisible)
	{

		if (m_PageViews.size() == 0)
			setCurrentPageNumber(0);

		int dispHeight = m_View.getViewerLayout().getHeight();
		// topPos is the content y coordinate at the vertical middle of the viewer layout.
		int topPos = scrollView.getScrollY() + (dispHeight / 2);

		for (int pageNumIndex = 0; pageNumIndex < m_PageViews.size(); pageNumIndex++)
		{
			PDFPageView pageView = m_PageViews.get(pageNumIndex);

			// Pages are scanned from top to bottom, so the first page whose bottom is at or below
			// the middle wins; with scrollY 1000 and height 800 the middle is 1400, and a page
			// ending at 1500 is chosen if no earlier page reaches that far.
			if (topPos <= pageView.getBottom())
			{
				// The number comes from the page's own index, not from the loop position.
				int pageNum = pageView.getPage().getPageIndex() + 1;
				setCurrentPageNumber(pageNum);
				return;
			}
		}

		// no page reaches the middle of the display, fall back to the first page
		setCurrentPageNumber(1);
	}
}
