/*
 * Builds a file browser dialog that lists the current directory filtered by extension. The user
 * can open folders, go up, create folders when saving, or pick a file. The constructor starts in
 * external storage if it is readable, otherwise the system root, and then sets up the spinner,
 * list and buttons. Tapping a file, or a save/load press that passes SaveLoadClickListener's
 * checks, hands the full path and the caller's IntentID to OnHandleFileListener and dismisses the
 * dialog. mCurrentLocation is the state that every listing, click and built path reads.
 */
package de.melrobex.signosign.fileselector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.melrobex.signosign.R;
import de.melrobex.signosign.helperclasses.MyToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * FileChooser show a dialog. There is a list of availables files. The user can select a file or introduce a
 * new name to save the file.
 *
 */
public class FileSelector {
	/**
	 * Used only as the target of MyToast messages.
	 */
	private Activity activity;
	private Context mContext;
	
	private final Dialog mDialog;
	/**
	 * Extensions such as ".pdf" that are passed to FileUtils.accept; every listing uses the whole
	 * array, not the spinner's selected entry.
	 */
	private String[] fileFilters;
	 
	private Button mNewFolderButton;
	private ListView mFileListView;
	private Spinner mFilterSpinner;
	private Button mSaveLoadButton;
	private Button mCancelButton;
	 
	/**
	 * The directory being shown; folder taps and the up row change it, and every path is built
	 * from it.
	 */
	private File mCurrentLocation;
	
	private final int IntentID;
	/**
	 * Package-visible so that SaveLoadClickListener can call handleFile.
	 */
	final OnHandleFileListener listener;

	public FileSelector(Context context, FileOperation operation, OnHandleFileListener fileHandlerCallback, String[] fileFilt, String title, int IntentID, Activity activity){
		mContext = context;		
		listener = fileHandlerCallback;
		this.IntentID = IntentID;
		this.activity = activity;
		File 
		filesFolder = Environment.getExternalStorageDirectory();
		// For example, unmounted external storage that can't be read falls back to
		// Environment.getRootDirectory().
		if(filesFolder.canRead()){
			mCurrentLocation = filesFolder;		
		}
		else{
			mCurrentLocation = Environment.getRootDirectory();		
		}
		mDialog = new Dialog(mContext);
	    mDialog.setContentView(R.layout.fileselector_dialog);
	    mDialog.setTitle(mCurrentLocation.getAbsolutePath());
	    this.fileFilters = fileFilt;
	    TextView tv = (TextView) mDialog.findViewById(R.id.fileselectortitle);
	    tv.setText(title);
	    // The order matters: prepareFilesList reads mFilterSpinner, so the spinner must be set up
	    // first.
	    prepareFilterSpinner(fileFilt);
	    prepareFilesList();
	    setSaveLoadButton(operation);
	    setNewFolderButton(operation);
	    setCancelButton();
	 }
	    
	public void dismiss(){
		mDialog.dismiss();
	}
	 
	public File getCurrentLocation() {
		return mCurrentLocation;
	}

	 
	/**
	* 
	* @return the selected filename
	*/		 
	public String getSelectedFileName() {
		// Returns whatever is in the name box, which a file tap fills in and the user can edit;
		// SaveLoadClickListener rejects it when it is empty.
		EditText txtFile = (EditText) mDialog.findViewById(R.id.fileName);
		return txtFile.getText().toString();
	}

	// file types: 0 parent dir, 1 dir, 2 file, 3 PDF, 4 certificate
	private void makeList(File targetDir, String[] fileFilter){
		// The "../" row is added only when targetDir has a parent, so a root has no up row.
		// Entries that pass the filters are typed and added, the whole list including "../" is
		// sorted by FileData's ordering, and the adapter is replaced only once mFileListView
		// exists.
		ArrayList<FileData> fileDataList = new ArrayList<FileData>();
		String currentLocation = targetDir.getParent();
		if (currentLocation != null){
			//It is not a root folder 	
			fileDataList.add(new FileData("../", 0));
		}
		// listFiles returns null for a directory that can't be read; the list then holds only the
		// up row, if there is one.
		File[] fileArray = targetDir.listFiles();
		int fileType = -1;
		if(fileArray != null){
			ArrayList<FileData> files = new ArrayList<FileData>();
			for(int i=0;i<fileArray.length;i++){
				if(FileUtils.accept(fileArray[i], fileFilters)){
					// Directories get 1 and files 2; the suffix checks below then change 2, so
					// "doc.PDF" becomes 3 and "key.p12" becomes 4.
					fileType = fileArray[i].isDirectory()?
			    				1: 2;
			    	    	if (fileType == 2) {
			    	    	if (fileArray[i].getName().toLowerCase().endsWith(".pdf")){
			    	    		fileType = 3;
			    	    		
			    	    	}
			    	    	if (fileArray[i].getName().toLowerCase().endsWith(".cer")){
			    	    		fileType = 4;
			    	    		
			    	    	}
			    	    	if (fileArray[i].getName().toLowerCase().endsWith(".pem")){
			    	    		fileType = 4;
			    	    		
			    	    	}
			    	    	if (fileArray[i].getName().toLowerCase().endsWith(".pfx")){
			    	    		fileType = 4;
			    	    		
			    	    	}
			    	    	if (fileArray[i].getName().toLowerCase().endsWith(".p12")){
			    	    		fileType = 4;
			    	    		
			    	    	}
			    	    	}
			    	  
			    		FileData fileData = new FileData(fileArray[i].getName(), fileType);
			    		files.add(fileData);			    		 
				}
			}
			fileDataList.addAll(files);
			Collections.sort(fileDataList);
		}
		if (mFileListView != null){				
			
			FileListAdapter fileList = new FileListAdapter(mContext, fileDataList);		
			mFileListView.setAdapter(fileList);
		}
	 }
		      
	 /**
	  * Resolves the tapped name against mCurrentLocation. An unreadable entry only shows a toast.
	  * A directory becomes the new location and is listed. A file fills the name box, goes
	  * straight to the listener with IntentID, and the dialog is dismissed without the save/load
	  * button's checks.
	  */
	 private void onItemSelect(AdapterView<?> listView, int position ){			 
		FileData fileData = (FileData) listView.getItemAtPosition(position);
		String mFileName = fileData.getFileName();
		String file = mCurrentLocation.getAbsolutePath() + File.separator + mFileName;
		File selectedFile = new File(file);
		if (!selectedFile.canRead()) {
			MyToast.showToast("Access denied!!!",activity);
		}
	    else if (selectedFile.isDirectory()){
	    	mCurrentLocation = selectedFile;
	    	try{
	    		makeList(selectedFile,fileFilters);
	    	}
	    	catch(Exception e){
	    		Log.d("signoSign",e.getMessage());
	    	}
	    }
	    else if(selectedFile.isFile()){
	    	EditText etFileName = (EditText)mDialog.findViewById(R.id.fileName);
	    	etFileName.setText(mFileName);	   	    	
	    	String fileToOpen = this.getCurrentLocation().getAbsolutePath()
	    			+ File.separator + mFileName;	
	    	
			listener.handleFile(fileToOpen, IntentID);
			dismiss();
			
				    	
	    }
	}

	/**
	 * Creates a folder under mCurrentLocation with the typed name and then lists the directory
	 * again; if mkdir returns false, for example because the name already exists, the error toast
	 * is shown instead.
	 */
	private void openNewFolderDialog() {
		 
	    AlertDialog.Builder mNewFolderDialog = new AlertDialog.Builder(mContext);
	    mNewFolderDialog.setTitle(R.string.newFolderButtonText);
	    mNewFolderDialog.setMessage(R.string.newFolderDialogMessage);
	 
	    final EditText nameInput = new EditText(mContext);
	    mNewFolderDialog.setView(nameInput);
	 
	    mNewFolderDialog.setPositiveButton(R.string.createButtonText, new DialogInterface.OnClickListener() {
	 
			@Override
	        public void onClick(DialogInterface dialog, int whichButton) {
				String value = nameInput.getText().toString();
				String newFolderLocation = mCurrentLocation.getAbsolutePath() + File.separator + value;
				File newFolder = new File(newFolderLocation);
				boolean result = newFolder.mkdir();
				if (result){
					MyToast.showToast(mContext.getString(R.string.folderCreationOk),activity);
					 Toast toast = Toast.makeText(mContext, R.string.folderCreationOk, Toast.LENGTH_SHORT);
					    toast.setGravity(Gravity.CENTER, 0, 0);
					    toast.show();
				}
				else{
					MyToast.showToast(mContext.getString(R.string.folderCreationError),activity);
				}
			    
				Object selectedItem = ((TextView) mFilterSpinner.getSelectedView()).getText();
				String filter = selectedItem.toString();
	            makeList(mCurrentLocation, fileFilters);
	        }
		 });
	 
		 mNewFolderDialog.show();
	 }
		      
	 private void prepareFilesList(){
		mFileListView = (ListView) mDialog.findViewById(R.id.fileList);
		 
		mFileListView.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> listView, View v, int position, long id){
				// Ids equal positions, so id 0 is the first row. When the location has a parent,
				// tapping that row always moves up one level; at a root the first row is a real
				// entry and is handled like any other.
				if (id == 0){
					//It is possible that is got a parent row.
					String upperLocation = mCurrentLocation.getParent();
						if (upperLocation != null){
						mCurrentLocation = new File(upperLocation);
						makeList(mCurrentLocation, fileFilters);		
					}else{
						onItemSelect(listView, position);
					}
				}
				else{
					onItemSelect(listView, position);
				}
		    }
		});
		 
		Object selectedItem = mFilterSpinner.getSelectedItem();
		String filter = selectedItem.toString();
		makeList(mCurrentLocation, fileFilters);
	}
	 
	private void prepareFilterSpinner(String[] fileFilt){
		mFilterSpinner = (Spinner) mDialog.findViewById(R.id.fileFilter);
		// With no filters the spinner shows only "*.*" and is disabled.
		if ((fileFilt == null) || (fileFilt.length == 0)){
			fileFilt = new String[]{FileUtils.FILTER_ALLOW_ALL};
			mFilterSpinner.setEnabled(false);
		}
		
		ArrayAdapter<String> filterSelectAdapter = new ArrayAdapter<String>(mContext, R.layout.fileselector_spinner_item, fileFilt);
		mFilterSpinner.setAdapter(filterSelectAdapter);
		 					
		OnItemSelectedListener spinnerListener = new OnItemSelectedListener(){
			 
			@Override
			 
			public void onItemSelected(AdapterView<?> arg0, View v, int position,
			      long arg3) {
			       // The chosen position is ignored; the directory is listed again with the full
			       // filter array.
			       makeList(mCurrentLocation, fileFilters);
			    }
			 
			 @Override
			 public void onNothingSelected(AdapterView<?> arg0) {}
		};
		 
		mFilterSpinner.setOnItemSelectedListener(spinnerListener);
	}
	 
	private void setCancelButton(){
		mCancelButton = (Button) mDialog.findViewById(R.id.fileCancel);
		mCancelButton.setOnClickListener(new OnClickListener()
		{
		@Override
		public void onClick(View v)
		{
		// cancel() closes the dialog without calling the listener.
		mDialog.cancel();
		}
		});
	}
	 
	private void setNewFolderButton(FileOperation operation){
		mNewFolderButton  = (Button) mDialog.findViewById(R.id.newFolder);
		OnClickListener listener = new OnClickListener()
		{
			@Override
			public void onClick(View v){
				openNewFolderDialog();
		       	}
		};
		 
		 // The new-folder button is used only for SAVE; for LOAD it is GONE and takes no space.
		 switch (operation){
		 case SAVE:
		 mNewFolderButton.setVisibility(View.VISIBLE);
		 mNewFolderButton.setOnClickListener(listener);
		 break;
		 case LOAD:
		 mNewFolderButton.setVisibility(View.GONE);
		 break;
		 }
	}
	 
	private void setSaveLoadButton(FileOperation operation){
		mSaveLoadButton = (Button) mDialog.findViewById(R.id.fileSaveLoad);
		 
		switch (operation){
		case SAVE:
			mSaveLoadButton.setText(R.string.saveButtonText);
			break;
		case LOAD:
			mSaveLoadButton.setText(R.string.loadButtonText);
			break;
		}
		 
		// SaveLoadClickListener reads the name box and current location back through this
		// selector, checks them, and then does the final callback.
		mSaveLoadButton.setOnClickListener(new SaveLoadClickListener(operation, this, mContext, IntentID));
	}
	 
	/**
	 * Nothing appears until this is called; the constructor only builds and fills the dialog.
	 */
	public void show(){
		mDialog.show();        
	}
}
