/*
 * Lists the direct, non-hidden subfolders of a path, as a set in File's natural path order.
 */
package de.melrobex.signosign.helperclasses;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * Finds the folders directly below a folder.
 */
public class FolderUtil {

    /**
     * Returns the visible subfolders of path, sorted by path; an unreadable folder gives an empty
     * set.
     */
    public TreeSet<File> findAllFoldes(String path) {
        TreeSet<File> folders = new TreeSet<File>();
        // listFiles returns null when the path is missing, not a folder or unreadable, which the
        // check below turns into an empty set.
        File[] found = new File(path).listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory() && !f.isHidden();
            }
        });
        if (found != null) {
            folders.addAll(Arrays.asList(found));
        }
        return folders;
    }
}
