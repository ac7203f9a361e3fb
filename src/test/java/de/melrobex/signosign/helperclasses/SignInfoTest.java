/*
 * Starts the signature-info activity with a PNG of the signature, a rotation and a
 * semicolon-separated information string. It checks the fields shown, the rotation handed to
 * MyImageView and the intents started by the position and contact buttons. Each view takes one
 * position of the split string, so the order of the parts matters.
 */
package de.melrobex.signosign.helperclasses;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import de.melrobex.signosign.R;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** I1–I3: the details of a signature, its position on a map and the vendor's contact page. */
@RunWith(RobolectricTestRunner.class)
public class SignInfoTest {

    @Test
    public void showsTheSignatureAndOpensMapAndContact() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40×20 ARGB bitmap compressed to PNG is enough to serve as the signature image.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The positions read here are 0 field name, 3 "lat/lon", 6 device maker, 7 device ID, 10
        // contact URL, 11 certificate subject and 12 maker. The other positions are not checked.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignInfo.class)
                .putExtra("SignImage", png.toByteArray())
                .putExtra("rotation", 90)
                .putExtra("SignInformation", "Signature1;valid;2024-05-02 10:15;48.137/11.575;Pixel 8;-;Google;"
                        + "ID-42;-;1.1.87;https://vendor.example/contact;CN=Jane Doe,O=ACME GmbH,C=DE;Vendor");
        SignInfo info = Robolectric.buildActivity(SignInfo.class, intent).setup().get();

        assertEquals("Signature1", text(info, R.id.set_fieldname));
        assertEquals("Google", text(info, R.id.set_deviceMaker));
        assertEquals("ID-42", text(info, R.id.set_deviceid));
        assertEquals("Vendor", text(info, R.id.set_maker));
        // The subject's CN, O and C parts are expected as labelled lines in that order, with
        // commas dropped.
        assertEquals("Name: Jane Doe\nOrganisation: ACME GmbH\nCountry: DE", text(info, R.id.set_certificate));
        // Rotation is a static field of MyImageView, so it holds what this activity set last.
        assertEquals(90, MyImageView.Rotation);

        info.findViewById(R.id.set_position).performClick();
        Intent map = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Worked value: position 3, "48.137/11.575", becomes a geo URI with a comma in place of
        // the slash and zoom 16.
        assertEquals("geo:48.137,11.575?z=16", map.getDataString());

        info.findViewById(R.id.set_contact).performClick();
        // The contact button opens the URL given at position 10 as it stands.
        assertEquals("https://vendor.example/contact", shadowOf(info).getNextStartedActivity().getDataString());
    }

    private static String text(SignInfo info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }
}
