/*
 * Downloads every PDF in a Dropbox folder into a local directory on a background thread while a
 * progress dialog is shown. The constructor shows the dialog at once. doInBackground makes sure
 * the remote folder exists, lists it, fetches each PDF that has no local copy and deletes each PDF
 * from the remote folder, then reports to the static listener. onPostExecute closes the dialog.
 * The listener must be set before execute, and its callbacks run on the background thread.
 */
package de.melrobex.signosign.dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.Metadata;

import de.melrobex.signosign.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadTask extends AsyncTask {
	/**
	 * Static, so every instance shares one listener; calling the setter on any task replaces it
	 * for all of them.
	 */
	static InterfaceDownloadTask listener;
	private DbxClientV2 dbxClient;
	private String savePath;
	private Long mFileLen;
	private ProgressDialog mDialog;
	private Context context;
	private static String TAG = "dropbox";
	private String syncPath;

	public DownloadTask(DbxClientV2 dbxClient, String syncPath, Context context, String savePath) {

		this.dbxClient = dbxClient;
		this.savePath = savePath;
		this.context = context;
		this.syncPath = syncPath;

		setProgressDialog();
	}

	private void setProgressDialog() {
		mDialog = new ProgressDialog(context);
		mDialog.setMessage("");
		mDialog.show();
		// The dialog is shown first and then given the dialog_progress layout, so the message view
		// looked up next belongs to that layout.
		mDialog.setContentView(R.layout.dialog_progress);
		TextView message = (TextView) mDialog.findViewById(R.id.message);
		message.setText(context.getString(R.string.DownloadDropbox));

	}
	
protected Object doInBackground(Object[] arg0) {
	 Log.d(TAG,"pos: "+1);
	 context.getResources();
	 Log.d(TAG,"pos: "+2);
	 try{
			 // Any failure here, such as a folder that already exists, is only logged, so the
			 // listing below still runs.
			 dbxClient.files().createFolder(syncPath);
	 }catch(Exception e){
		 Log.d(TAG, e.getMessage());
	 }

	 try {
	        for (Metadata metadata : dbxClient.files().listFolder(syncPath).getEntries()) {
				// The match ignores case, so "Scan.pdf" and "SCAN.PDF" both pass; other entries
				// are neither downloaded nor deleted.
				if (metadata.getName().toUpperCase().endsWith(".PDF")) {
					FileOutputStream outputStream;
					String file = this.savePath + "/" + metadata.getName();
					File mPath = new File(file);

					// A local file with the same name is kept as it is, yet the remote PDF is
					// still deleted below.
					if (!mPath.exists()) {

						try {
							outputStream = new FileOutputStream(mPath);
							dbxClient.files().download(metadata.getPathLower())
									.download(outputStream);
						} catch (IOException e) {
							mPath.delete();

							// An I/O failure ends the whole task with false and reports the error.
							listener.onDownloadError();
							return false;
						} catch (DbxException e) {
							// The partial local file is removed before rethrowing; the outer
							// DbxException catch then calls onDownloadError and returns false.
							mPath.delete();
							throw e;
						}

					}
					dbxClient.files().delete(
							metadata.getPathLower());
				}
	        }

		  listener.onDownloadDone();
		  
		  return true;
		}catch(GetMetadataErrorException e){
			Log.e(TAG,e.getMessage());	
			listener.onDownloadError();
		}catch (DbxException e) {
			listener.onDownloadError();
			Log.e(TAG,e.getMessage());
			}
		  return false;

}

	protected void onPostExecute(Object result) {	
		if(mDialog != null){
	            mDialog.dismiss();
		}


	}



	public void setInterfaceDownloadTask(InterfaceDownloadTask listener){
		this.listener = listener;	
	}


	public interface InterfaceDownloadTask {
		
		abstract void onDownloadDone();
		abstract void onDownloadError();

	}
}
