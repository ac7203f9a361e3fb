/*
 * Keeps a stack of folder ids and names as the browsing position, and turns every move (start,
 * tap, Back) into a listFolder call. listFolder chooses the Graph request from the top id and the
 * driveID field. The Listing callback hands the page back to show on the UI thread, which rebuilds
 * entries and the adapter in the same order, so a list position maps straight to a DriveItem. The
 * marker id "sharedWithMe" stands for the shared list, and entering an item from it switches
 * driveID and restarts the stack at that drive.
 */
package de.melrobex.signosign.OneDrive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.IBaseCollectionPage;
import com.microsoft.graph.models.extensions.DriveItem;
import com.microsoft.graph.models.extensions.Folder;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.requests.extensions.IDriveItemCollectionPage;
import com.microsoft.graph.requests.extensions.IDriveSharedWithMeCollectionPage;

import java.util.ArrayList;
import java.util.List;

import de.melrobex.signosign.Main;
import de.melrobex.signosign.R;

/**
 * OneDrive browser (request 1348 of Main). Lists through Main.graphServiceClient the folders and
 * files of the signed-in user's drive and, under "Shared with me", the items shared with the user,
 * which lead into the other user's drive. A tap opens a folder, Back goes up one level and at the
 * top cancels. A tapped file ends the activity with RESULT_OK and the extras "itemID" and "name" of
 * the file, "driveID" (null in the user's own drive) and "folderIDs"/"folderNames", the folders
 * that led to it: in the own drive "root" and the ids below it, in a shared drive the drive id,
 * the shared folder's id and the ids below it; the first name is always "".
 * The extra "itemID" names the folder to start in, "" for the root of the own drive.
 */
public class OneDriveActivity extends Activity {
    /**
     * Marker pushed on the folder stack for the shared list. show gives its synthetic entry this
     * id, so tapping that entry takes the folder branch of onEntryClick.
     */
    private static final String SHARED_WITH_ME = "sharedWithMe";

    /**
     * Parallel stacks: index i of folderIDs and index i of folderNames describe the same level,
     * and the top is the folder on screen. After onCreate they always hold at least one element,
     * which onBackPressed and listFolder rely on.
     */
    private final ArrayList<String> folderIDs = new ArrayList<String>();
    private final ArrayList<String> folderNames = new ArrayList<String>();
    /**
     * Null while browsing the own drive. It holds the other drive's id once a shared item is
     * entered, and Back from that shared folder's first level resets it.
     */
    private String driveID = null;
    /**
     * Kept in the same order as the adapter rows, so the click position indexes into it directly.
     */
    private final List<DriveItem> entries = new ArrayList<DriveItem>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onedrive_browser);
        pathView = (TextView) findViewById(R.id.onedrive_path);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.onedrive_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClick(entries.get(position));
            }
        });
        String start = getIntent().getStringExtra("itemID");
        // A null or empty start id falls back to "root", the Graph alias for the top of the drive.
        folderIDs.add(start == null || start.length() == 0 ? "root" : start);
        // The start level has an empty name, so listFolder adds no path segment for it.
        folderNames.add("");
        listFolder();
    }

    private static boolean isFolder(DriveItem item) {
        // Items in the shared list carry their folder facet in remoteItem, not on the item itself.
        return item.folder != null || (item.remoteItem != null && item.remoteItem.folder != null);
    }

    private void onEntryClick(DriveItem item) {
        String id = item.id;
        // An item shared with the user lives in another drive: its path starts at that drive.
        if (SHARED_WITH_ME.equals(folderIDs.get(folderIDs.size() - 1)) && item.remoteItem != null) {
            id = item.remoteItem.id;
            driveID = item.remoteItem.parentReference.driveId;
            folderIDs.clear();
            folderNames.clear();
            folderIDs.add(driveID);
            folderNames.add("");
        }
        // A file returns the stack as it stands, so the file itself is never pushed.
        if (isFolder(item)) {
            folderIDs.add(id);
            folderNames.add(item.name);
            listFolder();
        } else {
            Intent result = new Intent();
            result.putExtra("itemID", id);
            result.putExtra("name", item.name);
            result.putExtra("driveID", driveID);
            result.putStringArrayListExtra("folderIDs", folderIDs);
            result.putStringArrayListExtra("folderNames", folderNames);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // At the start level, Back leaves the activity without setting a result.
        if (folderIDs.size() == 1) {
            super.onBackPressed();
            return;
        }
        // Size 2 with a driveID means the first level of a shared folder: [driveID, folderID].
        // Popping it would leave the bare drive id on top, so the stack is rebuilt as [root,
        // sharedWithMe] instead.
        if (driveID != null && folderIDs.size() == 2) {
            // back from a shared folder to the list of shared items
            driveID = null;
            folderIDs.clear();
            folderNames.clear();
            folderIDs.add("root");
            folderNames.add("");
            folderIDs.add(SHARED_WITH_ME);
            folderNames.add(getString(R.string.onedrive_sharedWithMe));
        } else {
            folderIDs.remove(folderIDs.size() - 1);
            folderNames.remove(folderNames.size() - 1);
        }
        listFolder();
    }

    private void listFolder() {
        // Joins the non-empty names after the OneDrive label. Example: ["", "Docs", "Old"] gives
        // label/Docs/Old.
        String path = getString(R.string.oneDrive);
        for (String name : folderNames) {
            path = name.length() > 0 ? path + "/" + name : path;
        }
        pathView.setText(path);
        IGraphServiceClient client = Main.graphServiceClient;
        String id = folderIDs.get(folderIDs.size() - 1);
        if (SHARED_WITH_ME.equals(id)) {
            // There are three requests: the shared list, a folder in another drive addressed
            // through drives(driveID), or a folder of the own drive.
            client.me().drive().sharedWithMe().buildRequest().get(new Listing<IDriveSharedWithMeCollectionPage>());
        } else if (driveID != null) {
            client.me().drives(driveID).items(id).children().buildRequest().get(new Listing<IDriveItemCollectionPage>());
        } else {
            client.me().drive().items(id).children().buildRequest().get(new Listing<IDriveItemCollectionPage>());
        }
    }

    /**
     * Shows a folder's entries; the root of the own drive starts with "Shared with me".
     */
    private void show(List<DriveItem> items) {
        entries.clear();
        // Only the start level of the own drive (stack size 1) gets the synthetic entry. It is
        // built locally with an empty Folder facet, so isFolder treats it as a folder.
        if (driveID == null && folderIDs.size() == 1) {
            DriveItem shared = new DriveItem();
            shared.id = SHARED_WITH_ME;
            shared.name = getString(R.string.onedrive_sharedWithMe);
            shared.folder = new Folder();
            entries.add(shared);
        }
        entries.addAll(items);
        adapter.clear();
        for (DriveItem item : entries) {
            // A trailing slash marks folders in the list.
            adapter.add(isFolder(item) ? item.name + "/" : item.name);
        }
    }

    /**
     * Graph answers on its own threads; the list is filled on the UI thread.
     */
    private class Listing<T extends IBaseCollectionPage<DriveItem, ?>> implements ICallback<T> {
        @Override
        public void success(final T page) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    show(page.getCurrentPage());
                }
            });
        }

        @Override
        public void failure(final ClientException ex) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // show is not called here, so entries and the adapter keep what they held
                    // before. The Graph message is appended straight after the localized prefix.
                    Toast.makeText(OneDriveActivity.this, getString(R.string.onedrive_listError) + ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
