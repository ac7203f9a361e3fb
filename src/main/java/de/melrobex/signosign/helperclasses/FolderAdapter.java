/*
 * Adapts a list of folders to list rows, showing each folder by the last element of its path and
 * reusing rows that the list view hands back.
 */
package de.melrobex.signosign.helperclasses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the folders of FolderSelectDlg, one row with the folder's name each; the row id is the
 * position, which FolderSelectDlg uses as the index into its folder list.
 */
public class FolderAdapter extends ArrayAdapter<File> {

    private final LayoutInflater inflater;

    public FolderAdapter(Context context, int resource, LayoutInflater inflater, ArrayList<File> folders) {
        // A null list (the folder could not be read) shows an empty list.
        super(context, resource, folders != null ? folders : new ArrayList<File>());
        this.inflater = inflater;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows always come from simple_list_item_1, whose text view has the id text1; a reused row
        // keeps its view and only gets new text.
        View row = convertView != null
                ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).getName());
        return row;
    }
}
