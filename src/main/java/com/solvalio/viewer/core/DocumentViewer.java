/*
 * Holds the open document and its scale and ties the page layout, the page cache, touch handling
 * and annotation selection to the view that owns it. prepareForLoad clears the old document before
 * a load, openDocument builds the new one, reusing the earlier password when the same file is
 * reopened, and setDocument installs it and sets the first page. Opening, saving and zooming are
 * broadcast to the layout's navigators first and then to the registered listeners, the page cache
 * among them. The many getters return the same few objects under other names.
 */
package com.solvalio.viewer.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.solvalio.android.localization.Localizer;
import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdf.source.PDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.cache.PageCache;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.views.Toolbar;
import com.solvalio.viewer.views.pages.ZoomScrollView;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * What stands behind the viewer's view (the canvas): the open document and its scale, the page
 * layout with its navigator, the page cache, the touch handling and the selected annotation. It
 * tells the navigators, the page cache and the registered listeners when a document opens, is
 * saved or is zoomed, and it asks the user for the password of an encrypted document.
 */
public class DocumentViewer implements IPassword
{
	/**
	 * The owning view, source of the context, activity, toolbar and width used below.
	 */
	public QPDFViewerView canvas;
	/**
	 * The navigator of the layout; the layout adds it.
	 */
	public List<PageNavigator> controllers = new Vector<PageNavigator>();
	public boolean showLoadingDialog = true;
	public TouchGestureHandler touchListener;

	private Vector<DocumentListener> listeners = new Vector<DocumentListener>();
	private PDFDocument document;
	private float scale = 1;
	private float defaultScale = 1;
	private LayoutBase layout;
	private PageCache pageCache;
	private AnnotationManager annotSelection;
	/**
	 * Starts at -1; only stored and returned here.
	 */
	private int selectedIndex = -1;
	/** The document shown before the one that loads. */
	private PDFDocument previous;

	public DocumentViewer(QPDFViewerView canvas, QPDFViewerView.VIEW_MODE viewMode)
	{
		this.canvas = canvas;
		touchListener = new TouchGestureHandler(this);
		annotSelection = new AnnotationManager(this);
		pageCache = new PageCache(this);
		// The page cache is the first registered listener, so it hears each event before listeners
		// added later.
		listeners.add(pageCache);
		// HORIZONTAL_SINGLE gets a PagerLayout; both continuous modes get a ContinuousLayout.
		if (viewMode == QPDFViewerView.VIEW_MODE.HORIZONTAL_SINGLE)
			layout = new PagerLayout(this, viewMode);
		else
			layout = new ContinuousLayout(this, viewMode);
	}

	public void addDocumentListener(DocumentListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * The navigators first, so that the pages exist when the other listeners hear of a document.
	 */
	private Vector<DocumentListener> getListeners()
	{
		// A fresh copy each call, so a listener added while a loop runs does not disturb it.
		Vector<DocumentListener> all = new Vector<DocumentListener>(controllers);
		all.addAll(listeners);
		return all;
	}

	public PDFDocument openDocument(PDFSource source, IPassword password, Context context) throws PDFException
	{
		// The file that the document shown before was written to, by a save or a signature, opens
		// with the password that opened that document.
		if (previous != null && source instanceof FilePDFSource && previous.getPDFSource().getPath() != null
				&& ((FilePDFSource) source).getFile().getAbsoluteFile().equals(previous.getPDFSource().getAbsoluteFile()))
			password = previous.getPasswordSource();
		// Any other source keeps the password handler the caller gave.
		return new PDFDocument(source, password, context);
	}

	/**
	 * Asked on the loading thread when the document is encrypted: the password typed into a
	 * dialog, or null when the dialog is cancelled.
	 */
	@Override
	public String getPassword()
	{
		final Activity activity = getActivity();
		// On the main thread the dialog posted below could never run while this thread waited, so
		// null is returned at once.
		if (activity == null || Looper.myLooper() == Looper.getMainLooper())
			return null;

		// A one-slot array lets the click listener write the answer back out of its inner class.
		final String[] password = new String[1];
		// The dialog is dismissed on OK, cancel or back alike, so the latch always opens; only OK
		// fills password[0], so every other way gives null.
		final CountDownLatch answered = new CountDownLatch(1);
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final EditText input = new EditText(activity);
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				new AlertDialog.Builder(activity)
					.setTitle(Localizer.getString("Password"))
					.setView(input)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							password[0] = input.getText().toString();
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface dialog)
						{
							answered.countDown();
						}
					})
					.show();
			}
		});
		try
		{
			// Blocks the loading thread until the dialog closes; an interrupt sets the flag again
			// and returns whatever was typed so far, usually null.
			answered.await();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		return password[0];
	}

	/**
	 * Drops the open document and its pages before another one is loaded.
	 */
	public void prepareForLoad()
	{
		// Selection and navigators are cleared before the cache is told the document changed.
		annotSelection.clearComponents();
		for (PageNavigator controller : controllers)
			controller.clearDoc();
		if (document != null)
			pageCache.documentChanged(document);
		// Kept so openDocument can reuse this document's password if the same file is reopened.
		previous = document;
		document = null;
	}

	/**
	 * Shows the document at the given scale, or fitting the width of its first page when the
	 * scale is not positive.
	 */
	public void setDocument(PDFDocument doc, float zoom)
	{
		document = doc;
		// Once the new document shows, the earlier one no longer gives its password.
		previous = null;
		// Set before the listeners hear of the document: a viewer 1080 px wide and a first page
		// 540 units wide give 2.
		defaultScale = fitWidth(0);
		// Zero or a negative zoom means fit to width.
		scale = zoom > 0 ? zoom : defaultScale;
		for (DocumentListener listener : getListeners())
			listener.documentOpened();
		getPagesView().setCurrentPageNumber(1);
		getPagesView().validate();
	}

	public PDFDocument getDocument()
	{
		return document;
	}

	public void saveFile(String path)
	{
		try
		{
			// Listeners hear of the save only when it returns without throwing; any exception,
			// even with no document open, is shown in a dialog instead.
			document.saveDocument(path);
			for (DocumentListener listener : getListeners())
				listener.documentSaved(path);
		}
		catch (Exception e)
		{
			ErrorDialogHelper.showError(getActivity(), e);
		}
	}

	public void saveSignedFile(SigningInformation signingInfo, SignatureField field, String path)
	{
		try
		{
			// Same as saveFile: listeners are told only when signing and writing succeed.
			document.signDocument(field, signingInfo, path);
			for (DocumentListener listener : getListeners())
				listener.documentSaved(path);
		}
		catch (Exception e)
		{
			ErrorDialogHelper.showError(getActivity(), e);
		}
	}

	/**
	 * The scale at which the page fits the viewer's width.
	 */
	private float fitWidth(int pageIndex)
	{
		// Before layout the view's width is 0, so the display width stands in for it.
		int width = canvas.getWidth() > 0 ? canvas.getWidth() : canvas.getResources().getDisplayMetrics().widthPixels;
		try
		{
			float pageWidth = NumberParser.pageWidth(document.getPage(pageIndex));
			// A zero width or a failure to read the page gives scale 1 rather than a division by
			// zero.
			if (pageWidth > 0)
				return width / pageWidth;
		}
		catch (Exception e)
		{
			ErrorDialogHelper.showError(e);
		}
		return 1;
	}

	public float getFitWidthScale()
	{
		// The page number is turned into an index and clamped to the pages that exist: page 7 of 5
		// gives index 4, and page 0 gives 0.
		return fitWidth(Math.max(0, Math.min(getPageNumber(), document.getPageCount()) - 1));
	}

	public float getDefaultScale()
	{
		return defaultScale;
	}

	public float getScale()
	{
		return scale;
	}

	/**
	 * Page units per pixel of a page view.
	 */
	public float getPageCoordScale()
	{
		// At scale 2 each pixel covers half a page unit.
		return 1 / scale;
	}

	/**
	 * Zooms the pages; a given point of the scroll view keeps showing the same place.
	 */
	public void setScale(float newScale, PointF center)
	{
		// The ratio is taken before scale changes, since the scroll below needs both values.
		float ratio = newScale / scale;
		scale = newScale;
		for (DocumentListener listener : getListeners())
			listener.zoomChanged(newScale);

		ZoomScrollView scrollView = getPagesView().getCurrScrollView();
		if (center != null && scrollView != null)
		{
			// Keeps the content under center still: scroll 100, center 200 and ratio 1.5 give (100
			// + 200) × 1.5 − 200 = 250.
			scrollView.scrollTo(Math.round((scrollView.getScrollX() + center.x) * ratio - center.x),
					Math.round((scrollView.getScrollY() + center.y) * ratio - center.y));
		}
	}

	private float clampScale(float newScale)
	{
		// The navigator sets the limits; a scale outside them is pulled back to the nearer one.
		return Math.max(getPagesView().getMinimumScale(), Math.min(newScale, getPagesView().getMaximumScale()));
	}

	/**
	 * Double tap: zooms in to twice the default scale about the point, or back out to the default.
	 */
	public void zoomAt(PointF point)
	{
		// With default 1, a scale of 1.5 goes to 2, while 1.95 or 2 goes back to 1.
		float target = scale < defaultScale * 1.9f ? defaultScale * 2 : defaultScale;
		setScale(clampScale(target), point);
	}

	/**
	 * Zooms by the factor about the middle of the scroll view.
	 */
	public void zoomBy(float factor)
	{
		ZoomScrollView scrollView = getPagesView().getCurrScrollView();
		// Without a document or a scroll view the zoom buttons do nothing.
		if (document != null && scrollView != null)
			setScale(clampScale(scale * factor), new PointF(scrollView.getWidth() / 2f, scrollView.getHeight() / 2f));
	}

	/**
	 * The current page, counted from 1.
	 */
	public int getPageNumber()
	{
		return getPagesView().getCurrentPage();
	}

	public void pageChanged(int prevPage)
	{
		// In the single page layout a selected annotation would stay behind on the page left.
		if (getViewMode() == QPDFViewerView.VIEW_MODE.HORIZONTAL_SINGLE)
			annotSelection.clearComponents();
	}

	/**
	 * No format of its own: the navigator shows "page of pages".
	 */
	public String getPageNumberFormat()
	{
		return null;
	}

	public PageNavigator getPagesView()
	{
		return layout.getController();
	}

	/**
	 * This and the next three getters all return the same navigator as getPagesView.
	 */
	public PageNavigator getPDFView()
	{
		return getPagesView();
	}

	public PageNavigator getPageNavigator()
	{
		return getPagesView();
	}

	public PageNavigator getPageContainer()
	{
		return getPagesView();
	}

	public PageNavigator getLayout()
	{
		return getPagesView();
	}

	public QPDFViewerView.VIEW_MODE getViewMode()
	{
		return layout.getViewMode();
	}

	/**
	 * The view the pages are touched through: the child of the current scroll view.
	 */
	public View getContentView()
	{
		ZoomScrollView scrollView = getPagesView().getCurrScrollView();
		// Null when the navigator has no current scroll view.
		return scrollView == null ? null : scrollView.getChildAt(0);
	}

	/**
	 * Whether the page is wider than the screen, so that a sideways drag moves the page.
	 */
	public boolean isPanning()
	{
		View content = getContentView();
		// A page 1500 px wide in a scroll view 1080 px wide counts as panning, so swipes drag
		// rather than turn pages.
		return content != null && content.getWidth() > getPagesView().getCurrScrollView().getWidth();
	}

	public AnnotDrawingTool getCurrentTool()
	{
		return touchListener.getCurrentDrawingTool();
	}

	public AnnotationManager getAnnotSelection()
	{
		return annotSelection;
	}

	public boolean canPaste()
	{
		// QPDFViewerView answers false unless a subclass overrides it.
		return canvas.canPaste();
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	public void setSelectedIndex(int index)
	{
		selectedIndex = index;
	}

	public View.OnTouchListener getTouchListener()
	{
		return touchListener;
	}

	public PageCache getRenderer()
	{
		return pageCache;
	}

	public PageCache getPageRenderer()
	{
		return pageCache;
	}

	public Toolbar getToolbar()
	{
		return canvas.getToolbar();
	}

	/**
	 * getView, getViewerView and getViewerLayout all return the owning view.
	 */
	public QPDFViewerView getView()
	{
		return canvas;
	}

	public QPDFViewerView getViewerView()
	{
		return canvas;
	}

	public View getViewerLayout()
	{
		return canvas;
	}

	public Context getContext()
	{
		return canvas.getContext();
	}

	public Activity getActivity()
	{
		return canvas.getActivity();
	}

	/**
	 * Both aliases return the same activity as getActivity, which may be null.
	 */
	public Activity getHostActivity()
	{
		return getActivity();
	}

	public Activity getDialogContext()
	{
		return getActivity();
	}

	/**
	 * Nothing switches the viewer to night mode, which would show the pages inverted on a dark
	 * background.
	 */
	public boolean isNightMode()
	{
		return false;
	}

	public boolean isDarkTheme()
	{
		// Follows isNightMode, so it is always false here.
		return isNightMode();
	}
}
