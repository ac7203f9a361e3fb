package de.melrobex.signosign;

import static de.melrobex.signosign.ScreenTestUtil.dialog;
import static de.melrobex.signosign.ScreenTestUtil.idle;
import static de.melrobex.signosign.ScreenTestUtil.text;
import static de.melrobex.signosign.ScreenTestUtil.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import de.melrobex.signosign.license.CheckLicense;
import de.melrobex.signosign.license.LicenseActivity;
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
import org.robolectric.shadows.ShadowActivity;

/** H1–H3: help as Main opens it with the licence state, against the licence server that refuses. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * JUnit creates a new instance for every test, so each test starts and closes its own server.
     */
    private final LicenseServer server = new LicenseServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // A fixed device id, which the help screen is expected to show upper-cased in the deviceID
        // text.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "3f2a9c0d5e7b1a64");
        // Runs the licence check once before any Help opens in the test.
        CheckLicense.isLicense(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * The licence extra selects the state shown: -1 shows Unlicensed in red, 0 shows Licensed with
     * the release button.
     */
    private Help open(int licence) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Help.class).putExtra("licence", licence);
        return Robolectric.buildActivity(Help.class, intent).setup().get();
    }

    @Test
    public void showsVersionDeviceAndLicenceState() {
        Help help = open(-1);
        assertEquals("Version 1.0", text(help.getWindow().getDecorView(), R.id.help_about_more1));
        assertEquals("Device ID: 3F2A9C0D5E7B1A64", text(help.getWindow().getDecorView(), R.id.deviceID));
        TextView state = help.findViewById(R.id.help_licence);
        assertEquals(help.getString(R.string.Unlicensed), state.getText().toString());
        assertEquals(Color.RED, state.getCurrentTextColor());

        help = open(0);
        assertEquals(help.getString(R.string.Licensed), text(help.getWindow().getDecorView(), R.id.help_licence));
        assertEquals(help.getString(R.string.btn_licenseFree), text(help.getWindow().getDecorView(), R.id.button_license));
    }

    @Test
    public void activatingWithoutLicenceOpensTheLicenceScreen() throws Exception {
        Help help = open(-1);
        help.findViewById(R.id.button_license).performClick();
        ShadowActivity.IntentForResult started = null;
        // Polls up to 200 times at 10 ms, about 2 s, idling the looper on each pass; the click
        // starts its activity only after background work, and the loop stops at the first started
        // activity.
        for (int i = 0; i < 200 && started == null; i++) {
            Thread.sleep(10);
            idle();
            started = shadowOf(help).getNextStartedActivityForResult();
        }
        assertNotNull(started);
        assertEquals(LicenseActivity.class.getName(), started.intent.getComponent().getClassName());
        // The licence screen is expected with request code 3323.
        assertEquals(3323, started.requestCode);

        // RESULT_OK with no data is expected to leave Help showing Unlicensed and Main.isLicense
        // at -1.
        shadowOf(help).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(help.getString(R.string.Unlicensed), text(help.getWindow().getDecorView(), R.id.help_licence));
        assertEquals(-1, Main.isLicense);
    }

    @Test
    public void releasingTheLicenceShowsTheServerAnswerAndDeletesTheFile() throws Exception {
        File lic = new File(RuntimeEnvironment.getApplication().getDir("licfolder", Context.MODE_PRIVATE), "licence.lic");
        // Any content will do; the test only checks that the release deletes the file.
        Files.write(lic.toPath(), new byte[] {1});
        Help help = open(0);
        help.findViewById(R.id.button_license).performClick();
        // The toast shows the server's refusal text, and afterwards Main.isLicense is -2.
        assertEquals(LicenseServer.NOT_REGISTERED, toast());
        assertFalse(lic.exists());
        assertEquals(help.getString(R.string.Unlicensed), text(help.getWindow().getDecorView(), R.id.help_licence));
        assertEquals(-2, Main.isLicense);
    }

    @Test
    public void privacyNoticeOpens() {
        Help help = open(-1);
        help.findViewById(R.id.button_dataprotection).performClick();
        WebView page = dialog(help).findViewById(R.id.webview_eula);
        // The privacy notice is expected to load from the app's assets into the dialog's WebView.
        assertEquals("file:///android_asset/datenschutz/privacynotice.html", shadowOf(page).getLastLoadedUrl());
    }
}
