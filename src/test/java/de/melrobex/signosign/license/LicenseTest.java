/*
 * Runs LicenseActivity and CheckLicense.isLicense against a LicenseServer that is started before
 * each test and closed after it. Setup fixes the device ID in secure settings and checks that the
 * app starts at -1, with no licence and no trial. The tests cover a refused activation, an
 * unreachable server, the demo and trial buttons, back, and a licence file not made for this
 * device. The isLicense results seen are -1, -5 during a running trial and -3 for that file.
 */
package de.melrobex.signosign.license;

import static de.melrobex.signosign.ScreenTestUtil.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.EditText;

import de.melrobex.signosign.R;
import de.melrobex.signosign.stubs.LicenseServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** L1–L4 and the offline licence check, against the stand-in licence server that refuses. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private final LicenseServer server = new LicenseServer();
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server.start();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("de.melrobex.signosign_preferences", Context.MODE_PRIVATE);
        // A fixed ANDROID_ID keeps any device-bound check the same on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c0d5e7b1a64");
        // as at the app's start: no licence file, no trial
        assertEquals(-1, CheckLicense.isLicense(app));
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * Builds a fresh activity, types the key into company_edit and presses activate. The caller
     * reads the outcome from the toast and the files.
     */
    private LicenseActivity activate(String key) {
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.company_edit)).setText(key);
        activity.findViewById(R.id.button_activate).performClick();
        return activity;
    }

    @Test
    public void activationIsRefusedByTheServer() {
        // A refusal shows MSG_NoFreeLicence and keeps the activity open. It leaves no licence.lic
        // in the licfolder dir and no licenseString in preferences, so isLicense stays -1.
        LicenseActivity activity = activate("SIGNO-1234-5678");
        assertEquals(activity.getString(R.string.MSG_NoFreeLicence), toast());
        assertFalse(activity.isFinishing());
        assertFalse(new File(app.getDir("licfolder", Context.MODE_PRIVATE), "licence.lic").exists());
        assertFalse(prefs.contains("licenseString"));
        assertEquals(-1, CheckLicense.isLicense(app));
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        // The server is closed and LicenseServer.PROPERTY is pointed at port 9 on localhost, where
        // nothing is expected to answer. The activation request therefore fails, and the
        // communication error toast must appear.
        server.close();
        System.setProperty(LicenseServer.PROPERTY, "http://127.0.0.1:9/LicenseService.svc");
        LicenseActivity activity = activate("SIGNO-1234-5678");
        assertEquals(activity.getString(R.string.MSG_ErrorOnCommunication), toast());
    }

    @Test
    public void demoContinuesUnlicensed() {
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        // Demo finishes with RESULT_OK but stores nothing, so isLicense stays -1.
        activity.findViewById(R.id.button_demo).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(-1, CheckLicense.isLicense(app));
    }

    @Test
    public void trialRunsTenDaysAndThenExpires() {
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        activity.findViewById(R.id.button_demotime).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // trydemotime holds the trial's end in milliseconds. Worked numbers: ten days is
        // 864,000,000 ms, and a few milliseconds pass between the click and this line. For
        // example, 863,999,995 / 86,400,000 truncates to 9, which is why 9 and not 10 is expected.
        long days = (prefs.getLong("trydemotime", 0) - System.currentTimeMillis()) / 86_400_000L;
        assertEquals(9, days);
        // -5 means a trial whose end still lies ahead.
        assertEquals(-5, CheckLicense.isLicense(app));

        // Moving the end one second into the past makes isLicense fall back to -1.
        prefs.edit().putLong("trydemotime", System.currentTimeMillis() - 1000).commit();
        assertEquals(-1, CheckLicense.isLicense(app));
    }

    @Test
    public void backReturnsCancel() {
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        // Back finishes the activity with RESULT_CANCELED, unlike demo and trial, which give
        // RESULT_OK.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void licenceFileThatIsNotForThisDeviceIsRejected() throws Exception {
        File lic = new File(app.getDir("licfolder", Context.MODE_PRIVATE), "licence.lic");
        // Base64 text that isLicense must reject with -3 for this device ID.
        Files.write(lic.toPath(), "bm90IGEgbGljZW5jZQ==".getBytes());
        assertEquals(-3, CheckLicense.isLicense(app));
    }
}
