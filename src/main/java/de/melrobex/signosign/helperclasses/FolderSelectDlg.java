/*
 * Lets the user browse directories, starting from a path saved in the preferences, and hands the
 * chosen path back to the calling activity as a result extra. The browsed path lives in
 * currentFolder. Each navigation (tapping a row, going up, creating a folder) rewrites it, reloads
 * mFolders through getFolders, sets a new FolderAdapter and calls setButtons to update the return
 * button and the path label. The buttons and the context menu share the same ids, so both reach
 * selectFolder, FolderUp and CreateFolder the same way.
 */
package de.melrobex.signosign.helperclasses;

import android.app.FragmentManager;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.melrobex.signosign.R;
import de.melrobex.signosign.subclasses.DialogInput;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;

public class FolderSelectDlg extends ListActivity {
    private ArrayList<File> mFolders = null;
    private FolderAdapter mAdapter;
    /**
     * Read from the starting intent; it picks which preference seeds the start folder and becomes
     * the suffix of the result extra's name.
     */
    private String FolderSelectType = "";
    int selectedPosition = -1; // ContextMenu

    /**
     * Absolute path being browsed. "/" counts as the root: it disables the return button and is
     * replaced by the storage root when selected.
     */
    String currentFolder = "/";

    /**
     * Asks for a name of 1 to 150 characters. On OK the folder is made inside currentFolder and
     * the list moves into it.
     */
    private void CreateFolder() {
        FragmentManager fm = getFragmentManager();
        DialogInput dialogInput = new DialogInput();
        dialogInput.setTitle(getApplicationContext().getString(R.string.newfoldername));
        dialogInput.setNegativeButton(getApplicationContext().getString(R.string.cancel));
        dialogInput.setPositiveButton(getApplicationContext().getString(R.string.btn_ok));
        dialogInput.setInputTypePassword(false);
        dialogInput.setRegularExpression("^.{1,150}$");
        dialogInput.setRegularExpressionMessage(getApplicationContext().getString(R.string.noEmptyFolderString));
        dialogInput.setCommunicator(new DialogInput.Communicator() {
            @Override
            public void onDialogMessage(DialogInput.MessageReturn mr, String content) {
                if (mr == DialogInput.MessageReturn.YES) {
                    // currentFolder is switched to the new path before the directory is made, so
                    // the refreshed list shows the inside of the new folder.
                    currentFolder += ("/" + content);
                    File f = new File(currentFolder);
                    f.mkdir();

                    // New Folder has been created, so update view
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    mFolders = getFolders(currentFolder);
                    mAdapter = new FolderAdapter(FolderSelectDlg.this, R.layout.folder_select, inflater,
                            mFolders);
                    setListAdapter(mAdapter);
                    setButtons();
                }
            }
        });
        dialogInput.show(fm, "myDialog");
    }

    /**
     * Cuts the path at its last "/". For example, "/storage/emulated" becomes "/storage", and
     * "/storage" becomes "", which is then turned back into "/".
     */
    private void FolderUp() {
        // Switch to parent folder
        int idx = currentFolder.lastIndexOf("/");
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        currentFolder = currentFolder.substring(0, idx);
        if (currentFolder.length() == 0)
            currentFolder = "/";

        // Refresh view
        mFolders = getFolders(currentFolder);
        mAdapter = new FolderAdapter(this, R.layout.folder_select, inflater, mFolders);
        setListAdapter(mAdapter);
        setButtons();
    }

    /**
     * Copies the directories found by FolderUtil into a list in the TreeSet's sorted order. Any
     * exception gives null, which is passed on to the adapter as is.
     */
    private ArrayList<File> getFolders(String CurrentFolder) {
        try {
            FolderUtil fu = new FolderUtil();
            TreeSet<File> folders = fu.findAllFoldes(CurrentFolder);

            ArrayList<File> arrList = new ArrayList<File>();
            arrList.addAll(folders);

            return arrList;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * The result extra is named "signoSign.FolderSelect." plus FolderSelectType. At "/" the
     * external storage directory is returned instead, or the system root directory if external
     * storage can't be read. The activity then finishes with RESULT_OK.
     */
    private void selectFolder() {
        File SDCardRoot = Environment.getExternalStorageDirectory();

        if (!SDCardRoot.canRead()) {
            SDCardRoot = Environment.getRootDirectory();
        }

        Intent i = new Intent();
        String strSelectedPath = currentFolder;
        if (strSelectedPath.equals("/"))
            strSelectedPath = SDCardRoot.getPath();
        i.putExtra("signoSign.FolderSelect." + FolderSelectType, strSelectedPath);
        setResult(RESULT_OK, i);
        this.finish();
    }

    /**
     * Looks views up by id, so it only works after setContentView. At "/" the return button is
     * disabled and darkened with a gray MULTIPLY filter; elsewhere it is enabled and the filter is
     * cleared.
     */
    private void setButtons() {
        // Return button
        if (currentFolder.equals("/")) {
            Button ReturnButton = (Button) findViewById(R.id.folder_return);
            ReturnButton.setClickable(false);
            ReturnButton.setEnabled(false);
            ReturnButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        } else {
            Button ReturnButton = (Button) findViewById(R.id.folder_return);
            ReturnButton.setClickable(true);
            ReturnButton.setEnabled(true);
            ReturnButton.getBackground().setColorFilter(null);
        }

        TextView tv = (TextView) findViewById(R.id.fileselectorfolder);
        tv.setText(getString(R.string.folder) + " " + currentFolder);
    }

    @Override
    public void onCreate(Bundle savedINstanceState) {
        super.onCreate(savedINstanceState);

        Intent intent = getIntent();
        // Without this extra, or with a type other than the three below, browsing starts at "/"
        // and FolderSelectType stays "" or keeps the unknown value.
        if (intent.hasExtra("FolderSelectType")) {
            FolderSelectType = intent.getStringExtra("FolderSelectType");
            File SDCardRoot = Environment.getExternalStorageDirectory();

            if (!SDCardRoot.canRead()) {
                SDCardRoot = Environment.getRootDirectory();
            }

            // Reads the package's default-named preferences file; a missing key falls back to the
            // storage root chosen above.
            SharedPreferences pref = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
            if (FolderSelectType.compareTo("incomingfolder") == 0)
                currentFolder = pref.getString("incomingfolder", SDCardRoot.getPath());

            else if (FolderSelectType.compareTo("outgoingfolder") == 0)
                currentFolder = pref.getString("outgoingfolder", SDCardRoot.getPath());

            else if (FolderSelectType.compareTo("logfolder") == 0)
                currentFolder = pref.getString("logfolder", SDCardRoot.getPath());
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFolders = getFolders(currentFolder);
        mAdapter = new FolderAdapter(this, R.layout.folder_select, inflater, mFolders);
        setListAdapter(mAdapter);
        setContentView(R.layout.folder_select);

        // A long press on a row opens the folderselect_context menu handled below.
        registerForContextMenu(getListView());

        setButtons();
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
    }

    /**
     * Dispatches button clicks by view id; ids other than the three listed are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.folder_select:
                selectFolder();
                break;

            case R.id.folder_return:
                FolderUp();
                break;

            case R.id.folder_create:
                CreateFolder();
                break;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (mFolders.size() > 0) {
            if (id >= 0 && id <= mFolders.size()) {

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // The row id is used as the index into mFolders; tapping a folder makes it the
                // current folder and lists its subfolders.
                File selected = mFolders.get((int) id);
                currentFolder = selected.getAbsolutePath();
                mFolders = getFolders(currentFolder);
                mAdapter = new FolderAdapter(this, R.layout.folder_select, inflater, mFolders);
                setListAdapter(mAdapter);

                setButtons();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Remembers the long-pressed row in selectedPosition. Menu items are addressed by
        // position: the item at index 1 (go up) is disabled at "/", and the item at index 2
        // (select) is always hidden.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        selectedPosition = info.position;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.folderselect_context, menu);

        // Handle "FolderUp"
        if (currentFolder.equals("/")) {
            MenuItem mi = menu.getItem(1);
            mi.setEnabled(false);
        }

        // Handle "Select Folder"
        MenuItem mi = menu.getItem(2);
        mi.setVisible(false);

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The menu item ids match the button ids, so the same three actions are reused; the return
        // value still comes from super.
        switch (item.getItemId()) {

            case R.id.folder_select:
                selectFolder();
                break;

            case R.id.folder_return:
                FolderUp();
                break;

            case R.id.folder_create:
                CreateFolder();
                break;

        }

        return super.onContextItemSelected(item);
    }

}
