/*
 * Loads a PDFDocument away from the UI thread, from either a file path or an InputStream, and
 * hands it to a DocumentViewer. The constructor used picks the target after loading: a page
 * number, a Destination, or neither. onPreExecute can show a progress dialog that cannot be
 * cancelled, and it calls prepareForLoad. doInBackground stores the document or the thrown
 * Throwable in fields. onPostExecute then runs on the UI thread: it dismisses the dialog, installs
 * the document with a zoom, and posts navigation to the target. Failures are reported through
 * ErrorDialogHelper.
 */
package com.solvalio.viewer.core;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.navigation.Destination;
import com.solvalio.android.localization.Localizer;
import com.solvalio.viewer.cache.ErrorDialogHelper;

import java.io.InputStream;

public class DocumentLoadTask extends AsyncTask<Object, Void, Void>
{
	/**
	 * Written on the worker thread and read in onPostExecute once loading has finished.
	 */
	protected Throwable m_Exception;
	protected ProgressDialog m_Dialog;
	protected PDFDocument m_LoadedDoc;
	protected DocumentViewer mHandler;
	/**
	 * Set only when loading runs out of memory, and it takes precedence over m_Exception when an
	 * error is shown.
	 */
	protected String m_ExceptionMessage;
	/**
	 * -1 means no page was requested; only the page-number constructor changes it.
	 */
	private int mPageNumber = -1;
	private Destination mDestination = null;
	
	public DocumentLoadTask(int aPageNumber, DocumentViewer aDocHandler)
	{
		mPageNumber = aPageNumber;
		mHandler = aDocHandler;
	}
	
	public DocumentLoadTask(Destination aDestination, DocumentViewer aDocHandler)
	{
		mDestination = aDestination;
		mHandler = aDocHandler;
	}
	
	public DocumentLoadTask(DocumentViewer aDocHandler)
	{
		mHandler = aDocHandler;
	}
	
	@Override
	protected void onPreExecute()
	{
		// The dialog is created only when showLoadingDialog is set, and onPostExecute checks the
		// same flag before dismissing it.
		if (mHandler.showLoadingDialog)
		{
			m_Dialog = new ProgressDialog(mHandler.getHostActivity());
			m_Dialog.setMessage(Localizer.getString("loadingdocument"));
			m_Dialog.setCancelable(false);
			m_Dialog.show();
		}
		mHandler.prepareForLoad();
	}
	
	/**
	 * Loading from a file path sits in its own overridable method, while InputStream loading is
	 * done inline.
	 */
	protected PDFDocument initDocument(String fileName) throws PDFException
	{
		return mHandler.openDocument(new FilePDFSource(fileName), mHandler, mHandler.getHostActivity()); 
	}

	@Override
	protected Void doInBackground(Object... params)
	{
		try
		{
			// Only params[0] is read. A source that is neither a String nor an InputStream leaves
			// m_LoadedDoc null, which leads to the generic load error.
			Object src = params[0];
			
			if(src instanceof String)
			{
				m_LoadedDoc = initDocument((String) src);
			}
			else if (src instanceof InputStream)
			{
				m_LoadedDoc = mHandler.openDocument(new InputStreamPDFSource((InputStream) src), mHandler, mHandler.getHostActivity());
			}
		}
		catch(Throwable ex)
		{
			// Catching Throwable also covers OutOfMemoryError, so the failure is handed to the UI
			// thread instead of ending the worker.
			m_Exception = ex;
			if (ex instanceof OutOfMemoryError)
			{
				m_ExceptionMessage = Localizer.getString("ranoutofmemory")+".";
			}
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		try
		{
			if (mHandler.showLoadingDialog)
				m_Dialog.dismiss();
		}catch(Exception ex){
			// if the dialog is null we were already closed or we were never opened
			return;
		}
		
		try{
			// finished loading in document
			if (m_Exception == null && m_LoadedDoc != null)
			{
				// -1 is passed when the destination gives no positive zoom.
				float zoom = -1;
				if (mDestination != null && mDestination.getZoom() > 0)
				{
					zoom = mDestination.getZoom();
				}
				
				mHandler.setDocument(m_LoadedDoc, zoom);
				
				// The page number is checked before the destination; each constructor sets at most
				// one of them.
				if(mPageNumber != -1)
				{
					// Posting to the scroll view's queue runs goToPage after the current UI work
					// of setDocument, not at once.
					mHandler.getPageNavigator().getCurrScrollView().post(new Runnable ()
					{
						@Override
						public void run ()
						{
							mHandler.getPageNavigator().goToPage(mPageNumber);
						}
					});
				}
				else if (mDestination != null)
				{
					mHandler.getPageNavigator().getCurrScrollView().post(new Runnable ()
					{
						@Override
						public void run ()
						{
							// A Destination's page index counts from 0, so 1 is added to match the
							// 1-based goToPage.
							mHandler.getPageNavigator().goToPage(mDestination.getPageIndex() + 1, 
									mDestination.getX(), 
									mDestination.getY());
						}
					});
				}
			}
			else
			{
				// The error shown is picked in this order: the out-of-memory message, then the
				// exception, then a generic localized message when there is no document and no
				// exception.
				if (!ErrorDialogHelper.isEmpty(m_ExceptionMessage))
				{
					ErrorDialogHelper.showError(mHandler.getHostActivity(), m_ExceptionMessage);
				}
				else if (m_Exception != null)
				{
					// something went wrong somewhere
					ErrorDialogHelper.showError(mHandler.getHostActivity(), m_Exception);
				}
				else
				{
					ErrorDialogHelper.showError(mHandler.getHostActivity(), Localizer.getString("errorloading")+".");
				}
			}
		}catch(Throwable ex)
		{
			// Failures while installing the document are logged with an empty tag before they are
			// shown.
			Log.e("", Log.getStackTraceString(ex));

			if (ex instanceof OutOfMemoryError)
			{
				ErrorDialogHelper.showError(mHandler.getHostActivity(), Localizer.getString("ranoutofmemory")+".");
			}
			else
				ErrorDialogHelper.showError(mHandler.getHostActivity(), ex.getMessage());
		}
	}
}
