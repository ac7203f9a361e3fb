package de.melrobex.signosign;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff.Mode;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.solvalio.android.pdf.annotations.Widget;
import com.solvalio.android.pdf.annotations.WidgetSignature;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.listeners.DocumentListener;
import de.melrobex.signosign.OneDrive.OneDriveUploadError;
import de.melrobex.signosign.OneDrive.OneDriveUploadError.FileType;
import de.melrobex.signosign.helperclasses.AndroidFunctions;
import de.melrobex.signosign.helperclasses.AndroidFunctions.MessageType;
import de.melrobex.signosign.helperclasses.MyNotesView;
import java.io.File;
import java.util.ArrayList;

// Main activity: starts the OneDrive sign-in, launches signing, handles touch on the free-sign
// note and sets the visibility and enabled state of the toolbar buttons.
public class Main extends Activity implements DocumentListener {

	private static final String[] SCOPES = {"Files.ReadWrite.All" };

	String companyName = "Examplesoft AG";

	String pendingText = "";

	String imagePath = "";

	private MyNotesView m_PDFViewer;

	static File pdfFile = null;

	public static int addmodus = 0;

	int touchMode = 0;

	int selectedWidth = 0, selectedHeight = 0;
	int counterR = 0;

	private long timeOfLastAction = 0;
	private ProgressDialog oneDriveProgressDialog;
	private ArrayList <String> oneDriveFolders=null;
	private ArrayList <String> oneDriveFoldersNames=null;

	private View m_LastTouchedView = null;
	private int iId = 4711;
	String codeS = "7B67B";
	boolean awaitingCapture = false;
	WidgetSignature signatureWidget = null;
	float[] signRect = new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	boolean archivingInProgress = false;

	String archiveCode = "31A94";
	private int ArchivTyp=1;

	private ISingleAccountPublicClientApplication mSingleAccountApp;
	private String ACCESS_TOKEN;
	private ArrayList<OneDriveUploadError> oneDriveUploadError=new ArrayList<OneDriveUploadError>();

	PointF dragPoint = new PointF();

	public static View selected_item = null;

	private void startOneDrive() {
		oneDriveProgressDialog = ProgressDialog.show(this, getString(R.string.pleaseWait), getString(R.string.loginOneDrive), true, false);
		oneDriveFolders = null;
		oneDriveFoldersNames = null;
		PublicClientApplication.createSingleAccountPublicClientApplication(getApplicationContext(), R.raw.auth_config_single_account,
				new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
					@Override
					public void onCreated(ISingleAccountPublicClientApplication application) {
						mSingleAccountApp = application;
						loadAccount();
						if (mSingleAccountApp == null)
							return;
						SharedPreferences sp = getSharedPreferences(getPackageName() + "_preferences", 0);
						if (sp.getBoolean("OneDriveTokenRequest", true)) {
							mSingleAccountApp.acquireToken(Main.this, SCOPES, getAuthInteractiveCallback());
						} else {
							mSingleAccountApp.acquireTokenSilentAsync(SCOPES, "https://login.microsoftonline.com/common", getAuthSilentCallback());
						}
					}

					@Override
					public void onError(MsalException exception) {
						Log.e("OneDrive", exception.getMessage());
					}
				});
	}

	private void startSigning(View view, View del_item) {
		try {

			Intent intent = new Intent(this, Sign.class);
			// The flag and sign location are set before the activity starts, so the result handler
			// can tell a free-sign capture from a field signature.
			awaitingCapture = true;
			setSignLocation(view);
			SharedPreferences sp = getSharedPreferences(getPackageName() + "_preferences", 0);
			if (sp.getBoolean("signwithimageofthepdf", false)) {
				byte[] bm = getBitmapOfSigning();
				if (bm != null)
					intent.putExtra("SIGNPIC", bm);
			}
			this.startActivityForResult(intent, 1);
		} catch (Exception ex) {
			AndroidFunctions.writeLogFile("startSigning", ex.getMessage(), MessageType.Error, this);
		}
		// This runs even when starting the Sign activity threw, so the placed note is always
		// removed and cleared.
		view.setVisibility(View.GONE);
		// del_item must be a ViewGroup that holds view; a plain View throws ClassCastException
		// here, outside the try.
		ViewGroup vg = (ViewGroup) del_item;
		vg.removeView(view);
		m_LastTouchedView = null;
	}

	private void start_freesign() {
		ImageView qne = new ImageView(this);
		qne.setImageResource(getDrawable("newsign"));
		qne.setTag(getString(R.string.ApplicationTag));
		// Each free sign raises iId, but the new ImageView is not given that id here.
		iId++;
		qne.setAlpha(175);


		// The note is created before the listener so the anonymous class can capture it as final
		// for removal on touch-up.
		final View qpView = addQPDFNoteOnTouch();

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.leftMargin = 0;
		p.topMargin = 0;


		qne.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AndroidFunctions.writeLogFile("start_freesign", "setOnTouchListener", MessageType.Debug, Main.this);
				AndroidFunctions.dumpEvent(event, Main.this);

				AndroidFunctions.writeLogFile("start_freesign", "onTouch1:" + v.getId(), MessageType.Debug, Main.this);

				final int action = event.getAction();

				boolean handled = false;
				switch (action & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						// a second tap within 300 ms starts signing
						if (timeOfLastAction - System.currentTimeMillis() > -300) {
							// Signing removes the touched view from its parent, so the drag state
							// set in the else branch is not needed here.
							startSigning(v, qpView);
							// Resetting to 0 keeps a third quick tap from counting as another
							// double tap.
							timeOfLastAction = 0;
						} else {

							timeOfLastAction = System.currentTimeMillis();

							Log.d("onBack", "lastTouch 3");
							m_LastTouchedView = v;
							dragPoint.set(event.getX(), event.getY());
							touchMode = 1; // drag
							AndroidFunctions.writeLogFile("start_freesign", "onTouch1: DRAG", MessageType.Debug, Main.this);
							selected_item = v;

							ImageView iv = (ImageView) v;
							iv.setImageResource(getDrawable("newsigndown"));
							selectedHeight = selected_item.getHeight();
							selectedWidth = selected_item.getWidth();
							counterR = 3;
						}
						break;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
						touchMode = 0; // none
						AndroidFunctions.writeLogFile("start_freesign", "onTouch1: NONE", MessageType.Debug, Main.this);
						// selected_item is set only on a drag-start ACTION_DOWN; an up after a
						// double tap finds it null, because startSigning already cleared the view.
						ImageView iv = (ImageView) selected_item;
						iv.setImageResource(getDrawable("newsign"));
						// The wrapper note is removed on every release, so the free-sign image
						// lives only while the finger is down after the first tap.
						removeQPDFNoteOnTouch(qpView);
						selected_item = null;
						break;
					default:
						// Down and up return false and only other actions return true; moves
						// therefore count as handled here while down and up pass on to other
						// listeners.
						handled = true;
						break;
				}
				return handled;
			}
		});
		try {
			// The note is added to the viewer first and the image then goes into the note; if
			// adding fails, the image is never shown but the buttons are still switched off below.
			m_PDFViewer.addView(qpView);
			Log.d("onBack", "lastTouch 4");
			m_LastTouchedView = qne;
			ViewGroup vg = (ViewGroup) qpView;
			vg.addView(qne);
		} catch (Exception ex) {
			Log.e(getString(R.string.ApplicationTag), ex.getMessage());
		}
		// Buttons stay disabled and addmodus stays 1 until switchButtonsOn runs.
		switchButtonsOff();
	}

	private void start_sign() {
		try {
			PDFDocument document = m_PDFViewer.getDocument();

			String displayText = "";
			archivingInProgress = false;
			Intent intent = new Intent(this, Sign.class);
			for (int i = 0; i < document.getAcroForm().getSignatureFields().size(); i++) {
				SignatureField sf = (SignatureField) document.getAcroForm().getSignatureFields().get(i);
				// A preselected widget overrides every loop index, so its field is the one tested;
				// if it is already signed, the loop runs through all fields without finding one.
				if (this.signatureWidget != null)
					sf = (SignatureField) signatureWidget.getField();
				if (!sf.hasBeenSigned()) {
					// Fields named with the sgnsignature_ prefix take their display text from the
					// sgnsigner_ property of the same suffix, e.g. sgnsignature_A reads
					// sgnsigner_A.
					if (sf.getFieldName().contains("sgnsignature_")) {
						String name = sf.getFieldName().replace("sgnsignature_", "");
						displayText = document.getDocumentInfo().getCustomProperty("sgnsigner_" + name);
					} else {
						try {
							String name = document.getDocumentInfo().getCustomProperty("DisplayText_" + sf.getFieldName());
							if (name != null)
								displayText = name;
						} catch (Exception ex2) {

						}
					}
					// Slot 8 is the page, 4 and 5 are left and top, 6 and 7 are right and bottom;
					// slots 0 to 3 are not written here.
					signRect[8] = 0;
					// Only the first widget of the field is used for the location.
					Widget w = (Widget) sf.getWidgets().get(0);
					signRect[8] = getWidgetPage(w, document);
					signRect[4] = (int) w.getRectangle().left;
					signRect[5] = (int) w.getRectangle().top;
					signRect[6] = signRect[4] + (int) w.getRectangle().width();
					signRect[7] = signRect[5] + (int) w.getRectangle().height();
					SharedPreferences sp = getSharedPreferences(getPackageName() + "_preferences", 0);
					if (sp.getBoolean("signwithimageofthepdf", false)) {
						byte[] bm = getBitmapOfSigning();
						if (bm != null)
							intent.putExtra("SIGNPIC", bm);
					}
					// Only the first unsigned field is prepared; if none is left, Sign starts
					// without display text or location.
					break;
				}
			}
			// getCustomProperty may return null for sgnsigner_, and that would throw here and skip
			// starting the activity.
			if (displayText.length() > 0)
				intent.putExtra("DisplayText", displayText);
			this.startActivityForResult(intent, 1);
		} catch (Exception ex) {
			AndroidFunctions.writeLogFile("start_sign", ex.getMessage(), MessageType.Error, this);
		}
	}

	private void switchButtonsOff() {
		Button button_picture = (Button) findViewById(R.id.button_picture);
		button_picture.setClickable(false);
		button_picture.setEnabled(false);

		Button button_sign = (Button) findViewById(R.id.button_sign);
		button_sign.setClickable(false);
		button_sign.setEnabled(false);
		button_sign.getBackground().setColorFilter(Color.GRAY, Mode.MULTIPLY);

		Button button_annotations = (Button) findViewById(R.id.button_annotations);
		button_annotations.setClickable(false);
		button_annotations.setEnabled(false);
		// addmodus 1 marks that a free sign is being placed; switchButtonsOn puts it back to 0 on
		// every path.
		addmodus = 1;
	}

	private void switchButtonsOn() {
		Log.d(getString(R.string.ApplicationTag), "start switchButtonsOn");
		SharedPreferences sp;
		PDFDocument document = null;
		Button button_picture;
		Button button_archiv;
		Button button_archivCustomize;
		try {
			document = m_PDFViewer.getDocument();
		} catch (Exception ex) {
			// go on without a document
		}
		try {

			sp = getSharedPreferences(getPackageName() + "_preferences", 0);
			Button button_open = (Button) findViewById(R.id.button_open);
			if (!sp.getBoolean("showOpenButton", false)) {
				button_open.setVisibility(View.GONE);
			} else {
				button_open.setVisibility(View.VISIBLE);
			}
			Button button_save = (Button) findViewById(R.id.button_save);

			// Archive type 4 always hides the save button, whatever showSaveButton says.
			if (!sp.getBoolean("showSaveButton", false) || sp.getString("archivtyp", "1").equals("4")) {
				button_save.setVisibility(View.GONE);
			} else {
				button_save.setVisibility(View.VISIBLE);
			}

			button_picture = (Button) findViewById(R.id.button_picture);
			if (!sp.getBoolean("showImageButton", true)) {
				button_picture.setVisibility(View.GONE);
			} else {
				button_picture.setVisibility(View.VISIBLE);
			}

			if (sp.getBoolean("showAnnoteButton", false) == false) {
				Button button_annotations = (Button) findViewById(R.id.button_annotations);

				button_annotations.setVisibility(View.GONE);
			} else {
				Button button_annotations = (Button) findViewById(R.id.button_annotations);

				button_annotations.setVisibility(View.VISIBLE);
			}

			Button button_mail = (Button) findViewById(R.id.button_mail);
			if (!sp.getBoolean("showSendButton", true)) {
				button_mail.setVisibility(View.GONE);
			} else {
				button_mail.setVisibility(View.VISIBLE);
			}

			Button button_settings = (Button) findViewById(R.id.button_settings);
			if (!sp.getBoolean("showSettingsButton", true)) {
				button_settings.setVisibility(View.GONE);
			} else {
				button_settings.setVisibility(View.VISIBLE);
			}

			Button button_help = (Button) findViewById(R.id.button_help);
			if (!sp.getBoolean("showGuideButton", true)) {
				button_help.setVisibility(View.GONE);
			} else {
				button_help.setVisibility(View.VISIBLE);
			}

			button_archiv = (Button) findViewById(R.id.button_archiv);
			if (!sp.getBoolean("showArchivButton", true)) {
				button_archiv.setVisibility(View.GONE);
			} else {
				button_archiv.setVisibility(View.VISIBLE);
			}

			button_archivCustomize = (Button) findViewById(R.id.button_archivCustomize);
			if (!sp.getBoolean("showArchivCustomiceButton", false)) {
				button_archivCustomize.setVisibility(View.GONE);
				button_archivCustomize.getBackground().setColorFilter(null);
			} else {
				button_archivCustomize.setVisibility(View.VISIBLE);
				button_archivCustomize.setText(sp.getString("customArchivName", getString(R.string.men_main_action)));
				String melrobexUrl=sp.getString("signoStorageURL", "");
				if (melrobexUrl.length()>0)
					button_archivCustomize.setText("signoStorage");
				button_archivCustomize.setClickable(false);
				button_archivCustomize.setEnabled(false);
				button_archivCustomize.getBackground().setColorFilter(Color.GRAY, Mode.MULTIPLY);
			}

			Button button_search = (Button) findViewById(R.id.button_search);
			if (!sp.getBoolean("showSearchButton", true)) {
				button_search.setVisibility(View.GONE);
			} else {
				button_search.setVisibility(View.VISIBLE);
			}

			Button button_close = (Button) findViewById(R.id.button_close);
			if (!sp.getBoolean("showCloseButton", true)) {
				button_close.setVisibility(View.GONE);
			} else {
				button_close.setVisibility(View.VISIBLE);
			}


			// Archiving starts disabled and is only enabled below once a signed field is found.
			button_archiv = (Button) findViewById(R.id.button_archiv);
			button_archiv.setClickable(false);
			button_archiv.setEnabled(false);
			button_archiv.getBackground().setColorFilter(Color.GRAY, Mode.MULTIPLY);



			button_mail = (Button) findViewById(R.id.button_mail);
			boolean send_ok = true;
			// Settings other than 2 and 3 leave sending enabled.
			switch (sp.getString("sendsetting", "1")) {
				case "2":
					send_ok = canSend(1);
					break;
				case "3":
					send_ok = canSend(2);
					break;
			}
			if (!send_ok) {
				button_mail.setClickable(false);
				button_mail.setEnabled(false);
				button_mail.getBackground().setColorFilter(Color.GRAY, Mode.MULTIPLY);
			} else {
				button_mail.setClickable(true);
				button_mail.setEnabled(true);
				button_mail.getBackground().setColorFilter(null);
			}


			Button button_sign = (Button) findViewById(R.id.button_sign);
			if (sp.getBoolean("disableSigningAfterLastSignature", false)) {
				if (hasEmptySignaturFields()) {
					button_sign.setClickable(true);
					button_sign.setEnabled(true);
					button_sign.getBackground().setColorFilter(null);
				} else {
					button_sign.setClickable(false);
					button_sign.setEnabled(false);
					button_sign.getBackground().setColorFilter(Color.GRAY, Mode.MULTIPLY);
				}
			} else {
				button_sign.setClickable(true);
				button_sign.setEnabled(true);
				button_sign.getBackground().setColorFilter(null);
			}


			Button button_ly = (Button) findViewById(R.id.button_annotations);
			button_ly.setClickable(true);
			button_ly.setEnabled(true);

			button_picture = (Button) findViewById(R.id.button_picture);
			button_picture.setClickable(true);
			button_picture.setEnabled(true);
		} catch (Exception ex) {
			addmodus = 0;
			return;
		}

		try {
			// Throws when there is no document; the nested try then only logs, and the field loop
			// below fails the same way and is caught.
			AndroidFunctions.writeLogFile("switchButtonsOn", "sigpositions:" + document.getAcroForm().getSignatureFields().size(), MessageType.Debug, this);
		} catch (Exception ex) {
			try {
				Log.e(getString(R.string.ApplicationTag), "getSignatureFields: " + ex.getMessage());
			} catch (Exception ex2) {
				addmodus = 0;
				return;
			}
		}
		try {
			boolean archivButtonOff = false;
			for (int i = 0; i < document.getAcroForm().getSignatureFields().size(); i++) {
				SignatureField sf = (SignatureField) document.getAcroForm().getSignatureFields().get(i);
				if (sf.hasBeenSigned()) {
					button_picture.setVisibility(View.GONE);
					Button button_ly = (Button) findViewById(R.id.button_annotations);

					button_ly.setVisibility(View.GONE);

					// A required unsigned field found earlier keeps archiving off even when later
					// fields are signed; a required field found later turns it off again.
					if (!archivButtonOff) {
						button_archiv.setClickable(true);
						button_archiv.setEnabled(true);
						button_archiv.getBackground().setColorFilter(null);

						button_archivCustomize.setClickable(true);
						button_archivCustomize.setEnabled(true);
						button_archivCustomize.getBackground().setColorFilter(null);
					}
				}

				if (!sf.hasBeenSigned()) {
					if (sf.isRequired()) {
						button_archiv.setClickable(false);
						button_archiv.setEnabled(false);

						button_archivCustomize.setClickable(false);
						button_archivCustomize.setEnabled(false);
						button_archivCustomize.getBackground().setColorFilter(Color.GRAY, Mode.MULTIPLY);

						button_archiv.getBackground().setColorFilter(Color.GRAY, Mode.MULTIPLY);
						archivButtonOff = true;
					}
				}


				// Parsed once per field, so a non-numeric archivtyp throws and ends the loop early
				// without a message.
				int at=Integer.parseInt(sp.getString("archivtyp", "1"));
				ArchivTyp=at;
				// archive type 2 (OneDrive) needs an access token
				if (at == 2) {
					if (ACCESS_TOKEN==null) {
						button_archiv.setClickable(false);
						button_archiv.setEnabled(false);

						button_archivCustomize.setClickable(false);
						button_archivCustomize.setEnabled(false);
						button_archivCustomize.getBackground().setColorFilter(Color.GRAY, Mode.MULTIPLY);
						button_archiv.getBackground().setColorFilter(Color.GRAY, Mode.MULTIPLY);
					}
				}
			}
		} catch (Exception e) {

		}
		addmodus = 0;
	}

	private void uploadErrorFileToRoot() {
		// The caller must make sure the list is not empty; get(0) throws IndexOutOfBoundsException
		// otherwise.
		if (oneDriveUploadError.get(0).getFileType()==FileType.PDF) {
			uploadPDFFileToOneDrive(oneDriveUploadError.get(0).getFileWithPath(), oneDriveUploadError.get(0).getArchivname(), true);
			// The entry is removed right after the upload call, so one call handles one queued
			// file.
			oneDriveUploadError.remove(0);
		} else {
			uploadXFDFFileToOneDrive(oneDriveUploadError.get(0).getFileWithPath(), oneDriveUploadError.get(0).getArchivname(), true);
			oneDriveUploadError.remove(0);
		}
	}

}
