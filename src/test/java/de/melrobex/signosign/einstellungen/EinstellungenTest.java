/*
 * Robolectric tests for the settings activity Einstellungen, built directly and driven as a user
 * would. clickPreference opens a preference, and enter, choose or dialog buttons answer the dialog
 * it shows. Results are read back from the app's default SharedPreferences file, from
 * HardwareKeystore for secrets, from preference summaries and enabled states, and from the intents
 * started. The tests cover list choices, input checks, password hashing, certificate picking and
 * reset, the folder picker, pressure calibration, confirmations on leaving, permission rows and
 * sending settings over NFC.
 */
package de.melrobex.signosign.einstellungen;

import static de.melrobex.signosign.ScreenTestUtil.clickPreference;
import static de.melrobex.signosign.ScreenTestUtil.dialog;
import static de.melrobex.signosign.ScreenTestUtil.enter;
import static de.melrobex.signosign.ScreenTestUtil.idle;
import static de.melrobex.signosign.ScreenTestUtil.text;
import static de.melrobex.signosign.ScreenTestUtil.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.melrobex.signosign.R;
import de.melrobex.signosign.helperclasses.Crypt;
import de.melrobex.signosign.helperclasses.FolderSelectDlg;
import de.melrobex.signosign.helperclasses.HardwareKeystore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

/** E1–E25: the settings screen as Main opens it, driven through its preferences and dialogs. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class EinstellungenTest {
    /**
     * The package name plus "_preferences" is the file Android's default SharedPreferences use, so
     * these are the same values Einstellungen writes.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("de.melrobex.signosign_preferences", Context.MODE_PRIVATE);
    }

    private Einstellungen open() {
        return Robolectric.buildActivity(Einstellungen.class).setup().get();
    }

    /** Taps a row of the list dialog the preference opened. */
    private static void choose(Activity activity, int row) {
        // Picks the row from the list in the current dialog; position and id are both passed as
        // the row index.
        ListView list = dialog(activity).findViewById(R.id.lv);
        list.performItemClick(null, row, row);
        // Runs pending main-looper work so the stored value and summary are updated before the
        // test asserts.
        idle();
    }

    @Test
    public void listPreferencesStoreTheChosenValue() {
        // Stored "3" sits in row 2, because the values "1".."4" map to rows 0..3; row 3 below
        // stores "4".
        prefs.edit().putString("archivtyp", "3").commit();
        Einstellungen settings = open();
        clickPreference(settings, "archivtyp");
        ListView list = dialog(settings).findViewById(R.id.lv);
        // the stored choice is preselected (highlighted) in the list
        TextView stored = list.getAdapter().getView(2, null, list).findViewById(R.id.tv_label);
        // The preselected row's label is drawn in 0xff239365, which marks it as the stored choice.
        assertEquals(0xff239365, stored.getCurrentTextColor());
        choose(settings, 3);
        assertEquals("4", prefs.getString("archivtyp", ""));
        assertEquals(settings.getString(R.string.oneDrive), settings.findPreference("archivtyp").getSummary());
        // OneDrive enables the token request and disables the outgoing folder, which then does not
        // apply.
        assertTrue(settings.findPreference("OneDriveTokenRequest").isEnabled());
        assertFalse(settings.findPreference("outgoingfolder").isEnabled());

        clickPreference(settings, "doUseOriginalFile");
        // Row 1 stores "2", and this value enables openOrigFile.
        choose(settings, 1);
        assertEquals("2", prefs.getString("doUseOriginalFile", ""));
        assertTrue(settings.findPreference("openOrigFile").isEnabled());
        assertEquals(settings.getString(R.string.doNotDeleteOrigFile),
                settings.findPreference("doUseOriginalFile").getSummary());
    }

    @Test
    public void rotatingWithAListDialogOpenKeepsTheSettingsUsable() {
        // recreate() destroys and rebuilds the activity with the dialog open, as a rotation does;
        // the new instance must still open and store the list.
        ActivityController<Einstellungen> controller = Robolectric.buildActivity(Einstellungen.class).setup();
        clickPreference(controller.get(), "archivtyp");
        Einstellungen settings = controller.recreate().get();
        clickPreference(settings, "archivtyp");
        choose(settings, 3);
        assertEquals("4", prefs.getString("archivtyp", ""));
        assertEquals(settings.getString(R.string.oneDrive), settings.findPreference("archivtyp").getSummary());
    }

    @Test
    public void inputPreferencesCheckAndStoreTheInput() {
        prefs.edit().putString("archivtyp", "3").commit();
        Einstellungen settings = open();
        clickPreference(settings, "url_server");
        // An address without a scheme is rejected with a toast, and the dialog stays open for the
        // next entry.
        enter(settings, "www.example.org/upload");
        assertEquals(settings.getString(R.string.invalidUploadServer), toast());
        enter(settings, "https://upload.example/in");
        assertEquals("https://upload.example/in", prefs.getString("url_server", ""));
        // A valid address closes the dialog.
        assertNull(dialog(settings));

        // the settings password is kept only as its hash
        clickPreference(settings, "ProtectByPassword");
        clickPreference(settings, "ProtectByPasswordString");
        enter(settings, "secret");
        assertEquals(Crypt.generateHashedPass("secret"), prefs.getString("ProtectByPasswordString", ""));
        // asked again, the field starts empty: confirming does not hash the hash
        clickPreference(settings, "ProtectByPasswordString");
        assertEquals("", ((EditText) dialog(settings).findViewById(R.id.etInput)).getText().toString());
    }

    @Test
    public void smtpPasswordGoesToTheKeystoreAndBodyToTheTextDialog() {
        Einstellungen settings = open();
        clickPreference(settings, "useSMTPMAIL");
        assertTrue(settings.findPreference("SMTPPassword").isEnabled());
        // The SMTP password goes to the keystore, and the preferences never hold it.
        clickPreference(settings, "SMTPPassword");
        enter(settings, "mail-pw");
        assertEquals("mail-pw", new HardwareKeystore(settings).ReadKey("SMTPPassword", ""));
        assertFalse(prefs.contains("SMTPPassword"));

        clickPreference(settings, "SMTPPort");
        // A port with a letter is refused with a toast; the dialog stays open and is dismissed
        // with no.
        enter(settings, "25a");
        assertEquals(settings.getString(R.string.SMTPPortMustBeNumeric), toast());
        dialog(settings).findViewById(R.id.no).performClick();

        clickPreference(settings, "SMTPBody");
        enter(settings, "Hello,\nthe signed document.");
        assertEquals("Hello,\nthe signed document.", prefs.getString("SMTPBody", ""));
    }

    @Test
    public void certificateFilePasswordAndReset() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "certs");
        folder.mkdirs();
        // A PKCS12 file protected by pw123 that holds an AES key, for the certificate picker to
        // find.
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        keystore.load(null, null);
        keystore.setEntry("key", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
                new KeyStore.PasswordProtection("pw123".toCharArray()));
        File p12 = new File(folder, "signing.p12");
        try (FileOutputStream out = new FileOutputStream(p12)) {
            keystore.store(out, "pw123".toCharArray());
        }
        // A non-certificate file in the same folder, to show the filter.
        Files.write(new File(folder, "notes.txt").toPath(), new byte[1]);

        Einstellungen settings = open();
        clickPreference(settings, "certificate");
        ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.fileList);
        files.performItemClick(null, 1, 1); // certs ("../" is row 0)
        assertEquals(2, files.getAdapter().getCount()); // "../" and signing.p12, the .txt is filtered out
        // a typed name that is not there is refused
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.fileName)).setText("missing.p12");
        ShadowDialog.getLatestDialog().findViewById(R.id.fileSaveLoad).performClick();
        assertEquals(settings.getString(R.string.accessDenied), toast());
        // In the opened folder, row 1 is now signing.p12, and clicking it stores its path.
        files.performItemClick(null, 1, 1);
        idle();
        assertEquals(p12.getPath(), prefs.getString("certificate", ""));

        // no password yet: leaving the settings asks first
        settings.onBackPressed();
        assertEquals(settings.getString(R.string.tx_closing_setting_title), text(dialog(settings), R.id.tvTitle));
        // No keeps the settings open.
        dialog(settings).findViewById(R.id.no).performClick();
        assertFalse(settings.isFinishing());

        clickPreference(settings, "certificate_password");
        enter(settings, "pw123");
        assertEquals("pw123", new HardwareKeystore(settings).ReadKey("certificate_password", ""));

        PreferenceCategory certificates = (PreferenceCategory) settings.findPreference("certificate").getParent();
        // The reset control is the last preference in the certificate category; its button sits in
        // that row's view.
        Preference reset = certificates.getPreference(certificates.getPreferenceCount() - 1);
        reset.getView(null, settings.getListView()).findViewById(R.id.button_resetcertificate).performClick();
        assertFalse(prefs.contains("certificate"));
        // The default "x" is not returned, so the password is overwritten with an empty value
        // rather than missing.
        assertEquals("", new HardwareKeystore(settings).ReadKey("certificate_password", "x"));

        settings.onBackPressed();
        // With the certificate reset, leaving no longer asks and the activity finishes.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void folderPreferencesStoreTheFolderChosen() {
        Einstellungen settings = open();
        clickPreference(settings, "logfolder");
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(FolderSelectDlg.class.getName(), started.intent.getComponent().getClassName());
        // The extra tells the folder picker which preference the chosen folder is for.
        assertEquals("logfolder", started.intent.getStringExtra("FolderSelectType"));
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("signoSign.FolderSelect.logfolder", "/storage/logs"));
        assertEquals("/storage/logs", prefs.getString("logfolder", ""));
        assertTrue(settings.findPreference("logfolder").getSummary().toString().endsWith("/storage/logs"));
    }

    @Test
    public void setMaxPressureReturnsTheHighestPressure() {
        Einstellungen settings = open();
        // Pressure signing is switched on first, then the calibration is started with request code
        // 1234.
        clickPreference(settings, "signwithpresure");
        clickPreference(settings, "maxpressure");
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(1234, started.requestCode);

        SetMaxPressure calibrate = Robolectric.buildActivity(SetMaxPressure.class, started.intent).setup().get();
        // A move with pressure 0.4, then a batched sample at 0.7: 0.7 becomes the current value
        // and 0.4 a historical one, and the highest, 0.7, is shown.
        MotionEvent move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 5, 5, 0.4f, 1, 0, 1, 1, 0, 0);
        move.addBatch(20, 6, 6, 0.7f, 1, 0);
        calibrate.dispatchTouchEvent(move);
        assertEquals("0.7", ((TextView) calibrate.findViewById(R.id.tx_pressurevalue)).getText().toString());
        // Back returns RESULT_OK, whose result intent carries the highest pressure.
        calibrate.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(calibrate).getResultCode());

        // Feeding that intent back stores 0.7 as maxpressure.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(calibrate).getResultIntent());
        assertEquals(0.7f, prefs.getFloat("maxpressure", 0), 0);

        // a trackball event without historical samples counts too
        calibrate.dispatchTrackballEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 0, 0, 0.8f, 1, 0, 1, 1, 0, 0));
        assertEquals("0.8", ((TextView) calibrate.findViewById(R.id.tx_pressurevalue)).getText().toString());
    }

    @Test
    public void hidingTheSettingsButtonNeedsConfirmation() {
        Einstellungen settings = open();
        CheckBoxPreference button = (CheckBoxPreference) settings.findPreference("showSettingsButton");
        // Unchecking first asks; the box stays checked until yes is pressed.
        clickPreference(settings, "showSettingsButton");
        assertTrue(button.isChecked());
        dialog(settings).findViewById(R.id.yes).performClick();
        assertFalse(button.isChecked());
        assertFalse(prefs.getBoolean("showSettingsButton", true));
    }

    @Test
    public void leavingWithUploadServerButNoAddressFallsBackToFiles() {
        // Upload server chosen but no address: leaving asks, and yes falls back to type "1".
        prefs.edit().putString("archivtyp", "3").commit();
        Einstellungen settings = open();
        settings.onBackPressed();
        assertEquals(settings.getString(R.string.tx_closing_setting_textServerURL),
                text(dialog(settings), R.id.tvMessage));
        dialog(settings).findViewById(R.id.yes).performClick();
        assertEquals("1", prefs.getString("archivtyp", ""));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void permissionsShowTheirStateAndOpenTheAppSettings() {
        // Only the camera is granted, so the camera row reads allowed and the contacts row reads
        // denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Einstellungen settings = open();
        assertEquals(settings.getString(R.string.permissionAllowed),
                settings.findPreference("PERMISSION_CAMERA").getSummary().toString());
        assertEquals(settings.getString(R.string.permissionDenied),
                settings.findPreference("PERMISSION_READ_CONTACTS").getSummary().toString());
        clickPreference(settings, "AppSettings");
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The app settings screen is opened for this package's URI.
        assertEquals("package:de.melrobex.signosign", started.getDataString());
    }

    @Test
    public void settingsTravelByNfcToAnotherDevice() throws Exception {
        Einstellungen settings = open();
        // The options menu must be built before clickMenuItem can find the NFC entry.
        settings.onCreateOptionsMenu(new RoboMenu(settings));
        shadowOf(settings).clickMenuItem(R.id.menu_nfc_send);
        Intent nfcScreen = shadowOf(settings).getNextStartedActivity();
        assertEquals(EinstellungenNFCSend.class.getName(), nfcScreen.getComponent().getClassName());

        File cert = new File(Environment.getExternalStorageDirectory(), "keys/sign.p12");
        cert.getParentFile().mkdirs();
        Files.write(cert.toPath(), new byte[] {1, 2, 3});
        // Settings of several kinds (colour, text, flag, file path, float) to check each one
        // survives the transfer.
        prefs.edit().putString("signcolor", "#FF0000").putString("archivtyp", "3")
                .putString("url_server", "https://upload.example/in").putBoolean("usestylus", true)
                .putString("certificate", cert.getPath()).putFloat("maxpressure", 0.75f).commit();
        // The certificate password lives in the keystore, so it travels separately from the
        // preferences.
        new HardwareKeystore(settings).WriteKey("certificate_password", "pw1");
        // The shadows report NFC hardware as present and enabled, so the send screen registers
        // with the adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(settings.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(settings)).setEnabled(true);

        // this device sends ...
        ActivityController<EinstellungenNFCSend> sending = Robolectric.buildActivity(EinstellungenNFCSend.class, nfcScreen).setup();
        EinstellungenNFCSend sender = sending.get();
        assertEquals(sender.getString(R.string.NFCText),
                ((TextView) sender.findViewById(R.id.nfc_text)).getText().toString());
        // The message is taken from the push callback, just as the adapter would request it when
        // another device comes near.
        NdefMessage message = shadowOf(NfcAdapter.getDefaultAdapter(sender))
                .getNdefPushMessageCallback().createNdefMessage(null);
        // the screen takes the tags only while it is in front
        assertEquals(sender, shadowOf(NfcAdapter.getDefaultAdapter(sender)).getEnabledActivity());
        sending.pause();
        assertEquals(sender, shadowOf(NfcAdapter.getDefaultAdapter(sender)).getDisabledActivity());

        // ... and the other device, with nothing set, receives
        prefs.edit().clear().commit();
        new HardwareKeystore(settings).WriteKey("certificate_password", "");
        cert.delete();
        Intent received = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
        // Receiving applies the settings and finishes the screen.
        EinstellungenNFCSend receiver = Robolectric.buildActivity(EinstellungenNFCSend.class, received).setup().get();
        assertTrue(receiver.isFinishing());
        assertEquals("#FF0000", prefs.getString("signcolor", ""));
        assertEquals("https://upload.example/in", prefs.getString("url_server", ""));
        assertTrue(prefs.getBoolean("usestylus", false));
        assertEquals(cert.getPath(), prefs.getString("certificate", ""));
        // The certificate file is written back with its 3 bytes, so its content travels inside the
        // message.
        assertEquals(3, cert.length());
        assertEquals(0.75f, prefs.getFloat("maxpressure", 0), 0.001);
        assertEquals("pw1", new HardwareKeystore(settings).ReadKey("certificate_password", ""));

        // a certificate path outside the shared storage, here among the app's own files, is not written
        JSONObject sent = new JSONObject(new String(message.getRecords()[0].getPayload()));
        File appFile = new File(settings.getFilesDir(), "sign.p12");
        sent.getJSONObject("Settings").put("certificate_file", appFile.getPath());
        // The edited JSON is wrapped into a message by the sender's own createMessage.
        received.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {sender.createMessage(sent.toString())});
        Robolectric.buildActivity(EinstellungenNFCSend.class, received).setup();
        assertFalse(appFile.exists());
        // The out-of-storage path is ignored, and the certificate preference keeps the earlier
        // path.
        assertEquals(cert.getPath(), prefs.getString("certificate", ""));
    }
}
