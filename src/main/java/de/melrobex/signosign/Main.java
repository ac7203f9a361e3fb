package de.melrobex.signosign;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.WidgetSignature;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.listeners.DocumentListener;
import de.melrobex.signosign.OneDrive.OneDriveUploadError;
import de.melrobex.signosign.helperclasses.AndroidFileFunctions;
import de.melrobex.signosign.helperclasses.AndroidFunctions;
import de.melrobex.signosign.helperclasses.DownloadService;
import de.melrobex.signosign.helperclasses.FileOpenDlg;
import de.melrobex.signosign.helperclasses.HardwareKeystore;
import de.melrobex.signosign.helperclasses.MyNotesView;
import de.melrobex.signosign.helperclasses.MyToast;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Haupt-Activity der App.
 */
public class Main extends Activity implements  DocumentListener {
    /**
     * Tells the OneDrive browser whether it was opened to pick a file to open or a target for
     * archiving.
     */
    enum OneDriveBuildMode
    {
        OpenFileBrowser,
        ArchivFile,
    }
    String appName = "signoSign";
    Integer[] colorValues = null;
    Integer[] widthValues = null;

    final int modeOne;
    final int modeTwo;
    static File incomingFolderDir = null;

    private ProgressDialog oneDriveProgressDialog;
    ProgressDialog downloadProgressDialog;
    /**
     * Request codes for startActivityForResult. They must stay distinct so that results can be
     * told apart.
     */
    private static final int FileOpenInten=1338;
    private static final int NEWEINSTELLUNGEN=1339;
    private static final int CUSTOMICE_ARCHIV=1340;
    private static final int ONEDRIVE_INTENT=1348;

    private ArrayList<String> oneDriveFolders;
    private ArrayList<String> oneDriveFoldersNames;

    private ISingleAccountPublicClientApplication mSingleAccountApp;
    private List<String> listPermissionsNeeded;

    private static final int ARCHIVTYP_FILESYSTEM=1;
    private static final int ARCHIVTYP_DROPBOX=2;
    private static final int ARCHIVTYP_UPLOADSERVER=3;
    private static final int ARCHIVTYP_ONEDRIVE=4;

    /**
     * Decides where finished documents are archived. It starts as the local file system.
     */
    private int ArchivTyp=ARCHIVTYP_FILESYSTEM;

    private static final int FINISH_BY_CANCEL_FILESELECT=1001;
    private static final int FINISH_BY_DROPBOX_LOGONERROR=1002;
    private static final int FINISH_BY_CLOSE=1003;
    private static final int FINISH_BY_ARCHIV=2020;
    private static final int FINISH_BY_CUSTOMARCHIVING=2021;
    private static final int FINISH_BY_DROPBOX=2025;
    private static final int FINISH_BY_SENDTOURL=2026;
    private static final int FINISH_BY_ARCHIVSIGNOSTORAGE=2027;
    private static final int FINISH_BY_SIGNOSTORAGE=2028;

    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10L;
    private static final long MIN_TIME_BW_UPDATES = 30000L;

    /**
     * Request codes for picture actions. The _DELETE variants differ from their base codes by 3.
     */
    private static final int PIC_REQUEST_NEWPAGE = 3001;
    private static final int PIC_REQUEST_SECTION = 3002;
    private static final int PIC_REQUEST_SIGNATUR = 3003;
    private static final int PIC_REQUEST_NEWPAGE_DELETE = 3004;
    private static final int PIC_REQUEST_SECTION_DELETE = 3005;
    private static final int PIC_REQUEST_SIGNATUR_DELETE = 3006;
    private static final int PIC_ON_NEWPAGE = 3101;
    private static final int PIC_ON_EXISTING_PAGE = 3102;

    public static final boolean Debugging = false;

    private boolean doRefrehDropbox=false;

    private ArrayList<OneDriveUploadError> oneDriveUploadError=new ArrayList<OneDriveUploadError>();
    public static String PACKAGE_NAME;
    static ProgressDialog archivProgressDialog=null;
    private String ACCESS_TOKEN;


    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
    private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    private static final String ACCOUNT_PREFS_NAME = "prefs";


    private int ONEDRIVEMYFILES=1;
    private int ONEDRIVESHAREDWITHME=2;
    /**
     * Selects whether OneDrive browsing starts in the user's own files or in files shared with the
     * user.
     */
    private int oneDriveRootType=ONEDRIVEMYFILES;

    private static final String[] SCOPES = {"Files.ReadWrite.All"};
    public static IGraphServiceClient graphServiceClient;

    private String lastOneDriveFileID="";

    private static final int SENDINTENT_REQUEST=1344;

    String pendingText = "";

    OneDriveBuildMode oneDriveBuildMode = OneDriveBuildMode.OpenFileBrowser;

    static String myPosition = "";
    static String infoMessage = "";

    private String origFileNameDeleteOnArchiv = "";
    private String origFileName = "";
    private String origFileNameWithPath = "";

    /**
     * Values stored under the "doUseOriginalFile" preference. When it is missing,
     * deleteOrigFile_ONARCHIV is the default used throughout.
     */
    private String deleteOrigFile_YES="1";
    private String deleteOrigFile_NO="2";
    private String deleteOrigFile_ONARCHIV="3";
    
    public static Uri dataUri;
    private static Uri caURI;

    public static int addmodus;
    public static int isLicense = -1;
    public static View mySignField;
    public static View selected_item;
    public static String storageDocumentID = "";
    private static String sFILEDESTINATION = "";

    private static String start2 = "Sig";
    private static String mitte2 = "noS";
    private static String ende2 = "ign";

    Boolean boolFlag = false;

    Uri intentDataUri = null;
    String intentUrl ="";

    private boolean doNotRotate = false;
    
    private float annotationXOffset =0;

    private float annotationYOffset =0;

    boolean documentChanged = false;
    int delayMillis = 250;

    int counterJ =0;
    int counterKk = 0;

    String searchText = "";

    private MyNotesView m_PDFViewer;
    private String ExtentedPageSetup = "";

    String deviceModel = Build.MODEL;
    String companyUrl = "https://www.vendor.example";
    String companyName = "Vendor GmbH";
    String extraInfo = "";
    String appVersion = "2.1.3";
    String supportUrl = "https://www.vendor.example";
    String aboutText = "Siehe ...<?xml version=1....";
    String additionalInfo = "";
    String manufacturerName = "Vendor GmbH";

    int touchMode = 0;
    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    float oldDistance = 1.0F;
    int lastTouchX = 0;
    int lastTouchY = 0;
    boolean touchHandled = false;
    int touchCount = 0;

    private long timeOfLastAction = 0L;
    private View m_LastTouchedView = null;
    private int iId = 4711;
    private Bitmap photo = null;
    private float addPicAsPosY = 0.0F;
    public int selectMenu = 1;

    String codePart1 = "7B67B";
    long lastClickTime = 0L;
    boolean signatureActive = false;
    WidgetSignature selectedSignature = null;
    float[] matrixValues = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
    boolean isScaling = false;
    float scaleFactor = 1.0F;
    String codePart2 = "31A94";
    private final int[] mCoordinatesTemp = new int[2];
    String codePart3 = "A798F3";

    private File outputFile;

    public Main()
    {
        modeOne = 1;
        modeTwo = 2;
    }

    /**
     * Prepares a freshly loaded, still unsigned document. If any signature field is already signed
     * it returns at once, so a signed document never gets a new process id, new signature fields
     * or a version change. A failure while reading the fields is only logged, and the method then
     * carries on as if nothing were signed.
     */
    private void SetDocumentInformation()
    {
        PDFDocument doc=m_PDFViewer.getDocument();

        try {
            AndroidFunctions.writeLogFile("SetDocumentInformation", "sigpositions:" + doc.getAcroForm().getSignatureFields().size(), AndroidFunctions.MessageType.Debug, this);
            boolean isnotSign = true;
            for (int i = 0; i < doc.getAcroForm().getSignatureFields().size(); i++) {
                SignatureField field = ((SignatureField) doc.getAcroForm().getSignatureFields().get(i));
                if (field.hasBeenSigned()) {
                    isnotSign = false;
                    break;
                }
            }
            if (!isnotSign)
                return;
        } catch (Exception ex) {
            AndroidFunctions.writeLogFile("SetDocumentInformation", "Error: " + ex.getMessage(), AndroidFunctions.MessageType.Error, this);
        }

        if(doc.getDocumentInfo().getCustomProperty("sgnprozessid") == "" || doc.getDocumentInfo().getCustomProperty("sgnprozessid") == null)
        {
            try
            {
                String fileName = doc.getPDFSource().getName();
                String contentName = "vendor.pdf";
                if (fileName == null)
                {
                    // The PDF source has no file name, for example when it was loaded from a
                    // stream. The name is then taken from the launching intent's data: the display
                    // name first, then the title plus ".pdf", and "vendor.pdf" as the last resort.
                    // Any failure is only logged, and fileName may stay null.
                    try
                    {
                        Intent caIntent = getIntent();
                        Bundle extras = caIntent.getExtras();
                        if (caIntent.getData() != null)
                        {
                            ContentResolver content = getContentResolver();
                            Cursor cursor = content.query(caIntent.getData(), new String[]{MediaStore.Images.Media.DISPLAY_NAME}, null, null, null);
                            cursor.moveToFirst();

                            int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                            int index = cursor.getColumnIndex(MediaStore.Images.Media.TITLE);
                            if(cursor.getString(nameIndex)!=null)
                            {
                                if (nameIndex >= 0) {
                                    fileName = cursor.getString(nameIndex);
                                }
                            }
                            else if(cursor.getString(index)!=null)
                            {
                                fileName = cursor.getString(index) + ".pdf";
                            }
                            else
                            {
                                fileName = "vendor.pdf";
                            }
                            cursor.close();
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.d(getString(R.string.ApplicationTag), ex.getMessage());
                    }
                }
                dataUri = getIntent().getData();
                if (dataUri != null && dataUri.toString().startsWith("content://")) {
                    Cursor cursor = null;
                    try {
                        cursor = getContentResolver().query(dataUri, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                            int index = cursor.getColumnIndex(MediaStore.Images.Media.TITLE);
                            if(cursor.getString(nameIndex)==null)
                            {
                                if(cursor.getString(index)!=null)
                                {
                                    contentName = cursor.getString(index) + ".pdf";
                                }
                            }
                            else if (nameIndex >= 0)
                            {
                                contentName = cursor.getString(nameIndex);
                            }
                            else
                            {
                                contentName = fileName;
                            }
                        }
                        else
                        {
                            contentName = fileName;
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                    fileName = contentName;
                }
                Log.d(getString(R.string.ApplicationTag),"Filename in sgnprozessid: " + fileName);
                // The process id is the file name with "_DATETIME" put before the last four
                // characters, for example "contract.pdf" gives "contract_DATETIME.pdf". If the
                // original file is not reused ("doUseOriginalFile" equals deleteOrigFile_NO) and
                // the name already carries a timestamp, the last 25 characters are cut instead, so
                // the copy's timestamp is replaced rather than kept. The name must have at least 4
                // characters, or 25 in the timestamp case, or substring throws.
                if(!(getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE).getString("doUseOriginalFile", deleteOrigFile_ONARCHIV)).equals(deleteOrigFile_NO) || !fileNameHasTimeStamp(fileName)) {
                        // When origFileNameDeleteOnArchiv is set, the id comes from that file's
                        // name rather than from the loaded document's name.
                        if (origFileNameDeleteOnArchiv.length() == 0)
                            doc.getDocumentInfo().setCustomProperty("sgnprozessid", fileName.substring(0, fileName.length() - 4) + "_DATETIME" +
                                    fileName.substring(fileName.length() - 4));
                        else {
                            File origFileNameDeleteOnArchivFile = new File(origFileNameDeleteOnArchiv);
                            doc.getDocumentInfo().setCustomProperty("sgnprozessid", origFileNameDeleteOnArchivFile.getName().substring(0, origFileNameDeleteOnArchivFile.getName().length() - 4) + "_DATETIME" +
                                    origFileNameDeleteOnArchivFile.getName().substring(origFileNameDeleteOnArchivFile.getName().length() - 4));

                        }
                    } else {
                        // Zeitstempel im Dateinamen wird durch _DATETIME ersetzt
                        if (origFileNameDeleteOnArchiv.length() == 0)
                            doc.getDocumentInfo().setCustomProperty("sgnprozessid", fileName.substring(0, fileName.length() - 25) + "_DATETIME" +
                                    fileName.substring(fileName.length() - 4));
                        else {
                            File origFileNameDeleteOnArchivFile = new File(origFileNameDeleteOnArchiv);
                            doc.getDocumentInfo().setCustomProperty("sgnprozessid", origFileNameDeleteOnArchivFile.getName().substring(0, origFileNameDeleteOnArchivFile.getName().length() - 25) + "_DATETIME" +
                                    origFileNameDeleteOnArchivFile.getName().substring(origFileNameDeleteOnArchivFile.getName().length() - 4));
                        }
                    }
            }
            catch(PDFException ex)
            {
                ex.printStackTrace();
            }
        }

        // Signature positions are searched only once per document. The "signFieldsWasAdded"
        // property is stored in the document itself, so reloading a saved copy does not add the
        // fields again.
        if(doc.getDocumentInfo().getCustomProperty("signFieldsWasAdded") == "" || doc.getDocumentInfo().getCustomProperty("signFieldsWasAdded") == null)
        {
            searchTextAndGetPos();
            try {
                doc.getDocumentInfo().setCustomProperty("signFieldsWasAdded","true");
            } catch (PDFException e) {
                e.printStackTrace();
            }
        }

        String fileName = doc.getPDFSource().getName();
        // Documents below PDF 1.6 are raised to 1.6, saved to a temporary file and reloaded from
        // there. From then on the viewer shows the temporary copy.
        if (Double.parseDouble(doc.getPDFFileVersion()) < 1.6)
        {
            doc.setPDFFileVersion(1, 6);
            String tempPath = doc.getPDFSource().getPath();
            try
            {
                String tempFilename=getTempFile();
                doc.saveDocument(tempFilename);
                loadFromUri(tempFilename);
                try {
                    SharedPreferences sharedPref = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
                    if(tempPath != null)
                    {
                       // The previous source file is deleted only if it is not the user's original
                       // (or the preference says the original may be deleted, deleteOrigFile_YES)
                       // and its name differs from origFileName. This keeps the original file from
                       // being removed when the version is raised.
                       if (!tempPath.equals(origFileNameWithPath) || (sharedPref.getString("doUseOriginalFile", deleteOrigFile_ONARCHIV)).equals(deleteOrigFile_YES))
                        {
                            if(!origFileName.equals(fileName))
                            {
                                File tempFile = new File(tempPath);
                                if (tempFile.exists())
                                    tempFile.delete();
                            }
                        }
                    }

                } catch (Exception ex) {
                    MyToast.showToast(ex.getMessage(), Main.this);
                    AndroidFunctions.writeLogFile("SetDocumentInformation", ex.getMessage(), AndroidFunctions.MessageType.Error, this);
                }
            }
            catch(Exception ex)
            {
                Log.e(getString(R.string.ApplicationTag),ex.getMessage());
            }
        }
    }

    /**
     * Variant for a caller that already knows the file name. It sets only the process id and the
     * signature fields and never changes the PDF version. A non-null filename must end with a
     * four-character extension such as ".pdf".
     */
    private void SetDocumentInformation(String filename) {
        PDFDocument doc=m_PDFViewer.getDocument();

        try {
            AndroidFunctions.writeLogFile("SetDocumentInformation", "sigpositions:" + doc.getAcroForm().getSignatureFields().size(), AndroidFunctions.MessageType.Debug, this);
            boolean isnotSign = true;
            for (int i = 0; i < doc.getAcroForm().getSignatureFields().size(); i++) {
                SignatureField field = ((SignatureField) doc.getAcroForm().getSignatureFields().get(i));
                if (field.hasBeenSigned()) {
                    isnotSign = false;
                    break;
                }
            }
            if (!isnotSign)
                return;
        } catch (Exception ex) {
            AndroidFunctions.writeLogFile("SetDocumentInformation", "Error: " + ex.getMessage(), AndroidFunctions.MessageType.Error, this);
        }


        if(doc.getDocumentInfo().getCustomProperty("sgnprozessid") == "" || doc.getDocumentInfo().getCustomProperty("sgnprozessid") == null)
        {
            try
            {
                doc.getPDFFileVersion();

                // With no name given, the name comes from the intent's data in the same fallback
                // order as the other overload. If there is no intent data, filename stays null and
                // the substring below throws.
                if (filename == null) {
                    Intent caIntent = getIntent();
                    Bundle extras = caIntent.getExtras();
                    if (caIntent.getData() != null) {
                        ContentResolver content = getContentResolver();
                        Cursor cursor = content.query(caIntent.getData(), new String[]{MediaStore.Images.Media.DISPLAY_NAME}, null, null, null);
                        cursor.moveToFirst();

                        int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                        int index = cursor.getColumnIndex(MediaStore.Images.Media.TITLE);
                        if(cursor.getString(nameIndex)!=null)
                        {
                            if (nameIndex >= 0) {
                                filename = cursor.getString(nameIndex);
                            }
                        }
                        else if(cursor.getString(index)!=null)
                        {
                            filename = cursor.getString(index) + ".pdf";
                        }
                        else
                        {
                            filename = "vendor.pdf";
                        }
                        cursor.close();
                    }
                }

                doc.getDocumentInfo().setCustomProperty("sgnprozessid",filename.substring(0,filename.length()-4)+"_DATETIME"+filename.substring(filename.length()-4));
            }
            catch(PDFException ex)
            {
                ex.printStackTrace();
            }
        }

        if(doc.getDocumentInfo().getCustomProperty("signFieldsWasAdded") == "" || doc.getDocumentInfo().getCustomProperty("signFieldsWasAdded") == null){
            searchTextAndGetPos();
            try {
                doc.getDocumentInfo().setCustomProperty("signFieldsWasAdded","true");
            } catch (PDFException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads a file URI. If the preference "doUseOriginalFile" equals deleteOrigFile_NO, the viewer
     * opens a timestamped copy next to the original, so the original file stays untouched.
     */
    private void loadFromUri(Uri caURI) {
        AndroidFunctions.writeLogFile("loadFromUri(Uri)", "Start loadFromUri", AndroidFunctions.MessageType.Debug, this);
        File myPDFFile=new File(caURI.getPath());
        if (myPDFFile.exists()) {
            if (!(getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE).getString("doUseOriginalFile", deleteOrigFile_ONARCHIV).equals(deleteOrigFile_NO)))
            {
                m_PDFViewer.loadDocument(caURI.getPath());
            }
            else
            {
                origFileName = myPDFFile.getName().toString();
                new SimpleDateFormat("yyyy-MM-dd_kkmmssSSS");
                // Example copy name: "contract.pdf" becomes "contract_2024-01-31_134500.pdf",
                // using the yyyy-MM-dd_kkmmss pattern with a 24-hour hour field.
                File copyFile=new File(myPDFFile.getParentFile() + "/" + myPDFFile.getName().substring(0, myPDFFile.getName().length() - 4) + "_" + DateFormat.format("yyyy-MM-dd_kkmmss",new Date()) + myPDFFile.getName().substring(myPDFFile.getName().length() - 4));
                // If copying fails, myPDFFile still points to the original, which is then loaded
                // directly.
                try {
                     AndroidFileFunctions.copyFile(myPDFFile, copyFile);
                     myPDFFile = copyFile;
                } catch (IOException e) {
                    // Kopie fehlgeschlagen: Originaldatei wird geladen
                }
                m_PDFViewer.loadDocument(myPDFFile.getPath());
            }
            }
            else {
            // Non-file URIs are read through the content resolver. If the provider cannot open the
            // URI, nothing is loaded and no message is shown.
            try {
                InputStream inputStream = getContentResolver().openInputStream(caURI);
                m_PDFViewer.loadDocument(inputStream);
            }
            catch (FileNotFoundException ex) {
            }
        }
    }

    /**
     * A path that exists locally is opened directly. Anything else is treated as a URL and handed
     * to DownloadService, which stores the file in the incoming folder. DownloadReceiver then
     * loads it once progress reaches 100.
     */
    private void loadFromUri(String caURI)
    {
        AndroidFunctions.writeLogFile("loadFromUri(String)","Start loadFromUri",AndroidFunctions.MessageType.Debug,this);

        File nFile = new File(caURI);

        if (nFile.exists())
        {
            m_PDFViewer.loadDocument(caURI);
        }
        else
        {
            // The dialog's layout is replaced after show(), so the message is set again on the
            // custom view's text field.
            downloadProgressDialog=new ProgressDialog(this);
            downloadProgressDialog.setMessage(getString(R.string.downloadInfo));
            downloadProgressDialog.setIndeterminate(false);
            downloadProgressDialog.setMax(100);
            downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadProgressDialog.show();
            downloadProgressDialog.setContentView(R.layout.dialog_progress);
            TextView txtMessage = (TextView) downloadProgressDialog.findViewById(R.id.message);
            txtMessage.setText(getString(R.string.downloadInfo));

            Intent intent = new Intent(this, DownloadService.class);
            intent.putExtra("url", caURI);
            // The "incomingfolder" preference overrides the default incomingFolderDir. The
            // default's path is read even when the preference exists, so incomingFolderDir must
            // already be set here.
            String lastSection = this.getSharedPreferences(this.getPackageName() + "_preferences", Context.MODE_PRIVATE).getString("incomingfolder", incomingFolderDir.getPath());
            if(!lastSection.endsWith("/"))
                lastSection +="/";
            // Kept in a field so that DownloadReceiver reloads exactly the path the service was
            // told to write.
            DownloadFileName = lastSection + nFile.getName();
            intent.putExtra("filename", lastSection + nFile.getName());
            intent.putExtra("receiver", new DownloadReceiver(new Handler()));
            startService(intent);
        }
    }

    /**
     * Moves only the stored passwords that are non-empty into the hardware keystore. Empty or
     * absent values are left alone.
     */
    private void MoveKeysToHardwareKeyStore()
    {
        SharedPreferences sharedPref = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        HardwareKeystore keystore = new HardwareKeystore(getApplicationContext());
        if (sharedPref.getString("certificate_password", "").length() > 0)
            keystore.MoveKey(sharedPref, "certificate_password");
        if (sharedPref.getString("SMTPPassword", "").length() > 0)
            keystore.MoveKey(sharedPref, "SMTPPassword");
    }

    @SuppressLint("ParcelCreator")
    private class DownloadReceiver extends ResultReceiver {
        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (resultCode == 8344) {
                int progress = resultData.getInt("progress");
                downloadProgressDialog.setProgress(progress);
                // Reaching 100 means the file is complete. loadFromUri(String) then finds it on
                // disk and opens it instead of starting another download.
                if (progress == 100) {
                        downloadProgressDialog.dismiss();
                        loadFromUri(DownloadFileName);

                    }
             }
            else if (resultCode == 666) {
                                downloadProgressDialog.dismiss();
                                MyToast.showToast(resultData.getString("errormsg"), Main.this);
                                // After a failed download, the user is sent back to where the file
                                // came from: the file dialog, or the OneDrive browser when
                                // OneDrive is the archive type.
                                if (ArchivTyp != ARCHIVTYP_ONEDRIVE) {
                                    Intent nupdateLink = new Intent(Main.this, FileOpenDlg.class);
                                    startActivityForResult(nupdateLink, FileOpenInten);
                                } else
                                    startOneDrive();
                            }
                    }
    }
    private String DownloadFileName;
}
