/*
 * Handles the save/load button of a FileSelector. It takes the typed name, joins it to the
 * selector's current directory and checks access for the operation. Only when both checks pass
 * does it give the path and IntentID to the selector's listener and dismiss the selector.
 */
package de.melrobex.signosign.fileselector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import de.melrobex.signosign.R;
import de.melrobex.signosign.helperclasses.MyToast;

import java.io.File;

/**
 * SaveLoadClickListener is implemented when the user click on the Save/Load button.
 *
 */
public class SaveLoadClickListener implements OnClickListener {
	private final FileSelector mFileSelector;
	private final FileOperation mOperation;
	private final Context mContext;

	private final int IntentiD;
    private Activity activity;

	
	public SaveLoadClickListener(FileOperation operation, FileSelector fileseletor, Context cc, int IntentID){
		mOperation = operation;
		mFileSelector = fileseletor;
		mContext = cc;
		// The Context must be an Activity, or this cast throws ClassCastException.
		activity = (Activity) cc;
		this.IntentiD = IntentID;
	}
	/**
	 * Checks that the file name is not empty.
	 * @param fileName
	 * @return true if fileName is valid
	 */
	boolean validateFileName(String fileName){
		// Only an empty name is rejected; an info dialog explains and the selector stays open.
		if (fileName.length() == 0){
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
			dialogBuilder.setTitle(R.string.information);
			dialogBuilder.setMessage(R.string.fileNameFirstMessage);
			dialogBuilder.setNeutralButton(R.string.okButtonText, null);
			dialogBuilder.show();
			return false;
		}			
		return true;
	}
	 
	@Override
	public void onClick(View v) {
		String fileName = mFileSelector.getSelectedFileName();
	
		if(this.validateFileName(fileName)){
			File selectedFile;
			String fileToHandle = mFileSelector.getCurrentLocation().getAbsolutePath() + File.separator + fileName;
			selectedFile = new File(fileToHandle);
			
			// SAVE accepts a file that does not exist yet or one that exists and is writable; LOAD
			// needs one that exists and is readable. For example, loading a name that does not
			// exist shows accessDenied and returns before the listener is called.
			switch(mOperation){
			case SAVE:
				if(selectedFile.exists() && !selectedFile.canWrite()){
					MyToast.showToast(mContext.getString(R.string.accessDenied),activity);
					return;
				}						
				break;
			case LOAD:
				if(!selectedFile.exists()  || !selectedFile.canRead()){
					MyToast.showToast(mContext.getString(R.string.accessDenied),activity);
					return;
				}	
				break;
			}
			
			mFileSelector.listener.handleFile(fileToHandle, IntentiD);
			mFileSelector.dismiss();
		}
			
	}
}
