/*
 * Record of one failed upload: the local file, its archive name and whether it is a PDF or XFDF.
 * It also holds a confirmed flag that is changed once the user has answered.
 */
package de.melrobex.signosign.OneDrive;

/**
 * A file that could not be written to the shared OneDrive folder, kept until the user has decided
 * to upload it to the root of his own drive instead.
 */
public class OneDriveUploadError {

    public enum FileType {
        PDF,
        XFDF
    }

    private final String fileWithPath;
    private final String archivname;
    private final FileType fileType;
    /**
     * This is the only mutable field. It stays false until setConfirmed is called, while the other
     * three are fixed at construction.
     */
    private boolean confirmed = false;

    public OneDriveUploadError(String fileWithPath, String archivname, FileType fileType) {
        this.fileWithPath = fileWithPath;
        this.archivname = archivname;
        this.fileType = fileType;
    }

    public String getFileWithPath() {
        return fileWithPath;
    }

    public String getArchivname() {
        return archivname;
    }

    public FileType getFileType() {
        return fileType;
    }

    public boolean getConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }
}
