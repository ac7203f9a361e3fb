package de.melrobex.signosign;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.drawable.PictureDrawable;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dropbox.core.android.Auth;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.listeners.DocumentListener;
import de.melrobex.signosign.OneDrive.OneDriveUploadError;
import de.melrobex.signosign.helperclasses.FileOpenDlg;
import de.melrobex.signosign.helperclasses.MyNotesView;
import de.melrobex.signosign.helperclasses.MyToast;
import de.melrobex.signosign.subclasses.Dialog;
import de.melrobex.signosign.subclasses.DialogListViewActivity;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class Main extends Activity implements DocumentListener {

    //GraphHelper-Instanz
    public static IGraphServiceClient graphServiceClient = null;
    private ISingleAccountPublicClientApplication mSingleAccountApp;
    private static final String[] SCOPES = {"Files.ReadWrite.All"};

    static File currentFile = null;

    private MyNotesView m_PDFViewer;

    String companyName = "Example Company";
    String pendingText = "";

    String imagePath = "";

    String codeS = "7B67B";
    boolean archivingInProgress = false;
    float lastZoom = 1.0f;


    private int ArchivTyp = 1;

    private ArrayList<OneDriveUploadError> oneDriveUploadError = new ArrayList<OneDriveUploadError>();

    private ArrayList<String> oneDriveFolders;
    private ArrayList<String> oneDriveFoldersNames;

    private int ONEDRIVEMYFILES = 1;
    private int oneDriveRootType = ONEDRIVEMYFILES;



    private String lastOneDriveFileID = "";


    private ProgressDialog oneDriveProgressDialog;

    boolean oneDriveStateFlag = false;


    private void loadAccount() {
        if (mSingleAccountApp == null) {
            return;
        }


        // A sign-in is started whenever the account lookup succeeds, even if an account is already
        // active.
        mSingleAccountApp.getCurrentAccountAsync(new ISingleAccountPublicClientApplication.CurrentAccountCallback() {
            @Override
            public void onAccountLoaded(@Nullable IAccount activeAccount) {
                mSingleAccountApp.signIn(Main.this, null, SCOPES, getAuthInteractiveCallback());
            }

            @Override
            public void onAccountChanged(@Nullable IAccount priorAccount, @Nullable IAccount currentAccount) {

            }

            @Override
            public void onError(@NonNull MsalException exception) {
                Log.e("OneDrive", exception.getMessage());
            }
        });
    }

    /**
     * Sets point to the average of the first two pointers. The event must contain at least two
     * pointers.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }


    /**
     * Runs on the UI thread because it is reached from upload callbacks. The list is expected to
     * be non-empty. Two entries mean that both the PDF and the XFDF failed. Once the user has
     * confirmed, later errors go straight to the root upload without asking again.
     */
    private void onOneDriveShareUploadError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!oneDriveUploadError.get(0).getConfirmed()) {

                    String errorMSg = "";
                    if (oneDriveUploadError.size() == 2) {
                        //Error PDF und XFDF
                        errorMSg = getString(R.string.onedriveAccessdeniedPDFXFDF);
                    } else if (oneDriveUploadError.get(0).getFileType() == OneDriveUploadError.FileType.PDF) {
                        //Error nur PDF
                        errorMSg = getString(R.string.onedriveAccessdeniedPDF);
                    } else {
                        //Error nur XFDF-File
                        errorMSg = getString(R.string.onedriveAccessdeniedXFDF);
                    }
                    hideArchivProgressDialog();
                    FragmentManager manager = getFragmentManager();
                    Dialog dlg = new Dialog();
                    dlg.setTitle(getString(R.string.onedriveAccessdeniedTitle));
                    dlg.setMessage(errorMSg);
                    dlg.setNegativeButton(getString(R.string.cancel));
                    dlg.setPositiveButton(getString(R.string.save));
                    dlg.setCommunicator(new
                                                Dialog.Communicator() {
                                                    @Override
                                                    public void onDialogMessage(Dialog.MessageReturn returnMSG) {
                                                        if (returnMSG == Dialog.MessageReturn.YES) {
                                                            setOneDriveUploadErrorConfirmed();
                                                            uploadErrorFileToRoot();
                                                        }
                                                    }
                                                }
                    );
                    dlg.show(manager, "myDialog");
                } else {
                    uploadErrorFileToRoot();
                }
            }
        });

    }

    /**
     * When any upload error is queued, the error flow takes over. Otherwise the temp file is
     * removed and, depending on the preference, the activity either finishes or resets the
     * OneDrive browsing state and reopens the selector.
     */
    private void onSuccessArchived(){
        hideArchivProgressDialog();
        if (oneDriveUploadError != null && oneDriveUploadError.size() > 0) {
            onOneDriveShareUploadError();
        } else {
            delteTempFile();
            archivingInProgress = false;

            SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
            boolean doOpenFileselectAfterArchiv = prefs.getBoolean("doOpenFileselectAfterArchiv", false);
            if (!doOpenFileselectAfterArchiv) {
                finish();
            } else {
                // Clears the folder path and root type so that the next OneDrive browse starts at
                // the user's own files.
                oneDriveFolders = null;
                oneDriveFoldersNames = null;
                oneDriveStateFlag = false;
                oneDriveRootType = ONEDRIVEMYFILES;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openDocument();
                    }
                });
            }

        }
    }



    /**
     * Preference "capture_picture" holds 1, 2 or 3. 3 asks the user each time, and list position
     * 0/1 maps to source 1/2, matching the stored values.
     */
    private void openCaptureSelector(final int requestCode, final int flags) {
        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        final int cls = Integer.parseInt(prefs.getString("capture_picture", "1"));
        if (cls == 3) //dialog
        {
            FragmentManager manager = getFragmentManager();
            DialogListViewActivity dlg = new DialogListViewActivity();
            dlg.setTitle(getString(R.string.captureSelectorTitle));

            String[] options = {getString(R.string.capture_cam), getString(R.string.capture_gallery)};


            ArrayList<String> list = new ArrayList<String>();
            list = new ArrayList<String>(Arrays.asList(options));
            dlg.setList(list);
            try {
                dlg.setCommunicator(new DialogListViewActivity.Communicator() {
                    @Override
                    public void onDialogMessage(int which) {
                        if (m_PDFViewer.isSearchVisible()) m_PDFViewer.showHideSearch();
                        startCaptureImage(requestCode, flags, which + 1);
                    }
                });
            } catch (Exception ex) {
                Log.d(getString(R.string.ApplicationTag), ex.getMessage());
            }
            dlg.show(manager, "myDialog");
        } else {
            if (checkAndRequestRequiredPermissions(true)) startCaptureImage(requestCode, flags, cls);
        }
    }

    /**
     * Archive type 4 opens documents through OneDrive. Every other type uses the local file
     * dialog, with request code 1338.
     */
    private void openDocument() {
        if (ArchivTyp != 4) {
            Intent openDocument = new Intent(this, FileOpenDlg.class);
            startActivityForResult(openDocument, 1338);
        } else {
            startOneDrive();
        }
    }


    /**
     * Compares canonical paths, so "..", symlinks and the like are resolved first. The separator
     * is appended so that a sibling such as "/Documents2" does not count as being inside
     * "/Documents".
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Downloads a file from the signed-in user's own drive into the public Documents folder, then
     * opens it on the UI thread. A null stream shows an error and returns to document selection. A
     * failure is only logged.
     */
    private void openFileFromOneDrive(String fileID, String fileName) {
        graphServiceClient.me().drive().items(fileID).content().buildRequest().get(new ICallback<InputStream>() {
            @Override
            public void success(final InputStream input) {

                if (input != null) {
                    Log.d("OneDrive", "inputstream: " + input.toString());

                    File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                    File saveFile = new File(f, fileName);

                    OutputStream out = null;
                    try {
                        // fileName comes from the remote drive. A name that leads out of the
                        // Documents folder is rejected here, before anything is written.
                        if (!isInsideFolder(f, saveFile)) {
                            throw new FileNotFoundException(saveFile.getPath());
                        }
                        out = new FileOutputStream(saveFile);

                        final byte[] buffer = new byte[10240];
                        for (int len; (len = input.read(buffer)) != -1; )
                            out.write(buffer, 0, len);

                        // The stream is closed only on success. On an IOException during the copy
                        // it stays open, and a partly written file remains.
                        out.close();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadFromUri(saveFile.getPath());
                            }
                        });
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToast.showToast(getString(R.string.onedriveOpenFileError), Main.this);
                            hideArchivProgressDialog();
                            Log.d("OneDrive", getString(R.string.onedriveOpenFileError));
                            openDocument();
                        }
                    });

                }
            }


            @Override
            public void failure(ClientException ex) {
                Log.d("OneDrive", ex.getMessage());
            }
        });
        // Runs right after the request is queued, not after the download finishes. The dialog is
        // dismissed while the transfer may still be going on.
        if (oneDriveProgressDialog.isShowing()) {
            oneDriveProgressDialog.dismiss();
        }
    }

    /**
     * Same as openFileFromOneDrive, but reads from the drive given by driveID instead of the
     * user's own drive.
     */
    private void openFileFromOneDriveRemote(String fileID, String fileName, String driveID) {
        graphServiceClient.me().drives(driveID).items(fileID).content().buildRequest().get(new ICallback<InputStream>() {
            @Override
            public void success(final InputStream input) {

                if (input != null) {
                    Log.d("OneDrive", "inputstream: " + input.toString());

                    File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                    File saveFile = new File(f, fileName);

                    OutputStream out = null;
                    try {
                        if (!isInsideFolder(f, saveFile)) {
                            throw new FileNotFoundException(saveFile.getPath());
                        }
                        out = new FileOutputStream(saveFile);

                        final byte[] buffer = new byte[10240];
                        for (int len; (len = input.read(buffer)) != -1; )
                            out.write(buffer, 0, len);

                        out.close();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadFromUri(saveFile.getPath());
                            }
                        });
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToast.showToast(getString(R.string.onedriveOpenFileError), Main.this);
                            hideArchivProgressDialog();
                            Log.d("OneDrive", getString(R.string.onedriveOpenFileError));
                            openDocument();
                        }
                    });

                }
            }


            @Override
            public void failure(ClientException ex) {
                Log.d("OneDrive", ex.getMessage());
            }
        });
        if (oneDriveProgressDialog.isShowing()) {
            oneDriveProgressDialog.dismiss();
        }
    }


    /**
     * Draws the picture at its own width and height. A picture with zero width or height makes
     * createBitmap throw.
     */
    private static Bitmap pictureDrawable2Bitmap(Picture picture) {
        PictureDrawable pictureDrawable = new PictureDrawable(picture);
        Bitmap bitmap = Bitmap.createBitmap(
                pictureDrawable.getIntrinsicWidth(),
                pictureDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(bitmap);
        canvas.drawPicture(pictureDrawable.getPicture());
        return bitmap;
    }


    private void removeQPDFNoteOnTouch(View view) {
        m_PDFViewer.removeView(view);
    }


    /**
     * A stored token is reused as is. Without one, a token from a just-finished Dropbox login is
     * saved. If there is none, the login is started and null is returned, so the caller must retry
     * after the user comes back.
     */
    private String retrieveAccessToken() {
        Log.d("retrieveAccessToken", "start retrieveAccessToken");
        // Check if ACCESS_TOKEN is stored on previous app launches
        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        if (accessToken == null) {
            // No stored access token found, take it from the Dropbox authentication instead
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                prefs.edit().putString("access-token", accessToken).apply();
                return accessToken;
            } else {
                Auth.startOAuth2Authentication(Main.this, getString(R.string.APP_KEY));
                Log.d("AccessToken Status", "No token found");
                return null;
            }
        } else {
            Log.d("AccessToken Status", "Token exists");
            return accessToken;
        }
    }


    private String searchTextAndGetMailadresses() {
        String allEmailAddresses = "";
        return allEmailAddresses;
    }


    /**
     * Scans the text of page 0 for definitions "signFieldKw0: \"...\"", "signFieldKw1: \"...\""
     * and so on, stopping at the first missing index. Each definition holds
     * "keyword;int;f;f;f;f;str[;tag]", and a sign field is added at the first occurrence of the
     * keyword. For example, "signFieldKw0: \"Sign here;1;0;0;100;40;x\"" looks for "Sign here".
     * switchButtonsOn runs even when the search fails.
     */
    private void searchTextAndGetPos() {
        String findText = "signFieldKw";
        boolean searchAgain = false;
        int m = 0;

        PDFDocument doc = m_PDFViewer.getDocument();
        try {

            String textFromPage = m_PDFViewer.getDocument().getText(0);

            do {
                searchAgain = false;

                // The check only needs "signFieldKw<m>:", but the value is then cut out after
                // "signFieldKw<m>: \"". Spacing that differs gives index -1 and a substring
                // exception, which ends the whole scan.
                if (textFromPage.contains(findText + m + ":")) {
                    searchAgain = true;

                    int startIndex = textFromPage.indexOf(findText + m + ": \"");
                    int endIndex = textFromPage.indexOf("\"", startIndex + (findText + m + ": \"").length());

                    String foundV = textFromPage.substring(startIndex + (findText + m + ": \"").length(), endIndex);

                    String[] foundValues = foundV.split(";");
                    String fieldTag = "";
                    if (foundValues.length == 8) fieldTag = foundValues[7];

                    Vector<TextPosition> foundKeyWords = new Vector<TextPosition>();
                    // The y of the first "signFieldKw<m>:" marker on page 0. A keyword hit at this
                    // exact y is the definition line itself and is skipped below.
                    float deltaY = ((TextPosition) m_PDFViewer.getDocument().getPage(0).findTextOccurrences(findText + m + ":").elementAt(0)).getQuadrilateral()[0].y;

                    Vector<TextPosition> newVec = new Vector<TextPosition>();
                    // stop searching the pages as soon as one sign field has been added
                    pages:
                    for (int i = 0; i < doc.getPageCount(); i++) {
                        try {
                            newVec = (Vector<TextPosition>) m_PDFViewer.getDocument().getPage(i).findTextOccurrences(foundValues[0]);


                            // On page 0 the keyword also occurs inside the definition text, so a
                            // real target needs at least two hits, and the one on the marker's
                            // line is passed over.
                            if (i == 0) {
                                if (newVec.size() > 1) {
                                    for (int n = 0; n < newVec.size(); n++) {

                                        TextPosition pos = newVec.elementAt(n);
                                        if (pos.getQuadrilateral()[0].y != deltaY) {
                                            PDFPage page = doc.getPage(i);

                                            addSignField(doc, page, pos, Float.parseFloat(foundValues[2]), Float.parseFloat(foundValues[3]), Float.parseFloat(foundValues[4]), Float.parseFloat(foundValues[5]), Integer.parseInt(foundValues[1]), foundValues[6], fieldTag);


                                            // Leaves the page loop after the first field is
                                            // placed. Each definition adds at most one sign field.
                                            break pages;
                                        }
                                    }
                                }
                            } else if (i > 0) {
                                if (newVec.size() > 0) {

                                    TextPosition pos = newVec.elementAt(0);
                                    PDFPage page = doc.getPage(i);

                                    addSignField(doc, page, pos, Float.parseFloat(foundValues[2]), Float.parseFloat(foundValues[3]), Float.parseFloat(foundValues[4]), Float.parseFloat(foundValues[5]), Integer.parseInt(foundValues[1]), foundValues[6], fieldTag);

                                    // Breaks the page loop as well, so later pages are not
                                    // searched once a field is placed.
                                    break;

                                }


                            }
                        } catch (Exception ex) {
                            MyToast.showToast("Error while searching Text in a given Page :  " + ex.getMessage(), Main.this);
                        }
                    }
                    // Moves to the next definition index only when this one was found. An index
                    // with no match ends the do-while.
                    m++;
                }

            } while (searchAgain == true);
        } catch (Exception ex) {
            ex.getStackTrace();
        }
        switchButtonsOn();
    }

    private void selectRemoteDriveForUploadPDF(String name, String imagePath) {
        // A non-null path with anything other than exactly one entry uploads by path. At the top
        // level or with no path, the upload goes by the last file ID only when timestamps are off.
        // Otherwise it is queued as a PDF error and handed to the error flow.
        if (oneDriveFolders != null && oneDriveFolders.size() != 1) {
            uploadPDFFileToOneDriveRemote(name, imagePath);
        } else {
            SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
            boolean archivWithTimestamp = prefs.getBoolean("archivwithtimestamp", true);
            if (!archivWithTimestamp) {
                uploadPDFFileToOneDriveRemoteByID(name, imagePath, lastOneDriveFileID);
            } else {
                oneDriveUploadError.add(new OneDriveUploadError(name, imagePath, OneDriveUploadError.FileType.PDF));
                onSuccessArchived();
            }
        }
    }

}
