/*
 * Shows a simple file browser as a list and returns the PDF the user picks. onCreate opens the
 * folder stored under "incomingfolder" in the app's preferences. If that key is missing, it opens
 * external storage, or the system root when external storage cannot be read. showFolder fills
 * mFiles and the shown names in the same order, so a clicked position indexes mFiles directly.
 * Clicking a folder, including the "../" row, lists that folder instead. Clicking a file ends the
 * activity with RESULT_OK.
 */
package de.melrobex.signosign.helperclasses;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.melrobex.signosign.fileselector.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user browse the folders, starting at the incoming folder, and pick a PDF file. The
 * chosen file is returned to the caller as the result's data, a file URI.
 */
public class FileOpenDlg extends ListActivity {
    /**
     * The extension list handed to FileUtils.accept for every entry of a listed folder.
     */
    private static final String[] PDF_FILTER = {".pdf"};
    /**
     * Kept parallel to the adapter's names: index i of both is the same entry. Every showFolder
     * call clears and rebuilds it.
     */
    private final ArrayList<File> mFiles = new ArrayList<File>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File SDCardRoot = Environment.getExternalStorageDirectory();
        if (!SDCardRoot.canRead()) {
            SDCardRoot = Environment.getRootDirectory();
        }
        // The preference file is named after the package plus "_preferences". A missing key falls
        // back to the root path chosen above.
        showFolder(new File(getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE)
                .getString("incomingfolder", SDCardRoot.getPath())));
    }

    /**
     * Lists "../" (unless at the root), then the subfolders and PDF files of folder by name.
     */
    private void showFolder(File folder) {
        mFiles.clear();
        ArrayList<String> names = new ArrayList<String>();
        // The root has no parent, so it gets no "../" row; elsewhere position 0 is always the
        // parent folder.
        if (folder.getParentFile() != null) {
            mFiles.add(folder.getParentFile());
            names.add("../");
        }
        // listFiles gives null for an unreadable folder or a non-folder. The list then shows at
        // most the "../" row.
        File[] files = folder.listFiles();
        if (files != null) {
            // Files compare by path, so entries of one folder appear in name order, folders and
            // PDFs mixed.
            Arrays.sort(files);
            for (File file : files) {
                if (!file.isHidden() && FileUtils.accept(file, PDF_FILTER)) {
                    mFiles.add(file);
                    names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
                }
            }
        }
        setTitle(folder.getPath());
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position maps straight into mFiles, as both lists were filled together in
        // showFolder.
        File selected = mFiles.get(position);
        if (selected.isDirectory()) {
            showFolder(selected);
        } else {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(selected)));
            finish();
        }
    }
}
