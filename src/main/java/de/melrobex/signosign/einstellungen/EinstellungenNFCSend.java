/*
 * Copies the app's settings from one device to another over an NFC beam. On the sending side,
 * onCreate registers a push callback that, at beam time, reads the shared preferences, the
 * certificate password from HardwareKeystore and any certificate files into a JSON object nested
 * under "Settings". createMessage then wraps that JSON as the first record of an NDEF message. On
 * the receiving side, onResume enables foreground dispatch, and when the current intent is an NDEF
 * discovery, importSettings parses that first record and writes each value back to the same
 * preferences, keystore and files before the activity finishes. onNewIntent only stores the intent
 * so that onResume sees it, and storageDir, set in onCreate, bounds where received certificate
 * files may be written.
 */
package de.melrobex.signosign.einstellungen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;

import de.melrobex.signosign.R;
import de.melrobex.signosign.helperclasses.AndroidFunctions;
import de.melrobex.signosign.helperclasses.HardwareKeystore;
import de.melrobex.signosign.helperclasses.MyToast;
import de.melrobex.signosign.license.CheckLicense;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class EinstellungenNFCSend extends Activity {

	PendingIntent pendingIntent;
	IntentFilter[] intentFilters;
	String[][] techLists;
	NfcAdapter nfcAdapter;
	String logTag = "signoSign-nfc";
	/**
	 * Static so that the static insideStorage can read it; it stays null until onCreate runs, so
	 * insideStorage must not be reached before then.
	 */
	static File storageDir;
	

    /**
     * Builds the three arguments that onResume passes to enableForegroundDispatch: a PendingIntent
     * that redelivers the tag to this activity, an NDEF filter on http URIs with one host, and a
     * tech list holding NfcF. Called from onCreate only when the adapter is enabled; otherwise
     * these fields stay null.
     */
    private void setIntents() {
		Intent intent = new Intent(this, EinstellungenNFCSend.class);
		// SINGLE_TOP makes the running instance receive the dispatched intent through onNewIntent
		// instead of starting a new instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

		IntentFilter intentFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		intentFilter.addDataScheme("http");
		intentFilter.addDataAuthority("nfc-data.example", null);

		intentFilters = new IntentFilter[] { intentFilter };

		techLists = new String[][] { new String[] { NfcF.class.getName() } };
    }
    
    /**
     * Expects an intent carrying NDEF messages whose first record's payload is the JSON text built
     * by the push callback in onCreate; only the first message and its first record are read.
     */
    void importSettings(Intent i){
		Parcelable[] rawMsgs = i.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		
        NdefMessage msg = (NdefMessage) rawMsgs[0];
        NdefRecord[] records = msg.getRecords();

        NdefRecord relayRecord = records[0];		      
    	// The payload bytes are decoded with the platform default charset, matching
    	// content.getBytes() in createMessage.
    	String jStr = new String(relayRecord.getPayload());
    	JSONObject jObj = null;
    	JSONObject jSettings;
		// Keys are read with get, which throws JSONException when a key is absent. Outside the
		// inner try blocks, that jumps to the outer catch and skips both the remaining puts and
		// the final commit, so none of the staged values are saved.
		try {
			jObj = new JSONObject(jStr);
			Log.d(logTag,"JSONSTRING received");
			jSettings = (JSONObject)jObj.get("Settings");

			SharedPreferences preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.commit();
		
			editor.putString("archivtyp", (String)jSettings.get("archivtyp"));
			editor.putString("url_server", (String)jSettings.get("url_server"));
			editor.putString("incomingfolder", (String)jSettings.get("incomingfolder"));
			// This inner try lets the import continue when the folder cannot be created; the
			// incomingfolder path was already staged above either way.
			try {
				File direlem = new File((String)jSettings.get("incomingfolder"));					
				if(!(direlem.isDirectory())){
					direlem.mkdir();
				}
			} catch(Exception e){
				Log.e(logTag,e.getMessage());
			}

			// Here the put sits inside the try, so a missing outgoingfolder key only drops this
			// one value and the import goes on.
			try {
				editor.putString("outgoingfolder", (String)jSettings.get("outgoingfolder"));
				File direlem = new File((String)jSettings.get("outgoingfolder"));					
				if(!(direlem.isDirectory())){
					direlem.mkdir();
				}
			} catch(Exception e){
				Log.e(logTag,e.getMessage());
			}
			editor.putString("CatSigning", (String)jSettings.get("CatSigning"));
			editor.putString("signcolor", (String)jSettings.get("signcolor"));
			editor.putString("timestampcolor", (String)jSettings.get("timestampcolor"));
			editor.putString("logging", (String)jSettings.get("logging"));
			editor.putString("customArchivName", (String)jSettings.get("customArchivName"));
			editor.putString("customArchivPackageName", (String)jSettings.get("customArchivPackageName"));
			editor.putString("customArchivClassName", (String)jSettings.get("customArchivClassName"));
			editor.putString("licenseString", (String)jSettings.get("licenseString"));
			// The license is passed to CheckLicense.check_id only when it is non-empty and the
			// device yields a non-empty unique ID.
			if (!(((String)jSettings.get("licenseString")).equals("")) && AndroidFunctions.getUniqueID(this, true).length()>0)
				CheckLicense.check_id(AndroidFunctions.getUniqueID(this,true), (String)jSettings.get("licenseString"));
			// The certificate password is not kept in the preferences: it travels Base64-encoded
			// and is decoded here into HardwareKeystore, the same store the push callback reads it
			// from.
			new HardwareKeystore(this).WriteKey("certificate_password", new String(Base64.decode((String)jSettings.get("certificate_password"), Base64.DEFAULT)));
			// Decoded the same way as the password, but stored as a plain preference string.
			editor.putString("ProtectByPasswordString", new String(Base64.decode((String)jSettings.get("ProtectByPasswordString"), Base64.DEFAULT)));
			
			// These casts rely on the sender having put Java booleans; JSON true and false parse
			// back as Boolean.
			editor.putBoolean("ProtectByPassword", (Boolean)jSettings.get("ProtectByPassword"));
			editor.putBoolean("signwithpresure", (Boolean)jSettings.get("signwithpresure"));
			editor.putBoolean("signwithimageofthepdf", (Boolean)jSettings.get("signwithimageofthepdf"));
			editor.putBoolean("usestylus", (Boolean)jSettings.get("usestylus"));
			editor.putBoolean("signaturewithtimestamp", (Boolean)jSettings.get("signaturewithtimestamp"));
			editor.putBoolean("signatureopacity", (Boolean)jSettings.get("signatureopacity"));
			
			editor.putBoolean("showOpenButton", (Boolean)jSettings.get("showOpenButton"));
			editor.putBoolean("showPrintButton", (Boolean)jSettings.get("showPrintButton"));
			editor.putBoolean("showImageButton", (Boolean)jSettings.get("showImageButton"));
			editor.putBoolean("showSendButton", (Boolean)jSettings.get("showSendButton"));
			editor.putBoolean("showGuideButton", (Boolean)jSettings.get("showGuideButton"));
			editor.putBoolean("showArchivButton", (Boolean)jSettings.get("showArchivButton"));
			editor.putBoolean("showArchivCustomiceButton", (Boolean)jSettings.get("showArchivCustomiceButton"));
			editor.putBoolean("showSettingsButton", (Boolean)jSettings.get("showSettingsButton"));

			editor.putBoolean("hightQualityImages", (Boolean)jSettings.get("hightQualityImages"));
			editor.putBoolean("archivwithtimestamp", (Boolean)jSettings.get("archivwithtimestamp"));
			editor.putBoolean("getBiometric", (Boolean)jSettings.get("getBiometric"));

			
			editor.putBoolean("showAnnoteButton", (Boolean)jSettings.get("showAnnoteButton"));
			editor.putBoolean("showSearchButton", (Boolean)jSettings.get("showSearchButton"));
			editor.putBoolean("showSaveButton", (Boolean)jSettings.get("showSaveButton"));
			editor.putBoolean("doOpenFileselectAfterArchiv", (Boolean)jSettings.get("doOpenFileselectAfterArchiv"));
			editor.putString("logfolder", (String)jSettings.get("logfolder"));
			
			
			editor.putString("capture_picture", (String)jSettings.get("capture_picture"));
			editor.putString("insert_picture", (String)jSettings.get("insert_picture"));
			editor.putString("doUseOriginalFile", (String)jSettings.get("doUseOriginalFile"));
			editor.putString("sendsetting", (String)jSettings.get("sendsetting"));
			editor.putBoolean("showCloseButton", (Boolean)jSettings.get("showCloseButton"));
			

			
			try{
				// getDouble accepts any JSON number, so a sent 1.5f arrives as 1.5 and is stored
				// as 1.5f. Any failure stores 0.0f, which is also the export default.
				editor.putFloat("maxpressure", (float) jSettings.getDouble("maxpressure"));
			}catch (Exception e){
				editor.putFloat("maxpressure", 0.0f);
			}

			// An empty certificate_file means the sender had no certificate, and putString with
			// null removes the local preference. Otherwise the content is written only when the
			// certificate text is non-empty.
			if (jSettings.get("certificate_file").equals("")) editor.putString("certificate", null);
			else if (((String)jSettings.get("certificate")).length() > 0) {
				try {
					byte[] cer = Base64.decode((String)jSettings.get("certificate"), Base64.DEFAULT);
					File keyfile = new File((String)jSettings.get("certificate_file"));
					// Nothing is written, and the preference is left unchanged, when the decoded
					// bytes are empty or the path resolves outside storageDir.
					if (cer.length > 0 && insideStorage(keyfile)) {
						File keyfolder = new File(keyfile.getParent());
						if (!(keyfolder.isDirectory())) {
							keyfolder.mkdir();
						}
						FileOutputStream fo = new FileOutputStream(keyfile);
						if(!(keyfile.exists())){
							keyfile.createNewFile();
						}							
						fo.write(cer);
						fo.flush();
						fo.close();
						// The preference points to the path only when the file exists after
						// writing. Otherwise it is set to the empty string, which the push
						// callback treats as having no certificate.
						if(keyfile.exists()) {
							editor.putString("certificate", (String)jSettings.get("certificate_file"));
						} else {
							editor.putString("certificate", "");
						}
					}
				} catch (Exception e){
					Log.e(logTag,e.getMessage());
				}
			}
			
			// Same steps as for the signing certificate, applied to the biometric certificate file
			// and its certificate_bio preference.
			if (jSettings.get("certificate_bio_file").equals("")) editor.putString("certificate_bio", null);
			else if (((String)jSettings.get("certificate_bio")).length() > 0) {
				try {
					byte[] cer = Base64.decode((String)jSettings.get("certificate_bio"), Base64.DEFAULT);
					File keyfile = new File((String)jSettings.get("certificate_bio_file"));
					if (cer.length > 0 && insideStorage(keyfile)) {
						File keyfolder = new File(keyfile.getParent());
						if (!(keyfolder.isDirectory())) {
							keyfolder.mkdir();
						}
						FileOutputStream fo = new FileOutputStream(keyfile);
						if(!(keyfile.exists())){
							keyfile.createNewFile();
						}							
						fo.write(cer);
						fo.flush();
						fo.close();
						if(keyfile.exists()) {
							editor.putString("certificate_bio", (String)jSettings.get("certificate_bio_file"));
						} else {
							editor.putString("certificate_bio", "");
						}
					}
				} catch (Exception e){
					Log.e(logTag,e.getMessage());
				}
			}
			
			// Saves all staged values in one commit; it is reached only if no JSONException
			// escaped the code above.
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The activity finishes whether or not the import succeeded, so onResume does not import
		// the same intent again.
		finish();
    }

    // A received certificate is written only inside the shared storage, never over the app's own files.
    private static boolean insideStorage(File file) throws IOException {
    	// Canonical paths resolve ".." and symlinks before the check, and the appended separator
    	// demands a child path. With storageDir /storage/emulated/0, the path
    	// /storage/emulated/0/certs/a.p12 passes, while /storage/emulated/01/a.p12 and storageDir
    	// itself fail.
    	return file.getCanonicalPath().startsWith(storageDir.getCanonicalPath() + File.separator);
    }

    /**
     * Builds a two-record message. The first is a MIME record typed application/<package name>,
     * with an empty ID and the content's default-charset bytes as payload; importSettings reads it
     * as record 0. The second is an Android Application Record naming this package, so the
     * receiving device hands the message to this app.
     */
    @SuppressLint("NewApi")
    public NdefMessage createMessage(String content){
    	String mimeType = "application/"+getApplicationContext().getPackageName();
        byte[] appType=mimeType.getBytes(Charset.forName("US-ASCII"));

		NdefMessage msg = new NdefMessage( new NdefRecord[] {
          new NdefRecord(NdefRecord.TNF_MIME_MEDIA, appType, new byte[0],
              content.getBytes()),
          NdefRecord.createApplicationRecord(getApplicationContext().getPackageName())
        });
		
		return msg;
    }

	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Falls back to the system root directory when external storage cannot be read. This path
		// bounds certificate writes and is the default for the folder settings in the export.
		storageDir = Environment.getExternalStorageDirectory();
		if (!(storageDir.canRead())) storageDir = Environment.getRootDirectory();
		
		Log.d(logTag, "NFC activity start");

		setContentView(R.layout.einstellungennfcsend);

		try{
			nfcAdapter = NfcAdapter.getDefaultAdapter(this);
	        TextView t = (TextView) findViewById(R.id.nfc_text);

			// Only the enabled branch sets up the dispatch fields and the push messages; the other
			// two branches just show a status text.
			if (nfcAdapter == null) {
	        	t.setText(getString(R.string.noNFC));
			} else if ((nfcAdapter != null) && (!nfcAdapter.isEnabled())) {
				t.setText(getString(R.string.noEnabledNFC));
				
				String toastMessage = "activate NFC";
				Log.d(logTag,toastMessage);
			} else if ((nfcAdapter != null) && (nfcAdapter.isEnabled())) {
				t.setText(getString(R.string.NFCText));
				
				setIntents();
				
				// A fixed placeholder payload; the callback registered below builds the real
				// message at beam time and takes priority over this static one.
				byte[] phoneNumber = "Two to beam across".getBytes();
				
				String mimeType = "application/"+getApplicationContext().getPackageName();
		        byte[] appType=mimeType.getBytes(Charset.forName("US-ASCII"));

				NdefMessage msg = new NdefMessage( new NdefRecord[] {
			          new NdefRecord(NdefRecord.TNF_MIME_MEDIA, appType, new byte[0],
			              phoneNumber),
			          NdefRecord.createApplicationRecord(getApplicationContext().getPackageName())
			        });
				
				nfcAdapter.setNdefPushMessage(msg, this);
		        
				// Exports the current settings as JSON when a beam is started
				nfcAdapter.setNdefPushMessageCallback(new NfcAdapter.CreateNdefMessageCallback() {

					@Override
					public NdefMessage createNdefMessage(NfcEvent event) {
						JSONObject jSettings;
						JSONObject jObj;
						SharedPreferences preferences;
						getResources();
						String jStr="";
						
						try {
							
							jSettings = new JSONObject();
						
							preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
							
							jSettings.put("archivtyp", preferences.getString("archivtyp", "1"));
							jSettings.put("url_server", preferences.getString("url_server", ""));
							jSettings.put("incomingfolder", preferences.getString("incomingfolder", storageDir.getPath()));
							jSettings.put("outgoingfolder", preferences.getString("outgoingfolder", storageDir.getPath()));

							jSettings.put("CatSigning", preferences.getString("CatSigning", "0"));
							jSettings.put("signcolor", preferences.getString("signcolor", "#0000FF"));
							jSettings.put("timestampcolor",  preferences.getString("timestampcolor", "#000000"));
							jSettings.put("logging", preferences.getString("logging", "0"));
							
							jSettings.put("customArchivName", preferences.getString("customArchivName", getString(R.string.men_main_action)));
							jSettings.put("customArchivPackageName", preferences.getString("customArchivPackageName", "com.google.android.gm"));
							jSettings.put("customArchivClassName", preferences.getString("customArchivClassName", "com.google.android.gm.ComposeActivityGmail"));
							
							jSettings.put("licenseString", preferences.getString("licenseString", ""));
							// Read from HardwareKeystore rather than the preferences, and
							// Base64-encoded as importSettings expects.
							jSettings.put("certificate_password",
									Base64.encodeToString(new HardwareKeystore(EinstellungenNFCSend.this).ReadKey("certificate_password", "").getBytes(), Base64.DEFAULT));
							jSettings.put("ProtectByPasswordString",
									Base64.encodeToString(preferences.getString("ProtectByPasswordString", "").getBytes(), Base64.DEFAULT));

							jSettings.put("signwithpresure", preferences.getBoolean("signwithpresure", false));
							jSettings.put("signwithimageofthepdf", preferences.getBoolean("signwithimageofthepdf", false));
							jSettings.put("usestylus", preferences.getBoolean("usestylus", false));
							jSettings.put("signaturewithtimestamp", preferences.getBoolean("signaturewithtimestamp", false));
							jSettings.put("signatureopacity", preferences.getBoolean("signatureopacity", true));
							
							jSettings.put("showOpenButton", preferences.getBoolean("showOpenButton", false));
							jSettings.put("showPrintButton", preferences.getBoolean("showPrintButton", false));
							jSettings.put("showImageButton", preferences.getBoolean("showImageButton", true));
							jSettings.put("showSendButton", preferences.getBoolean("showSendButton", true));
							jSettings.put("showGuideButton", preferences.getBoolean("showGuideButton", true));
							jSettings.put("showArchivButton", preferences.getBoolean("showArchivButton", true));
							jSettings.put("showArchivCustomiceButton", preferences.getBoolean("showArchivCustomiceButton", false));
							jSettings.put("showSettingsButton", preferences.getBoolean("showSettingsButton", true));

							jSettings.put("ProtectByPassword", preferences.getBoolean("ProtectByPassword", false));
							jSettings.put("hightQualityImages", preferences.getBoolean("hightQualityImages", false));
							jSettings.put("startSigningDirectly", preferences.getBoolean("startSigningDirectly", false));
							jSettings.put("maxpressure", preferences.getFloat("maxpressure", 0.0f));
							jSettings.put("archivwithtimestamp", preferences.getBoolean("archivwithtimestamp", true));
							jSettings.put("getBiometric", preferences.getBoolean("getBiometric", false));
							
							jSettings.put("showAnnoteButton", preferences.getBoolean("showAnnoteButton", false));
							jSettings.put("showSearchButton", preferences.getBoolean("showSearchButton", true));
							jSettings.put("showSaveButton", preferences.getBoolean("showSaveButton", false));
							jSettings.put("doOpenFileselectAfterArchiv", preferences.getBoolean("doOpenFileselectAfterArchiv", false));
							jSettings.put("logfolder", preferences.getString("logfolder", storageDir.getPath()));

							jSettings.put("capture_picture", preferences.getString("capture_picture", "1"));
							jSettings.put("insert_picture", preferences.getString("insert_picture", "1"));
							jSettings.put("doUseOriginalFile", preferences.getString("doUseOriginalFile", "3"));
							jSettings.put("sendsetting", preferences.getString("sendsetting", "1"));
							jSettings.put("showCloseButton", preferences.getBoolean("showCloseButton", true));

							
							// certificate_file carries the local path, and the receiver writes the
							// certificate content to that same path.
							jSettings.put("certificate_file", preferences.getString("certificate", ""));
							if (!preferences.getString("certificate", "").equals("")) {
								File file = new File(preferences.getString("certificate", storageDir.getPath()));
								byte[] byteCert;
								
								// The buffer is sized from file.length(). For a missing file that
								// length is 0, which gives an empty Base64 string, and
								// importSettings then skips the write because the certificate text
								// is empty.
								byteCert = new byte[(int) file.length()];
								
								FileInputStream fis;
								try {
									fis = new FileInputStream(file);
									fis.read(byteCert);								
								} catch (Exception e) {
									e.printStackTrace();
								}
								jSettings.put("certificate", Base64.encodeToString(byteCert, Base64.DEFAULT));
							}
							jSettings.put("certificate_bio_file", preferences.getString("certificate_bio", ""));
							if (!preferences.getString("certificate_bio", "").equals("")) {
								File file = new File(preferences.getString("certificate_bio", ""));
								byte[] byteCert;
								
								byteCert = new byte[(int) file.length()];
								
								FileInputStream fis;
								try {
									fis = new FileInputStream(file);
									fis.read(byteCert);								
								} catch (Exception e) {
									e.printStackTrace();
								}
								jSettings.put("certificate_bio", Base64.encodeToString(byteCert, Base64.DEFAULT));
							}
							
							jObj = new JSONObject();
							// Nested under "Settings", the key importSettings looks up. If a
							// JSONException occurs, jStr stays empty and the message carries an
							// empty payload, which importSettings fails to parse, so nothing
							// changes on the receiving side.
							jObj.putOpt("Settings", jSettings);
							jStr = jObj.toString();
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return createMessage(jStr);
					}
				        
				    }, this);
			}
		} catch (Exception e){
			// Any exception during setup is shown to the user as a toast instead of ending the
			// activity.
			MyToast.showToast(e.getMessage(),this);
		}

	}

	@Override
    public void onNewIntent(Intent intent) {
        // Only stores the intent; the platform calls onResume after this, and the import happens
        // there.
        setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();

        if ((nfcAdapter != null) && (nfcAdapter.isEnabled())) {
            // Foreground dispatch has to be turned off before the activity leaves the foreground;
            // this guard mirrors the one in onResume.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if ((nfcAdapter != null) && (nfcAdapter.isEnabled())) {
            // While the activity is resumed, matching tags come to it ahead of other apps.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);

        	// getIntent returns either the launch intent or the last one stored by onNewIntent.
        	if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
        		importSettings(getIntent());
        	}

        }
    }

}
