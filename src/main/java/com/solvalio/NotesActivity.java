package com.solvalio;

import android.app.Activity;
import android.os.Bundle;

import com.solvalio.notes.QPDFNotesView;

public class NotesActivity extends Activity {
	
	public QPDFNotesView notes;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is handed to the view before it becomes the content view.
		notes = new QPDFNotesView(this);
		notes.setActivity(this);
		setContentView(notes);
		
	}
	
}
