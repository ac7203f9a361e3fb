/*
 * Property dialog for note annotations. For a freshly added note it switches to tab 1 with the
 * contents field focused and the keyboard shown, labels the confirm button "add", and deletes the
 * note if the dialog is cancelled. Color and alpha can be saved as note defaults.
 */
package com.solvalio.notes.dialogs.annotprops;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.solvalio.android.localization.Localizer;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.notes.settings.NoteAnnotSettings;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public class NotePropsDialog extends AnnotationPropsDialog implements DialogInterface.OnCancelListener {

	public NotePropsDialog(Activity activity, AnnotComponent comp, boolean mJustAdded) {
		super(activity, comp, mJustAdded);
		setOnCancelListener(this);

		if (this.mJustAdded) {
			// Posting to the view's message queue makes the tab switch, focus and keyboard request
			// run after the constructor has finished, not inside it.
			getEtContents().post(new Runnable() {
				
				@Override
				public void run() {
					getTabs().setCurrentTab(1);
					getEtContents().requestFocus();
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(getEtContents(), 0, null);
				}
			});
		}
	}
	
	@Override
	public Button getBOk() {
		// The "add" button is created only on the first call for a new note; later calls find bOk
		// set and go to the base getter.
		if (mJustAdded && bOk == null) {
			bOk = new Button(getContext());
			bOk.setText(Localizer.getString("add"));
			bOk.setOnClickListener(this);
			return bOk;
		}
		
		return super.getBOk();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if (mJustAdded) {
			// Cancelling a just-added note removes it again, so a new note stays only when the
			// dialog is confirmed.
			if (m_Comp != null) m_Comp.delete();
		}
		
	}

	@Override
	protected void updateAnnotDefaults() {
		if (NoteAnnotSettings.IS_SAVEAS_DEFAULT) {
			NoteAnnotSettings.COLOR = (m_Annot.getColor());
			NoteAnnotSettings.ALPHA = Color.alpha(m_Annot.getColor());
		}
	}

}
