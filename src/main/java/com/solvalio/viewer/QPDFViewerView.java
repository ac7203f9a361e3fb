/*
 * Lays a DocumentViewer's pages, a sideways scrolling toolbar and a hidden search bar over one
 * another in a RelativeLayout, and passes loading, zooming, selection and navigation on to that
 * DocumentViewer. The zoom buttons change the scale by 1.5 either way; the search bar drives one
 * TextSearch that lives while its term and document stay the same. Link actions become page jumps,
 * opened web addresses or named page steps, and swipes turn pages only when the page is not wider
 * than the screen. Every field is made in init, called from both constructors, so the other
 * methods rely on it having run.
 */
package com.solvalio.viewer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.android.pdf.annotations.appearance.LinkAnnotation;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.actions.NamedAction;
import com.solvalio.android.pdfViewer.actions.URLAction;
import com.solvalio.viewer.cache.TextSearch;
import com.solvalio.viewer.core.DocumentLoadTask;
import com.solvalio.viewer.core.DocumentViewer;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.ScrollViewWrapper;
import com.solvalio.viewer.views.Toolbar;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;
import com.solvalio.viewer.views.annotcomps.LinkComponent;
import com.solvalio.viewer.views.annotcomps.area.RectComponent;
import com.solvalio.viewer.views.buttons.IconButton;
import com.solvalio.viewer.views.pages.ZoomScrollView;

import java.io.InputStream;
import java.util.List;
import java.util.Vector;

/**
 * The PDF viewer widget: the pages of a document in a scrolling, zooming layout, a toolbar with
 * the page counter and zoom buttons, and a search bar. Tapping a page shows or hides the toolbar;
 * tapping a link follows it.
 */
public class QPDFViewerView extends RelativeLayout
{
	/**
	 * How the pages are laid out: stacked, side by side, or one at a time.
	 */
	public static enum VIEW_MODE
	{
		VERTICAL_CONTINUOUS, HORIZONTAL_CONTINUOUS, HORIZONTAL_SINGLE
	}

	/**
	 * Made first in init and used by nearly every method; subclasses reach it directly.
	 */
	protected DocumentViewer viewer;
	private Activity activity;
	private Toolbar toolbar;
	private HorizontalScrollView toolbarContainer;
	private LinearLayout searchToolbar;
	private EditText etSearch;
	/**
	 * The running search, or null when none; endSearch is the only place it is dropped.
	 */
	private TextSearch search;

	public QPDFViewerView(Context context)
	{
		super(context);
		init(context);
	}

	public QPDFViewerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		// The pages come first, so that the bars lie over them.
		viewer = new DocumentViewer(this, VIEW_MODE.VERTICAL_CONTINUOUS);

		// createToolbar can be overridden; the location of the toolbar it returns decides where
		// the toolbar and the search bar go.
		toolbar = createToolbar(context);
		toolbar.getIbZoomIn().setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Each tap multiplies the scale by 1.5 about the middle of the scroll view, and
				// zoom out divides by it, so in then out returns to the start unless the min or
				// max scale clamped one step.
				viewer.zoomBy(1.5f);
			}
		});
		toolbar.getIbZoomOut().setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				viewer.zoomBy(1 / 1.5f);
			}
		});
		// The toolbar sits in a HorizontalScrollView so that buttons wider than the screen can be
		// scrolled sideways.
		toolbarContainer = new HorizontalScrollView(context);
		// The container needs an id because the search bar's BELOW rule points at it by id.
		toolbarContainer.setId(View.generateViewId());
		toolbarContainer.addView(toolbar);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(toolbar.getLocation() == Location.BOTTOM ? ALIGN_PARENT_BOTTOM : ALIGN_PARENT_TOP);
		addView(toolbarContainer, params);

		searchToolbar = createSearchToolbar(context);
		searchToolbar.setVisibility(GONE);
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// With the toolbar at the bottom the search bar takes the top edge; otherwise it sits
		// right under the toolbar so the two do not overlap.
		if (toolbar.getLocation() == Location.BOTTOM)
			params.addRule(ALIGN_PARENT_TOP);
		else
			params.addRule(BELOW, toolbarContainer.getId());
		addView(searchToolbar, params);
	}

	/**
	 * Called from init while the object is still being built, so an override runs before the
	 * fields of its own subclass are set.
	 */
	protected Toolbar createToolbar(Context context)
	{
		return new Toolbar(context, Location.TOP);
	}

	/**
	 * The search term, then the buttons to the previous and the next hit.
	 */
	private LinearLayout createSearchToolbar(Context context)
	{
		LinearLayout bar = new LinearLayout(context);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(Color.argb(220, 60, 60, 60));

		etSearch = new EditText(context);
		etSearch.setSingleLine();
		etSearch.setTextColor(Color.WHITE);
		etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			// Any editor action, not only the search key, starts or continues a forward search;
			// returning true keeps the action from going further.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				search(true);
				return true;
			}
		});
		// Width 0 with weight 1 makes the field take all the width the two buttons leave.
		bar.addView(etSearch, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		ImageButton ibPrevious = new IconButton(context, "searchprev");
		ibPrevious.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				search(false);
			}
		});
		ImageButton ibNext = new IconButton(context, "searchnext");
		ibNext.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				search(true);
			}
		});
		bar.addView(ibPrevious, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		bar.addView(ibNext, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return bar;
	}

	/**
	 * Searches the document for the term of the search bar and selects the first hit from the
	 * current page on, or, with the same term, steps to the next or previous hit.
	 */
	private void search(boolean forward)
	{
		// A blank term or no open document makes both buttons do nothing.
		String term = etSearch.getText().toString().trim();
		if (term.length() == 0 || getDocument() == null)
			return;

		// A new search starts when there is none, the document changed or the term differs; with
		// "cat" searched, next with "cat" calls nextResult, while typing "cats" starts a new
		// TextSearch.
		if (search == null || search.getDocument() != getDocument() || !term.equals(search.getTextSearchStr()))
		{
			// The old search is ended first, so its hits leave the pages before the new ones
			// appear.
			endSearch();
			// The empty braces make an anonymous subclass of TextSearch; the direction comes from
			// the button or action that started it.
			search = new TextSearch(viewer, term, forward ? TextSearch.SearchDirection.FORWARD : TextSearch.SearchDirection.BACKWARD) {};
			search.search();
		}
		else if (forward)
			search.nextResult();
		else
			search.prevResult();
	}

	/**
	 * Stops the search and takes its hits off the pages, unless they went with another document.
	 */
	private void endSearch()
	{
		if (search == null)
			return;
		// Hits are cleared only from the document that is still shown; a search of an earlier
		// document is only cancelled.
		if (search.getDocument() == getDocument())
			search.clearSearch();
		else
			search.cancel();
		search = null;
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	public Activity getActivity()
	{
		// Falls back to the context when no activity was set and the context is an Activity;
		// otherwise it may return null.
		if (activity == null && getContext() instanceof Activity)
			return (Activity) getContext();
		return activity;
	}

	public void addDocumentListener(DocumentListener listener)
	{
		viewer.addDocumentListener(listener);
	}

	public void loadDocument(String path)
	{
		new DocumentLoadTask(viewer).execute(path);
	}

	public void loadDocument(InputStream in)
	{
		new DocumentLoadTask(viewer).execute(in);
	}

	public PDFDocument getDocument()
	{
		return viewer.getDocument();
	}

	public float getCurrentScale()
	{
		return viewer.getScale();
	}

	public ZoomScrollView getScrollView()
	{
		return viewer.getPagesView().getCurrScrollView();
	}

	/**
	 * The view of the page with the given index, counted from 0.
	 */
	public PDFPageView getPageView(int pageIndex)
	{
		return viewer.getPagesView().getPageView(pageIndex);
	}

	public Toolbar getToolbar()
	{
		return toolbar;
	}

	public void showHideToolbar()
	{
		toolbarContainer.setVisibility(toolbarContainer.getVisibility() == VISIBLE ? GONE : VISIBLE);
	}

	public LinearLayout getSearchToolbar()
	{
		return searchToolbar;
	}

	public boolean isSearchVisible()
	{
		return searchToolbar.getVisibility() == VISIBLE;
	}

	/**
	 * Shows the search bar, or hides it and takes the hits off the pages.
	 */
	public void showHideSearch()
	{
		if (isSearchVisible())
		{
			searchToolbar.setVisibility(GONE);
			endSearch();
			// The keyboard is hidden through the search field's window token, since the field may
			// still hold the focus it was given on show.
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
		}
		else
		{
			searchToolbar.setVisibility(VISIBLE);
			// Focus goes to the field so that typing lands in the search term at once.
			etSearch.requestFocus();
		}
	}

	public boolean isNightMode()
	{
		return viewer.isNightMode();
	}

	/**
	 * The frame that the layout puts the pages' scroll view into.
	 */
	public ScrollViewWrapper initScrollViewWrapper()
	{
		return new ScrollViewWrapper(getContext());
	}

	/**
	 * Selects the annotation on the page with the given index and returns its component.
	 */
	public AnnotComponent selectAnnotation(Annotation annot, int pageIndex)
	{
		// The annotation must be a BaseAnnotation or the cast throws; the page view comes from the
		// same index, counted from 0.
		return viewer.getAnnotSelection().findOrCreateComponent((BaseAnnotation) annot, viewer.getPagesView().getPageView(pageIndex));
	}

	public AnnotComponent initAnnotComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		// Links get a LinkComponent; every other annotation gets a RectComponent.
		if (annot instanceof LinkAnnotation)
			return new LinkComponent(annot, pageView);
		return new RectComponent(annot, pageView);
	}

	public Vector<AnnotComponent> getSelectedAnnotation()
	{
		return viewer.getAnnotSelection().getComponents();
	}

	/**
	 * @return whether an annotation was selected
	 */
	public boolean clearAnnotationSelection()
	{
		return viewer.getAnnotSelection().clearComponents();
	}

	/**
	 * The plain viewer copies no annotations, so there is nothing to paste.
	 */
	public boolean canPaste()
	{
		// DocumentViewer.canPaste asks this method, so without an override pasting is never
		// offered.
		return false;
	}

	public void handleActions(List<Action> actions)
	{
		for (Action action : actions)
			handleAction(action);
	}

	/**
	 * Goes to a page of the document or opens a web address.
	 */
	public void handleAction(Action action)
	{
		if (action instanceof GotoPageAction)
		{
			GotoPageAction gotoPage = (GotoPageAction) action;
			// goToPage counts from 1 while getPageIndex counts from 0, so index 4 goes to page 5;
			// the target x and y are cut to whole pixels.
			viewer.getPagesView().goToPage(gotoPage.getPage().getPageIndex() + 1, (int) gotoPage.getX(), (int) gotoPage.getY());
		}
		else if (action instanceof URLAction && ((URLAction) action).getURL() != null)
		{
			try
			{
				// The address is handed to whatever app views it through an ACTION_VIEW intent.
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((URLAction) action).getURL())));
			}
			catch (ActivityNotFoundException e)
			{
				// No app opens this address; the link does nothing.
			}
		}
		else if (action instanceof NamedAction && getDocument() != null)
		{
			String name = ((NamedAction) action).getActionName();
			// The step starts from the current page; an unknown name leaves the number as it is,
			// so the current page is gone to again.
			int page = viewer.getPageNumber();
			if ("NextPage".equals(name))
				page++;
			else if ("PrevPage".equals(name))
				page--;
			else if ("FirstPage".equals(name))
				page = 1;
			else if ("LastPage".equals(name))
				page = getDocument().getPageCount();
			// Steps past either end are dropped: on page 3 of 3, NextPage gives 4 and nothing
			// happens.
			if (page >= 1 && page <= getDocument().getPageCount())
				viewer.getPagesView().goToPage(page);
		}
	}

	/**
	 * A swipe across a page that fits the screen turns the page; a wider page takes the drag
	 * itself.
	 */
	public void onLeftToRightSwipe()
	{
		turnPage(-1);
	}

	public void onRightToLeftSwipe()
	{
		turnPage(1);
	}

	private void turnPage(int step)
	{
		// When the page is wider than the scroll view the swipe is a drag across it, not a page
		// turn.
		if (viewer.isPanning())
			return;
		// On page 1 a left to right swipe gives 0, which fails the range check, so nothing
		// happens.
		int page = viewer.getPageNumber() + step;
		if (getDocument() != null && page >= 1 && page <= getDocument().getPageCount())
			viewer.getPagesView().goToPage(page);
	}
}
