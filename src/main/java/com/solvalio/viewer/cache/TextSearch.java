package com.solvalio.viewer.cache;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.solvalio.android.localization.Localizer;
import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.core.DocumentViewer;
import com.solvalio.viewer.views.PDFPageView;

import java.util.List;
import java.util.Vector;

/**
 * Main class for text search.
 * It handles the actual text finding and highlighting.
 * 
 * This class takes care of redrawing each PDFPageView
 * that has text matches and setting each SearchHighlight
 * for each PDFPageView as well.
 *
 */
public abstract class TextSearch implements DialogInterface.OnCancelListener
{

	/**
	 * Search direction options
	 *
	 */
	public static enum SearchDirection 
	{
		FORWARD, BACKWARD
	}

	/**
	 * The current DocumentViewer
	 */
	protected DocumentViewer mViewer;
	
	/**
	 * The obscured screen area, passed when scrolling a result into view.
	 */
	protected Rect mObscuredArea;
	
	/**
	 * All the SearchHighlights found in all the pages this search
	 */
	protected Vector<SearchHighlight> mSearchResults = new Vector<SearchHighlight>();
	
	/**
	 * Index in mSearchResults of the currently selected result
	 */
	protected int mCurrentlyHighlightedResult = -1;

	/**
	 * String to be searched in the document
	 */
	private String searchText;
	
	/**
	 * Tells if the search was cancelled by the user
	 */
	private boolean cancelled = false;
	
	/**
	 * The search direction
	 */
	private SearchDirection direction;
	
	/**
	 * 0-based index of the page where the search started
	 */
	private int lastPageIndex;
	
	/**
	 * PDFDocument to be searched
	 */
	private PDFDocument document;
	
	/**
	 * Given a requested direction for search and the current page, 
	 * returns the next page to be searched
	 * 
	 * @param pageIndex current page
	 * @return next page to be searched based on the direction
	 */
	private int getAdjacentPage(int pageIndex) {
		// Page indices wrap around in both directions. For example, with 10 pages, forward from 9
		// goes to 0, and backward from 0 goes to 9.
		if (pageIndex == 0 && direction == SearchDirection.BACKWARD) {
			return mViewer.getDocument().getPageCount() - 1;
		} else if (pageIndex == mViewer.getDocument().getPageCount() - 1 && direction == SearchDirection.FORWARD) {
			return 0;
		}
		
		return direction == SearchDirection.FORWARD ? pageIndex + 1 : pageIndex - 1;
	}
	
	/**
	 * Show dialog telling the user that the search is complete
	 */
	private void showSearchComplete() {
		ErrorDialogHelper.showMessage(mViewer.getActivity(), Localizer.getString("searchcomplete"));
	}
	
	
	/**
	 * Whenever a group of SearchHighlights is deleted or obtained from a page,
	 * the given pageview must be redrawn so we don't have them permanently
	 * on the screen.
	 * 
	 * @param result SearchHighlight instance that was deleted or selected
	 */
	private void redrawResult(SearchHighlight result) {
		
		// Only the highlight's own bounds are redrawn, not the whole page.
		RectF bbox = new RectF();
		result.getPath().computeBounds(bbox, true);
		
		mViewer.getPDFView().redrawPDFRect(result.getPageIndex(), bbox);
	}
	
	/**
	 * Constructor
	 * 
	 * @param mViewer The Viewer.
	 * @param text The search term
	 * @param direction Search Direction
	 */
	public TextSearch(DocumentViewer mViewer, String text, SearchDirection direction)
	{
		this.mViewer = mViewer;
		searchText = text;
		this.direction = direction;
		
		document = mViewer.getDocument();
		mObscuredArea = new Rect();
	}
	
	/**
	 * Deselects a single highlight.
	 * 
	 * @param result SearchHighlight to deselect
	 */
	private void deselectResult(SearchHighlight result) {
		result.setHighlighted(false);
		redrawResult(result);
	}
	
	public void cancel()
	{
		cancelled = true;
	}
	
	/**
	 * Removes all search highlights in the viewer
	 */
	public void clearSearch()
	{
		cancelled = true;
		
		// Results are appended page by page, so consecutive results usually share a page; the page
		// view is only looked up and cleared when the page changes.
		PDFPageView practical = null;
		
		for(SearchHighlight ii: mSearchResults)
		{
			int currentPage = ii.getPageIndex();
			if(practical == null || practical.getPage().getPageIndex() != currentPage)
			{
				practical = mViewer.getPDFView().getPageView(currentPage);
				practical.getTextSearchResults().clear();
			}
			
			redrawResult(ii);
		}
	}
	
	/**
	 * Find all occurrences of the term in a PDFPage and return positions.
	 * @param page Page to search
	 * @param term Term to be searched in the page
	 * @return List of TextPosition objects representing each match in the page
	 */
	protected List<? extends TextPosition> findOccurances(PDFPage page, String term)
	{
		return page.findTextOccurrences(term);
	}
	
	
	/**
	 * 
	 * This enables an API consumer to return their own type of search match, provided it
	 * extends SearchHighlight.
	 * @see SearchHighlight
	 * 
	 *
	 * @param position TextPosition of the search match
	 * @param pageNumber the page that the position is in
	 * @return a SearchHighlight that represents this text match
	 */
	protected SearchHighlight initTextResult(TextPosition position, int pageNumber)
	{
		return new SearchHighlight(position, mViewer, pageNumber);
	}
	
	/**
	 * Selects next result or shows a dialog saying the last result has been reached
	 * in case the last result was already reached.
	 */
	public void nextResult()
	{
		try
		{
			if (mSearchResults.size() == 0) {
				showNoMatchMessage();
			} else if (mSearchResults.size() == 1 && mCurrentlyHighlightedResult == 0) {
				showSearchComplete();
			} else {
				int nextResult;
				
				// Moves forward from the last result back to the first. From the initial -1, this
				// selects index 0.
				if((mCurrentlyHighlightedResult + 1) == mSearchResults.size())
				{
					nextResult = 0;
				}
				else
				{
					nextResult = mCurrentlyHighlightedResult + 1;
				}
				
				selectResult(mSearchResults.get(nextResult));
				
				mCurrentlyHighlightedResult = nextResult;
			}
			
		}
		catch(Exception e)
		{
			ErrorDialogHelper.showError(mViewer.getActivity(), e);
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		cancel();
	}
	
	/**
	 * Runs on the UI thread once per searched page. It stores the page's highlights, selects the
	 * first match of the whole search, and chains to the next page until the search wraps back to
	 * the starting page.
	 */
	protected void pageFinishedSearch(Vector<SearchHighlight> result, int pageNumber)
	{
		mViewer.getPDFView().getPageView(pageNumber).setTextSearchResults(result);
		
		//next page
		int nextPage = getAdjacentPage(pageNumber);
			
		//expand rect for redrawing
		RectF bbox = new RectF();
		
		for(SearchHighlight ii: result)
		{
			RectF temp = new RectF();
			ii.getPath().computeBounds(temp, false);
			bbox.union(temp);
		}
		
		/*
		 * If nothing was found before this page, the first result found
		 * gets selected.
		 */
		boolean emptyBboxBeforeUnion = mSearchResults.size() == 0;
		mSearchResults.addAll(result);
				
		// select and redraw only when this page had matches
		if (!bbox.isEmpty())
		{
			if(emptyBboxBeforeUnion) {
				if (direction == SearchDirection.FORWARD) {
					nextResult();
				} else {
					prevResult();
				}
			}
		
			mViewer.getPDFView().redrawPDFRect(pageNumber, bbox);
		}
		
		// The starting page is searched first, so the search stops just before returning to it.
		if (nextPage != lastPageIndex) {
			new PageSearchTask(nextPage).execute();
		} else {
			if (mSearchResults.size() == 0) {
				showNoMatchMessage();
			}
			searchComplete();
		}
	}
	
	/**
	 * Selects previous result or shows a dialog saying the first result has been reached
	 * in case the first result was already reached.
	 */
	public void prevResult()
	{
		try
		{
			if (mSearchResults.size() == 0) {
				showNoMatchMessage();
			} else if (mSearchResults.size() == 1 && mCurrentlyHighlightedResult == 0) {
				showSearchComplete();
			} else {
				// Moves backward from the first result to the last. From the initial -1, this
				// selects the last result.
				int nextResult = mCurrentlyHighlightedResult - 1;
				if (nextResult < 0)
					nextResult = mSearchResults.size() - 1;
				
				selectResult(mSearchResults.get(nextResult));
				mCurrentlyHighlightedResult = nextResult;
			}
		}
		catch(Exception e)
		{
			ErrorDialogHelper.showError(mViewer.getActivity(), e);
		}
	}
	
	public void search()
	{
		mSearchResults = new Vector<>();
		// The viewer's page number is one-based, while the search uses zero-based indices.
		lastPageIndex = mViewer.getPageNumber() - 1;
		new PageSearchTask(lastPageIndex).execute();
	}
	
	protected void searchComplete() {
		
	}

	/**
	 * Selects a single highlight. This will put the highlight into view if it is not already visible.
	 * 
	 * @param result SearchHighlight to select
	 */
	protected void selectResult(SearchHighlight result)
	{
		// Deselects the previous result first so that only one highlight is filled at a time.
		if(mCurrentlyHighlightedResult != -1)
		{
			deselectResult(mSearchResults.get(mCurrentlyHighlightedResult));
		}
		
		result.setHighlighted(true);
		
		RectF bounds = new RectF();
		result.getPath().computeBounds(bounds, true);
		
		// Passes a copy because the scroll call may change the rectangle, while bounds is still
		// needed for the redraw.
		mViewer.getPDFView().scrollToPDFRectVisible(result.getPageIndex(), new RectF(bounds), mObscuredArea);
		mViewer.getPDFView().redrawPDFRect(result.getPageIndex(), bounds);
	}
	
	protected void showNoMatchMessage()
	{
		ErrorDialogHelper.showMessage(mViewer.getActivity(), Localizer.getString("nomatchesfound"));
	}
	
	public PDFDocument getDocument()
	{
		return document;
	}
	
	public String getTextSearchStr()
	{
		return searchText;
	}

	private class PageSearchTask extends AsyncTask<Void,Void,Void>
	{
		private int pageIndex;
		private Vector<TextPosition> occurrences;
		private Throwable failure;
		
		
		public PageSearchTask(int pageIndex)
		{
			this.pageIndex = pageIndex;
			occurrences = new Vector<>();
		}
		
		@Override
		protected void onPreExecute()
		{
		}
		
		/**
		 * Runs off the UI thread and only finds positions. Highlights are built in onPostExecute,
		 * and any failure is kept for reporting there.
		 */
		@Override
		protected Void doInBackground(Void... arg0)
		{
			try {
				PDFDocument document = mViewer.getDocument();
				PDFPage page = document.getPage(pageIndex);
				List<? extends TextPosition> pageMatches = TextSearch.this.findOccurances(page, searchText);
				occurrences.addAll(pageMatches);
			} catch (Throwable t) {
				failure = t;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// After cancel, results that arrive later are dropped and the page chain stops.
			if(!cancelled)
			{
				if(failure != null)
				{
					ErrorDialogHelper.showError(mViewer.getActivity(), failure);
				}
				else
				{
					try
					{
						Vector<SearchHighlight> pageResult = new Vector<SearchHighlight>();
						for(TextPosition textPos: occurrences)
						{
							SearchHighlight textResult = initTextResult(textPos, pageIndex);
							pageResult.add(textResult);
						}
						
						pageFinishedSearch(pageResult, pageIndex);
					}
					catch(Exception e)
					{
						ErrorDialogHelper.showError(mViewer.getActivity(), e);
					}
				}
			}
		}
		
	}
}
