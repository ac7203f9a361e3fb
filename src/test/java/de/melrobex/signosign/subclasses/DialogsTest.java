/*
 * Shows DialogInfo, DataProtection and Eula as fragments on a bare Activity. It checks their
 * message or the asset page their WebView loads, the buttons they show, and the answer each passes
 * to its communicator. Every communicator is answers::add, so answers.get(0) is the first answer
 * given in that test.
 */
package de.melrobex.signosign.subclasses;

import static de.melrobex.signosign.ScreenTestUtil.dialog;
import static de.melrobex.signosign.ScreenTestUtil.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import de.melrobex.signosign.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The shared dialogs that no settings test reaches: info, licence terms and privacy notice. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * JUnit makes a new test instance for each test, so every test gets its own host activity and
     * an empty answers list.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Object> answers = new ArrayList<Object>();

    @Test
    public void infoDialogShowsItsTextAndReportsOk() {
        DialogInfo info = new DialogInfo();
        info.setTitle("Mail");
        info.setMessage("The mail could not be sent.");
        info.setCommunicator(answers::add);
        info.show(host.getFragmentManager(), "myDialog");
        View view = dialog(host);
        assertEquals("The mail could not be sent.", text(view, R.id.tvMessage));
        // The ok button reads "OK" without a label being set here, whereas DataProtection and Eula
        // get theirs from setPositiveButton.
        assertEquals("OK", text(view, R.id.ok));
        view.findViewById(R.id.ok).performClick();
        assertEquals(DialogInfo.MessageReturn.OK, answers.get(0));
        // After OK, dialog(host) gives null, so the dialog must have been dismissed.
        assertNull(dialog(host));
    }

    @Test
    public void privacyNoticeIsTheEnglishPageWithOnlyAnOkButton() throws Exception {
        DataProtection notice = new DataProtection();
        notice.setPositiveButton("OK");
        notice.setCommunicator(answers::add);
        notice.show(host.getFragmentManager(), "myDialog");
        View view = dialog(host);
        String url = shadowOf((WebView) view.findViewById(R.id.webview_eula)).getLastLoadedUrl();
        assertEquals("file:///android_asset/datenschutz/privacynotice.html", url);
        // The WebView shadow only records the URL, so the asset is opened to prove the page really
        // exists.
        host.getAssets().open("datenschutz/privacynotice.html").close();
        // With no negative button set, the no button is GONE, leaving only yes.
        assertEquals(View.GONE, view.findViewById(R.id.no).getVisibility());
        view.findViewById(R.id.yes).performClick();
        assertEquals(DataProtection.MessageReturn.YES, answers.get(0));
    }

    @Test
    @Config(qualifiers = "de")
    public void licenceTermsAreTheGermanPageInGerman() throws Exception {
        Eula eula = new Eula();
        eula.setPositiveButton("Ja");
        eula.setNegativeButton("Nein");
        eula.setCommunicator(answers::add);
        eula.show(host.getFragmentManager(), "myDialog");
        View view = dialog(host);
        String url = shadowOf((WebView) view.findViewById(R.id.webview_eula)).getLastLoadedUrl();
        assertEquals("file:///android_asset/eula-de/eula.html", url);
        host.getAssets().open("eula-de/eula.html").close();
        // Pressing no reports Eula.MessageReturn.NO.
        view.findViewById(R.id.no).performClick();
        assertEquals(Eula.MessageReturn.NO, answers.get(0));
    }
}
