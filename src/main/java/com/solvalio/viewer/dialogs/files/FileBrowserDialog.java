/*
 * Lets the user pick a file by walking directories in a full-screen list whose first row leads to
 * the parent directory. The adapter is created lazily and at once lists the default directory, or
 * the root if that directory is missing. browseTo reloads the list and the title for any
 * directory. onItemClick climbs up, goes down, or records a file path and dismisses. Callers read
 * the path through getSelectedFile after dismissal; it stays null if nothing was picked.
 */
package com.solvalio.viewer.dialogs.files;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solvalio.viewer.cache.ErrorDialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class FileBrowserDialog extends Dialog implements AdapterView.OnItemClickListener
{
	protected File mCurrDir;
	private FileListAdapter adapter;
	
	private Vector<String> extensions;
	
	/**
	 * Puts directories before files and sorts each group by name, ignoring case. Example: folder
	 * "b", then files "A.pdf" and "c.pdf".
	 */
	private class FileComparator implements Comparator<File>	{

		@Override
		public int compare(File file, File other) {
			if (( file.isDirectory() && other.isDirectory() ) || ( file.isFile() && other.isFile() )) {
				return file.getName().toLowerCase().compareTo(other.getName().toLowerCase());
			}
			return file.isDirectory() ? -1 : 1;
		}		
	}
	
	protected ListView lvFiles;
	private String selectedPath;
	
	public FileBrowserDialog(Context context, Vector<String> extensions) {		
		super(context, android.R.style.Theme);
	
		// getContentView runs here, before any subclass constructor body, so overrides set their
		// view fields during super(). Those fields carry no initializers, which would otherwise
		// reset them afterwards.
		setContentView(getContentView(getContext()));
		
		this.extensions = extensions;
		// The extension list must be ready before getAdapter below, because creating the adapter
		// already lists a directory through this filter. Null means PDF only.
		if (this.extensions == null) {
			this.extensions = new Vector<String>();
			this.extensions.add("pdf");
		}
		
		lvFiles.setOnItemClickListener(this);
		lvFiles.setAdapter(getAdapter());
		lvFiles.setFastScrollEnabled(true);

		updateTitle();
	}
	
	private void updateTitle() {
		setTitle(mCurrDir.getPath());
	}
	
	protected void browseTo(File fileOrDir)
	{
		// A null argument means the filesystem root.
		mCurrDir = (fileOrDir == null) ? new File("/") : fileOrDir;
		
		updateTitle();

		List<File> fileList = new ArrayList<File>();
		File[] listFile = mCurrDir.listFiles();

		// listFiles returns null for an unreadable path or a non-directory, which leaves only the
		// parent row.
		if (listFile != null)
		{
			// skip hidden directories, keep only files with an accepted extension
			for (File file : listFile)
			{
				if (file.isDirectory())
				{
					// skip hidden directories
					if (file.getName().startsWith("."))
						continue;
				}
				else
				{
					String fileName = file.getName();
					// accepted extensions only
					int extIndex = fileName.lastIndexOf('.');
					// Only directories are checked for a leading dot. Files are filtered by the
					// lowercased text after the last dot: "Report.PDF" gives "pdf" and is kept,
					// while "notes" has no dot and is dropped.
					if (extIndex <= -1)  // no extension on the file
						continue;
					String extension = fileName.substring(extIndex + 1, fileName.length());
					if(!extensions.contains(extension.toLowerCase()))
						continue;
				}

				fileList.add(file);
			}

			Collections.sort(fileList, new FileComparator()); 
		}
		
		getAdapter().setListItems(fileList);
		getAdapter().notifyDataSetChanged();
	}
	
	protected FileListAdapter getAdapter() {
		if (adapter == null) {
			adapter = new FileListAdapter(getContext(), true);
			File f = ErrorDialogHelper.defaultDir();
			if (!f.exists())
				f = new File("/");
            browseTo(f);		
		}

		return adapter;
	}
	
	protected View getContentView(Context context) {
		lvFiles = new ListView(context);
		lvFiles.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		lvFiles.setDrawSelectorOnTop(false);

		LinearLayout containerLayout = new LinearLayout(context);
		containerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		containerLayout.setBackgroundColor(Color.BLACK);
		containerLayout.setOrientation(LinearLayout.VERTICAL);
		containerLayout.addView(lvFiles);
		
		return containerLayout;
	}
	
	public String getSelectedFile()
	{
		return this.selectedPath;
	}
	
	@Override
	public void onItemClick(AdapterView<?> av, View v, int index, long id)
	{
		File selected = null;
		// Row 0 is the parent row that the adapter adds. At the root, getParentFile is null and
		// the tap does nothing. Every other row maps to list index minus one.
		if (index == 0) {
			selected = mCurrDir.getParentFile();
			if (selected == null)
				return;
			else if (!selected.exists())
				return;
		} else {
			selected = getAdapter().getListItems().get(index - 1);
			if (!selected.isDirectory()) {
				selectedPath = selected.getPath();
				dismiss();
				return;
			}
		}
		
		browseTo(selected);
	}
}
