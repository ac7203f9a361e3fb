/*
 * Turns the file browser into a save dialog, with a name field and save button above a PDF-only
 * listing. A name confirmed by the button or the Done action becomes a PDF in the current
 * directory, and tapping an existing file in the list picks that file as the target. Either way,
 * an existing target goes through an overwrite prompt before save runs and the dialog closes. save
 * passes the path to the viewer and is the step subclasses replace.
 */
package com.solvalio.viewer.dialogs.files;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvalio.android.localization.Localizer;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.core.DocumentViewer;

import java.io.File;

public class FileSaveDialog extends FileBrowserDialog implements TextView.OnEditorActionListener, View.OnClickListener
{
	protected File m_SelectedFile;
	protected EditText etSaveFileName;
	protected ImageButton ibSave;
	protected DocumentViewer mHandler;
	
	public FileSaveDialog(DocumentViewer handler, File startFile, String docName)
	{
		// Passing null extensions limits the listing to pdf files.
		super(handler.getContext(), null);
		this.m_SelectedFile = null;
		
		this.mHandler = handler;
		
		// getContentView created the name field and button during the parent constructor, so both
		// are set by now.
		etSaveFileName.setOnEditorActionListener(this);
		ibSave.setOnClickListener(this);
		
		if (!NumberParser.isEmpty((Object) docName))
			etSaveFileName.setText(docName);

		// Falls back to the default directory, and to the filesystem root if that does not
		// exist.
		if (startFile == null) {
			startFile = ErrorDialogHelper.defaultDir();
			if (!startFile.exists())
				startFile = new File("/");
		}
		// The parent constructor has already listed the default directory; this re-lists the
		// requested start directory.
		browseTo(startFile);
	}

    private void saveFromNameField()
    {
        // determine file to save to
        String fileName = etSaveFileName.getText().toString().trim();
        // The name is trimmed first, so a name of only spaces counts as blank and just shows a
        // message.
        if (NumberParser.isEmpty((Object) fileName)) {
            ErrorDialogHelper.showMessage(mHandler.getContext(), Localizer.getString("filenamemaynotbeblank"));
        } else {
            // ensure a .pdf extension is present on the filename
            if (!fileName.toLowerCase().endsWith(".pdf")) {
                // The check ignores case: "report" becomes "report.pdf", while "Report.PDF" stays
                // as typed.
                fileName = fileName + ".pdf";
            }

            // Resolved against the directory listed at the moment, not the start file.
            File saveFile = new File(mCurrDir, fileName);

            // An existing file goes through the prompt, which saves and dismisses only on yes. A
            // new file is saved and the dialog closes at once.
            if (saveFile.exists()) {
                m_SelectedFile = saveFile;
                overwriteSelected();
            }
            else {
                save(saveFile.getPath());
                dismiss();
            }
        }
    }

	@Override
	protected View getContentView(Context context) {
		// Replaces the parent layout with a row holding the weighted name field and a fixed-size
		// save button above the list. lvFiles must still be assigned here, because the parent
		// constructor configures it right after.
		int horizontalPadding = ErrorDialogHelper.dpToPx(2, context);
		
		etSaveFileName = new EditText(context);
		etSaveFileName.setHint(Localizer.getString("enterfilename..."));
		etSaveFileName.setImeOptions(EditorInfo.IME_ACTION_DONE);
		etSaveFileName.setSingleLine();
		
		LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mLayoutParams.weight = 1;
		etSaveFileName.setLayoutParams(mLayoutParams);

		ibSave = new ImageButton(context);
		ibSave.setImageBitmap(ErrorDialogHelper.loadIcon("save", context, this.getClass()));
		ibSave.setBackgroundDrawable(null);

		mLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mLayoutParams.weight = 0;
		ibSave.setLayoutParams(mLayoutParams);

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setPadding(horizontalPadding, horizontalPadding, horizontalPadding, horizontalPadding);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ll.setBackgroundColor(Color.argb(170, 170, 170, 170));
		ll.addView(etSaveFileName);
		ll.addView(ibSave);

		lvFiles = new ListView(context);
		lvFiles.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		lvFiles.setDrawSelectorOnTop(false);

		LinearLayout containerLayout = new LinearLayout(context);
		containerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		containerLayout.setBackgroundColor(Color.BLACK);
		containerLayout.setOrientation(LinearLayout.VERTICAL);
		containerLayout.addView(ll);
		containerLayout.addView(lvFiles);
		
		return containerLayout;
	}
	
	@Override
	public void onClick(View v)
	{
		if (v == ibSave)
		{
			saveFromNameField();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int action, KeyEvent event)
	{
		if (action == EditorInfo.IME_ACTION_DONE)
		{
			saveFromNameField();
			return true;
		}
		
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> av, View v, int index, long i) {
		File selected = null;
		// Tapping a file row chooses that file for overwriting. Row 0 and directories fall through
		// to the parent's navigation, so the parent's file branch is never reached from here.
		if (index > 0) {
			selected = getAdapter().getListItems().get(index - 1);
			if (selected.isDirectory())
				selected = null;
		}
		
		if (selected != null) {
			m_SelectedFile = selected;
			overwriteSelected();
		} else {
			super.onItemClick(av, v, index, i);
		}
	}
	
	/**
	 * Back and outside touches cannot dismiss the prompt. Answering no closes only the prompt and
	 * leaves the save dialog open for another choice.
	 */
	protected void overwriteSelected() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(Localizer.getString("areyousureoverwrite") + " " + m_SelectedFile.getName() + "?")
			   .setCancelable(false)
			   .setPositiveButton(android.R.string.yes,
				   new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
	                       // Action for 'Yes' Button
						   save(m_SelectedFile.getPath());
						   
						   dismiss();
					   }
				   })
			   .setNegativeButton(android.R.string.no,
				   new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
				            dialog.cancel();
				       }
				   });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Every save route ends here, so subclasses override this to change how the document is
	 * written.
	 */
	protected void save(String path) {
		mHandler.saveFile(path);
	}
}
