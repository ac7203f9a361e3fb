package de.melrobex.signosign;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.SilentAuthenticationCallback;
import com.microsoft.identity.client.exception.MsalException;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.listeners.DocumentListener;
import de.melrobex.signosign.helperclasses.AndroidFileFunctions;
import de.melrobex.signosign.helperclasses.AndroidFunctions;
import de.melrobex.signosign.helperclasses.MyNotesView;
import de.melrobex.signosign.subclasses.DoodleCanvas;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Main extends Activity implements DocumentListener {

    public static String PACKAGE_NAME;
    static File storageDir = null;
    private ISingleAccountPublicClientApplication mSingleAccountApp;
    private static final String[] SCOPES = {"Files.ReadWrite.All"};
    private ProgressDialog oneDriveProgressDialog;
    private String ACCESS_TOKEN;
    private MyNotesView m_PDFViewer;

    static String archivFilePath = "";
    String companyName = "Example Vendor";
    String companyInfo = "";
    String appVersion = "2.1.3";
    String licenseInfo = "";
    float[] signRect = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
    boolean archivingInProgress = false;
    private String origFileNameWithPath = "";
    private String deleteOrigFile_YES = "1";
    private String deleteOrigFile_ONARCHIV = "3";
    private boolean doNotRotate=false;
    public enum FileArchivTyp {Archiv, Save}

    /**
     * Removes the working copy after archiving. A copy that differs from the original file is
     * always deleted. The original is deleted only when "doUseOriginalFile" equals "1"; the
     * default "3" keeps it.
     */
    private void delteTempFile() {
        SharedPreferences sharedPref = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);

        try {
            String tempFileNameWithPath = m_PDFViewer.getDocument().getPDFSource().getPath();
            File tempFile = new File(tempFileNameWithPath);

            if (tempFile.exists()) {
                if (!tempFile.getPath().equals(origFileNameWithPath)) {
                    tempFile.delete();
                } else {
                    if (tempFile.getPath().equals(origFileNameWithPath)) {
                        if (sharedPref.getString("doUseOriginalFile", deleteOrigFile_ONARCHIV).equals(deleteOrigFile_YES)) {
                            tempFile.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            try {
                AndroidFunctions.writeLogFile("deleteTempFile", e.getMessage(), AndroidFunctions.MessageType.Error, this);
            } catch (Exception ex) {
            }
        }
        // This runs independently of the first block, so the original can still be removed even if
        // reading the viewer's source path failed.
        try {
            if (sharedPref.getString("doUseOriginalFile", deleteOrigFile_ONARCHIV).equals(deleteOrigFile_YES)) {
                if (origFileNameWithPath.length() > 0) {
                    File origFile = new File(origFileNameWithPath);
                    if (origFile.exists()) {
                        origFile.delete();
                    }
                }
            }

        } catch (Exception e) {
        }
    }

    private void doShowAnnoatationMode() {
        HorizontalScrollView horizontalScrollView = findViewById(R.id.hsv_menu);
        horizontalScrollView.setVisibility(View.GONE);
        LinearLayout ll_notes = findViewById(R.id.ll_annotations);
        ll_notes.setVisibility(View.VISIBLE);
        DoodleCanvas doodleCanvas = findViewById(R.id.doodleCanvas);
        SharedPreferences sharedPref = Main.this.getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (!sharedPref.getBoolean("penOnlyForNotes", false)) {
            doodleCanvas.penOnlyForNotes = false;
        } else {
            doodleCanvas.penOnlyForNotes = true;
        }
        doodleCanvas.setVisibility(View.VISIBLE);
        doodleCanvas.init();
        doodleCanvas.setOnFirstTouchListener(new DoodleCanvas.OnFirstTouchListener() {
            @Override
            public void DrawingPage(int pageY) {
                float zoomfactor = m_PDFViewer.getCurrentScale();
                PDFDocument document = m_PDFViewer.getDocument();

                float[] hoverpoint = new float[2];

                // hoverpoint is never filled, so its offset is always 0. The touch Y is converted
                // to document units by adding the scroll offset and dividing by the zoom.
                float signPositionY = (((float) pageY - hoverpoint[1]) + m_PDFViewer.getScrollView().getScrollY()) / zoomfactor;
                float startY = 0;
                float endY = 0;
                // Pages are stacked top to bottom. The first page whose accumulated bottom lies
                // below the touch point is the page being drawn on. Its top and bottom are then
                // converted back to screen coordinates.
                for (int i = 0; i < document.getPageCount(); i++) {
                    int oldendY = (int) endY;
                    PDFPage page = document.getPage(i);
                    // page bottoms are accumulated in whole units
                    endY = (int) (endY + document.getPage(i).getPaperHeight());
                    if (endY > signPositionY) {
                        Log.d("P DFPAGE", "PDFPAGE: " + i);
                        startY = ((((float) oldendY) * zoomfactor) - m_PDFViewer.getScrollView().getScrollY());
                        endY = (endY * zoomfactor) - m_PDFViewer.getScrollView().getScrollY();
                        doodleCanvas.setPageInfo(i, startY, endY);
                        break;
                    }
                }
            }

            // The first pen touch locks the screen orientation. This keeps the page coordinates
            // passed to the canvas valid.
            @Override
            public void FirstTouch(MotionEvent event) {
                doNotRotate = true;
                blockOrientationChange();
                LinearLayout ll_notes = findViewById(R.id.ll_annotations);

                int[] pos = new int[2];

                int[] locationScreenAnno = new int[2];
                ll_notes.getLocationInWindow(locationScreenAnno);

                ll_notes.getLocationInWindow(pos);

                float scalefactor = m_PDFViewer.getCurrentScale();
                int[] penOffset = new int[2];
                // penOffset is never filled, so only the event Y, the scroll and the scale go into
                // the document position.
                float penPositionY = (((float) event.getY() + (float) penOffset[1]) + (float) m_PDFViewer.getScrollView().getScrollY()) / scalefactor;

                int pageNumber = getPagebyPosition(penPositionY);
                getPageOffsetbyPosition(penPositionY);
                int[] offset = getPageOffsetbyPosition(penPositionY);
                // Page size is scaled to screen pixels so it matches the canvas coordinates.
                float pageWidth=((m_PDFViewer.getDocument().getPage(pageNumber).getPaperWidth()*scalefactor));
                float pageHeight=((m_PDFViewer.getDocument().getPage(pageNumber).getPaperHeight()*scalefactor));

                doodleCanvas.setScreenInfo(locationScreenAnno, offset,pageWidth,pageHeight);
            }
        });
    }

    private void dropboxupload() {
        archivingInProgress = false;
        PDFDocument document = m_PDFViewer.getDocument();

        String endfile = document.getPDFSource().getPath();

        // A preset archive path takes precedence over the generated one
        String archivName = getArchivFile(FileArchivTyp.Archiv);
        if (archivFilePath.length() > 0) {
            archivName = archivFilePath;
            archivFilePath = "";
        }

        // A failed save is only printed, and the upload still runs with whatever file exists at
        // archivName.
        try {
            document.saveDocument(archivName);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (PDFException e) {
            e.printStackTrace();
        }

        File archivFile = new File(archivName);
        // The token is fetched before the upload path is chosen. Both the XFDF branch and the PDF
        // branch use ACCESS_TOKEN.
        ACCESS_TOKEN=retrieveAccessToken();
        SharedPreferences sharedPref = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (sharedPref.getBoolean("useXFDFOnArchiv", false)) {
            uploadXFDFFileToDropBox(archivFile, archivName, document, endfile);
        } else {
            uploadPDFFileToDropBox(archivFile, endfile);
        }
    }

    /**
     * Returns an empty array, never null, when the file cannot be read.
     */
    private byte[] fileAsStream(String path) {
        byte[] bytearray = new byte[0];
        try {
            bytearray = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytearray;
    }

    /**
     * Recognises the suffix written by finishUpload, "_yyyy-MM-dd_kkmmssSSS" plus a four-character
     * extension, which is 25 characters. Counted from the end, "_" must sit at 25, "-" at 20 and
     * 17, and "_" at 14. Names shorter than 25 characters never match.
     */
    private boolean fileNameHasTimeStamp(String filename) {
        try {
            if (filename.length() < 25) return false;
            else {
                if (filename.substring(filename.length() - 14).startsWith("_")) {
                    if (filename.substring(filename.length() - 17).startsWith("-")) {
                        if (filename.substring(filename.length() - 20).startsWith("-")) {
                            if (filename.substring(filename.length() - 25).startsWith("_")) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    private void finishUpload() {
        // Open original file again?
        SharedPreferences sharedPref = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // Both branches that do not reopen a file end the same way: the activity closes unless
        // "doOpenFileselectAfterArchiv" is set, in which case the file picker opens.
        if (sharedPref.getBoolean("openOrigFile", false) && origFileNameWithPath.length() > 0) {
            File openFile = new File(origFileNameWithPath);
            if (openFile.exists()) {
                // Always open documents with a timestamp to avoid duplicates
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_kkmmssSSS");
                String currentDateandTime = sdf.format(new Date());
                // The last four characters are treated as the extension (e.g. ".pdf"), and the
                // timestamp is inserted before them. A name shorter than four characters would
                // throw here.
                File newFile = new File(openFile.getParent() + "/" + openFile.getName().substring(0, openFile.getName().length() - 4) + "_" + sdf.format(new java.util.Date()) + openFile.getName().substring(openFile.getName().length() - 4));
                try {
                    AndroidFileFunctions.copyFile(openFile, newFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The copy is loaded even if copying failed, because the IOException is only
                // printed.
                loadFromUri(newFile.getPath());
            } else {
                // No original file to open, so close or show the file selection (depending on settings)
                if (!sharedPref.getBoolean("doOpenFileselectAfterArchiv", false)) {
                    finish();
                } else {
                    openDocument();
                }
            }
        } else {
            // No original file to open, so close or show the file selection (depending on settings)
            if (!sharedPref.getBoolean("doOpenFileselectAfterArchiv", false)) {
                finish();
            } else {
                openDocument();
            }
        }
    }

    private void fitButtonsSize() {
    }

    /**
     * Falls back to a generated "<temp name>_<date_time>.pdf" in the chosen folder. Archiving goes
     * to "outgoingfolder" and saving goes to "<incomingfolder>/save". Both default to storageDir.
     */
    private String getArchivFile(FileArchivTyp typ) {
        PDFDocument document = m_PDFViewer.getDocument();

        SharedPreferences sharedPref = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String archivfolder = "";
        if (typ == FileArchivTyp.Archiv) {
            archivfolder = sharedPref.getString("outgoingfolder", storageDir.getPath());
        } else {
            archivfolder = sharedPref.getString("incomingfolder", storageDir.getPath()) + "/save";
        }

        File newDir = new File(archivfolder);
        if (!newDir.exists()) {
            newDir.mkdirs();
        }

        // The timestamp setting defaults to on.
        boolean archivwithtimestamp = sharedPref.getBoolean("archivwithtimestamp", true);
        String archivFile = archivfolder + "/" + getString(R.string.tempFileNameString) + "_" + DateFormat.format("yyyy-MM-dd_kkmmss", new Date()) + ".pdf";
        try {
            String txt = "";
            if (archivwithtimestamp) {
                // The document's "sgnprozessid" property is a name template. "DATETIME" is
                // replaced by the current time, or "_DATETIME" is removed when timestamps are off.
                txt = document.getDocumentInfo().getCustomProperty("sgnprozessid").replace("DATETIME", DateFormat.format("yyyy-MM-dd_kkmmss", new Date()));
            } else {
                txt = document.getDocumentInfo().getCustomProperty("sgnprozessid").replace("_DATETIME", "");
            }


            // The template name is used only if it is non-empty and resolves inside the target
            // folder. Otherwise the generated fallback name stays.
            if (txt.length() > 0 && isInsideFolder(newDir, new File(archivfolder + "/" + txt))) {
                archivFile = archivfolder + "/" + txt;
            }
        } catch (Exception e) {
        }
        return archivFile;
    }

    /**
     * Resolves both paths canonically, so ".." segments and links cannot lead outside the folder.
     * The separator is appended so a folder "/data/out" does not also accept
     * "/data/outside/x.pdf".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Same naming rules as getArchivFile, but without a folder and without the inside-folder
     * check. Backslashes are removed instead.
     */
    private String getArchivFileWithoutPath(FileArchivTyp typ) {

        String filename_with_path = "";

        PDFDocument document = m_PDFViewer.getDocument();
        filename_with_path = getString(R.string.tempFileNameString) + "_" + DateFormat.format("yyyy-MM-dd_kkmmss", new Date()) + ".pdf";


        SharedPreferences sharedPref = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);

        boolean archivwithtimestamp = sharedPref.getBoolean("archivwithtimestamp", true);
        try {
            String txt = "";
            if (archivwithtimestamp) {
                txt = document.getDocumentInfo().getCustomProperty("sgnprozessid").replace("DATETIME", DateFormat.format("yyyy-MM-dd_kkmmss", new Date())).replace("\\", "");
            } else {
                txt = document.getDocumentInfo().getCustomProperty("sgnprozessid").replace("_DATETIME", "").replace("\\", "");
            }

            if (txt.length() > 0) {
                filename_with_path = txt;
            }
            // The extension check ignores case, so "x.PDF" keeps its name and "x" becomes "x.pdf".
            if (!filename_with_path.toUpperCase().endsWith(".PDF")){
                filename_with_path=filename_with_path+".pdf";
            }
        } catch (Exception e) {
        }
        return filename_with_path;
    }

    private AuthenticationCallback getAuthInteractiveCallback() {
        return new AuthenticationCallback() {

            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                /* Successfully got a token, use it to call a protected resource - MSGraph */
                Log.d("OneDrive", "Successfully authenticated");
                buildOneDriveGraph(authenticationResult);
            }

            // An "access_denied" result only closes the progress dialog. Other errors are only
            // logged, and the dialog stays open.
            @Override
            public void onError(MsalException exception) {
                /* Failed to acquireToken */
                if (exception.getErrorCode().equals("access_denied")) {
                    if (oneDriveProgressDialog.isShowing())
                    {
                        oneDriveProgressDialog.dismiss();
                    }
                    return;
                }
                Log.d("OneDrive", "Authentication failed: " + exception.toString());
            }

            @Override
            public void onCancel() {
                Log.d("OneDrive", "User cancelled login.");
                if (oneDriveProgressDialog.isShowing())
                {
                    oneDriveProgressDialog.dismiss();
                }
            }
        };
    }

    private SilentAuthenticationCallback getAuthSilentCallback() {
        return new SilentAuthenticationCallback() {

            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {

                Log.d("OneDrive", "Successfully authenticated");
                buildOneDriveGraph(authenticationResult);
            }

            // When silent token acquisition fails, the user is asked to sign in interactively with
            // the same scopes.
            @Override
            public void onError(MsalException exception) {

                Log.d("OneDrive", "TAG" + exception.toString());
                mSingleAccountApp.acquireToken(Main.this, SCOPES, getAuthInteractiveCallback());
            }
        };
    }

    private byte[] getBitmapOfSigning() {
        PDFDocument document = m_PDFViewer.getDocument();
        float[] bitmappos = getSigningPosition();

        // A page index of -1 is only logged. The next line still uses it as a page index.
        if (bitmappos[0] == -1) {
            Log.e(getString(R.string.ApplicationTag), "Signatur ausserhalb des Dokumentes");
        }
        PDFPage page = document.getPage((int) bitmappos[0]);

        int width = (int) Math.ceil(page.getDisplayWidth());
        int height = (int) Math.ceil(page.getDisplayHeight());
        Bitmap bm;
        try {
            bm = page.getBitmap(width, height, true);
            try {
                // The full page is written to output.png first. The cropped bitmap later
                // overwrites the same file.
                FileOutputStream out = new FileOutputStream(storageDir.getPath() + "/output.png");
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // Square crop area around the signature, clipped to the page bitmap
            float realY = signRect[5] - bitmappos[1];
            float realX = signRect[4];
            float realWidth = realX + signRect[6];
            float realHeight = signRect[5] + signRect[7] - bitmappos[1];
            if (realWidth > realHeight) {
                int diff = (int) ((realWidth - realHeight) / 2);
                realY = realY - diff;
                realHeight = realWidth;
            } else {
                int diff = (int) ((realHeight - realWidth) / 2);
                realX = realX - diff;
                realWidth = realHeight;
            }
            // When the square starts left of or above the page, the start is clamped to 0 and the
            // size grows by the overshoot.
            if (realX < 0) {
                realWidth = realWidth + (realX * -1);
                realX = 0;
            }
            if (realY < 0) {
                realHeight = realHeight + (realY * -1);
                realY = 0;
            }
            // When the square runs past the bottom, the height is cut back. The width is then set
            // to match, so the crop stays square.
            if (realY + realHeight > bm.getHeight()) {
                realHeight = realHeight - ((realY + realHeight) - bm.getHeight());
                realWidth = realHeight;
            }
            // Checked after the bottom edge, so a right-edge overshoot shrinks both sides again
            // and the result stays square.
            if (realX + realWidth > bm.getWidth()) {
                realWidth = realWidth - (realX + realWidth - bm.getWidth());
                realHeight = realWidth;

            }


            // Any exception from rendering or cropping makes the method return null instead of a
            // PNG.
            Bitmap croppedBitmap = Bitmap.createBitmap(bm, (int) realX, (int) realY, (int) (realWidth), (int) (realHeight));
            bm = croppedBitmap;

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        try {
            FileOutputStream outr = new FileOutputStream(storageDir.getPath() + "/output.png");
            bm.compress(Bitmap.CompressFormat.PNG, 100, outr);
        } catch (Exception e) {
        }

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] tmp = stream.toByteArray();
            return tmp;
        } catch (Exception e) {
            Log.d(getString(R.string.ApplicationTag), e.getMessage());
        }

        return null;
    }

    /**
     * Resources.getIdentifier returns 0 when no drawable has that name.
     */
    private int getDrawable(String name) {
        Resources resources = this.getResources();
        final int resourceId = resources.getIdentifier(name, "drawable", Main.PACKAGE_NAME);
        return resourceId;
    }

    /**
     * Logs the Base64 SHA-1 digest of each APK signing certificate. Nothing is returned.
     */
    private void getHashkey() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            for (Signature signature : info.signingInfo.getApkContentsSigners()) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("Signature Base64", new String(Base64.encode(md.digest(), Base64.DEFAULT)));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

    }

    /**
     * A trailing "/" is added so "temp.png" lands inside the folder rather than being appended to
     * the folder name.
     */
    private String getLastImagePath() {
        SharedPreferences sharedPref = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String incoming = sharedPref.getString("incomingfolder", storageDir.getPath());
        if (!incoming.endsWith("/")) {
            incoming += "/";
        }
        String tmpFileName = incoming + "temp.png";
        return tmpFileName;
    }

}
