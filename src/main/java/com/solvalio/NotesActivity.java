package com.solvalio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.solvalio.notes.QPDFNotesView;
import com.solvalio.viewer.cache.ErrorDialogHelper;

import java.io.FileNotFoundException;

public class NotesActivity extends Activity {
	
	public QPDFNotesView notes;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is handed to the view before it becomes the content view.
		notes = new QPDFNotesView(this);
		notes.setActivity(this);
		setContentView(notes);
		
		// The document the intent names: a file, or content read through the resolver.
		Uri uri = getIntent().getData();
		if (uri != null) {
			if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
				notes.loadDocument(uri.getPath());
			} else {
				try {
					notes.loadDocument(getContentResolver().openInputStream(uri));
				} catch (FileNotFoundException e) {
					ErrorDialogHelper.showError(this, e);
				}
			}
		}
	}
	
	/**
	 * The search request (the search key) shows or hides the search bar.
	 */
	@Override
	public boolean onSearchRequested() {
		notes.showHideSearch();
		return true;
	}
	
	/**
	 * The pages show the values filled in FormFillActivity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == QPDFNotesView.FORM_FILL_REQUEST && resultCode == RESULT_OK)
			notes.redrawPages();
	}
	
}
