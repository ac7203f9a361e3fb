/*
 * Drives the file-open activity under Robolectric. It writes the incoming folder into the default
 * preferences, builds the activity and opens a subfolder by clicking a list row. It then checks
 * that clicking the PDF ends the activity with RESULT_OK and the file's Uri as result data. rows()
 * reads every adapter item as a string, so each whole listing is compared at once.
 */
package de.melrobex.signosign.helperclasses;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileOpenDlgTest {
    /**
     * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so the listing
     * holds only the files made here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** M4: from the incoming folder into a subfolder, where the tapped PDF becomes the result. */
    @Test
    public void returnsThePickedPdfAsResultData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File incoming = tmp.newFolder("incoming");
        File contracts = new File(incoming, "contracts");
        contracts.mkdir();
        File pdf = new File(contracts, "offer.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
        // notes.txt lies in the incoming folder, yet the first listing below expects only "../"
        // and contracts/, so a non-PDF file must not be listed.
        new File(incoming, "notes.txt").createNewFile();
        // "incomingfolder" in the package's default preferences is the start folder the dialog is
        // expected to open. It is committed before the activity is built.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("incomingfolder", incoming.getPath()).commit();

        FileOpenDlg dlg = Robolectric.buildActivity(FileOpenDlg.class, new Intent(app, FileOpenDlg.class)).setup().get();
        assertEquals(Arrays.asList("../", "contracts/"), rows(dlg));
        // Row 1 is the first entry after "../", here contracts/.
        dlg.getListView().performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("../", "offer.pdf"), rows(dlg));
        // The same row now holds offer.pdf. Clicking a file, unlike a folder, is expected to end
        // the dialog.
        dlg.getListView().performItemClick(null, 1, 1);

        assertEquals(Activity.RESULT_OK, shadowOf(dlg).getResultCode());
        assertEquals(Uri.fromFile(pdf), shadowOf(dlg).getResultIntent().getData());
    }

    /**
     * Items are compared through toString(), so folders carry their trailing slash in the expected
     * lists.
     */
    private static List<String> rows(FileOpenDlg dlg) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < dlg.getListAdapter().getCount(); i++)
            rows.add(dlg.getListAdapter().getItem(i).toString());
        return rows;
    }
}
