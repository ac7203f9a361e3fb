/*
 * Shows a license text from bundled HTML assets in a full-screen dialog and reports acceptance or
 * refusal through a Communicator. The asset folder is picked from the system's primary locale when
 * the view is created. The button labels must be set with the setters before then. The dialog
 * cannot be cancelled, so the only way out is one of the two buttons, and each of them calls the
 * communicator and dismisses.
 */
package de.melrobex.signosign.subclasses;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import de.melrobex.signosign.R;

import java.util.Locale;

public class Eula extends DialogFragment implements View.OnClickListener {

  /**************************************************************************************************/

  Communicator communicator;

  String negativeButtonText = "";
  String positiveButtonText = "";

  public enum MessageReturn {
    YES, NO
  }

  public interface Communicator {
    void onDialogMessage(MessageReturn messageReturn);
  }

  /**************************************************************************************************/

  @TargetApi(Build.VERSION_CODES.N)
  public Locale getCurrentLocale(){

    getResources();

    // Reads the first locale of the system configuration, not the app's own, through the locale
    // list added in API level N.
    return Resources.getSystem().getConfiguration().getLocales().get(0);
  }

  public String getCurrentLocale2() {

    // Reads the older single-locale configuration field; onCreateView uses getCurrentLocale
    // instead.
    return Resources.getSystem().getConfiguration().locale.getLanguage();
  }

  public void setCommunicator(Communicator communicatorIn) {
    communicator = communicatorIn;
  }

  @Override
  public void onClick(View v) {

    if (v.getId() == R.id.yes) {
      communicator.onDialogMessage(MessageReturn.YES);
      dismiss();
    } else {
      communicator.onDialogMessage(MessageReturn.NO);
      this.dismiss();
    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Uses a full-screen theme without a title bar.
    setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View v = inflater.inflate(R.layout.eula, null);

    String currentLocale = getCurrentLocale().getLanguage();

    WebView webView = (WebView)v.findViewById(R.id.webview_eula);
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setUseWideViewPort(true);

    // A language code starting with "de" loads the eula-de asset; every other language loads the
    // default folder.
    if (currentLocale.startsWith("de")) {
      webView.loadUrl("file:///android_asset/eula-de/eula.html");
    } else {
      webView.loadUrl("file:///android_asset/eula/eula.html");
    }

    setRetainInstance(true);

    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    yesButton = (Button)v.findViewById(R.id.yes);
    yesButton.setText(positiveButtonText);

    noButton = (Button)v.findViewById(R.id.no);
    noButton.setText(negativeButtonText);

    yesButton.setOnClickListener(this);
    noButton.setOnClickListener(this);

    // Not cancellable, so back presses and outside touches don't close it and the communicator is
    // only called from a button.
    setCancelable(false);

    return v;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
  }

  public void setNegativeButton(String negativeButtonTextIn) {
    negativeButtonText = negativeButtonTextIn;
  }

  public void setPositiveButton(String positiveButtonTextIn) {
    positiveButtonText = positiveButtonTextIn;
  }

  /**
   * Declared here but assigned in onCreateView.
   */
  Button yesButton;

  Button noButton;

}
