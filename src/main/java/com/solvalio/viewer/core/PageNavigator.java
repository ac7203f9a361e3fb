/*
 * Base for navigators of a given layout. It holds one page view per page in m_PageViews (indexed
 * from 0), the current 1-based page number, the zoom limits and the DocumentViewer taken from the
 * parent layout. Subclasses supply loading, scrolling, hit testing and tile visibility. The base
 * class formats the toolbar page counter and reports page changes to the viewer. As a
 * DocumentListener, it builds the page views when a document opens.
 */
package com.solvalio.viewer.core;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.navigation.Destination;
import com.solvalio.android.localization.Localizer;
import com.solvalio.viewer.cache.PageTile;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.views.PDFPageView;

import java.util.Vector;

public abstract class PageNavigator implements DocumentListener
{

	/**
	 * 1-based page number, or 0 while no document is set.
	 */
	protected int m_CurrentPage;

	protected Vector<PDFPageView> m_PageViews;
	protected DocumentViewer m_View;
	private float mMaxScale = 64;
	/**
	 * -1 marks that no minimum has been set, so getMinimumScale falls back to a value derived from
	 * the viewer.
	 */
	private float mMinScale = -1;

	public PageNavigator(LayoutBase aParent)
	{
		m_View = aParent.viewer;

		m_PageViews = new Vector<PDFPageView>();
	}

	public float getMaximumScale()
	{
		return mMaxScale;
	}

	public float getMinimumScale()
	{
		if (mMinScale != -1)
			return mMinScale;
		else
		{
			// Without an explicit minimum, it is half the default scale; a default of 1.2 gives
			// 0.6.
			return .5f * m_View.getDefaultScale();
		}
	}

	public void setMaximumScale(float scale)
	{
		// Values of zero or less are ignored, so a minimum that has been set can't be reset to -1
		// this way.
		if (scale > 0 )
			mMaxScale = scale;
	}

	public void setMinimumScale(float scale)
	{
		if (scale > 0 )
			mMinScale = scale;
	}

	public abstract void validate();

	protected abstract void loadPageView(int aPageNumber);
	
	protected abstract void loadPageViews();

	public abstract ViewGroup getCurrScrollWrapper();

	public abstract com.solvalio.viewer.views.pages.ZoomScrollView getCurrScrollView();

	public abstract PDFPageView getPageView(int pageNumber);

	public abstract PDFPageView getPageView(PDFPage pdfPage);

	public abstract View getViewAt(float pointX, float pointY);

	public abstract boolean isTileVisible(PDFPageView pageView, PageTile tile);

	public int getPageCount()
	{
		// Counts the page views, not the document's pages, so it is 0 until loadPageViews has
		// added views.
		return m_PageViews.size();
	}

	public abstract void goToPage(int pageNumber, int xOffset, int yOffset);

	public abstract void goToPage(int pageNumber);

	public int getCurrentPage()
	{
		return m_CurrentPage;
	}
	
	public void setCurrentPageNumber(int pageNumber)
	{
		// A format string receives the page and the total as two int arguments; when it is null, a
		// localized "N of M" text is built instead.
		String formatString = m_View.getPageNumberFormat();
		
		int prevValue = m_CurrentPage;
		
		// Without a document the total shown is 0, and the stored page becomes 0 even though the
		// text shows the number passed in.
		if(m_View.getDocument() == null)
		{
			if(formatString == null)
			{
				m_View.getToolbar().getTvPages().setText(pageNumber + " " + Localizer.getString("of") + " " + 0);
			}
			else
			{
				m_View.getToolbar().getTvPages().setText(String.format(formatString, pageNumber, 0));
			}
			
			m_CurrentPage = 0;
		}
		else
		{
			if(formatString == null)
			{
				m_View.getToolbar().getTvPages().setText(pageNumber + " " + Localizer.getString("of") + " " + m_View.getDocument()
						.getPageCount());
			}
			else
			{
				m_View.getToolbar().getTvPages().setText(String.format(formatString, pageNumber, m_View.getDocument().getPageCount()));
			}
			m_CurrentPage = pageNumber;
		}
		
		// pageChanged fires only when the stored number really changes, and it gets the previous
		// value.
		if(prevValue != m_CurrentPage)
			m_View.pageChanged(prevValue);
	}

	public Vector<PDFPageView> getPageViews()
	{
		return m_PageViews;
	}

	public abstract void pageViewDeleted(int aDeletedPage);

	public abstract void scrollToPDFRectVisible(int aPageNumber, RectF aRect, Rect aMargin);

	public abstract void redrawPDFRect(int aPageNumber, RectF aRect);

	public abstract void updatePageNumber(boolean aToolbarVisible);

	public abstract Destination getCurrentDest(float aZoom);

	@Override
	public void documentOpened()
	{
		// Opening a document is what fills m_PageViews through the subclass.
		this.loadPageViews();
	}
	
	public abstract void clearDoc();
	
	@Override
	public void documentSaved(String fileName)
	{
		
	}
}
