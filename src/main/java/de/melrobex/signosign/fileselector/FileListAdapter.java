/*
 * Feeds a list of FileData entries to a ListView. For each position it builds a new
 * TextViewWithImage row with the file name and an icon chosen from the entry's type code.
 */
package de.melrobex.signosign.fileselector;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.melrobex.signosign.R;

import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter {
	
	private final ArrayList<FileData> mFileDataArray;
	private final Context mContext;
	 
	public FileListAdapter(Context context, List<FileData> fileDataArray){		
		// The list must really be an ArrayList or this cast throws ClassCastException; the adapter
		// keeps the caller's list instead of its own.
		mFileDataArray = (ArrayList<FileData>) fileDataArray;
		mContext = context;
	}
	 
	@Override
	public int getCount() {
		return mFileDataArray.size();
	}
	 
	@Override
	public Object getItem(int position) {
		return (Object)mFileDataArray.get(position);
	}
	 
	@Override
	public long getItemId(int position) {
		// Ids are positions, which FileSelector relies on to treat id 0 as the first row.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileData mfileData = mFileDataArray.get(position);
		TextViewWithImage fileNameView = new TextViewWithImage(mContext);
		fileNameView.setText(mfileData.getFileName());
		// A code outside 0 to 4 keeps -1, and TextViewWithImage then hides the icon.
		int mFileType = -1;
		switch(mfileData.getFileType()){
			case 0:
				//parent dir
				 mFileType = R.drawable.up_folder;
			break;
			case 1:
				//dir
				mFileType = R.drawable.folder;
			break;
			case 2:
				//file
				mFileType = R.drawable.file;
			break;
			case 3:
				//PDF
				mFileType = R.drawable.pdffile;
			break;
			case 4:
				//certificate
				mFileType = R.drawable.certfile;
			break;
		}
		
		fileNameView.setImageResource(mFileType);
		
		return fileNameView;
	}
}
