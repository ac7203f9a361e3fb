/*
 * Opens the folder chooser on a base folder under external storage, which is set as
 * "outgoingfolder" in the default preferences. The test steps into a subfolder, creates a folder
 * there through the name prompt and climbs back with the button and the context menu. It then
 * selects and checks that the base path comes back. The same "outgoingfolder" string is the
 * preference key, the FolderSelectType extra and the suffix of the result extra's name.
 */
package de.melrobex.signosign.helperclasses;

import static de.melrobex.signosign.ScreenTestUtil.enter;
import static de.melrobex.signosign.ScreenTestUtil.idle;
import static de.melrobex.signosign.ScreenTestUtil.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import de.melrobex.signosign.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The folder chooser as Einstellungen starts it: browse, create a folder, go up (button and context menu), select. */
@RunWith(RobolectricTestRunner.class)
public class FolderSelectDlgTest {

    @Test
    public void browsesCreatesAndSelectsAFolder() {
        File base = new File(Environment.getExternalStorageDirectory(), "archive");
        // The base holds exactly these two folders. Row 1 must open invoices, so the listing is
        // expected to show contracts and then invoices, with no up row counted.
        new File(base, "contracts").mkdirs();
        new File(base, "invoices").mkdirs();
        RuntimeEnvironment.getApplication().getSharedPreferences("de.melrobex.signosign_preferences",
                Context.MODE_PRIVATE).edit().putString("outgoingfolder", base.getPath()).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolderSelectDlg.class)
                .putExtra("FolderSelectType", "outgoingfolder");
        FolderSelectDlg dlg = Robolectric.buildActivity(FolderSelectDlg.class, intent).setup().get();

        ListView list = dlg.getListView();
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        idle();
        File invoices = new File(base, "invoices");
        // The folder label reads the "folder" string, one space and the full path of the folder
        // now open.
        assertEquals(dlg.getString(R.string.folder) + " " + invoices.getPath(), text(dlg.getWindow().getDecorView(), R.id.fileselectorfolder));

        dlg.findViewById(R.id.folder_create).performClick();
        enter(dlg, "2024");
        // The new folder must exist on disk inside invoices, the folder open when folder_create
        // was pressed.
        assertTrue(new File(invoices, "2024").isDirectory());
        // Two steps up follow, one by button and one by the list's context menu. The result check
        // below expects them to end at base.
        dlg.findViewById(R.id.folder_return).performClick();
        // the list's context menu goes up as the button does
        dlg.onContextItemSelected(new RoboMenuItem(R.id.folder_return));
        dlg.findViewById(R.id.folder_select).performClick();

        // Selecting finishes the activity, and the chosen path is returned in an extra whose name
        // ends in the select type.
        assertTrue(dlg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dlg).getResultCode());
        assertEquals(base.getPath(),
                shadowOf(dlg).getResultIntent().getStringExtra("signoSign.FolderSelect.outgoingfolder"));
    }
}
