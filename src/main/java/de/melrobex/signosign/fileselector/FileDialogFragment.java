/*
 * Shows a dialog that can't be cancelled, with a title and two buttons whose texts come from the
 * setters. When a button is pressed it tells the Communicator which one, then closes itself. The
 * title and texts must be set before the view is created, because onCreateView reads them only
 * once.
 */
package de.melrobex.signosign.fileselector;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.melrobex.signosign.R;

public class FileDialogFragment extends DialogFragment implements OnClickListener{

    /**
     * Load stands for the fileSaveLoad button and Cancel for any other click.
     */
    public enum MessageReturn {Load, Cancel}
	
   String title = "";
   String cancelButtonText = "";
   String loadButtonText = "";
   
   Button saveLoadButton;
   Button cancelButton;

    public FileDialogFragment (){
    	
    }

    public interface Communicator{
        public void onDialogMessage(MessageReturn m);
    }

    /**
     * Must be set before any button is pressed, because onClick calls it without a null check.
     */
    Communicator communicator;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fileselector_dialog, null);
        TextView _title = (TextView) view.findViewById(R.id.tvTitle);
        _title.setText(title);
        
       	saveLoadButton = (Button) view.findViewById(R.id.fileSaveLoad);
    	saveLoadButton.setText(loadButtonText);
    	
    	cancelButton = (Button) view.findViewById(R.id.fileCancel);
    	cancelButton.setText(cancelButtonText);
    	
        saveLoadButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Back does not close the dialog, so the only way out is onClick, which always reports to
        // the communicator.
        setCancelable(false);
        return view;
    }

    public void setCancelButton(String cancelButtonText) {
		this.cancelButtonText = cancelButtonText;
	}

	public void setCommunicator(Communicator communicator) {
		this.communicator = communicator;
	}

	public void setLoadButton(String loadButtonText) {
		this.loadButtonText = loadButtonText;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
    public void onClick(View v) {

        // Any view id other than fileSaveLoad, including fileCancel, is reported as Cancel.
        if (v.getId() == R.id.fileSaveLoad) {
            communicator.onDialogMessage(MessageReturn.Load);
            this.dismiss();
        } 
        else {
            communicator.onDialogMessage(MessageReturn.Cancel);
            this.dismiss();
        }
    }

}
