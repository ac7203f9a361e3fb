/*
 * Asks the user for a line of text in a dialog and reports the result through a Communicator
 * callback. The caller sets the title, prefilled text, button labels, password mode and an
 * optional regular expression with the setters before the view is created, because onCreateView
 * copies them into the widgets only then. The positive button sends YES with the entered text,
 * unless a pattern is set and non-empty text fails to match it; in that case a toast shows the
 * configured message and the dialog stays open. The negative button and cancelling both send NO
 * with an empty string.
 */
package de.melrobex.signosign.subclasses;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.melrobex.signosign.R;
import de.melrobex.signosign.helperclasses.MyToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialogTextInput extends DialogFragment implements View.OnClickListener{

  /**************************************************************************************************/

  Communicator communicator;
  EditText inputField;
  Button yesButton;
  Button noButton;

  String title = "";
  boolean multiLine = false;
  String message = "";
  String negativeButtonText = "";
  String positiveButtonText = "";
  boolean inputTypePassword = false;
  /**
   * An empty pattern turns validation off; otherwise the whole input must match, since matches()
   * is used rather than find().
   */
  String regularExpression = "";
  String regularExpressionMessage = "";

  public enum MessageReturn {
    YES, NO
  }

  public interface Communicator {
    void onDialogMessage(MessageReturn messageReturn, String input);
  }

  /**************************************************************************************************/

  public void setCommunicator(Communicator communicatorIn) {
    communicator = communicatorIn;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // Cancelling reports NO exactly like the negative button, so the communicator must be set
    // before the dialog can be cancelled or clicked.
    communicator.onDialogMessage(MessageReturn.NO, "");
    this.dismiss();
  }

  @Override
  public void onClick(View v) {

    if (v.getId() == R.id.yes) {

      // Empty input skips the check and is accepted even when a pattern is set; with pattern
      // "[0-9]+", input "12a" only shows the toast.
      if (regularExpression.length() > 0 && inputField.getText().length() > 0) {

        Pattern pattern = Pattern.compile(regularExpression);
        Matcher matcher = pattern.matcher(inputField.getText().toString());
        boolean regularExpressionMatch = matcher.matches();

        if (regularExpressionMatch) {
          communicator.onDialogMessage(MessageReturn.YES, inputField.getText().toString());
          dismiss();
        } else {
          String regularExpressionMessageLocal = regularExpressionMessage;
          MyToast.showToast(regularExpressionMessageLocal, getActivity());
        }

      } else {
        communicator.onDialogMessage(MessageReturn.YES, inputField.getText().toString());
        dismiss();
      }
    } else {
      // Any clicked view other than the yes button lands here.
      communicator.onDialogMessage(MessageReturn.NO, "");
      this.dismiss();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View v = inflater.inflate(R.layout.dialog_textinput, null);

    // Keeps this fragment instance, and so its configured fields, across configuration changes.
    setRetainInstance(true);

    // The feature must be requested before the dialog window gets its content, which is why this
    // happens while the view is being created.
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    TextView tvTitle = (TextView)v.findViewById(R.id.tvTitle);
    tvTitle.setText(title);

    inputField = (EditText)v.findViewById(R.id.etInput);
    // Applied only when setInputTypePassword(true) was called before the view is created.
    if (inputTypePassword) {
      inputField.setInputType(129);
    }
    // Prefills the field only with non-null, non-empty text, so the field keeps its layout default
    // otherwise.
    if (message != null && message.length() > 0) {
      inputField.setText(message);
    }

    yesButton = (Button)v.findViewById(R.id.yes);
    yesButton.setText(positiveButtonText);

    noButton = (Button)v.findViewById(R.id.no);
    noButton.setText(negativeButtonText);

    yesButton.setOnClickListener(this);
    noButton.setOnClickListener(this);

    setCancelable(true);

    return v;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
  }

  public void setInputTypePassword(boolean inputTypePasswordIn) {
    inputTypePassword = inputTypePasswordIn;
  }

  public void setMessage(String messageIn) {
    message = messageIn;
  }

  public void setMultiLine(boolean multiLineIn) {
    multiLine = multiLineIn;
  }

  public void setNegativeButton(String negativeButtonTextIn) {
    negativeButtonText = negativeButtonTextIn;
  }

  public void setPositiveButton(String positiveButtonTextIn) {
    positiveButtonText = positiveButtonTextIn;
  }

  public void setRegularExpression(String regularExpressionIn) {
    regularExpression = regularExpressionIn;
  }

  public void setRegularExpressionMessage(String regularExpressionMessageIn) {
    regularExpressionMessage = regularExpressionMessageIn;
  }

  public void setTitle(String titleIn) {
    title = titleIn;
  }

}
