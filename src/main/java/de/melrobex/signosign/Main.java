package de.melrobex.signosign;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.PorterDuff.Mode;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.WriteMode;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.graph.models.extensions.DriveItem;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.graph.requests.extensions.IDriveItemRequestBuilder;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.SilentAuthenticationCallback;
import com.microsoft.identity.client.exception.MsalException;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SignatureAppearance;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.Widget;
import com.solvalio.android.pdf.annotations.WidgetCheckBox;
import com.solvalio.android.pdf.annotations.WidgetCombo;
import com.solvalio.android.pdf.annotations.WidgetList;
import com.solvalio.android.pdf.annotations.WidgetRadioButton;
import com.solvalio.android.pdf.annotations.WidgetSignature;
import com.solvalio.android.pdf.annotations.WidgetText;
import com.solvalio.android.pdf.form.CheckBoxField;
import com.solvalio.android.pdf.form.ComboField;
import com.solvalio.android.pdf.form.ListField;
import com.solvalio.android.pdf.form.RadioButtonGroupField;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.form.acroform.SignatureFormField;
import com.solvalio.android.pdfProcess.ImageParam;
import com.solvalio.android.pdfProcess.PDFCanvas;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;
import com.solvalio.viewer.listeners.DocumentListener;
import de.melrobex.imagepicker.activities.GalleryActivity;
import de.melrobex.imagepicker.activities.MultiCameraActivity;
import de.melrobex.imagepicker.utils.Params;
import de.melrobex.signosign.OneDrive.OneDriveActivity;
import de.melrobex.signosign.OneDrive.OneDriveUploadError.FileType;
import de.melrobex.signosign.OneDrive.OneDriveUploadError;
import de.melrobex.signosign.dropbox.DownloadTask;
import de.melrobex.signosign.dropbox.DropboxClient;
import de.melrobex.signosign.dropbox.DropboxToken;
import de.melrobex.signosign.einstellungen.Einstellungen;
import de.melrobex.signosign.helperclasses.AndroidFileFunctions;
import de.melrobex.signosign.helperclasses.AndroidFunctions.MessageType;
import de.melrobex.signosign.helperclasses.AndroidFunctions;
import de.melrobex.signosign.helperclasses.Crypt;
import de.melrobex.signosign.helperclasses.DownloadService;
import de.melrobex.signosign.helperclasses.FileOpenDlg;
import de.melrobex.signosign.helperclasses.HardwareKeystore;
import de.melrobex.signosign.helperclasses.MyNotesView;
import de.melrobex.signosign.helperclasses.MyToast;
import de.melrobex.signosign.helperclasses.SampleRate;
import de.melrobex.signosign.helperclasses.SignInfo;
import de.melrobex.signosign.license.CheckLicense;
import de.melrobex.signosign.signature.SignatureEncoder;
import de.melrobex.signosign.signostorage.ArchivDocument;
import de.melrobex.signosign.signostorage.StoreDocument;
import de.melrobex.signosign.subclasses.Dialog;
import de.melrobex.signosign.subclasses.DialogInfo;
import de.melrobex.signosign.subclasses.DialogInput;
import de.melrobex.signosign.subclasses.DialogListViewActivity;
import de.melrobex.signosign.subclasses.DoodleCanvas;
import de.melrobex.signosign.subclasses.Eula;
import de.melrobex.signosign.subclasses.SignData;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import org.bouncycastle.jce.PrincipalUtil;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import org.json.JSONObject;

/**
 * Haupt-Activity der App.
 */
public class Main extends Activity implements  DocumentListener {
    /**
     * Tells buildOneDriveGraph what to do once a Graph client exists: open the OneDriveActivity
     * browser, or archive the current document. startOneDrive forgets the remembered folders only
     * in OpenFileBrowser mode, and buildOneDriveGraph falls back to OpenFileBrowser after each
     * dispatch, so a mode set by createGraphServiceClientForArchiv lasts for exactly one sign-in.
     */
    enum OneDriveBuildMode
    {
        OpenFileBrowser,
        ArchivFile,
    }
    /**
     * the name of the app
     */
    String appName = "signoSign";
    /**
     * Spinner entries of the annotation bar, filled by setupAnnoteBar. colorAdapter, widthAdapter
     * and both selection listeners index these arrays by spinner position, so each array must keep
     * the order its adapter was built with.
     */
    Integer[] colorValues = null;
    Integer[] widthValues = null;

    final int modeOne;
    final int modeTwo;
    /**
     * Set to the storage folder in onCreate; it is the default of the preference incomingfolder
     * when a download or the Dropbox files are placed on the device.
     */
    static File incomingFolderDir = null;

    /**
     * Created by startOneDrive and dismissed by buildOneDriveGraph, the sign-in callbacks and the
     * OneDrive download methods. Those callers assume startOneDrive has run first, as the field is
     * null until then.
     */
    private ProgressDialog oneDriveProgressDialog;
    /**
     * Shown by loadFromUri(String) when it starts a download, then updated and dismissed by
     * DownloadReceiver as DownloadService reports progress or failure.
     */
    ProgressDialog downloadProgressDialog;
    /**
     * Request codes checked in onActivityResult. openDocument passes 1338, buildOneDriveGraph 1348
     * and customArchiving 1340 as literal numbers, so these constants must keep exactly those
     * values or the results will no longer be recognised.
     */
    private static final int FileOpenInten=1338;
    private static final int NEWEINSTELLUNGEN=1339;
    private static final int CUSTOMICE_ARCHIV=1340;
    private static final int ONEDRIVE_INTENT=1348;

    /**
     * Folder path of the OneDrive file last opened, taken from the extras folderIDs and
     * folderNames of OneDriveActivity. For a shared file, ID entry 0 is the drive and ID entry 1
     * the item the path starts from, and the names from entry 2 on form the rest of the path (see
     * OneDriveUploadRemoteItem). Browsing clears both lists; archiving keeps them so the document
     * goes back to the folder it came from.
     */
    private ArrayList<String> oneDriveFolders;
    private ArrayList<String> oneDriveFoldersNames;

    /**
     * MSAL client created in the callback of startOneDrive; OnedriveSignOut and loadAccount return
     * early while it is still null.
     */
    private ISingleAccountPublicClientApplication mSingleAccountApp;
    /**
     * Rebuilt on every call of checkAndRequestRequiredPermissions; addPermisstion appends only
     * permissions not granted yet, and the list is requested as one batch.
     */
    private List<String> listPermissionsNeeded;

    /**
     * Values of the preference archivtyp, which onCreate, onResume, switchButtonsOn and the SMTP
     * send callback parse into ArchivTyp. The archive button sends 2 to dropboxupload, 3 to
     * urlUpload, 4 to the OneDrive sign-in and any other number to archiving, which uses the file
     * system or the storage server.
     */
    private static final int ARCHIVTYP_FILESYSTEM=1;
    private static final int ARCHIVTYP_DROPBOX=2;
    private static final int ARCHIVTYP_UPLOADSERVER=3;
    private static final int ARCHIVTYP_ONEDRIVE=4;

    private int ArchivTyp=ARCHIVTYP_FILESYSTEM;

    /**
     * Result codes handed to setResult for the activity that started this one. copyFileToArchiv,
     * archiving and customArchiving set 2020, 2027 and 2028 as literals, which equal
     * FINISH_BY_ARCHIV, FINISH_BY_ARCHIVSIGNOSTORAGE and FINISH_BY_SIGNOSTORAGE.
     */
    private static final int FINISH_BY_CANCEL_FILESELECT=1001;
    private static final int FINISH_BY_DROPBOX_LOGONERROR=1002;
    private static final int FINISH_BY_CLOSE=1003;
    private static final int FINISH_BY_ARCHIV=2020;
    private static final int FINISH_BY_CUSTOMARCHIVING=2021;
    private static final int FINISH_BY_DROPBOX=2025;
    private static final int FINISH_BY_SENDTOURL=2026;
    private static final int FINISH_BY_ARCHIVSIGNOSTORAGE=2027;
    private static final int FINISH_BY_SIGNOSTORAGE=2028;

    /**
     * getMyPosition passes the same interval and distance, 30000 ms and 10 m, as literals to
     * requestLocationUpdates.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10L;
    private static final long MIN_TIME_BW_UPDATES = 30000L;

    /**
     * Request codes of the picture activities. onActivityResult treats 3001 to 3006 as one range:
     * NEWPAGE codes append pages, SECTION codes draw into the placed frame, SIGNATUR codes keep
     * the picture as background of the next signature, and the _DELETE variants come from the
     * camera, whose image files are deleted right after decoding. startCaptureImage picks them as
     * literals.
     */
    private static final int PIC_REQUEST_NEWPAGE = 3001;
    private static final int PIC_REQUEST_SECTION = 3002;
    private static final int PIC_REQUEST_SIGNATUR = 3003;
    private static final int PIC_REQUEST_NEWPAGE_DELETE = 3004;
    private static final int PIC_REQUEST_SECTION_DELETE = 3005;
    private static final int PIC_REQUEST_SIGNATUR_DELETE = 3006;
    /**
     * Modes of addPictureOnPage: 3101 appends a new page and fills its half at offset 0, 3102
     * fills the half at offset 420.9444 of the last page.
     */
    private static final int PIC_ON_NEWPAGE = 3101;
    private static final int PIC_ON_EXISTING_PAGE = 3102;

    public static final boolean Debugging = false;

    /**
     * Set by the first onResume that needs a Dropbox token; a later resume that still finds no
     * token from the Dropbox login ends the activity with FINISH_BY_DROPBOX_LOGONERROR.
     */
    private boolean doRefrehDropbox=false;
    /**
     * Dropbox folder whose PDFs openDocument downloads into the incoming folder before it shows
     * the file dialog.
     */
    private static final String DROPBOX_INCOMING = "/incoming";

    /**
     * Uploads that OneDrive refused with status 403, or that are not tried for a file shared on
     * its own, waiting to be offered for the root of the user's own drive. onSuccessArchived
     * checks the queue, onOneDriveShareUploadError asks the user once, and uploadErrorFileToRoot
     * works it off from index 0.
     */
    private ArrayList<OneDriveUploadError> oneDriveUploadError=new ArrayList<OneDriveUploadError>();
    /**
     * Set in onCreate; getDrawable resolves drawables by name inside this package, so it must be
     * set before any placeholder image is created.
     */
    public static String PACKAGE_NAME;
    /**
     * Shown by showArchivProgressDialog, which also blocks touches on the window, and dismissed by
     * hideArchivProgressDialog. Being static, a second show replaces the reference to the first
     * dialog.
     */
    static ProgressDialog archivProgressDialog=null;
    /**
     * Dropbox access token from retrieveAccessToken. It stays null until a login has produced one,
     * and while it is null switchButtonsOn keeps the archive buttons disabled for archive type 2.
     */
    private String ACCESS_TOKEN;


    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
    private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    private static final String ACCOUNT_PREFS_NAME = "prefs";


    private int ONEDRIVEMYFILES=1;
    private int ONEDRIVESHAREDWITHME=2;
    private int oneDriveRootType=ONEDRIVEMYFILES;

    /**
     * Graph permission asked for by every interactive sign-in and every token request, silent or
     * not.
     */
    private static final String[] SCOPES = {"Files.ReadWrite.All"};
    //GraphHelper-Instanz
    public static IGraphServiceClient graphServiceClient;

    /**
     * Item ID of the OneDrive file that was opened; uploadPDFFileToOneDriveRemoteByID overwrites
     * this very item when a shared file is archived without time stamp.
     */
    private String lastOneDriveFileID="";

    private static final int SENDINTENT_REQUEST=1344;

    /**
     * Device ID from AndroidFunctions.getUniqueID; insertSignature writes it as bPRO_sigDeviceId,
     * as signaturDeviceId and machine in the ADBE_Build XML, and into the encrypted capture data.
     */
    String pendingText = "";

    /**
     * Starts in browse mode; createGraphServiceClientForArchiv switches it before the sign-in when
     * archiving.
     */
    OneDriveBuildMode oneDriveBuildMode = OneDriveBuildMode.OpenFileBrowser;

    // for the position of the gps signature
    static String myPosition = "";
    static String infoMessage = "";

    private String origFileNameDeleteOnArchiv = "";
    /**
     * Name of the file the user chose and, when the choice is a real file path, its full path.
     * setOrigFilenameFromIntent sets both, and loadFromUri(Uri) sets the name when it works on a
     * time-stamped copy. delteTempFile, finishUpload, copyFileToArchiv and SetDocumentInformation
     * compare against these to spare, delete or reopen the original.
     */
    private String origFileName = "";
    private String origFileNameWithPath = "";

    /**
     * Values of the preference doUseOriginalFile, whose default is "3". With "2" loadFromUri(Uri)
     * works on a time-stamped copy and leaves the chosen file alone; with "1" delteTempFile and
     * SetDocumentInformation may delete the original file too.
     */
    private String deleteOrigFile_YES="1";
    private String deleteOrigFile_NO="2";
    private String deleteOrigFile_ONARCHIV="3";
    
    /**
     * Data URI of the starting intent, read again by SetDocumentInformation to ask the content
     * provider for the document's name.
     */
    public static Uri dataUri;
    /**
     * FileProvider URI and path of the file handed to the custom archive app; onActivityResult
     * returns both to the caller when that app comes back with code 1340.
     */
    private static Uri caURI;

    /**
     * 1 while a signature or picture placeholder is on the page (set by switchButtonsOff), 0 again
     * after switchButtonsOn, also when that returns early.
     */
    public static int addmodus;
    // software license value
    public static int isLicense = -1;
    public static View mySignField;
    /**
     * The placeholder being dragged or pinched; its own listener sets it on ACTION_DOWN and the
     * overlay clears it on lift. While it is null the overlay lets touches through to the viewer.
     */
    public static View selected_item;    // reference to selected object
    /**
     * Document ID from the intent extra docid. customArchiving makes a random UUID when none was
     * given, and both storage server uploads send it along.
     */
    public static String storageDocumentID = "";
    private static String sFILEDESTINATION = "";

    // pieces of the default certificate password
    private static String start2 = "Sig";
    private static String mitte2 = "noS";
    private static String ende2 = "ign";

    /**
     * True when handleIntents saw a VIEW intent; onNewIntent opens a document only in that case.
     */
    Boolean boolFlag = false;

    /**
     * What a VIEW intent asked to open: the extra url as a download, else the intent's data URI.
     * openIntentDocument prefers the URL when both are present.
     */
    Uri intentDataUri = null;
    String intentUrl ="";

    private boolean doNotRotate = false;
    
    private float annotationXOffset =0;

    private float annotationYOffset =0;

    boolean documentChanged = false;
    int delayMillis = 250;

    /**
     * Pending picture choice, kept so onRequestPermissionsResult can resume it: counterKk is the
     * frame format given to add_new_picture (1 from the long press, 2 from the button) and
     * counterJ is 1 for a frame, 2 for new pages.
     */
    int counterJ =0;
    int counterKk = 0;

    String searchText = "";

    /**
     * PDF viewer object
     */
    private MyNotesView m_PDFViewer;
    // parameters for the pdf handling
    private String ExtentedPageSetup = "";

    // device and software values written into the signature
    String deviceModel = Build.MODEL;
    String companyUrl = "https://www.vendor.example";
    /**
     * the name of the company
     */
    String companyName = "Vendor GmbH";
    String extraInfo = "";
    String appVersion = "2.1.3";
    String supportUrl = "https://www.vendor.example";
    String aboutText = "Siehe ...<?xml version=1....";
    String additionalInfo = "";
    String manufacturerName = "Vendor GmbH";

    /**
     * Gesture state of the placeholder overlay: touchMode 0 is idle, 1 dragging, 2 pinching.
     */
    int touchMode = 0;
    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    float oldDistance = 1.0F;
    int lastTouchX = 0;
    int lastTouchY = 0;
    boolean touchHandled = false;
    int touchCount = 0;

    /**
     * Time of the last ACTION_DOWN on a placeholder; a second down within 300 ms counts as double
     * tap and resets it to 0 so a third tap starts over.
     */
    private long timeOfLastAction = 0L;
    /**
     * Placeholder or overlay touched last; onBackPressed removes it, so back cancels a placement
     * that is not finished.
     */
    private View m_LastTouchedView = null; // last touched view
    private int iId = 4711;
    /**
     * Picture taken for a signature over a photo. insertSignature lays the signature over it and
     * clears it, and a cancelled capture or signature pad clears it as well.
     */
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
    /**
     * Reused buffer for getLocationOnScreen in setSignLocation.
     */
    private final int[] mCoordinatesTemp = new int[2];
    String codePart3 = "A798F3";

    /**
     * Copy that sendMail writes into the public Documents folder and attaches through a
     * FileProvider URI.
     */
    private File outputFile;

    static File archiveFile = null;
    public enum FileArchivTyp {Archiv, Save}
    /**
     * Archive path fixed in advance: createMessage sets it to the archive name when mailing by
     * SMTP, so the archive written after sending carries the attachment's name. archiving,
     * dropboxupload and urlUpload use it and clear it, and a failed send clears it too.
     */
    static String archivFilePath = "";
    String codeS = "7B67B";
    /**
     * Density given to inserted pictures; addPictureOnPage scales a picture's longer side of 1280
     * pixels to 1280 * 72 / dpi page units, 368.64 at 250.
     */
    int dpi = 250;
    String imagePath = "";
    /**
     * dragPoint is where the finger grabbed the placeholder, endPoint the midpoint of a pinch,
     * oldSpacing the distance of the two fingers when the pinch began.
     */
    PointF dragPoint = new PointF();
    PointF endPoint = new PointF();
    float oldSpacing = 1;
    /**
     * Size of the placeholder when the gesture began; a pinch scales from this size, not from the
     * size of the previous move.
     */
    int selectedWidth = 0;          // size of selected object
    int selectedHeight = 0;
    int counterR = 0;
    String archiveCode = "31A94";
    /**
     * True while a signature or picture goes into a freely placed frame whose place is stored in
     * signRect; insertSignature then creates a new signature field there instead of signing an
     * existing one.
     */
    boolean awaitingCapture = false;
    float lastZoom = 1;
    /**
     * True when the opened OneDrive file came from another drive (the result carried a driveID),
     * so archivToOneDrive uploads through that drive.
     */
    boolean useOneDriveRemote = false;

	boolean archivingInProgress = false;
	/**
	 * XFDF written beside a file for archiving or for the SMTP mail; the SMTP callbacks delete it
	 * and clear the path.
	 */
	String xfdfFilePath = "";

    /**
     * External storage, or the system root when that cannot be read; it is the default for the
     * folder preferences and the place of output.png.
     */
    static File storageDir = null;
    String companyInfo = "";
    String licenseInfo = "";

    static File defaultDir = null;    
    String activationCode = "A798F3";

	String websiteUrl = "https://www.vendor.example";
	String homepageUrl = "https://www.vendor.example";
	String softwareMaker = "Example Vendor Ltd";
	String licenseKeyPart = "7B67B";
	/**
	 * Set by insertSignature: false when no public key for the capture data exists, which ends the
	 * signing before anything is written.
	 */
	boolean bioKeyAvailable = false;
	// variables for signing position
	WidgetSignature signatureWidget = null;
	/**
	 * Placement of the signature or picture in document units: slots 4 and 5 are left and top, 6
	 * and 7 width and height, slot 8 the page. setSignLocation measures top from the start of the
	 * whole document and leaves slot 8 at 0, while start_sign stores a field's page-local top with
	 * its page in slot 8; getSigningPosition, getBitmapOfSigning and insertSignature depend on
	 * that difference.
	 */
	float[] signRect = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    static File currentFile = null;
    boolean oneDriveStateFlag = false;

    static File archivFile = null;

	static File pdfFile = null;

    public Main()
    {
        modeOne = 1;
        modeTwo = 2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set first, because getDrawable resolves placeholder images through this package name.
        PACKAGE_NAME = getPackageName();
        // The device id that signatures carry.
        pendingText = AndroidFunctions.getUniqueID(this, true);
        // Same default folder as the settings show for the folder preferences.
        storageDir = Environment.getExternalStorageDirectory();
        // An unreadable external storage leaves the system root directory as default for all three
        // folder fields below.
        if (!storageDir.canRead()) storageDir = Environment.getRootDirectory();
        defaultDir = storageDir;
        incomingFolderDir = storageDir;
        // Passwords still kept as plain preferences move into the HardwareKeystore before signing
        // or SMTP read them from there.
        MoveKeysToHardwareKeyStore();
        isLicense = CheckLicense.isLicense(this);

        setContentView(R.layout.main);
        // The viewer is built in code and inserted at index 0, below the other children of
        // fl_document.
        m_PDFViewer = new MyNotesView(this);
        ((ViewGroup) findViewById(R.id.fl_document)).addView(m_PDFViewer, 0);
        // documentOpened, documentSaved and zoomChanged of this activity receive the viewer's
        // events from here on.
        m_PDFViewer.addDocumentListener(this);
        m_PDFViewer.setOnWidgetListener(new MyNotesView.OnWidgetListener()
        {
            @Override
            public void redraw(Widget widget)
            {
                // The widget's page is rendered again with its new value.
                m_PDFViewer.redrawPage(m_PDFViewer.getPageView(getWidgetPage(widget, m_PDFViewer.getDocument())));
            }

            @Override
            public void startSigning(WidgetSignature widgetSignature)
            {
                // A signed field shows the details of its signature.
                if (((SignatureField) widgetSignature.getField()).hasBeenSigned())
                {
                    showSignInfo(widgetSignature);
                    return;
                }
                // An unsigned field needs all mandatory form fields filled first; a document that
                // already holds a signature skips that check.
                if (!hasNoEmptyMandatoryFields()) return;
                // Remembered so start_sign opens the pad for this field and insertSignature signs
                // this field rather than the first unsigned one.
                signatureWidget = widgetSignature;
                start_sign();
            }

            @Override
            public void selectEntry(Widget widget)
            {
                // MyNotesView reports list entries through redraw; nothing calls this.
            }
        });
        // A long press on the picture button places the landscape frame for a signature over a
        // photo.
        findViewById(R.id.button_picture).setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // Format 1 leads to the frame whose picture becomes the background of a signature
                // (request codes 3003 or 3006); without the permissions,
                // onRequestPermissionsResult resumes it from counterKk and counterJ.
                if (!hasNoEmptyMandatoryFields()) return true;
                counterKk = 1;
                counterJ = 1;
                if (checkAndRequestRequiredPermissions(true))
                    add_new_picture(counterKk, counterJ);
                return true;
            }
        });
        // Buttons are set before any document exists; switchButtonsOn copes with the missing
        // document.
        setupAnnoteBar();
        switchButtonsOn();
        // Only records what a VIEW intent asked for; the document is opened after the licence
        // check below.
        handleIntents(getIntent());

        final SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        // The archive type decides in openDocument where a document is chosen, so it is read
        // before anything is opened.
        ArchivTyp = Integer.parseInt(prefs.getString("archivtyp", "1"));
        // Once accepted, the licence agreement is not shown again and the document opens at once.
        if (prefs.getBoolean("eulaAccepted", false))
        {
            openIntentDocument();
            return;
        }
        // First start: the licence agreement must be accepted before a document is opened.
        Eula eula = new Eula();
        eula.setPositiveButton(getString(R.string.yes));
        eula.setNegativeButton(getString(R.string.no));
        eula.setCommunicator(new Eula.Communicator()
        {
            @Override
            public void onDialogMessage(Eula.MessageReturn messageReturn)
            {
                if (messageReturn == Eula.MessageReturn.YES)
                {
                    prefs.edit().putBoolean("eulaAccepted", true).apply();
                    openIntentDocument();
                }
                else
                    finish();
            }
        });
        eula.show(getFragmentManager(), "eula");
    }

    /**
     * Opens what the VIEW intent handed over: a URL to download, else a PDF URI. Without one the
     * document is chosen in the file dialog or in OneDrive.
     */
    private void openIntentDocument()
    {
        if (intentUrl.length() > 0)
            loadFromUri(intentUrl);
        else if (intentDataUri != null)
            loadFromUri(intentDataUri);
        else
            openDocument();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        // The values of the previous intent are dropped so an intent without them does not open
        // the old document again.
        boolFlag = false;
        intentUrl = "";
        intentDataUri = null;
        handleIntents(intent);
        // Only VIEW intents open a document; any other intent leaves the current one on screen.
        if (boolFlag) openIntentDocument();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        // The settings may have changed the archive type while the activity was paused.
        ArchivTyp = Integer.parseInt(prefs.getString("archivtyp", "1"));
        // Archiving to Dropbox needs a token (see switchButtonsOn): the login runs once, and
        // coming back from it without a token ends the app.
        if (ArchivTyp == ARCHIVTYP_DROPBOX && ACCESS_TOKEN == null)
        {
            // Trace: the first resume finds the flag false, sets it and calls retrieveAccessToken,
            // which starts the Dropbox login when no token is stored. Back from the login the flag
            // is true: without a token from Auth the activity ends with
            // FINISH_BY_DROPBOX_LOGONERROR, with one retrieveAccessToken stores it and the buttons
            // are enabled.
            if (doRefrehDropbox && Auth.getOAuth2Token() == null)
            {
                setResult(FINISH_BY_DROPBOX_LOGONERROR);
                finish();
                return;
            }
            doRefrehDropbox = true;
            ACCESS_TOKEN = retrieveAccessToken();
            switchButtonsOn();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The file dialog and the OneDrive browser share the cancel case; a cancel while a
        // document is open just keeps it.
        if (requestCode == FileOpenInten || requestCode == ONEDRIVE_INTENT)
        {
            if (resultCode != RESULT_OK)
            {
                // Nothing chosen and nothing open: there is nothing to show.
                if (m_PDFViewer.getDocument() == null)
                {
                    setResult(FINISH_BY_CANCEL_FILESELECT);
                    finish();
                }
            }
            else if (requestCode == FileOpenInten)
            {
                // The original's name and path are taken before loading, since loadFromUri and the
                // later delete logic compare against them.
                setOrigFilenameFromIntent(data);
                loadFromUri(data.getData());
            }
            else
            {
                // driveID is present only for a file from another drive, which then downloads
                // through that drive and is archived through it too.
                oneDriveFolders = data.getStringArrayListExtra("folderIDs");
                oneDriveFoldersNames = data.getStringArrayListExtra("folderNames");
                lastOneDriveFileID = data.getStringExtra("itemID");
                String driveID = data.getStringExtra("driveID");
                useOneDriveRemote = driveID != null;
                oneDriveRootType = useOneDriveRemote ? ONEDRIVESHAREDWITHME : ONEDRIVEMYFILES;
                if (useOneDriveRemote)
                    openFileFromOneDriveRemote(lastOneDriveFileID, data.getStringExtra("name"), driveID);
                else
                    openFileFromOneDrive(lastOneDriveFileID, data.getStringExtra("name"));
            }
        }
        else if (requestCode == NEWEINSTELLUNGEN)
        {
            // The settings may have changed which buttons show and what they require.
            switchButtonsOn();
        }
        else if (requestCode == CUSTOMICE_ARCHIV)
        {
            // Whatever the archive app returns, the caller gets the archived file's URI with read
            // permission and its path, then finishUpload decides whether to close or go on.
            Intent resultIntent = new Intent();
            resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            resultIntent.setData(caURI);
            resultIntent.putExtra("FILEDESTINATION", sFILEDESTINATION);
            setResult(FINISH_BY_CUSTOMARCHIVING, resultIntent);
            finishUpload();
        }
        else if (resultCode != RESULT_OK)
        {
            // signature pad or picture capture cancelled; a photo waits for no other signature
            awaitingCapture = false;
            signatureWidget = null;
            photo = null;
            switchButtonsOn();
        }
        else if (requestCode == 1)
        {
            insertSignature(data);
            awaitingCapture = false;
            signatureWidget = null;
        }
        else if (requestCode >= PIC_REQUEST_NEWPAGE && requestCode <= PIC_REQUEST_SIGNATUR_DELETE)
        {
            PDFDocument doc = m_PDFViewer.getDocument();
            ArrayList<String> images = data.getStringArrayListExtra("IMAGES");
            // Pictures alternate for new pages: even indices append a page, odd ones go into the
            // other half of that page. Example: three pictures give one page with pictures 0 and 1
            // and a second page with picture 2.
            for (int i = 0; i < images.size(); i++)
            {
                Bitmap bmp = BitmapFactory.decodeFile(images.get(i));
                // Pictures of the camera (the _DELETE codes) are only kept until they are used.
                if (requestCode >= PIC_REQUEST_NEWPAGE_DELETE) new File(images.get(i)).delete();
                // New-page codes build up doc in memory, section codes draw into the frame at
                // signRect and reload each time, signature codes keep the picture for
                // insertSignature, where the limit of one picture leaves a single photo.
                if (requestCode == PIC_REQUEST_NEWPAGE || requestCode == PIC_REQUEST_NEWPAGE_DELETE)
                    doc = addPictureOnPage(bmp, i % 2 == 0 ? PIC_ON_NEWPAGE : PIC_ON_EXISTING_PAGE, doc);
                else if (requestCode == PIC_REQUEST_SECTION || requestCode == PIC_REQUEST_SECTION_DELETE)
                    addPicture(bmp);
                else
                    photo = bmp;
            }
            if (requestCode == PIC_REQUEST_NEWPAGE || requestCode == PIC_REQUEST_NEWPAGE_DELETE)
            {
                // The viewer shows the new pages once it has reloaded the document.
                String path = getTempFile();
                try {
                    doc.saveCopy(path);
                    loadFromUri(path);
                } catch (Exception e) {
                    MyToast.showToast(e.getMessage(), this);
                }
            }
            else if (requestCode == PIC_REQUEST_SIGNATUR || requestCode == PIC_REQUEST_SIGNATUR_DELETE)
                // The signature goes over the photo, where its frame was placed.
                startActivityForResult(new Intent(this, Sign.class), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission drops the pending picture action; the user has to start it again
        // from the button.
        for (int result : grantResults)
            if (result != PackageManager.PERMISSION_GRANTED) return;
        // Goes on with the picture action that asked for the permissions.
        if (grantResults.length == 0) return;
        // counterJ 1 resumes placing a frame with counterKk as format; any other value opens the
        // capture for new pages.
        if (counterJ == 1)
            add_new_picture(counterKk, counterJ);
        else
            openCaptureSelector(counterKk, counterJ);
    }

    @Override
    public void onBackPressed()
    {
        // Back removes a signature or picture that is being placed.
        if (m_LastTouchedView != null)
        {
            // When the touched view is the placeholder image, its parent overlay is removed; when
            // it is the overlay itself, a direct child of the viewer, that is removed.
            removeQPDFNoteOnTouch(m_LastTouchedView.getParent() == m_PDFViewer ? m_LastTouchedView : (View) m_LastTouchedView.getParent());
            m_LastTouchedView = null;
            selected_item = null;
            awaitingCapture = false;
            switchButtonsOn();
            return;
        }
        // Back leaves the annotation mode.
        LinearLayout ll_notes = findViewById(R.id.ll_annotations);
        if (ll_notes.getVisibility() == View.VISIBLE)
        {
            // Strokes drawn so far are stamped into the page before the bar closes; without
            // strokes nothing is saved or reloaded.
            addDoodleOnPage();
            ll_notes.setVisibility(View.GONE);
            findViewById(R.id.doodleCanvas).setVisibility(View.GONE);
            findViewById(R.id.hsv_menu).setVisibility(View.VISIBLE);
            doNotRotate = false;
            // Releases the orientation that blockOrientationChange locked at the first pen touch.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Click handler of the twelve buttons of R.layout.main.
     */
    public void onMenuClick(View v)
    {
        final SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        int id = v.getId();
        if (id == R.id.button_open)
            openDocument();
        else if (id == R.id.button_save)
        {
            // Save writes into the save subfolder of the incoming folder, with the same overwrite
            // question and follow-up as local archiving.
            showArchivProgressDialog();
            archiving(FileArchivTyp.Save);
        }
        else if (id == R.id.button_picture)
        {
            // "insert_picture": 1 into a frame, 2 as new pages, 3 ask. counterKk and counterJ
            // keep the choice for onRequestPermissionsResult.
            String insert = prefs.getString("insert_picture", "1");
            counterKk = 2;
            counterJ = insert.equals("1") ? 1 : 2;
            // With "2" the capture for new pages starts at once; with "1" a frame is placed first,
            // once the camera permissions are granted.
            if (insert.equals("3"))
                insertImageToSelector(counterKk);
            else if (counterJ == 2)
                openCaptureSelector(counterKk, counterJ);
            else if (checkAndRequestRequiredPermissions(true))
                add_new_picture(counterKk, counterJ);
        }
        else if (id == R.id.button_annotations)
            activateAnnotatonMode();
        else if (id == R.id.button_sign)
        {
            if (!hasNoEmptyMandatoryFields()) return;
            // The next unsigned field is signed; without one the signature is placed freely.
            if (hasEmptySignaturFields())
                start_sign();
            else
                start_freesign();
        }
        else if (id == R.id.button_mail)
        {
            // useSMTPMAIL sends directly by SMTP and archives afterwards; otherwise a share
            // chooser takes the mail and nothing is archived.
            if (prefs.getBoolean("useSMTPMAIL", false))
                sendSMTPMail();
            else
                sendMail();
        }
        else if (id == R.id.button_archiv)
        {
            // The progress dialog blocks touches until the chosen archive route hides it again, on
            // success or failure.
            showArchivProgressDialog();
            if (ArchivTyp == ARCHIVTYP_DROPBOX)
                dropboxupload();
            else if (ArchivTyp == ARCHIVTYP_UPLOADSERVER)
                urlUpload();
            else if (ArchivTyp == ARCHIVTYP_ONEDRIVE)
                createGraphServiceClientForArchiv();
            else
                archiving(FileArchivTyp.Archiv);
        }
        else if (id == R.id.button_archivCustomize)
            customArchiving();
        else if (id == R.id.button_search)
            m_PDFViewer.showHideSearch();
        else if (id == R.id.button_settings)
        {
            // The built-in password stands in for one never stored only with UseSettingPassword;
            // without either there is nothing to ask for.
            final String password = prefs.getString("ProtectByPasswordString",
                    FlavourConstants.UseSettingPassword ? Crypt.generateHashedPass(FlavourConstants.SettingPassword) : null);
            if (!prefs.getBoolean("ProtectByPassword", false) || password == null)
            {
                startActivityForResult(new Intent(this, Einstellungen.class), NEWEINSTELLUNGEN);
                return;
            }
            DialogInput dialog = new DialogInput();
            dialog.setTitle(getString(R.string.tx_usePassword));
            dialog.setInputTypePassword(true);
            dialog.setNegativeButton(getString(R.string.cancel));
            dialog.setPositiveButton(getString(R.string.btn_ok));
            dialog.setCommunicator(new DialogInput.Communicator()
            {
                @Override
                public void onDialogMessage(DialogInput.MessageReturn mr, String value)
                {
                    if (mr != DialogInput.MessageReturn.YES)
                        return;
                    // The settings keep only the hash of the password.
                    if (Crypt.generateHashedPass(value).equals(password))
                        startActivityForResult(new Intent(Main.this, Einstellungen.class), NEWEINSTELLUNGEN);
                    else
                        MyToast.showToast(getString(R.string.wrongSettingsPassword), Main.this);
                }
            });
            dialog.show(getFragmentManager(), "myDialog");
        }
        else if (id == R.id.button_help)
            startActivity(new Intent(this, Help.class).putExtra("licence", isLicense));
        else if (id == R.id.button_close)
        {
            // Close removes the working copy (and the original with doUseOriginalFile "1"), signs
            // out of OneDrive and reports FINISH_BY_CLOSE to the caller.
            delteTempFile();
            OnedriveSignOut();
            setResult(FINISH_BY_CLOSE);
            finish();
        }
    }

    /**
     * Called by the viewer once a document is loaded: prepares it (SetDocumentInformation), sets
     * the buttons and, after signing, scrolls back to where the signature was placed.
     */
    @Override
    public void documentOpened()
    {
        // SetDocumentInformation may add signature fields from keywords, so the buttons are set
        // after it.
        SetDocumentInformation();
        switchButtonsOn();
        if (ExtentedPageSetup.length() > 0)
        {
            try {
                // posY from insertSignature is in document units; multiplied by the current scale
                // it becomes a scroll offset in pixels. Posting waits until the new document has
                // been laid out.
                final int posY = (int) (new JSONObject(ExtentedPageSetup).getDouble("posY") * m_PDFViewer.getCurrentScale());
                m_PDFViewer.getScrollView().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        m_PDFViewer.getScrollView().scrollTo(0, posY);
                    }
                });
            } catch (Exception ex) {
                Log.e(getString(R.string.ApplicationTag), "documentOpened: " + ex.getMessage());
            }
            // Cleared so the next load, such as a picture insert, stays where the viewer puts it.
            ExtentedPageSetup = "";
        }
    }

    @Override
    public void documentSaved(String fileName)
    {
        // Saving is started by Main itself, which goes on where it saved.
    }

    @Override
    public void zoomChanged(float zoom)
    {
        lastZoom = zoom;
    }

    /**
     * Prepares a loaded document: gives it the custom property sgnprozessid, the archive name with
     * a DATETIME placeholder, adds the signature fields its keywords define, and raises a PDF
     * version below 1.6 by saving and reloading. A document with any signed field is left as it
     * is.
     */
    private void SetDocumentInformation()
    {
        PDFDocument doc=m_PDFViewer.getDocument();

        try {
            // Any signed field stops the whole preparation, so a signed document keeps its
            // properties and version. An error reading the fields is only logged and the
            // preparation goes on.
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

        // Only a document without a name pattern gets one; working copies saved from it carry it
        // along and skip this block.
        if(doc.getDocumentInfo().getCustomProperty("sgnprozessid") == "" || doc.getDocumentInfo().getCustomProperty("sgnprozessid") == null)
        {
            try
            {
                // Null for a document loaded from a stream; then the provider's display name, else
                // its title plus ".pdf", else a fixed name is used.
                String fileName = doc.getPDFSource().getName();
                String contentName = "vendor.pdf";
                if (fileName == null)
                {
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
                // For a content URI the provider's display name or title replaces the name found
                // so far, which stays when the provider gives neither.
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
                // Unless doUseOriginalFile is "2" and the name is already time-stamped, DATETIME
                // goes before the extension: "offer.pdf" becomes "offer_DATETIME.pdf". In the
                // other case the last 25 characters, the 21-character stamp of loadFromUri's copy
                // plus ".pdf", are cut, so "offer" plus stamp plus ".pdf" becomes
                // "offer_DATETIME.pdf" as well.
                if(!(getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE).getString("doUseOriginalFile", deleteOrigFile_ONARCHIV)).equals(deleteOrigFile_NO) || !fileNameHasTimeStamp(fileName)) {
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

        // The marker keeps the keyword fields from being added again when a working copy of this
        // document is loaded.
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
        // Version below 1.6: the document is saved with version 1.6 into a working file and that
        // is loaded, which runs documentOpened and this method again; the properties set above go
        // into the copy, so the second run only passes through.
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
                    // The file left behind is deleted when it was a working copy rather than the
                    // original, or when doUseOriginalFile "1" allows deleting the original; a file
                    // carrying the original's name is kept either way.
                    if(tempPath != null)
                    {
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
     * Loads a document from a URI: a path that exists on disk is opened as a file, anything else
     * as a content stream, which leaves the document without a source path.
     */
    private void loadFromUri(Uri caURI) {
        AndroidFunctions.writeLogFile("loadFromUri(Uri)", "Start loadFromUri", AndroidFunctions.MessageType.Debug, this);
        File myPDFFile=new File(caURI.getPath());
        if (myPDFFile.exists()) {
            // Except with doUseOriginalFile "2", the chosen file itself becomes the working file
            // and later saves replace it.
            if (!(getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE).getString("doUseOriginalFile", deleteOrigFile_ONARCHIV).equals(deleteOrigFile_NO)))
            {
                m_PDFViewer.loadDocument(caURI.getPath());
            }
            else
            {
                // origFileName lets SetDocumentInformation and the delete logic recognise the
                // original beside its time-stamped copy.
                origFileName = myPDFFile.getName().toString();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_kkmmssSSS");
                // Example copy name: "contract.pdf" becomes "contract_2024-01-31_134500123.pdf",
                // using the yyyy-MM-dd_kkmmssSSS pattern with a 24-hour hour field.
                File copyFile=new File(myPDFFile.getParentFile() + "/" + myPDFFile.getName().substring(0, myPDFFile.getName().length() - 4) + "_" + sdf.format(new Date()) + myPDFFile.getName().substring(myPDFFile.getName().length() - 4));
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
            try {
                // Stream-loaded documents have no source path; addPicture, insertSignature and
                // sendMail save them to a file before they work with one.
                InputStream inputStream = getContentResolver().openInputStream(caURI);
                m_PDFViewer.loadDocument(inputStream);
            }
            catch (FileNotFoundException ex) {
            }
        }
    }

    /**
     * Loads a local path directly; any other string is taken as a URL and handed to
     * DownloadService, which saves it in the incoming folder under the URL's last segment.
     * DownloadReceiver loads that file once progress reaches 100.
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
            downloadProgressDialog=new ProgressDialog(this);
            downloadProgressDialog.setMessage(getString(R.string.downloadInfo));
            downloadProgressDialog.setIndeterminate(false);
            downloadProgressDialog.setMax(100);
            downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadProgressDialog.show();
            // setContentView after show replaces the dialog's own layout, so the message has to go
            // to the TextView of dialog_progress.
            downloadProgressDialog.setContentView(R.layout.dialog_progress);
            TextView txtMessage = (TextView) downloadProgressDialog.findViewById(R.id.message);
            txtMessage.setText(getString(R.string.downloadInfo));

            Intent intent = new Intent(this, DownloadService.class);
            intent.putExtra("url", caURI);
            // Example: incoming folder "docs" and a URL ending in "offer.pdf" give
            // "docs/offer.pdf"; the missing slash is added first.
            String lastSection = this.getSharedPreferences(this.getPackageName() + "_preferences", Context.MODE_PRIVATE).getString("incomingfolder", incomingFolderDir.getPath());
            if(!lastSection.endsWith("/"))
                lastSection +="/";
            // Remembered for DownloadReceiver, which loads this path when the download completes.
            DownloadFileName = lastSection + nFile.getName();
            intent.putExtra("filename", lastSection + nFile.getName());
            intent.putExtra("receiver", new DownloadReceiver(new Handler()));
            startService(intent);
        }
    }

    /**
     * Hands passwords still stored as plain preferences to HardwareKeystore.MoveKey; afterwards
     * they are read through ReadKey. Empty entries are left alone, so this costs nothing on later
     * starts.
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

    /**
     * Receives DownloadService's reports on the Handler created in loadFromUri(String), so on the
     * thread that created it: code 8344 carries progress in "progress", 666 an error in
     * "errormsg".
     */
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
                // The file is complete at 100, and loadFromUri finds it on disk this time and
                // opens it.
                if (progress == 100) {
                        downloadProgressDialog.dismiss();
                        loadFromUri(DownloadFileName);

                    }
             }
            else if (resultCode == 666) {
                                // A failed download goes back to choosing a document: the file
                                // dialog, or OneDrive for archive type 4.
                                downloadProgressDialog.dismiss();
                                MyToast.showToast(resultData.getString("errormsg"), Main.this);
                                if (ArchivTyp != ARCHIVTYP_ONEDRIVE) {
                                    Intent nupdateLink = new Intent(Main.this, FileOpenDlg.class);
                                    startActivityForResult(nupdateLink, FileOpenInten);
                                } else
                                    startOneDrive();
                            }
                    }
    }
    /**
     * Target path of the running download, set by loadFromUri(String) before the service starts.
     */
    private String DownloadFileName;



    /**
     * Folder path of the opened file inside the own drive, for itemWithPath: non-empty names
     * joined with a trailing "/". Example: names "", "Docs", "Sub" give "Docs/Sub/". noFolders, or
     * no remembered folders, gives the drive root.
     */
    private String OneDriveUploadPath(boolean noFolders){
        String result = "";
        if (oneDriveFoldersNames != null && !noFolders) {
            for (String folder : oneDriveFoldersNames) {
                if (folder.length() > 0) {
                    result = result + folder + "/";
                }
            }
        }
        return result;
    }

    // root:/Test/Unterordner_a/Unterordner_a1:
    private String OneDriveUploadRemoteItem(String fn){
        // Builds a path-addressed item ID inside another drive: the item ID at entry 1, a colon,
        // the names from entry 2 on and the file name. Example: IDs [drive, item], names ["",
        // "Shared", "Sub", "Sub2"] and "offer.pdf" give "item:/Sub/Sub2/offer.pdf:".
        String result = oneDriveFolders.get(1) + ":";
        if (oneDriveFoldersNames.size() > 2){
            for(int i = 2; i < oneDriveFoldersNames.size(); i++) {
                result = result + "/" + oneDriveFoldersNames.get(i) ;
            }
        }
        return result + "/" + fn + ":";
    }

    /**
     * Signs the single OneDrive account out when a client exists; errors are only logged.
     */
    private void OnedriveSignOut() {
        if (mSingleAccountApp == null) {
            return;
        }

        mSingleAccountApp.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
            @Override
            public void onSignOut() {
            }

            @Override
            public void onError(@NonNull MsalException exception)
            {
                Log.e("OneDrive", exception.getMessage());
            }
        });

    }

    /**
     * Documents claiming PDF/A part 1 ask before pen notes can be drawn; other parts and plain
     * PDFs open the mode at once.
     */
    private void activateAnnotatonMode() {
        if (getPdfALevel() == 1) {
            FragmentManager fm = getFragmentManager();
            Dialog dialogFragment = new Dialog();
            dialogFragment.setTitle(getString(R.string.txt_pdfa_annote).replace("APPNAME",getString(R.string.app_name)));
            dialogFragment.setMessage(getString(R.string.txt_pdfa_annote_question));
            dialogFragment.setNegativeButton(getString(R.string.no));
            dialogFragment.setPositiveButton(getString(R.string.yes));
            dialogFragment.setCommunicator(new Dialog.Communicator() {
                @Override
                public void onDialogMessage(Dialog.MessageReturn mr) {
                    if (mr == Dialog.MessageReturn.YES) {
                        doShowAnnoatationMode();
                    }
                }
            });
            dialogFragment.show(fm, "myDialog");
        } else {
            doShowAnnoatationMode();
        }
    }



    /**
     * Draws the picture into the frame stored in signRect, on the page getSigningPosition finds,
     * and reloads from a new working copy. The picture keeps its aspect ratio by the smaller of
     * the two scale factors: a 400 x 400 bitmap in a 200 x 100 frame is scaled by 0.25 to 100 x
     * 100.
     */
    private void addPicture(Bitmap valueBM) {
        Log.d(getString(R.string.ApplicationTag), "start addPicture");
        // The PDF library loads its standard fonts through this asset manager.
        StandardFontTF.mAssetMgr = getAssets();
        try {
            PDFDocument pdfDoc = m_PDFViewer.getDocument();
            float[] plp = getSigningPosition();
            if (plp[0] == -1) {
                Log.e(getString(R.string.ApplicationTag), "Signatur ausserhalb des Dokumentes");
            }
            PDFCanvas pdfCanvas = pdfDoc.getPage((int) plp[0]).createCanvas();
            Matrix imageMatrix = new Matrix();
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Log.d("ORIENTATION_TEST", "getOrientation(): " + display.getRotation());
            AndroidFunctions.writeLogFile("addPicture", "getOrientation(): " + display.getRotation(), AndroidFunctions.MessageType.Debug,this);
            // Page-local place: the frame's left, and its document-wide top minus the start of its
            // page.
            imageMatrix.preTranslate(signRect[4], signRect[5] - plp[1]);
            float scaleWidth = (signRect[6] / valueBM.getWidth());
            float scaleHeight = (signRect[7] / valueBM.getHeight());
            if (scaleWidth < scaleHeight) {
                imageMatrix.preScale(scaleWidth, scaleWidth);
            } else {
                imageMatrix.preScale(scaleHeight, scaleHeight);
            }
            String path = getTempFile();
            String oldFile = pdfDoc.getPDFSource().getPath();
            // A document loaded from a stream has no file; it is saved first so the old state
            // exists on disk.
            if (oldFile == null) {
                oldFile = getTempFile();
                try {
                    pdfDoc.saveDocument(oldFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                ImageParam param = new ImageParam();
                param.setQuality(1f);
                param.setCompression(1);
                pdfCanvas.drawBitmap(valueBM, imageMatrix, param);
                // The drawing goes into the document in memory and saveCopy writes it to the new
                // path that is loaded next.
                pdfDoc.saveCopy(path);
            } catch (Exception e) {
                MyToast.showToast(e.getMessage(),this);
                Log.e(appName, "addPicture: "+e.getLocalizedMessage());
                AndroidFunctions.writeLogFile("addPicture",e.getMessage(),AndroidFunctions.MessageType.Error,this);
            }
            Log.d(appName, "addPicture - loadFromUri" + path);
            loadFromUri(path);
            // The frame is used up, so a later signature is not taken as freely placed.
            awaitingCapture = false;

            // The file the document came from is deleted after the reload, which is the chosen
            // file itself when it was opened in place.
            if (!oldFile.equals(path)) {
                try {
                    Log.d(appName, "addPicture - delete oldFile" + oldFile);
                    File fTemp = new File(oldFile);
                    if (fTemp.exists())
                        fTemp.delete();
                } catch (Exception ignored) {}
            }

        } catch (PDFException e) {
            Log.e(appName, "addPicture PDFException: "+e.getLocalizedMessage());
            e.printStackTrace();
        }
    }



    /**
     * Draws one picture centred into a half of a 594.72 x 841.8888 page. The smaller of the
     * factors (1280 / side / dpi) * 72 belongs to the longer side, which always becomes 368.64
     * units at dpi 250. Example: 2560 x 1920 gives factors 0.144 and 0.192, so 0.144, a 368.64 x
     * 276.48 picture at x 113 and y 72 on a new page.
     */
    private PDFDocument addPictureOnPage(Bitmap bitmap, int neuePapiergroesse, PDFDocument pdfDoc){
        StandardFontTF.mAssetMgr = getAssets();
        try {
            Bitmap newBitmap = setBitmapDPI(bitmap);
            // A picture that could not be decoded is skipped and the document returned unchanged.
            if (newBitmap == null) {return pdfDoc;}
            if (neuePapiergroesse == 3101) {
                pdfDoc.appendNewPage(594.72F, 841.8888F); // neue Seite erzeugen
            }
            // Both modes draw on the last page: the one just appended, or the one the previous
            // picture appended.
            PDFPage pdfPage = pdfDoc.getPage(pdfDoc.getPageCount() - 1);
            PDFCanvas pdfCanvas = pdfPage.createCanvas(); // letzte Seite als Zeichenbasis
            Matrix imageMatrix = new Matrix();
            float scaleWidth = (1280F / newBitmap.getWidth()/dpi)*72;
            float scaleHeight = (1280F / newBitmap.getHeight()/dpi)*72;

            // The bitmap should be scaled to fit the shorter dimension
            if (scaleWidth < scaleHeight) {
                //noinspection SuspiciousNameCombination
                scaleHeight = scaleWidth;    // use scaleWidth
            } else {      // use scaleHeight
                scaleWidth = scaleHeight;
            }
            int x = (int) ((594.72F - newBitmap.getWidth() * scaleWidth)/2) ; // center Image
            int y;

            if (neuePapiergroesse == 3101) {// center Image in the first half of the page
                y = (int) ((420.9444F - newBitmap.getHeight() * scaleWidth)/2);
            } else {                          // center Image in the second half of the page
                y = (int) ((420.9444F - newBitmap.getHeight() * scaleWidth)/2  + 420.9444F);
            }

            imageMatrix.preTranslate(x, y);
            imageMatrix.preScale(scaleWidth, scaleWidth);
            try {
                ImageParam param = new ImageParam();
                param.setQuality(0.6f);
                param.setCompression(1);
                pdfCanvas.drawBitmap(newBitmap, imageMatrix, param);
            } catch (Exception e) {
                MyToast.showToast(e.getMessage(),this);
                AndroidFunctions.writeLogFile("addPicture",e.getMessage(),AndroidFunctions.MessageType.Error, this);
            }
        } catch (Exception e) {
            // A failure leaves the document as far as it got; the caller still saves and loads it.
            Log.e(getString(R.string.ApplicationTag), "Fehler beim einbringen der Bilder: " + e.getMessage());
        }
        return pdfDoc;
    }

    /**
     * Stamps the strokes of the annotation mode onto the page they were drawn on, at their place,
     * and reloads the document.
     */
    private void addDoodleOnPage()
    {
        DoodleCanvas doodleCanvas = findViewById(R.id.doodleCanvas);
        // Without strokes nothing is stamped and the document is not reloaded.
        if (doodleCanvas.getPoints() == 0) return;
        float zoom = m_PDFViewer.getCurrentScale();
        // The page is taken before the crop widens the box by the stroke width.
        float y = (doodleCanvas.MinY + m_PDFViewer.getScrollView().getScrollY()) / zoom;
        int pageNr = getPagebyPosition(y);
        int[] pageOffset = getPageOffsetbyPosition(y);
        int[] canvasOffset = new int[2];
        doodleCanvas.getLocationOnScreen(canvasOffset);
        // Cuts the bitmap down to the box of the strokes, whose corner is MinX and MinY.
        doodleCanvas.cropBitmap();
        Matrix imageMatrix = new Matrix();
        // The canvas-relative corner plus the canvas' screen position minus the page's screen
        // position gives pixels from the page corner; dividing by zoom gives page units, and the
        // scale maps each bitmap pixel to 1/zoom unit. At zoom 2 a stroke box 100 px right of the
        // page edge lands 50 units in.
        imageMatrix.preTranslate((doodleCanvas.MinX + canvasOffset[0] - pageOffset[0]) / zoom, (doodleCanvas.MinY + canvasOffset[1] - pageOffset[1]) / zoom);
        imageMatrix.preScale(1 / zoom, 1 / zoom);
        try {
            PDFDocument pdfDoc = m_PDFViewer.getDocument();
            pdfDoc.getPage(pageNr).createCanvas().drawBitmap(doodleCanvas.bitmap, imageMatrix, new ImageParam(ImageParam.COMPRESSION_FLATE));
            // The strokes are saved into a new working copy, which is loaded in place of the old
            // one.
            String path = getTempFile();
            pdfDoc.saveCopy(path);
            loadFromUri(path);
        } catch (Exception e) {
            MyToast.showToast(e.getMessage(), this);
            AndroidFunctions.writeLogFile("addDoodleOnPage", e.getMessage(), AndroidFunctions.MessageType.Error, this);
        }
    }

    /**
     * Adds the permission to listPermissionsNeeded unless it is granted already.
     */
    private void addPermisstion(String permission) {
        // Only missing permissions are asked for, so a granted camera does not trigger a dialog.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(permission);
    }

    // ----------------------- QPDFNoteView onTouch listener
    // onTouch event for the RelativeLayout - the transparent full screen note
    private View addQPDFNoteOnTouch() {
        // a transparent RelativeLayout is overlapping the view
        RelativeLayout relativeLayout = new RelativeLayout(this);
        // Transparent, so the page stays visible around the placeholder.
        relativeLayout.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(relativeParams);

        // The placeholder's own listener sets selected_item on ACTION_DOWN and returns false, so
        // Android passes that down on to this overlay, which consumes it and then receives the
        // MOVE and UP events of the same gesture.
        relativeLayout.setOnTouchListener(new RelativeLayout.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AndroidFunctions.writeLogFile("addQPDFNoteOnTouch","View:"+v.getId()+" Mode:"+touchMode,AndroidFunctions.MessageType.Debug,Main.this);
                if (selected_item != null) {
                    AndroidFunctions.dumpEvent(event, Main.this);
                    // handle touch events here
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_UP:
                            // On lift the current size becomes the base for the next pinch.
                            selectedHeight = selected_item.getHeight();
                            selectedWidth = selected_item.getWidth();
                            touchMode = 0;
                            String str = (String) selected_item.getTag();
                            if (str.equals("Signature")) {
                                ((ImageView) selected_item).setImageResource(getDrawable("newsign"));
                            } else if (str.equals("Picture1")) {
                                ((ImageView) selected_item).setImageResource(getDrawable("newpic"));
                            } else if (str.equals("Picture2")) {
                                ((ImageView) selected_item).setImageResource(getDrawable("hochkant_newpic2"));
                            }
                            AndroidFunctions.writeLogFile("addQPDFNoteOnTouch", "onTouch2: NONE", AndroidFunctions.MessageType.Debug,Main.this);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Drag: the image's corner follows the finger minus the grab point.
                            // Grabbed at (30, 20) with the finger at (300, 400), the image moves
                            // to left 270, top 380.
                            if (touchMode == 1) {
                                counterR = 4;
                                RelativeLayout.LayoutParams dParams = new RelativeLayout.LayoutParams((int) ((float) (selectedWidth * 1.0)), (int) ((float) (selectedHeight * 1.0)));
                                dParams.leftMargin = (int) (event.getX() - dragPoint.x);
                                dParams.topMargin = (int) (event.getY() - dragPoint.y);
                                selected_item.setLayoutParams(dParams);
                            } else if (touchMode == 2) {    // zoom
                                counterR = 2;
                                float newDist = spacing(event);
                                AndroidFunctions.writeLogFile("addQPDFNoteOnTouch","newDist="+newDist,AndroidFunctions.MessageType.Debug,Main.this);
                                // A pinch scales from the size at its start and stays centred on
                                // the midpoint: 200 x 100 with fingers going from 100 to 150 px
                                // apart becomes 300 x 150, with left at midpoint x minus 150.
                                // Distances up to 10 px are ignored.
                                if (newDist > 10f) {
                                    float scale = newDist / oldSpacing;
                                    RelativeLayout.LayoutParams dParams = new RelativeLayout.LayoutParams((int) (selectedWidth * scale), (int) (selectedHeight * scale));
                                    dParams.leftMargin = (int) (endPoint.x - selectedWidth * scale / 2);
                                    dParams.topMargin = (int) (endPoint.y - selectedHeight * scale / 2);
                                    selected_item.setLayoutParams(dParams);
                                }
                            }
                            break;
                        // A second finger starts a pinch only when the fingers are more than 10 px
                        // apart, which keeps the scale divisor from being tiny.
                        case MotionEvent.ACTION_POINTER_DOWN:
                            Log.d("onBack","lastTouch 5");
                            m_LastTouchedView = v;
                            oldSpacing = spacing(event);
                            AndroidFunctions.writeLogFile("addQPDFNoteOnTouch","oldDist="+oldSpacing,AndroidFunctions.MessageType.Debug,Main.this);
                            if (oldSpacing > 10f) {
                                midPoint(endPoint, event);
                                touchMode = 2;
                                AndroidFunctions.writeLogFile("addQPDFNoteOnTouch","onTouch2: ZOOM",AndroidFunctions.MessageType.Debug,Main.this);
                                counterR = 2;
                            }
                            break;
                    }
                    // is used to ensure that only one Bitmap is selected while moving/zoom
                    if (touchMode == 0) {
                        selected_item = null;
                        AndroidFunctions.writeLogFile("addQPDFNoteOnTouch", "onTouch2: NONE", AndroidFunctions.MessageType.Debug,Main.this);
                    }
                    return true;
                } else {
                    // Nothing selected: the touch goes on to the viewer, so the page can still
                    // scroll while a placeholder is shown.
                    Log.d("onBack","lastTouch 6");
                    if (v instanceof ImageView) {
                        m_LastTouchedView = v;
                    }
                    return false;
                }
            }
        });
        return relativeLayout;
    }

    /**
     * Adds a signature field whose corner is the keyword's first corner plus the offsets; a
     * required flag of 1 marks it mandatory, and a hint is kept as custom property DisplayText_
     * plus the name, which start_sign shows on the pad. Example: corner (100, 700), offsets 0 and
     * -40, size 150 x 40 give the box from (100, 660) to (250, 700).
     */
    private void addSignField(PDFDocument document, PDFPage pdfPage, TextPosition textWinkel, float xOff, float yOff, float sWidth, float sHeight, int required, String fName, String signatureHint) {
        PointF[] ps = textWinkel.getQuadrilateral();
        try {
            pdfPage.addSignatureField(fName, new RectF(ps[0].x + xOff , ps[0].y + yOff, ps[0].x + xOff + sWidth, ps[0].y + yOff + sHeight));
            if (required == 1) {
                ((SignatureField) document.getAcroForm().getField(fName)).setRequired(true);
            }
            if (signatureHint.length() > 0) {
                document.getDocumentInfo().setCustomProperty("DisplayText_" + fName, signatureHint);
            }
        } catch (PDFException e) {
            e.printStackTrace();
        }
    }

    /**
     * Places a semi-transparent frame in a new overlay on the viewer. The user drags or pinches it
     * into place; a double tap records its place with setSignLocation and opens the capture for
     * one picture (flags 1), which goes into the frame for format 2 or under a signature for
     * format 1.
     */
    private void add_new_picture(final int pictureFormat, int rotation) {
        // ImageView of the new signature bitmap
        final ImageView img = new ImageView(this);
        if (pictureFormat == 1 ) {
            img.setImageResource(getDrawable("newpic")); // loads and set Bitmap
        } else {
            img.setImageResource(getDrawable("hochkant_newpic2"));
        }
        img.setTag(this.getString(R.string.ApplicationTag));
        iId++;
        // ImageView.setAlpha(int) takes 0 to 255, so 175 leaves the page visible through the
        // frame.
        img.setAlpha(175);
        final View relative = addQPDFNoteOnTouch();
        RelativeLayout.LayoutParams neuParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        neuParams.leftMargin = 0;
        neuParams.topMargin = 0;

        img.setOnTouchListener(new ImageView.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                AndroidFunctions.writeLogFile(",", "setOnTouchListener",
                        AndroidFunctions.MessageType.Debug,Main.this);
                AndroidFunctions.dumpEvent(event, Main.this);
                AndroidFunctions.writeLogFile("add_new_picture","onTouch1:"+view.getId(),AndroidFunctions.MessageType.Debug,Main.this);
                boolean handled = false;
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Double tap: the last down was less than 300 ms ago. Example: last at
                        // 10000 ms, now 10250, difference -250 is above -300. The initial 0 never
                        // matches.
                        if (timeOfLastAction - System.currentTimeMillis() > -300) { // double-Click detected
                            newPicture(view, pictureFormat);
                            timeOfLastAction = 0;
                            break;
                        }
                        timeOfLastAction = System.currentTimeMillis();
                        AndroidFunctions.writeLogFile("add_new_picture","LastAction: "+timeOfLastAction + view.getId(),AndroidFunctions.MessageType.Debug,Main.this);
                        //noinspection StringConcatenationMissingWhitespace
                        Log.d("onBack","lastTouch 1");
                        m_LastTouchedView = view;
                        dragPoint.set(event.getX(), event.getY());
                        // Drag mode and selected_item let the overlay listener move this frame in
                        // the following events.
                        touchMode = 1;
                        selected_item = view;

                        if (pictureFormat == 1) {
                            ((ImageView) view).setImageResource(getDrawable("newsigndown"));
                        } else {
                            ((ImageView) view).setImageResource(getDrawable("hochkant_newpic"));
                        }
                        selectedHeight = selected_item.getHeight();
                        selectedWidth = selected_item.getWidth();
                        counterR = 3;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                        touchMode = 0;
                        if (pictureFormat == 1) {
                            ((ImageView) selected_item).setImageResource(getDrawable("newsigndown"));
                        } else {
                            ((ImageView) selected_item).setImageResource(getDrawable("hochkant_newpic"));
                        }
                        m_PDFViewer.removeView(relative);
                        selected_item = null;
                        break;
                    default:
                        handled = true;
                        break;
                }
                return handled;
            }

            private void newPicture(View view, int format) {
                // Marks the coming result as belonging to a placed frame, whose place
                // setSignLocation writes next.
                awaitingCapture = true;
                try {
                    setSignLocation(view);
                    openCaptureSelector(format, 1);
                } catch (Exception e) {
                    AndroidFunctions.writeLogFile("newPicture",e.getMessage(),AndroidFunctions.MessageType.Error,Main.this);
                }
                // The frame disappears once its place is recorded; the picture or signature takes
                // its place.
                view.setVisibility(View.GONE);
                ((ViewGroup) relative).removeView(view);
                m_LastTouchedView = null;
            }
        });
        m_PDFViewer.addView(relative);
        Log.d("onBack", "lastTouch 2");
        // Back removes the whole overlay until the frame is used.
        m_LastTouchedView = relative;
        ((ViewGroup) relative).addView(img);
        // Signing, pictures and notes stay off while a frame is placed.
        switchButtonsOff();
    }



    // writes a copy of the current document on an other place on the file system
    private void archivToFileSystem(final PDFDocument pdfDocument,
                                    final String fileSource,
                                    final String fileTarget, final FileArchivTyp fileArchiv) {
        File outFile = new File(fileTarget);
        // The progress dialog is hidden first, which also lifts the touch block, so the overwrite
        // question can be answered.
        hideArchivProgressDialog();
        // An existing target is replaced only after the user confirms; No leaves the document and
        // the activity as they are.
        if (outFile.exists()) {
            //  ask if the file should be overwritten
            // Create the alert box
            FragmentManager fm = getFragmentManager();
            Dialog dialogFragment = new Dialog();

            dialogFragment.setTitle(getString(R.string.tx_archiv_title));
            dialogFragment.setMessage(getString(R.string.tx_archiv_text).replace("XYZ", outFile.getName()));
            dialogFragment.setNegativeButton(getString(R.string.no));
            dialogFragment.setPositiveButton(getString(R.string.yes));
            dialogFragment.setCommunicator(new Dialog.Communicator() {
                @Override
                public void onDialogMessage(Dialog.MessageReturn mr) {
                    if (mr == Dialog.MessageReturn.YES) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                copyFileToArchiv(pdfDocument, fileSource, fileTarget, fileArchiv);
                            }
                        });
                    }
                }
            });
            dialogFragment.show(fm, "myDialog");
        } else {
            copyFileToArchiv(pdfDocument, fileSource, fileTarget, fileArchiv);
        }
    }


    // archives the current document to OneDrive
    private void archivToOneDrive() {
        archivingInProgress = false;
        PDFDocument pdfDocument = m_PDFViewer.getDocument();
        // The working file is uploaded as it is; every picture, note or signature has already been
        // saved to it and reloaded.
        String fileSource = pdfDocument.getPDFSource().getPath();
        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        String fileName = getArchivFileWithoutPath(FileArchivTyp.Archiv);

        // Own drive: the PDF, followed by its XFDF when useXFDFOnArchiv is set, goes into the
        // folders the file was opened from.
        if (!useOneDriveRemote) {
            if (prefs.getBoolean("useXFDFOnArchiv", false)) {
                uploadXFDFFileToOneDrive(fileSource, fileName,false);
            } else {
                uploadPDFFileToOneDrive(fileSource, fileName, false);
            }
         } else {
            if (prefs.getBoolean("useXFDFOnArchiv", false)) {
                uploadXFDFFileToOneDriveRemote(fileSource, fileName);
            } else {
                // Shared file inside a shared folder: uploaded into that folder. A file shared on
                // its own: without time stamp it overwrites the opened item, with time stamp it is
                // queued at once, so onSuccessArchived offers the root of the own drive.
                if (oneDriveFolders != null && oneDriveFolders.size() != 1){
                    uploadPDFFileToOneDriveRemote(fileSource, fileName);
                } else if (!prefs.getBoolean("archivwithtimestamp", true)) {
                    uploadPDFFileToOneDriveRemoteByID(fileSource, fileName, lastOneDriveFileID);
                } else {
                    oneDriveUploadError.add(new OneDriveUploadError(fileSource, fileName, OneDriveUploadError.FileType.PDF)); // getPDFSource Path
                    onSuccessArchived();
                }
            }
        }
        // Clears a name preset by the SMTP mail; this route does not use it.
        archivFilePath = "";
    }
	/**
	 * Archives locally or to the storage server named by signoStorageURL; the other archive types
	 * have their own routes.
	 */
	private void archiving(FileArchivTyp fileArchivTyp) {
		archivingInProgress = false;
		PDFDocument m_pdfDoc = m_PDFViewer.getDocument();
		// The working file's path, not the field of the same name.
		String origFileNameWithPath = m_pdfDoc.getPDFSource().getPath();
		String archivFileNameWithoutPath = "";

		SharedPreferences settings = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
		// With a storage server configured, the working file's bytes go there under the archive
		// name and result 2027 is set; nothing is written locally and the activity stays open.
		if (settings.getString("signoStorageURL", "").length() > 0) {
			archivFileNameWithoutPath = getArchivFileWithoutPath(fileArchivTyp);
			if (!new ArchivDocument(this, storageDocumentID, archivFileNameWithoutPath, getpdfBinary(origFileNameWithPath)).archived) {
				hideArchivProgressDialog();
				MyToast.showToast(getString(R.string.tx_archiv_error_title) + "\n\n" + getString(R.string.tx_archiv_error_text).replace("XYZ", settings.getString("signoStorageURL", "")), this);
				return;
			}
			setResult(2027, new Intent());
			hideArchivProgressDialog();

		} else {
			// A name preset by the SMTP mail wins over a newly generated one.
			if (archivFilePath.length() > 0)
				archivToFileSystem(m_pdfDoc, origFileNameWithPath, archivFilePath, fileArchivTyp);
			else
				archivToFileSystem(m_pdfDoc, origFileNameWithPath, getArchivFile(fileArchivTyp), fileArchivTyp);

			archivFilePath = "";
		}



	}


	/**
	 * Locks the orientation the screen shows now; called at the first pen touch and released in
	 * onBackPressed. Landscape at rotation 0 or 90 keeps landscape, otherwise reverse landscape;
	 * portrait at 0 or 270 keeps portrait, otherwise reverse portrait.
	 */
	private void blockOrientationChange() {
		int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		Configuration config = getResources().getConfiguration();
		int tempOrientation = config.orientation;
		switch (tempOrientation) {
			case Configuration.ORIENTATION_LANDSCAPE:

				if ((rotation == Surface.ROTATION_0)
						|| (rotation == Surface.ROTATION_90)) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

				} else {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
				break;

			case Configuration.ORIENTATION_PORTRAIT:
				if ((rotation == Surface.ROTATION_0)
						|| (rotation == Surface.ROTATION_270)) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				}
				break;
		}
	}


	/**
	 * Builds the Graph client from a sign-in result and continues with the pending mode: open the
	 * browser or archive.
	 */
	private void buildOneDriveGraph(IAuthenticationResult authenticationResult) {
		// Use this token to authenticate to the Graph API

		final String accessToken = authenticationResult.getAccessToken();
		// Each request carries the access token of this sign-in as bearer header; a later sign-in
		// builds a new client with its own token.
		graphServiceClient = GraphServiceClient.builder().authenticationProvider(
				new IAuthenticationProvider() {
					@Override
					public void authenticateRequest(final IHttpRequest request) {
						Log.d("OneDrive", "Authenticating request," + request.getRequestUrl());
						request.addHeader("Authorization", "Bearer " + accessToken);
						request.addHeader("debug", "all");
					}
				}).buildClient();
		// The system property points the client at another Graph service root (this machine).
		String graphURL = System.getProperty("signosign.graphURL");
		if (graphURL != null)
			graphServiceClient.setServiceRoot(graphURL);
		if (oneDriveProgressDialog.isShowing()) {
			oneDriveProgressDialog.dismiss();
		}

		// After this one dispatch the mode falls back to browsing.
		if (oneDriveBuildMode == OneDriveBuildMode.OpenFileBrowser) {
			Intent myIntent = new Intent(this, OneDriveActivity.class);
			myIntent.putExtra("itemID", "");
			startActivityForResult(myIntent, 1348);
		} else if (oneDriveBuildMode == OneDriveBuildMode.ArchivFile) {
			archivToOneDrive();
		}
		oneDriveBuildMode = OneDriveBuildMode.OpenFileBrowser;
	}

	/**
	 * Decides whether the document may be mailed: isreason 1 needs every signature field signed,
	 * any other value only the required ones. Example: field A signed and B unsigned but optional
	 * give false for 1 and true for 2. No fields, or an error reading them, count as sendable.
	 */
	private boolean canSend(int isreason) {
		PDFDocument pdfDoc = m_PDFViewer.getDocument();
		// get all sign fields
		try {
			for (int i = 0; i < pdfDoc.getAcroForm().getSignatureFields().size(); i++) {

				SignatureField sigFld = (SignatureField) pdfDoc.getAcroForm().getSignatureFields().get(i);
				if (sigFld.hasBeenSigned() == false) {
					if (isreason == 1) {
						return false;
					} else if (sigFld.isRequired()) {
						return false;
					}
				}
			}
		} catch (Exception ex) {
			return true;
		}
		return true;
	}


	/**
	 * Checks the required permissions and requests the missing ones.
	 * @param checkCameraPermission whether the camera and image permissions are required
	 * @return true if no permission is missing
	 */
	private boolean checkAndRequestRequiredPermissions(boolean checkCameraPermission) {


		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		listPermissionsNeeded = new ArrayList<>();
		if (checkCameraPermission) {
			// The camera is always needed for capture; READ_MEDIA_IMAGES exists from API 33 on and
			// is asked only there.
			addPermisstion(Manifest.permission.CAMERA);
			if (currentapiVersion >= Build.VERSION_CODES.TIRAMISU) addPermisstion(Manifest.permission.READ_MEDIA_IMAGES);
		}
		if (!listPermissionsNeeded.isEmpty()) {
			// Request code 1: onRequestPermissionsResult resumes the pending picture action once
			// everything is granted.
			ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
			return false;
		}
		return true;
	}

	/**
	 * Checks the SMTP settings in a fixed order and toasts the first missing one. A recipient may
	 * come from the document's mail fields instead of SMTPSendTo; the password is read from the
	 * HardwareKeystore, where MoveKeysToHardwareKeyStore put it.
	 */
	private boolean checkSMTPSettings() {
		SharedPreferences settings = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
		if (settings.getString("SMTPUserName", "").length() == 0) {

			MyToast.showToast(getString(R.string.NoSMTPUserName), this);
			return false;
		}
		HardwareKeystore hardwareKeystore = new HardwareKeystore(getApplicationContext());
		if (hardwareKeystore.ReadKey("SMTPPassword", "").length() == 0) {
			MyToast.showToast(getString(R.string.NoSMTPPassword), this);
			return false;
		}
		if (settings.getString("SMTPServer", "").length() == 0) {
			MyToast.showToast(getString(R.string.NoSMTPServer), this);
			return false;
		}
		if (settings.getString("SMTPPort", "").length() == 0) {
			MyToast.showToast(getString(R.string.NoSMTPPort), this);
			return false;
		}
		if (settings.getString("SMTPFrom", "").length() == 0) {
			MyToast.showToast(getString(R.string.NoSMTPFrom), this);
			return false;
		}
		if (settings.getString("SMTPSendTo", "").length() == 0) {
			if (getMailsFromDocument().length() == 0) {
				MyToast.showToast(getString(R.string.NoSMTPSendTo), this);
				return false;
			}

		}
		return true;
	}


	/**
	 * The file path a content URI stands for, from the provider's DATA column; null when the
	 * provider has none.
	 */
	private static String contentUriToPath(Context context, Uri uri) {
		try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(0);
		} catch (Exception ex) {
			Log.d("contentUriToPath", "" + ex.getMessage());
		}
		return null;
	}

    /**
     * Writes the document to its archive place and then closes or goes on as the preferences say.
     * Same path: saved in place. Other path: saved there, toasted, and the working file deleted.
     * Either way an XFDF of the form fields may be written beside it, and the caller receives
     * FINISH_BY_ARCHIV with a FileProvider URI and the path.
     */
    final void copyFileToArchiv(PDFDocument pdfDoc, String fileSourceName, String fileDestinationName, FileArchivTyp fileArchivTyp) {
        try {
            SharedPreferences settings = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);

            if (fileSourceName != null && fileSourceName.equals(fileDestinationName)) {
                pdfDoc.saveDocument();
                if (settings.getBoolean("useXFDFOnArchiv", false)) {
                    String xfdfSourceFile = pdfDoc.getPDFSource().getPath().toString();
                    // Example: "x/offer.pdf" gives "x/offer.xfdf"; the last dot decides.
                    xfdfFilePath = xfdfSourceFile.substring(0, xfdfSourceFile.lastIndexOf(".")) + ".xfdf";
                    try {
                        pdfDoc.getAcroForm().exportAsXFDF(xfdfFilePath, true);
                    } catch (Exception e) {
                        Log.e(getString(R.string.ApplicationTag), e.getMessage());
                    }
                }
            }
            else {
                pdfDoc.saveDocument(fileDestinationName);
                if (fileArchivTyp == FileArchivTyp.Archiv)
                    MyToast.showToast(getString(R.string.documentarchived), this);
                else
                    MyToast.showToast(getString(R.string.documentsaved), this);

                AndroidFunctions.writeLogFile("archiving", getString(R.string.documentarchived), AndroidFunctions.MessageType.Information, this);
                if (settings.getBoolean("useXFDFOnArchiv", false)) {
                    xfdfFilePath = fileDestinationName.substring(0, fileDestinationName.lastIndexOf(".")) + ".xfdf";
                    try {
                        pdfDoc.getAcroForm().exportAsXFDF(xfdfFilePath, true);
                    } catch (Exception e) {
                        Log.e(getString(R.string.ApplicationTag), e.getMessage());
                    }

                }


                try {
					// The working file is removed once the archive copy exists.
					if (fileSourceName != null) {
						File fSource = new File(fileSourceName);
						if (fSource.exists()) {
							fSource.delete();
						}
					}
					if ((origFileNameDeleteOnArchiv.length() > 0) && (!origFileNameDeleteOnArchiv.equals(fileDestinationName))) {
                        File fSource = new File(origFileNameDeleteOnArchiv);
                        if (fSource.exists()) {
                            fSource.delete();
                        }
                    }
                } catch (Exception ex) {
                    AndroidFunctions.writeLogFile("archiving", ex.getMessage(), AndroidFunctions.MessageType.Error, this);
                }
            }
            // The caller gets read access to the archived file through the app's FileProvider
            // authority.
            Intent resultIntent = new Intent();
            Uri contentUri = FileProvider.getUriForFile(this, "de.melrobex.signosign.fileProvider", new File(fileDestinationName));
            resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            resultIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
            resultIntent.putExtra("FILEDESTINATION", fileDestinationName);
            resultIntent.setData(contentUri);
            setResult(2020, resultIntent);

            // openOrigFile reopens a fresh time-stamped copy of the original; without it, or
            // without the original, the activity ends unless doOpenFileselectAfterArchiv shows the
            // file dialog.
            if (settings.getBoolean("openOrigFile", false) && origFileNameWithPath.length() > 0) {
                File srcFile = new File(origFileNameWithPath);
                if (srcFile.exists()) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_kkmmssSSS");
                    dateFormat.format(new Date());

                    File targetPath = new File(srcFile.getParentFile() + "/" + srcFile.getName().substring(0, srcFile.getName().length() - 4) + "_" + dateFormat.format(new Date())
                            + srcFile.getName().substring(srcFile.getName().length() - 4));
                    AndroidFileFunctions.copyFile(srcFile, targetPath);
					loadFromUri(targetPath.getPath());
                    return;
                } else {
                    if (!settings.getBoolean("doOpenFileselectAfterArchiv", false)) {
                        finish();
                        return;
                    }
                }
            } else {
                if (!settings.getBoolean("doOpenFileselectAfterArchiv", false)) {
                    finish();
                    return;
                }
            }
				openDocument();

        } catch (IOException e) {
            // A failed save leaves the working file and the activity as they are, with an error
            // toast.
            MyToast.showToast(getString(R.string.tx_archiv_error_title) + "\n\n" + getString(R.string.tx_archiv_error_text).replace("XYZ", fileDestinationName), this);
            e.printStackTrace();
        } catch (PDFException e) {
            e.printStackTrace();
        }
    }




    /**
     * Sets archive mode before the sign-in, so buildOneDriveGraph uploads instead of browsing and
     * the remembered folders survive startOneDrive.
     */
    private void createGraphServiceClientForArchiv() {
		oneDriveBuildMode = OneDriveBuildMode.ArchivFile;
		startOneDrive();
	}

	/**
	 * Builds the mail: recipients from the document's mail fields split at ";" plus SMTPSendTo,
	 * subject and body from the preferences, the working file attached under the archive name, and
	 * optionally an XFDF. Setting archivFilePath here makes the archiving after the send use the
	 * same name.
	 */
	private Message createMessage(Session session) throws MessagingException, UnsupportedEncodingException {

		SharedPreferences settings = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(settings.getString("SMTPFrom", ""), ""));
		String mails = getMailsFromDocument();
		if (mails.length() > 0) {
			String[] mailArray = mails.split(";");
			for (String mail : mailArray) {
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(mail, ""));
			}
		}
		if (settings.getString("SMTPSendTo", "").length() > 0)
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(settings.getString("SMTPSendTo", ""), ""));
		message.setSubject(settings.getString("SMTPSubject", ""));
		MimeBodyPart bodyPart = new MimeBodyPart();
		bodyPart.setText(settings.getString("SMTPBody", ""));

		PDFDocument m_pdfDoc = m_PDFViewer.getDocument();
		MimeBodyPart attachmentBodyPart = new MimeBodyPart();
		DataSource source = new FileDataSource(m_pdfDoc.getPDFSource().getPath());
		attachmentBodyPart.setDataHandler(new DataHandler(source));
		archivFilePath = getArchivFile(FileArchivTyp.Archiv);
		attachmentBodyPart.setFileName(archivFilePath.substring(archivFilePath.lastIndexOf("/") + 1));
		Multipart multipart = new MimeMultipart();
		multipart.addBodyPart(bodyPart);
		multipart.addBodyPart(attachmentBodyPart);

		// With useSMTPXFDF the form data goes along as XFDF written beside the working file;
		// sendSMTPMail deletes it after the send.
		if (settings.getBoolean("useSMTPXFDF", false)) {
			//create xfdf
			String xfdfSourceFile = m_pdfDoc.getPDFSource().getPath().toString();
			xfdfFilePath = xfdfSourceFile.substring(0, xfdfSourceFile.lastIndexOf(".")) + ".xfdf";
			try {
				m_pdfDoc.getAcroForm().exportAsXFDF(xfdfFilePath, true);
			} catch (Exception e) {
				Log.e(getString(R.string.ApplicationTag), e.getMessage());
			}
			// attach xfdf to the mail
			bodyPart = new MimeBodyPart();
			source = new FileDataSource(xfdfFilePath);
			bodyPart.setDataHandler(new DataHandler(source));
			bodyPart.setFileName(source.getName());
			multipart.addBodyPart(bodyPart);
		}
		message.setContent(multipart);
		return message;
	}

	/**
	 * Session from the SMTP preferences. With useSMTPSSL, port 465 uses implicit SSL and any other
	 * port requires STARTTLS; without it there is no SSL and STARTTLS is enabled only on port 587.
	 * Authentication is always on, and the password is read from the HardwareKeystore when the
	 * session asks for it.
	 */
	private Session createSessionObject() {
		SharedPreferences settings = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);

		Properties properties = new Properties();
		properties.put("mail.smtp.auth", "true");

		if (settings.getBoolean("useSMTPSSL", false)) {
			if (settings.getString("SMTPPort", "").equals("465")) {
				properties.put("mail.smtp.ssl.enable", "true");
				properties.put("mail.smtp.starttls.enable", "false");
				properties.put("mail.smtp.starttls.required", "false");
			} else {
				properties.put("mail.smtp.ssl.enable", "false");
				properties.put("mail.smtp.starttls.enable", "true");
				properties.put("mail.smtp.starttls.required", "true");
			}
		} else {
			properties.put("mail.smtp.ssl.enable", "false");
			if (settings.getString("SMTPPort", "").equals("587")) {
				properties.put("mail.smtp.starttls.enable", "true");
			} else {
				properties.put("mail.smtp.starttls.enable", "false");
			}
			properties.put("mail.smtp.starttls.required", "false");
		}
		properties.put("mail.smtp.debug", "true");

		properties.put("mail.smtp.host", settings.getString("SMTPServer", ""));
		properties.put("mail.smtp.port", settings.getString("SMTPPort", ""));
		HardwareKeystore hardwareKeystore = new HardwareKeystore(getApplicationContext());
		Session session = Session.getInstance(properties, new javax.mail.Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(settings.getString("SMTPUserName", ""), hardwareKeystore.ReadKey("SMTPPassword", ""));
			}
		});
		return session;
	}

	/**
	 * Saves the document to the archive path and removes the working file, then either stores it
	 * on the storage server and finishes with 2028, or hands it as ACTION_SEND to the activity
	 * named by customArchivPackageName and customArchivClassName; onActivityResult code 1340
	 * returns the file to the caller.
	 */
	private void customArchiving() {
		PDFDocument m_pdfDoc = m_PDFViewer.getDocument();
		m_pdfDoc.getPDFSource().getPath();
		String fileSourceName = m_pdfDoc.getPDFSource().getPath();


		SharedPreferences settings = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
		String archivFileNameWithPath = getArchivFile(FileArchivTyp.Archiv);

		try {
			m_pdfDoc.saveDocument(archivFileNameWithPath);

		} catch (IOException e) {
			e.printStackTrace();
			MyToast.showToast(getString(R.string.tx_archiv_error_title) + "\n\n" + getString(R.string.tx_archiv_error_text).replace("XYZ", archivFileNameWithPath), this);
			return;
		} catch (PDFException e) {
			e.printStackTrace();
			MyToast.showToast(getString(R.string.tx_archiv_error_title) + "\n\n" + getString(R.string.tx_archiv_error_text).replace("XYZ", archivFileNameWithPath), this);
			return;
		}



		// The source is removed only after the save succeeded; a failed save returns above.
		File fSource = new File(fileSourceName);
		if (fSource.exists()) {
			fSource.delete();
		}


		if (settings.getString("signoStorageURL", "").length() > 0) {
			// The server needs an ID; without one from the starting intent a random UUID is made
			// and kept.
			if (storageDocumentID.length() == 0) storageDocumentID = UUID.randomUUID().toString();
			if (!new StoreDocument(this, storageDocumentID, getArchivFileWithoutPath(FileArchivTyp.Archiv), getpdfBinary(archivFileNameWithPath)).stored) {
				MyToast.showToast(getString(R.string.tx_archiv_error_title) + "\n\n" + getString(R.string.tx_archiv_error_text).replace("XYZ", settings.getString("signoStorageURL", "")), this);
				return;
			}
			setResult(2028, new Intent());
			finish();

		} else {

			try {
				Intent openDrive = new Intent(Intent.ACTION_SEND);
				openDrive.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// Kept for onActivityResult, which returns them as the result when the archive app
				// comes back.
				caURI = FileProvider.getUriForFile(this,
						"de.melrobex.signosign.fileProvider",
						new File(archivFileNameWithPath));
				sFILEDESTINATION = archivFileNameWithPath;
				openDrive.setClassName(settings.getString("customArchivPackageName", "com.google.android.gm"), settings.getString("customArchivClassName", "com.google.android.gm.ComposeActivityGmail"));
				openDrive.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				openDrive.putExtra(Intent.EXTRA_TEXT, getString(R.string.mailcomment) + " " + getString(R.string.app_name));
				openDrive.putExtra(Intent.EXTRA_STREAM, caURI);
				openDrive.setData(caURI);
				openDrive.setType("text/plain");
				startActivityForResult(openDrive, 1340);
			} catch (Exception ex) {
				AndroidFunctions.writeLogFile("customArchiv", ex.getMessage(), AndroidFunctions.MessageType.Error, this);
			}

		}

	}

	private boolean deleteTempFiles(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					if (child.isDirectory()) {
						deleteTempFiles(child);
					} else {
						child.delete();
					}
				}
			}
		}

		return file.delete();
	}

    /**
     * Deletes the working file unless it is the original, which goes only with doUseOriginalFile
     * "1"; with "1" the original is then deleted in any case. Example: a working copy "offer_"
     * plus stamp beside the original "offer.pdf" with "3": only the copy goes.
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

    private boolean dir_exists(String path) {
        return new File(path).isDirectory();
    }

    /**
     * Shows the annotation bar and the drawing canvas over the document. The canvas reports its
     * first touch; the listener works out which page is under the pen, tells the canvas that
     * page's place on screen, and locks the orientation while drawing.
     */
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

                // Converts the touch to document units: screen pixels plus the scroll offset,
                // divided by zoom.
                float signPositionY = (((float) pageY - hoverpoint[1]) + m_PDFViewer.getScrollView().getScrollY()) / zoomfactor;
                float startY = 0;
                float endY = 0;
                // Finds the page whose bottom lies below that point and gives the canvas its top
                // and bottom in screen pixels. Example: zoom 2, scroll 1000, pageY 300 give 650
                // units, so page 0 of 842 units, top -1000 and bottom 684 px.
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

            @Override
            public void FirstTouch(MotionEvent event) {
                // Drawing starts: the orientation is locked until back leaves the mode.
                doNotRotate = true;
                blockOrientationChange();
                LinearLayout ll_notes = findViewById(R.id.ll_annotations);

                int[] pos = new int[2];

                int[] locationScreenAnno = new int[2];
                ll_notes.getLocationInWindow(locationScreenAnno);

                ll_notes.getLocationInWindow(pos);

                float scalefactor = m_PDFViewer.getCurrentScale();
                int[] penOffset = new int[2];
                float penPositionY = ((event.getY() + (float) penOffset[1]) + (float) m_PDFViewer.getScrollView().getScrollY()) / scalefactor;

                int pageNumber = getPagebyPosition(penPositionY);
                getPageOffsetbyPosition(penPositionY);
                int[] offset = getPageOffsetbyPosition(penPositionY);
                // Page size in pixels at the current zoom, for the canvas to keep strokes on the
                // page.
                float pageWidth=((m_PDFViewer.getDocument().getPage(pageNumber).getPaperWidth()*scalefactor));
                float pageHeight=((m_PDFViewer.getDocument().getPage(pageNumber).getPaperHeight()*scalefactor));

                doodleCanvas.setScreenInfo(locationScreenAnno, offset,pageWidth,pageHeight);
            }
        });
    }

    /**
     * Archive type 2: saves the archive copy locally and uploads it to the Dropbox root.
     */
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

        try {
            // The archive copy is written locally first and uploaded from there; the upload keeps
            // it.
            document.saveDocument(archivName);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (PDFException e) {
            e.printStackTrace();
        }

        File archivFile = new File(archivName);
        // The token is read again, as a login may have stored one since onResume.
        ACCESS_TOKEN=retrieveAccessToken();
        SharedPreferences sharedPref = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // With useXFDFOnArchiv the XFDF goes up as well and is deleted afterwards.
        if (sharedPref.getBoolean("useXFDFOnArchiv", false)) {
            uploadXFDFFileToDropBox(archivFile, archivName, document, endfile);
        } else {
            uploadPDFFileToDropBox(archivFile, endfile);
        }
    }

    /**
     * Reads a whole file into memory; an unreadable file gives an empty array.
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
     * Recognises the stamp of loadFromUri's copy ("_yyyy-MM-dd_kkmmssSSS" before ".pdf") by its
     * separators alone: "_" 25, "-" 20, "-" 17 and "_" 14 characters from the end. Digits are not
     * checked, and names under 25 characters never match.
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

    /**
     * The same follow-up as after local archiving: reopen a time-stamped copy of the original with
     * openOrigFile, else close, or show the file dialog with doOpenFileselectAfterArchiv.
     */
    private void finishUpload() {
        // Open original file again?
        SharedPreferences sharedPref = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (sharedPref.getBoolean("openOrigFile", false) && origFileNameWithPath.length() > 0) {
            File openFile = new File(origFileNameWithPath);
            if (openFile.exists()) {
                // Always open documents with a timestamp to avoid duplicates
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_kkmmssSSS");
                String currentDateandTime = sdf.format(new Date());
                // Example: "offer.pdf" becomes "offer_" plus the millisecond stamp plus ".pdf" in
                // the same folder, so the original stays untouched.
                File newFile = new File(openFile.getParent() + "/" + openFile.getName().substring(0, openFile.getName().length() - 4) + "_" + sdf.format(new java.util.Date()) + openFile.getName().substring(openFile.getName().length() - 4));
                try {
                    AndroidFileFunctions.copyFile(openFile, newFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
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
     * Full archive path: the outgoing folder for archiving, the save subfolder of the incoming
     * folder for saving, created when missing. The name is sgnprozessid with DATETIME replaced by
     * a seconds stamp, or with "_DATETIME" removed when archivwithtimestamp is off:
     * "offer_DATETIME.pdf" becomes "offer_" plus stamp plus ".pdf", or "offer.pdf". Without the
     * property, or when the name would lead out of the folder, tempFileNameString with the stamp
     * is used.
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

        boolean archivwithtimestamp = sharedPref.getBoolean("archivwithtimestamp", true);
        String archivFile = archivfolder + "/" + getString(R.string.tempFileNameString) + "_" + DateFormat.format("yyyy-MM-dd_kkmmss", new Date()) + ".pdf";
        try {
            String txt = "";
            if (archivwithtimestamp) {
                txt = document.getDocumentInfo().getCustomProperty("sgnprozessid").replace("DATETIME", DateFormat.format("yyyy-MM-dd_kkmmss", new Date()));
            } else {
                txt = document.getDocumentInfo().getCustomProperty("sgnprozessid").replace("_DATETIME", "");
            }


            if (txt.length() > 0 && isInsideFolder(newDir, new File(archivfolder + "/" + txt))) {
                archivFile = archivfolder + "/" + txt;
            }
        } catch (Exception e) {
        }
        return archivFile;
    }

    /**
     * Compares canonical paths with a trailing separator, so "a/b" contains "a/b/x.pdf" but not
     * "a/bc/x.pdf", and ".." parts are resolved before the test.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Archive name without folder, made as in getArchivFile, for uploads and mail copies:
     * backslashes are removed and ".pdf" is added when the name does not end with it in any letter
     * case.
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
            if (!filename_with_path.toUpperCase().endsWith(".PDF")){
                filename_with_path=filename_with_path+".pdf";
            }
        } catch (Exception e) {
        }
        return filename_with_path;
    }

    /**
     * Callback of interactive sign-in: success builds the Graph client and goes on with the
     * pending mode; access_denied and cancel close the wait dialog, other errors are only logged.
     */
    private AuthenticationCallback getAuthInteractiveCallback() {
        return new AuthenticationCallback() {

            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                /* Successfully got a token, use it to call a protected resource - MSGraph */
                Log.d("OneDrive", "Successfully authenticated");
                buildOneDriveGraph(authenticationResult);
            }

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

    /**
     * A failed silent token request falls back to interactive sign-in.
     */
    private SilentAuthenticationCallback getAuthSilentCallback() {
        return new SilentAuthenticationCallback() {

            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {

                Log.d("OneDrive", "Successfully authenticated");
                buildOneDriveGraph(authenticationResult);
            }

            @Override
            public void onError(MsalException exception) {

                Log.d("OneDrive", "TAG" + exception.toString());
                mSingleAccountApp.acquireToken(Main.this, SCOPES, getAuthInteractiveCallback());
            }
        };
    }

    /**
     * Renders the page of the signature and cuts a square around its area, returned as PNG bytes
     * for the Sign pad's background. The square takes the longer side and centres the shorter:
     * left 100, top 500 on the first page, 200 x 80 give 200 x 200 at (100, 440).
     */
    private byte[] getBitmapOfSigning() {
        PDFDocument document = m_PDFViewer.getDocument();
        float[] bitmappos = getSigningPosition();
        // A field's own page, set by start_sign, overrides the page found by position.
        if (signRect[8] > 0) bitmappos = new float[] { signRect[8], 0 };

        if (bitmappos[0] == -1) {
            Log.e(getString(R.string.ApplicationTag), "Signatur ausserhalb des Dokumentes");
        }
        PDFPage page = document.getPage((int) bitmappos[0]);

        // The bitmap has the page's display size, so page units and pixels match one to one.
        int width = (int) Math.ceil(page.getDisplayWidth());
        int height = (int) Math.ceil(page.getDisplayHeight());
        Bitmap bm;
        try {
            bm = page.getBitmap(width, height, true);
            try {
                FileOutputStream out = new FileOutputStream(storageDir.getPath() + "/output.png");
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // Square crop area around the signature, clipped to the page bitmap
            float realY = signRect[5] - bitmappos[1];
            float realX = signRect[4];
            float realWidth = signRect[6];
            float realHeight = signRect[7];
            if (realWidth > realHeight) {
                int diff = (int) ((realWidth - realHeight) / 2);
                realY = realY - diff;
                realHeight = realWidth;
            } else {
                int diff = (int) ((realHeight - realWidth) / 2);
                realX = realX - diff;
                realWidth = realHeight;
            }
            if (realX < 0) {
                realWidth = realWidth + (realX * -1);
                realX = 0;
            }
            if (realY < 0) {
                realHeight = realHeight + (realY * -1);
                realY = 0;
            }
            // A square running over the bottom or right edge is cut back and stays square.
            if (realY + realHeight > bm.getHeight()) {
                realHeight = realHeight - ((realY + realHeight) - bm.getHeight());
                realWidth = realHeight;
            }
            if (realX + realWidth > bm.getWidth()) {
                realWidth = realWidth - (realX + realWidth - bm.getWidth());
                realHeight = realWidth;

            }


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
     * Resolves a drawable by name; 0 when none exists.
     */
    private int getDrawable(String name) {
        Resources resources = this.getResources();
        final int resourceId = resources.getIdentifier(name, "drawable", Main.PACKAGE_NAME);
        return resourceId;
    }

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

    private String getLastImagePath() {
        SharedPreferences sharedPref = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String incoming = sharedPref.getString("incomingfolder", storageDir.getPath());
        if (!incoming.endsWith("/")) {
            incoming += "/";
        }
        String tmpFileName = incoming + "temp.png";
        return tmpFileName;
    }
    
    /**
    * Getting the mail addresses from form fields
    * @return mail addresses in Separated List
    */
    private String getMailsFromDocument()
    {        
        String resultMails = "";
        PDFDocument myDocument =  m_PDFViewer.getDocument();
        for (int i = 0; i<myDocument.getPageCount();i++)
        {
            PDFPage iPage = myDocument.getPage(i);
            try {
                Vector<Annotation> annotations = iPage.getAnnotations();
                for (Annotation annotation : annotations) {
                    if (annotation instanceof WidgetText)
                    {
                        WidgetText iWidget =(WidgetText) annotation;
                        TextField field = (TextField) iWidget.getField();
                        Log.d(getString(R.string.ApplicationTag),field.getFieldName());
                        // Only the fields named melrobexMail1 to melrobexMail3 count, whatever
                        // widget type holds them. Values are added in annotation order, page by
                        // page.
                        if (field.getFieldName().equals("signotecMail1")||field.getFieldName().equals("signotecMail2")||field.getFieldName().equals("signotecMail3"))
                        {
                            if (resultMails.length()>0) resultMails = resultMails + ";" + field.getValue().toString();
                            else resultMails = resultMails + field.getValue().toString();
                        }
                    }
                    if (annotation instanceof WidgetCombo)
                    {
                        WidgetCombo iWidget =(WidgetCombo) annotation;
                        ComboField field = (ComboField) iWidget.getField();
                        Log.d(getString(R.string.ApplicationTag),"Combobox: " + field.getFieldName());             
                        if (field.getFieldName().equals("signotecMail1")||field.getFieldName().equals("signotecMail2")||field.getFieldName().equals("signotecMail3"))
                        {
                            if (resultMails.length()>0) resultMails = resultMails + ";" + field.getValue().toString();
                            else resultMails = resultMails + field.getValue().toString();
                        }
                    }
                    if (annotation instanceof WidgetList)
                    {
                        WidgetList iWidget =(WidgetList) annotation;
                        ListField field = (ListField) iWidget.getField();
                        Log.d(getString(R.string.ApplicationTag),"Combobox: " + field.getFieldName());
                        if (field.getFieldName().equals("signotecMail1")||field.getFieldName().equals("signotecMail2")||field.getFieldName().equals("signotecMail3"))
                        {
                            if (resultMails.length()>0) resultMails = resultMails + ";" + field.getValue().toString();
                            else resultMails = resultMails + field.getValue().toString();
                        }
                    }
                    if (annotation instanceof WidgetCheckBox)
                    {
                        WidgetCheckBox iWidget =(WidgetCheckBox) annotation;
                        CheckBoxField field = (CheckBoxField) iWidget.getField();
                        Log.d(getString(R.string.ApplicationTag),"Combobox: " + field.getFieldName());
                        // Check boxes and radio groups count only when set; a cleared one has the
                        // value "Off".
                        if ((field.getFieldName().equals("signotecMail1")||field.getFieldName().equals("signotecMail2")||field.getFieldName().equals("signotecMail3")) && !field.getValue().equals("Off"))
                        {
                            if (resultMails.length()>0) resultMails = resultMails + ";" + field.getValue().toString();
                            else resultMails = resultMails + field.getValue().toString();
                        }
                    }
                    if (annotation instanceof WidgetRadioButton)
                    {
                        WidgetRadioButton iWidget =(WidgetRadioButton) annotation;
                        RadioButtonGroupField field = (RadioButtonGroupField) iWidget.getField();
                        Log.d(getString(R.string.ApplicationTag),"Combobox: " + field.getFieldName());
                        if ((field.getFieldName().equals("signotecMail1")||field.getFieldName().equals("signotecMail2")||field.getFieldName().equals("signotecMail3")) && !field.getValue().equals("Off"))
                        {
                            if (resultMails.length()>0) resultMails = resultMails + ";" + field.getValue().toString();
                            else resultMails = resultMails + field.getValue().toString();
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                Log.e(getString(R.string.ApplicationTag),"Error: " + ex.getMessage());
            }
        }
        return resultMails;
    }
    
    /**
    * get my position by gps or network
    * @return string containing position
    */
    public static String getMyPosition(Context myContext)    
    {
        // Returns the last known position as "latitude/longitude" and registers listeners that
        // keep myPosition current; they are not removed here. Network comes first, GPS only when
        // the network gave nothing; no permission, no provider or an error gives an empty string.
        LocationManager locationManager = (LocationManager) myContext.getSystemService(Context.LOCATION_SERVICE);            
        try        
        {            
            if ((ContextCompat.checkSelfPermission(myContext,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(myContext,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))                
                return "";    
            // getting GPS status                
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);   
            // getting network status                
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (isGPSEnabled == false && isNetworkEnabled == false) {
                // no network provider is enabled  
            }
            else {
                Location location = null;                    
                if (isNetworkEnabled) {                        
                    locationManager.requestLocationUpdates(                                
                            LocationManager.NETWORK_PROVIDER,                                
                            30000,                                
                            10, new LocationListener() {                                            
                                @Override                                            
                                public void onLocationChanged(Location location) {                                                
                                    try {                                                    
                                        myPosition = location.getLatitude() + "/" + location.getLongitude();                                              
                                    }                                                
                                    catch (Exception e) {                                                    
                                        myPosition = "";                                                
                                    }                                            
                                }                                            
                                @Override                                            
                                public void onProviderDisabled(String provider) {}                                            
                                @Override                                            
                                public void onProviderEnabled(String provider) {}

                                @Override                                            
                                public void onStatusChanged(String provider, int status, Bundle extras) {}
                            });
                    Log.d("Network", "Network");                        
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);                            
                    if (location != null)                            
                    {                                
                        myPosition = location.getLatitude() + "/" + location.getLongitude();                            
                    }
                }
                if (isGPSEnabled && location==null) {                        
                    locationManager.requestLocationUpdates(                                
                            LocationManager.GPS_PROVIDER,                                
                            30000,                                
                            10, new LocationListener() {                                            
                                @Override                                            
                                public void onLocationChanged(Location location) {                                                
                                    try {                                                    
                                        myPosition = location.getLatitude() + "/" + location.getLongitude();
                                    }
                                    catch (Exception e) {                                                    
                                        myPosition = "";                                                
                                    }
                                }                                            
                                @Override                                            
                                public void onProviderDisabled(String provider) {}                                            
                                @Override                                            
                                public void onProviderEnabled(String provider) {}                                            
                                @Override                                            
                                public void onStatusChanged(String provider, int status, Bundle extras) {}
                            });
                    Log.d("GPS Enabled", "GPS Enabled");                        
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);                            
                    if (location != null)                            
                    {                                
                        myPosition = location.getLatitude() + "/" + location.getLongitude();                            
                    }
                }
            }
                
            AndroidFunctions.writeLogFile("getMyPosition", "myLocation:" + myPosition, AndroidFunctions.MessageType.Debug,myContext);     
        }
        catch (Exception e)
        {            
            myPosition = "";
        }
        return myPosition;
    }
    
    /**
     * get the display name of the device owner's profile
     * @return profile display name, or "unknown"
     */
    private String getName() {
        // Read for userId in the signature XML; a missing profile or permission leaves "unknown".
        String name = "unknown";
        try{
            ContentResolver cr = getContentResolver();
            Cursor cursor = cr.query(ContactsContract.Profile.CONTENT_URI,null, null, null, null);
            if (cursor.getCount()>0) {
                cursor.moveToFirst();
                int pos = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                if (pos>-1) name = cursor.getString(pos);
            }
            cursor.close();
        }catch(Exception ex){};
        return name;
    }

    /**
    * get the screen location of the page at the given position
    * @param dyp top y position
    * @return Array containing the x and y screen location of the page view
    */
    private int[] getPageOffsetbyPosition(float dyp)    
    {         
        // Screen position of the page view that contains the document y.
        int[] output = new int[2];      
        int pageNr = getPagebyPosition(dyp);
        m_PDFViewer.getPageView(pageNr).getLocationOnScreen(output);
        return output;    
    }
    
    /**
     * get summed sizes of the pages before page x
     * @param x
     * @return 
     */
    private float getPageSizes(PDFDocument myDocument, int x)    
    {            
        // Sums the heights of the pages before page x, taking the width of pages turned by 90 or
        // 270 degrees. Example: two portrait pages of 842 give 1684 for x = 2.
        float yearthStart = 0;        
        for (int i = 0;i<x;i++)               
        {        
            if (m_PDFViewer.getDocument().getPage(i).getPageRotation()==0 || m_PDFViewer.getDocument().getPage(i).getPageRotation()==180)
                yearthStart = yearthStart + m_PDFViewer.getDocument().getPage(i).getPaperHeight();                
            else
                yearthStart = yearthStart + m_PDFViewer.getDocument().getPage(i).getPaperWidth();   
        }        
        return yearthStart;    
    }
    
    /**
     * get page by position
     * @param dyp
     * @return 
     */
    private int getPagebyPosition(float dyp)    
    {        
        // Finds the page containing the document y by summing page heights truncated to whole
        // units. Example: pages of 841.89 end at 841 and 1682, so y 900 is page 1. A y past the
        // last page returns 0.
        int yearthStart = 0;        
        for (int i = 0;i<m_PDFViewer.getDocument().getPageCount();i++)              
        {            
            yearthStart = (int)(yearthStart + m_PDFViewer.getDocument().getPage(i).getPaperHeight());            
            if (yearthStart>dyp) return i;
        }
        return 0;        
    }

    /**
     * The PDF/A part the document claims in its XMP metadata (pdfaid:part), 0 for none. PDF/A
     * keeps that metadata stream unfiltered, so it is read from the file's bytes.
     */
    private int getPdfALevel()
    {
        String path = m_PDFViewer.getDocument().getPDFSource().getPath();
        if (path == null) return 0;
        // ISO-8859-1 maps each byte to one character, so binary streams survive the conversion.
        // The pattern matches both pdfaid:part="1" and <pdfaid:part>1.
        Matcher matcher = Pattern.compile("pdfaid:part(?:=[\"']|>)\\s*(\\d)").matcher(new String(fileAsStream(path), StandardCharsets.ISO_8859_1));
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    /**
     * Getting Signing Position Reference ID
     * @return Array containing PageID, yearthStart Position
     */
    private float[] getSigningPosition()    
    {            
        // Finds the page containing signRect[5], a document y, and returns it with the y where
        // that page starts, counting the width of pages turned by 90 or 270. Example: pages of 842
        // and y 1000 give {1, 842}. A y past the end gives -1 with the start of the last page.
        float previousStart = 0;
        float yearthStart = 0;        
        for (int i = 0;i<m_PDFViewer.getDocument().getPageCount();i++)               
        {                      
            float yearthEnd = 0;   
            if (m_PDFViewer.getDocument().getPage(i).getPageRotation()==0 || m_PDFViewer.getDocument().getPage(i).getPageRotation()==180)
                 yearthEnd = yearthStart + m_PDFViewer.getDocument().getPage(i).getPaperHeight();                               
            else 
                 yearthEnd = yearthStart + m_PDFViewer.getDocument().getPage(i).getPaperWidth();            
            if (yearthEnd>signRect[5]) return new float[] {i,yearthStart};     
            previousStart = yearthStart;
            yearthStart=yearthEnd;
        }        
        // not found: start of the last page
        return new float[] {-1,previousStart};    
    }
    
    /**
     * Get a temp File for Document Saving
     * @return temp file
     */
    private String getTempFile()    
    {        
        // New working-file path in the incoming folder, different for each millisecond. From
        // sgnprozessid "offer_DATETIME.pdf" it makes "offer_" plus the stamp plus ".pdf"; a
        // pattern without DATETIME gets the stamp before its last four characters; no pattern
        // gives tempFileNameString with the stamp. A name leading out of the folder falls back to
        // that last form.
        PDFDocument myDocument = m_PDFViewer.getDocument();        
        SharedPreferences preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);          
        String defaultExportPath = preferences.getString("incomingfolder", defaultDir.getPath());       
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_kkmmssSSS");        
        String date = dateFormat.format(new java.util.Date());

        String outputfilename = (defaultExportPath + "/" + getString(R.string.tempFileNameString) + "_" +  dateFormat.format(new java.util.Date()) + ".pdf");        
        final String defaultFilename = outputfilename;
        try        
        {   
            String sPropName = myDocument.getDocumentInfo().getCustomProperty("sgnprozessid");     
            if (sPropName.indexOf("DATETIME")>0)
            {
                outputfilename =  (defaultExportPath + "/" + sPropName.replace("DATETIME", dateFormat.format(new java.util.Date())));
            } 
            else if (sPropName.length()>0)        
            {    
                outputfilename =  (defaultExportPath + "/" + sPropName.replace("\\", ""));            
                outputfilename = outputfilename.substring(0,outputfilename.length()-4) + "_" + dateFormat.format(new java.util.Date()) + ".pdf";        
            }
            if (!isInsideFolder(defaultExportPath, outputfilename))
            {
                outputfilename = defaultFilename;
            }
            Log.d(getString(R.string.ApplicationTag),"Filename from sgnprozessid: " + outputfilename);
        }        
        catch (Exception ex){}       
        return outputfilename;    
    }

    /**
     * Checks whether a file path lies within the given folder
     * @param folder base folder
     * @param path file path
     * @return true if the path is located inside the folder
     */
    private static boolean isInsideFolder(String folder, String path)
    {
        try
        {
            String base = new File(folder + "/").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            if (!base.endsWith(File.separator)) base = base + File.separator;
            return target.startsWith(base);
        }
        catch (IOException ex)
        {
            // A path that cannot be resolved counts as outside, so the default name is used.
            return false;
        }
    }

    /**
     * Get the page number the widget is on
     * @param curWidget
     * @param myDocument
     * @return 
     */
    private int getWidgetPage(Widget curWidget, PDFDocument myDocument)    
    {        
        // Searches every page for this widget object by identity; page 0 when it is not found.
        for (int iPageNr = 0; iPageNr<myDocument.getPageCount();iPageNr++)        
        {          
            try            
            {               
                Vector annotations = myDocument.getPage(iPageNr).getAnnotations();              
                for (int i=0;i<annotations.size();i++)   
                {              
                    Object iWidget = annotations.get(i);                
                    if (iWidget == curWidget)                
                    {                    
                        return iPageNr;                   
                    }                  
                } 
            }            
            catch (PDFException e)            
            {               
                e.printStackTrace();            
            }       
        }        
        return 0;    
    }

    /**
     * Converts an Pdf-file in an Byte-Arry
     * @param pdffilename PDF-Name
     * @return Byte-Array
     */
    private byte[] getpdfBinary(String pdffilename)    
    {        
        // Null when the file cannot be read; the storage uploads receive that null.
        byte[] bFile = null;        
        try        
        {            
            FileInputStream fis = new FileInputStream(pdffilename);            
            BufferedInputStream bis = new BufferedInputStream(fis);            
            DataInputStream dis = new DataInputStream(bis);            
            bFile = AndroidFunctions.toByteArray(dis);        
        }        
        catch (Exception ex)        
        {                         
        }        
        return bFile;    
    }

    /**
     * Handling Intents starting the App  
     * @param inData 
     */
    private void handleIntents(Intent inData)    
    {        
        // Only VIEW intents count: the extra url means a download, otherwise the data URI is
        // opened, and the extra docid becomes the storage ID. Opening is left to the caller.
        SharedPreferences preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);        
        if (inData.getAction()!=null && inData.getAction().equals(Intent.ACTION_VIEW))        
        {   
            String myUrl = inData.getStringExtra("url");
            if (inData.getStringExtra("docid") != null)
                storageDocumentID = inData.getStringExtra("docid");
            boolFlag = true;
            if (myUrl!=null)
                this.intentUrl = myUrl;
            else
            {
                try
                {
                    setOrigFilenameFromIntent(inData);
                }
                catch (Exception ex)
                {
                    Log.e(getString(R.string.ApplicationTag),"HandleIndents: " + ex.getMessage());
                }            
                //Case PDF File
                intentDataUri = inData.getData();  
            }
        }    
    }

    /**
    * Function to Test if there are missing signatures
    * @return true if signatures are missung
    */
    private boolean hasEmptySignaturFields()    
    {            
        // An error reading the fields counts as no empty field, which sends the sign button to
        // free placement.
        try            
        {            
            PDFDocument myDocument = m_PDFViewer.getDocument(); 
            AndroidFunctions.writeLogFile("onMenuClick", "signposition: " + myDocument.getAcroForm().getSignatureFields().size(), AndroidFunctions.MessageType.Debug, Main.this);
            for (int i=0;i<myDocument.getAcroForm().getSignatureFields().size();i++)            
            {                
                if (!((SignatureField)myDocument.getAcroForm().getSignatureFields().get(i)).hasBeenSigned())                    
                    return true;            
            }            
        }
        catch(Exception ex)
        {            
            return false;  
        }        
        return false;
    }

    /**
     * check if field has Data!
     */
    private boolean hasNoEmptyMandatoryFields()    
    {     
        PDFDocument myDocument = m_PDFViewer.getDocument();
        try            
        {          
            //an already signed signature field skips the check
            for (int i=0;i<myDocument.getAcroForm().getSignatureFields().size();i++)           
            {                
                if (((SignatureField)myDocument.getAcroForm().getSignatureFields().get(i)).hasBeenSigned())                   
                    return true;  
            }           
        }
        catch (Exception ex)        
        {            
            Log.e(getString(R.string.ApplicationTag),"Error in hasNoEmptyMandatoryFields: " + ex.getMessage());        
        }                
        // The first required text field left empty, check box left off or radio group without
        // choice stops the check: a toast names it and the view scrolls towards it. The scroll
        // uses the first page's height for every page.
        for (int i = 0; i<myDocument.getPageCount();i++)            
        {            
            PDFPage iPage = myDocument.getPage(i);            
            try            
            {                
                Vector<Annotation> annotations = iPage.getAnnotations();                
                for (Annotation curAnnotation : annotations)             
                {                    
                    if (curAnnotation instanceof WidgetText)   
                    {                        
                        final WidgetText iWidget =(WidgetText) curAnnotation;  
                        TextField field = (TextField) iWidget.getField();   
                        if (field.isRequired() && (field.getValue() == null || field.getValue().equals("")))  
                        {                            
                            String sShowText = ((String)getText(R.string.MandatoryTextField)).replace("XYZ",field.getFieldName());
                            MyToast.showToast(sShowText, Main.this);       
                            AndroidFunctions.writeLogFile("hasNoEmptyMandatoryFields", sShowText, AndroidFunctions.MessageType.Information, Main.this);  
                            final int pageNo = i;                           
                            m_PDFViewer.getScrollView().post(new Runnable()   
                            {
                                @Override
                                public void run()
                                {
                                    //then scroll to where you're looking for
                                    int ymax = (int)(iWidget.getRectangle().top + (pageNo * myDocument.getPage(0).getPaperHeight() * m_PDFViewer.getCurrentScale()));
                                    m_PDFViewer.getScrollView().scrollTo( 0, ymax );
                                }
                            });
                            return false;                        
                        }                    
                    }      
                    if (curAnnotation instanceof WidgetCheckBox)       
                    {                       
                        final WidgetCheckBox iWidget =(WidgetCheckBox) curAnnotation;
                        CheckBoxField field = (CheckBoxField) iWidget.getField();
                        if (field.isRequired() &&  (field.getValue().equals("Off")))                      
                        {                          
                            String sShowText = ((String)getText(R.string.MandatoryCheckBox)).replace("XYZ",field.getFieldName()) ;     
                            MyToast.showToast(sShowText, Main.this);                            
                            AndroidFunctions.writeLogFile("hasNoEmptyMandatoryFields", sShowText, AndroidFunctions.MessageType.Information, Main.this);                          
                            final int pageNo = i;                            
                            m_PDFViewer.getScrollView().post(new Runnable()     
                            {                                  
                                @Override                                  
                                public void run()                                  
                                {                
                                    //then scroll to where you're looking for                
                                    int ymax = (int)(iWidget.getRectangle().top + (pageNo * myDocument.getPage(0).getPaperHeight() * m_PDFViewer.getCurrentScale()));                                      
                                    m_PDFViewer.getScrollView().scrollTo( 0, ymax );                                  
                                }                              
                            });                            
                            return false;                       
                        }                    
                    }       
                    if (curAnnotation instanceof WidgetRadioButton)      
                    {                            
                        final WidgetRadioButton iWidget =(WidgetRadioButton) curAnnotation;  
                        RadioButtonGroupField field = (RadioButtonGroupField) iWidget.getField();             
                        if (field.isRequired() && (field.getValue() == null || field.getValue().equals("Off")))     
                        {                                
                            String sShowText = ((String)getText(R.string.MandatoryRadioBox)).replace("XYZ",field.getFieldName()) ;  
                            MyToast.showToast(sShowText, Main.this);                         
                            AndroidFunctions.writeLogFile("hasNoEmptyMandatoryFields", sShowText, AndroidFunctions.MessageType.Information, Main.this);    
                            final int pageNo = i;                               
                            m_PDFViewer.getScrollView().post(new Runnable()    
                            {                                       
                                @Override                                      
                                public void run()                                      
                                {                                          
                                    //then scroll to where you're looking for                                          
                                    int ymax = (int)(iWidget.getRectangle().top + (pageNo * myDocument.getPage(0).getPaperHeight() * m_PDFViewer.getCurrentScale()));                              
                                    m_PDFViewer.getScrollView().scrollTo( 0, ymax );                                  
                                }                               
                            });                                
                            return false;                            
                        }                   
                    }  
                }    
            }            
            catch (PDFException e)            
            {  
                e.printStackTrace();           
            }       
        }              
        return true;    
    }    
                                
    /**
    * Hiding archive progress
    */
    private void hideArchivProgressDialog()    
    {        
        // Undoes showArchivProgressDialog; the touch block is cleared on the UI thread, since
        // callers include network callbacks.
        try        
        {            
            archivProgressDialog.dismiss();            
            runOnUiThread(new Runnable()              
            {                            
                @Override                
                public void run()  
                {   
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }            
            });          
        }        
        catch (Exception ex)        
        {            
            Log.e(getString(R.string.ApplicationTag),ex.getMessage());        
        }    
    }

    /**
     * Shows a selector for inserting a picture into a frame or on a new page
     * @param intSign - passed on to the chosen insert action
     */
    private void insertImageToSelector(final int intSign)
    {  
        final FragmentManager fm = getFragmentManager();
        DialogListViewActivity dialog = new DialogListViewActivity();
        dialog.setTitle(getString(R.string.insertPicture));
        String[] captureSelectors = new String[2];
        captureSelectors[0] = getString(R.string.insert_frame);
        captureSelectors[1] = getString(R.string.insert_newPage);
        List<String> myList = new ArrayList<String>();
        myList = Arrays.asList(captureSelectors);
        dialog.setList(new ArrayList<String>(myList));

        try
        {
            dialog.setCommunicator(new DialogListViewActivity.Communicator() {

                @Override
                public void onDialogMessage(int choice) {
                    if (m_PDFViewer.isSearchVisible()) m_PDFViewer.showHideSearch();
                    // Choice 0 places a frame once the permissions are granted; choice 1 opens the
                    // capture for new pages (flags 2).
                    if (choice==0)
                    {
                        counterKk = intSign;
                        counterJ = choice+1;
                        //Checking Permission
                        if (checkAndRequestRequiredPermissions(true) == false)
                        {
                            return;
                        }
                        add_new_picture(counterKk,counterJ);
                        return;
                    }

                    openCaptureSelector(intSign,choice+1);
                }
           });
        } catch(Exception ex) {
            Log.d(getString(R.string.ApplicationTag),ex.getMessage());
        }
        dialog.show(fm, "myDialog");
    }

	/**
	 * Signs the document with the pad's image and capture data: finds or creates the field, loads
	 * the PKCS12 certificate, builds the appearance, encrypts the capture data, sets the signing
	 * properties, signs into a new working file and reloads it with a scroll target.
	 */
	private void insertSignature(Intent data) {
		this.archivingInProgress = true;
		SharedPreferences pfs = this.getSharedPreferences(this.getPackageName()
				+ "_preferences", Activity.MODE_PRIVATE);
		String signatureFieldName="";
		Log.d(getString(R.string.ApplicationTag), "sgnprozessid(getnewFile)");

		// The signed copy goes to a new working path named from sgnprozessid.
		String newFile = getTempFile();
		try {

			// setting Font for Signature
			StandardFontTF.mAssetMgr = this.getAssets();

			PDFDocument Dokument = this.m_PDFViewer.getDocument();

			MyNotesView.checkFormFieldsClosed(Dokument);

			String oldFile = Dokument.getPDFSource().getPath();
			
			// A stream-loaded document is saved first, so the unsigned state exists on disk for
			// the capture data and for deletion afterwards.
			if (oldFile == null){
				Log.d(getString(R.string.ApplicationTag), "sgnprozessid(getnewFile)");
				oldFile = getTempFile().replace(".", "_temp.");
				Dokument.saveDocument(oldFile);
			}

			// Field names differ per second; they name fields of freely placed signatures.
			signatureFieldName = "sigfield_" + DateFormat.format("yyyy-MM-dd_kkmmss", new Date());

			int pageindex = 0;
			// Freely placed: a new field on the page under signRect's document y, in that page's
			// coordinates, chosen by the page's rotation.
			if (this.awaitingCapture) {
				// get the entered value for pageindex
				float[] position = getSigningPosition();
				if (position[0] == -1) {
					Log.e(getString(R.string.ApplicationTag),
							"Signatur ausserhalb des Dokumentes");
				}
				pageindex = (int) position[0];
				PDFPage page = Dokument.getPage(pageindex);

				switch (page.getPageRotation()) {
				// Unturned page: left is x, top is y minus the page start. Example: y 1000 on
				// pages of 842 gives top 158.
				case 0:
					page.addSignatureField(
							signatureFieldName,
							new RectF(this.signRect[4],
									this.signRect[5] - position[1],
									this.signRect[4] + this.signRect[6],
									this.signRect[5] + this.signRect[7]
											- position[1]));
					break;
				// Turned page: the axes swap and x is mirrored against the paper height. Example:
				// height 842, x 100, width 200, page-local y 158, height 80 give left 158, top
				// 742, right 238, bottom 542.
				case 90:
					float top = this.signRect[5] - position[1];
					float left = (int) page.getPaperHeight()
							- this.signRect[4];
					float right = this.signRect[5] - position[1]
							+ this.signRect[7];
					float bottom = (int) page.getPaperHeight()
							- this.signRect[4] - this.signRect[6];

					page.addSignatureField(
							signatureFieldName,
							new RectF(top, left, right, bottom));
					break;
				case 180:
					top = this.m_PDFViewer.getDocument()
							.getPage(pageindex).getPaperWidth()
							- this.signRect[4];
					left = this.m_PDFViewer.getDocument()
							.getPage(pageindex).getPaperHeight()
							- (this.signRect[5] - position[1]);
					right = this.m_PDFViewer.getDocument()
							.getPage(pageindex).getPaperWidth()
							- this.signRect[4]
							- this.signRect[6];
					bottom = this.m_PDFViewer.getDocument()
							.getPage(pageindex).getPaperHeight()
							- (this.signRect[5] - position[1])
							- this.signRect[7];

					page.addSignatureField(
							signatureFieldName,
							new RectF(top, left, right, bottom));
					break;
				case 270:
					top = this.m_PDFViewer.getDocument()
							.getPage(pageindex).getPaperWidth()
							- (this.signRect[5] - position[1]);
					left = this.signRect[4];
					right = this.m_PDFViewer.getDocument()
							.getPage(pageindex).getPaperWidth()
							- (this.signRect[5] - position[1]) - this.signRect[7];
					bottom = this.signRect[4] + this.signRect[6];

					page.addSignatureField(
							signatureFieldName,
							new RectF(top, left, right, bottom));
					break;
				default:
					break;
				}
			}

			SignatureField field;
			// Existing field: the tapped one, or the first unsigned (the last field when all are
			// signed). Its widget's left and top, the top moved by the pages before it at the
			// first page's height, go into slots 0 and 1.
			if (this.awaitingCapture == false) {
				if (this.signatureWidget == null) {
					field = null;
					for (int f = 0; f < Dokument.getAcroForm()
							.getSignatureFields().size(); f++) {

						field = (SignatureField) Dokument.getAcroForm()
								.getSignatureFields().get(f);

						if (field.hasBeenSigned() == false) {

							break;
						}
					}
				} else {
					field = (SignatureField) this.signatureWidget.getField();
				}

				Annotation ann = field.getWidgets().get(0);

				this.signRect[0] = (int) ann.getRectangle().left;
				this.signRect[1] = (int) ann.getRectangle().top;

				boolean ifound = false;
				for (int h = 0; h < Dokument.getPageCount(); h++) {
					for (Annotation fieldAnn : Dokument.getPage(h)
							.getAnnotations()) {
						if (fieldAnn == ann) {

							// shift by the height of the preceding pages
							this.signRect[1] = (int) (this.signRect[1]
									+ h * Dokument.getPage(0).getPaperHeight());
							ifound = true;

							break;

						}
					}
					if (ifound == true) {
						break;
					}
				}

			} else {
				m_LastTouchedView = null;
				field = null;
				for (int t = 0; t < Dokument.getAcroForm()
						.getSignatureFields().size(); t++) {

					field = (SignatureField) Dokument.getAcroForm()
							.getSignatureFields().get(t);
					if (field.getFieldName() == signatureFieldName) {
						break;
					}

				}
			}
			// An empty certificate preference uses the certificate bundled as raw resource.
			String CertificateLocation = pfs.getString("certificate", "");

			Key key = null;

			InputStream inputStream;

			Context myContext = this.getApplicationContext();

			HardwareKeystore certPasswordKeystore = new HardwareKeystore(
					myContext);
			String pwAlias = "certificate_password";
			String CertPW = start2 + mitte2 + ende2;
			// A password kept in the HardwareKeystore is used for a configured certificate; the
			// bundled certificate always uses the built-in one.
			CertPW = certPasswordKeystore.ReadKey(pwAlias, CertPW);
			if (CertificateLocation.length() == 0) {
				inputStream = getResources().openRawResource(R.raw.certificate);
				CertPW = start2 + mitte2 + ende2;
			} else {

				inputStream = new FileInputStream(CertificateLocation);
			}

			KeyStore keystore = KeyStore.getInstance("PKCS12");
			keystore.load(inputStream, CertPW.toCharArray());
			inputStream.close();
			String alias = "";
			Enumeration<String> aliasList = keystore.aliases();
			// The first alias that yields a private key is used for signing.
			while (aliasList.hasMoreElements()) {

				alias = aliasList.nextElement();

				try {
					key = keystore.getKey(alias, CertPW.toCharArray());

					if (key != null) {
						break;
					} else {
						Log.d(getString(R.string.ApplicationTag),
								key.toString());
					}
				} catch (Exception x) {
					Log.d(getString(R.string.ApplicationTag),
							x.getMessage());
				}

			}

			X509Certificate cert = (X509Certificate) keystore
					.getCertificate(alias);

			// check that a public key is available to receive biodata

			this.bioKeyAvailable = true;
			Key realpublickey = null;

			realpublickey = AndroidFunctions.getPublicKeyForBioSignature(
					Main.this, this);

			if (realpublickey == null) {
				// biometric data is needed for the certificate
				this.bioKeyAvailable = false;
			}
			if (!this.bioKeyAvailable) {
				// without the key the signing process is finished here
				this.awaitingCapture = false;
				this.signatureWidget = null;
				switchButtonsOn();
				return;
			}
			cert.getIssuerDN();

			SignatureAppearance sa = new SignatureAppearance();
			sa.setImageCompression(0);

			// Signature image from the pad as bytes, decoded into the appearance image.
			byte[] imgByte = data.getByteArrayExtra("signoSign.signData");
			Bitmap bmp = BitmapFactory.decodeByteArray(imgByte, 0,
					data.getByteArrayExtra("signoSign.signData").length);

			// Anything but a valid licence marks the image.
			if (isLicense != 0) {
				bmp = AndroidFunctions.addDemoChop(bmp, this);
			}

			// A photo taken for this signature lies under it, dimmed to opacity 120 unless
			// signatureopacity is off.
			if (photo != null) {

				if (pfs.getBoolean("signatureopacity", true)) {
					bmp = AndroidFunctions.combineImages(
							AndroidFunctions.adjustOpacity(photo, 120), bmp);
				} else {
					bmp = AndroidFunctions.combineImages(photo, bmp);
				}
				photo = null;
			}
			// With the timestamp setting the date and time of signing stand under the signature.
			if (pfs.getBoolean("signaturewithtimestamp", false))
				bmp = AndroidFunctions.addTimestamp(bmp, Color.parseColor(pfs.getString("timestampcolor", "#000000")));
			sa.setImage(bmp);

			// Put the sign's transparency.
			sa.setImageTransparency(1.0f);

			// Default
			sa.setVisibleName(false);
			sa.setVisibleMisc(false);

			try {

				// Create a signInfo object that has certificate and
				// signatureAppearance.
				SigningInformation signingInfo = new SigningInformation(keystore,
						alias, CertPW);
				signingInfo.setSignatureAppearance(sa);

				ArrayList listdata = (ArrayList) SignData
						.deserializeObject(
								data.getSerializableExtra("signoSign.signData.bio"),
								this);

				WindowManager window = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);

				// Load the file to the stream
				byte[] oldDocument = null;
				FileInputStream fin = null;
				try{
					fin = new FileInputStream(oldFile);
					BufferedInputStream bin = new BufferedInputStream(fin);
					DataInputStream dis = new DataInputStream(bin);
					oldDocument = AndroidFunctions.toByteArray(dis);
				} catch (Exception ex){}
				byte[] encrypted = null;

				// check if Biometrics are enabled.
				int sampleRate = 50;
				// With biometrics the sample rate comes from the captured data, otherwise it is
				// 50.
				if (pfs.getBoolean("getBiometric", false))
					sampleRate = SampleRate.getSampleRate(listdata);


				if (pfs.getBoolean("getBiometric", false)) {
					encrypted = SignatureEncoder.getCryptedSignature(listdata,
							(float) dm.widthPixels, (float) dm.heightPixels,
							(float) dm.widthPixels, (float) dm.heightPixels,
							(float) dm.widthPixels, (float) dm.heightPixels,
							AndroidFunctions.getMacAddress(this), AndroidFunctions
									.getLocalIpAddress(this), this.pendingText,
							deviceModel, oldDocument, realpublickey, oldFile ,sampleRate);

				} else {

					// Without biometrics the screen size is scaled so its longer side is 640: 1080
					// x 2400 gives factor 3.75 and 288 x 640.
					float maxSideMM = 640;
					float bottomX = (float) dm.widthPixels;
					float bottomY = (float) dm.heightPixels;

					float maxside = bottomX > bottomY ? bottomX : bottomY;
					float factor = maxside / maxSideMM;

					bottomX = bottomX / factor;
					bottomY = bottomY / factor;

					encrypted = SignatureEncoder.getCryptedSignature(listdata,
							bottomX, bottomY, bottomX,
							bottomY, bottomX, bottomY, AndroidFunctions
									.getMacAddress(this), AndroidFunctions
									.getLocalIpAddress(this), this.pendingText,
							deviceModel, oldDocument, realpublickey, oldFile ,sampleRate);
				}

				PackageInfo pInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);


				// Properties of the signing device and software, read back by showSignInfo.
				signingInfo.setCustomProperty("bPRO_sigDeviceModel",
						this.deviceModel);

				signingInfo.setCustomProperty("bPRO_sigDeviceMakerContact",
						this.websiteUrl);

				String buId = Build.MANUFACTURER;

				signingInfo.setCustomProperty("bPRO_sigDeviceMaker", buId);


				signingInfo.setCustomProperty("bPRO_sigDeviceId",
						this.pendingText);

				signingInfo.setCustomProperty("bPRO_sigVersion",
						this.appVersion);


				// Encrypted capture data, Base64 with CRLF line breaks.
				signingInfo.setCustomProperty("bPRO_sigBioData",
						Base64.encodeToString(encrypted, Base64.CRLF));

				signingInfo.setCustomProperty("bPRO_sigSoftwareVersion",
						pInfo.versionName);

				signingInfo.setCustomProperty(
						"bPRO_sigSoftwareMakerContact", this.homepageUrl);

				String adbeBuild = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><SignatureMetaData><signaturDeviceHersteller>"
						+ buId
						+ "</signaturDeviceHersteller>"
						+ "<signaturDeviceHerstellerKontakt></signaturDeviceHerstellerKontakt>"
						+ "<signaturDeviceId>"
						+ this.pendingText
						+ "</signaturDeviceId>"
						+ "<signaturDeviceModel>"
						+ deviceModel
						+ "</signaturDeviceModel>"
						+ "<signaturSoftwareHersteller>Example Vendor Ltd</signaturSoftwareHersteller>"
						+ "<signaturSoftwareHerstellerKontakt>"
						+ this.websiteUrl
						+ "</signaturSoftwareHerstellerKontakt>"
						+ "<signaturSoftwareVersion>"
						+ pInfo.versionName
						+ "</signaturSoftwareVersion>"
						+ "<sonstiges>"
						+ "<Miscellaneous>"
						+ "<macaddress>"
						+ AndroidFunctions.getMacAddress(this)
						+ "</macaddress>"
						+ "<machine>"
						+ this.pendingText
						+ "</machine>"
						+ "<userId>"
						+ this.getName()
						+ "</userId>"
						+ "</Miscellaneous>"
						+ "</sonstiges>" + "</SignatureMetaData>";
				signingInfo.setCustomProperty("ADBE_Build", adbeBuild);

				signingInfo.setCustomProperty("bPRO_sigBioCertRef",
						AndroidFunctions.getbPRO_sigBioCertRef(Main.this, this));

				signingInfo.setCustomProperty("bPRO_sigSoftwareMaker",
						this.softwareMaker);

				String location = "";
				// A cached position is used; otherwise getMyPosition asks now, which may give an
				// empty string.
				if (myPosition.length() > 0) {
					location = myPosition;
				} else {
					location = Main.getMyPosition(this);
					if (location.length() == 0) {
						location = "";
					}
				}

				signingInfo.setLocation(location);

				// The signed document is written to the new path; the loaded document stays
				// unsigned in memory.
				Dokument.signDocument(field, signingInfo, newFile);
				AndroidFunctions.writeLogFile("Main_onActivityResult",
						"Signature Done", AndroidFunctions.MessageType.Debug, Main.this);
			} catch (Exception e) {

				AndroidFunctions.writeLogFile("Main_onActivityResult",
						e.getMessage(), AndroidFunctions.MessageType.Error, Main.this);
			}

			// Scroll target for documentOpened. A field's page-local top gets the pages before it
			// added; a free placement's y is already document-wide. Example: a field 100 units
			// down page index 2 with pages of 842 gives posY 1784.
			JSONObject obj = new JSONObject();
			float[] mydata = getSigningPosition();
			float addHeight =0;
			if (this.signRect[8] >0){
				addHeight = getPageSizes(Dokument, (int)this.signRect[8]);
				mydata[0] = this.signRect[8];
			}
			// Slot 8 is reset so the next placement counts as free unless start_sign sets it
			// again.
			this.signRect[8] = 0;
			if (mydata[0] == -1) {
				Log.e(getString(R.string.ApplicationTag),
						"Signatur ausserhalb des Dokumentes");
			}
			obj.put("page", mydata[0]);
			if (m_PDFViewer.getDocument().getPage(pageindex).getPageRotation() == 0
					|| m_PDFViewer.getDocument().getPage(pageindex)
							.getPageRotation() == 180) {
				obj.put("posX", this.signRect[4]);
				obj.put("posY", (int)this.signRect[5] + addHeight);
			} else {
				obj.put("posX", this.signRect[5]);
				obj.put("posY", this.signRect[4] + mydata[1]);
			}
			obj.put("zoom", m_PDFViewer.getCurrentScale());

			ExtentedPageSetup = obj.toString();
			// The reload runs documentOpened, which scrolls to the signature.
			loadFromUri(newFile);
			try
			{
				// The file the unsigned document came from is deleted.
				File tempfile = new File(oldFile);
				if (tempfile.exists()){
					tempfile.delete();
				}
			}catch (Exception ex)
			{
				MyToast.showToast( ex.getMessage(), Main.this );
				AndroidFunctions.writeLogFile("Main_onActivityResult", ex.getMessage(), AndroidFunctions.MessageType.Error, Main.this);
			}
		} catch (Exception ex) {
			AndroidFunctions.writeLogFile("Main_onActivityResult",
					ex.getMessage(), AndroidFunctions.MessageType.Error, Main.this);
		}
		// The buttons follow the new signature state; the reload sets them again once it is
		// opened.
		switchButtonsOn();
	}


    /**
     * Loads the current account and then starts an interactive sign-in with SCOPES whatever it
     * finds; errors are only logged.
     */
    private void loadAccount() {
        if (mSingleAccountApp == null) {
            return;
        }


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
     * Midpoint of the first two pointers, the centre of a pinch.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }


    /**
     * Offers to save refused uploads to the own drive's root. The first error asks once: the
     * message names PDF, XFDF or both (two entries), and Save marks all as confirmed.
     * uploadErrorFileToRoot uploads entry 0; its success calls onSuccessArchived, which comes back
     * here while entries remain and uploads the next without asking.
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
     * Ends a OneDrive archive. Queued refusals are handled first; otherwise the working file is
     * deleted and the activity finishes, or with doOpenFileselectAfterArchiv the folders are
     * forgotten and browsing starts again.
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
     * capture_picture "1" opens the camera, "2" the gallery, "3" asks; the list index plus one
     * gives the same numbers. Only the direct route checks permissions here.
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
     * dialog, with request code 1338; with Dropbox (type 2) and a stored token, after fetching
     * the incoming PDFs.
     */
    private void openDocument() {
        final String token = DropboxToken.getToken(this);
        if (ArchivTyp == ARCHIVTYP_DROPBOX && token != null) {
            // The PDFs waiting in the Dropbox folder are fetched into the incoming folder first.
            String incoming = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE).getString("incomingfolder", incomingFolderDir.getPath());
            DownloadTask task = new DownloadTask(DropboxClient.getClient(token), DROPBOX_INCOMING, this, incoming);
            final Runnable fileDialog = new Runnable() {
                @Override
                public void run() {
                    startActivityForResult(new Intent(Main.this, FileOpenDlg.class), 1338);
                }
            };
            // Whether the download succeeds or fails, the file dialog opens on the UI thread.
            task.setInterfaceDownloadTask(new DownloadTask.InterfaceDownloadTask() {
                @Override
                public void onDownloadDone() {
                    runOnUiThread(fileDialog);
                }

                @Override
                public void onDownloadError() {
                    runOnUiThread(fileDialog);
                }
            });
            task.execute();
        } else if (ArchivTyp != 4) {
            Intent openDocument = new Intent(this, FileOpenDlg.class);
            startActivityForResult(openDocument, 1338);
        } else {
            startOneDrive();
        }
    }

    /**
     * Downloads the item's content into the public Documents folder under its name and loads it on
     * the UI thread. A name leading out of that folder is refused like a missing file; an empty
     * response goes back to choosing. Failures are only logged, and the wait dialog closes once
     * the request is sent.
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
                        if (!isInsideFolder(f, saveFile)) {
                            throw new FileNotFoundException(saveFile.getPath());
                        }
                        out = new FileOutputStream(saveFile);

                        // Copies in 10 KB blocks until read returns -1.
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
     * As openFileFromOneDrive, with the item read from the drive driveID, the drive of a shared
     * file.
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
     * Dropbox token: the stored one, else one a finished login left with Auth (then stored), else
     * the login is started and null returned; onResume picks the token up on return.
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
     * Adds the signature fields a document defines in the text of its first page. Definitions read
     * signFieldKw0: "…", signFieldKw1: "…" and so on until a number is missing; the quoted value
     * splits at ";" into anchor text, required flag, x and y offset, width, height, field name and
     * an optional eighth hint.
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

                if (textFromPage.contains(findText + m + ":")) {
                    searchAgain = true;

                    int startIndex = textFromPage.indexOf(findText + m + ": \"");
                    int endIndex = textFromPage.indexOf("\"", startIndex + (findText + m + ": \"").length());

                    String foundV = textFromPage.substring(startIndex + (findText + m + ": \"").length(), endIndex);

                    // Example: signFieldKw0: "Signature;1;0;-40;150;40;sig1" gives a required 150
                    // x 40 field sig1, 40 units above the anchor "Signature", with no hint.
                    String[] foundValues = foundV.split(";");
                    String fieldTag = "";
                    if (foundValues.length == 8) fieldTag = foundValues[7];

                    Vector<TextPosition> foundKeyWords = new Vector<TextPosition>();
                    // The y of the definition itself, so on page 0 the anchor text inside the
                    // definition is skipped.
                    float deltaY = m_PDFViewer.getDocument().getPage(0).findTextOccurrences(findText + m + ":").elementAt(0).getQuadrilateral()[0].y;

                    // Each definition places one field: on page 0 at the first anchor not on the
                    // definition's line, otherwise at the first anchor on the earliest later page.
                    Vector<TextPosition> newVec = new Vector<TextPosition>();
                    // stop searching the pages as soon as one sign field has been added
                    pages:
                    for (int i = 0; i < doc.getPageCount(); i++) {
                        try {
                            newVec = m_PDFViewer.getDocument().getPage(i).findTextOccurrences(foundValues[0]);


                            if (i == 0) {
                                if (newVec.size() > 1) {
                                    for (int n = 0; n < newVec.size(); n++) {

                                        TextPosition pos = newVec.elementAt(n);
                                        if (pos.getQuadrilateral()[0].y != deltaY) {
                                            PDFPage page = doc.getPage(i);

                                            addSignField(doc, page, pos, Float.parseFloat(foundValues[2]), Float.parseFloat(foundValues[3]), Float.parseFloat(foundValues[4]), Float.parseFloat(foundValues[5]), Integer.parseInt(foundValues[1]), foundValues[6], fieldTag);


                                            break pages;
                                        }
                                    }
                                }
                            } else if (i > 0) {
                                if (newVec.size() > 0) {

                                    TextPosition pos = newVec.elementAt(0);
                                    PDFPage page = doc.getPage(i);

                                    addSignField(doc, page, pos, Float.parseFloat(foundValues[2]), Float.parseFloat(foundValues[3]), Float.parseFloat(foundValues[4]), Float.parseFloat(foundValues[5]), Integer.parseInt(foundValues[1]), foundValues[6], fieldTag);

                                    break;

                                }


                            }
                        } catch (Exception ex) {
                            // A definition that cannot be used on a page is reported and the
                            // search goes on with the next page.
                            MyToast.showToast("Error while searching Text in a given Page :  " + ex.getMessage(), Main.this);
                        }
                    }
                    m++;
                }

            } while (searchAgain == true);
        } catch (Exception ex) {
            ex.getStackTrace();
        }
        // Fields may have been added, so the buttons are set again.
        switchButtonsOn();
    }

    private void selectRemoteDriveForUploadPDF(String name, String imagePath) {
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

    /**
     * Distance in pixels between the first two pointers.
     */
    private float spacing(MotionEvent motionevent)
    {
        float f = motionevent.getX(0) - motionevent.getX(1);
        float f1 = motionevent.getY(0) - motionevent.getY(1);
        return (float)Math.sqrt(f * f + f1 * f1);
    }

    /**
     * Mails through a share chooser. sendsetting "2" requires every signature field signed and "3"
     * the required ones; the document is copied under its archive name into the public Documents
     * folder and attached with a FileProvider URI, the recipients taken from the document's mail
     * fields.
     */
    private void sendMail() {
        SharedPreferences settings = getSharedPreferences(getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
        String sendsettings = settings.getString("sendsetting", "1");
        if (sendsettings.equals("2")) {
            if (!canSend(1)) {
                MyToast.showToast(getString(R.string.notAllSignatureFieldsFilled), this);
                return;
            }
        } else if (sendsettings.equals("3")) {
            if (!canSend(2)) {
                MyToast.showToast(getString(R.string.notAllMandatorySignatureFieldsFilled), this);
                return;
            }
        }
        PDFDocument doc = m_PDFViewer.getDocument();

        // A stream-loaded document is saved to a working file first.
        if (doc.getPDFSource().getPath() == null)
        {
            String outputFileTmp = this.getTempFile();

            try {
                doc.saveDocument(outputFileTmp);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (PDFException e) {
                e.printStackTrace();
            }
        }

        File docPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (!dir_exists(docPath.getAbsolutePath()))
        {
            try
            {
                docPath.mkdirs();
            }
            catch (Exception e)
            {
                Log.e(getString(R.string.ApplicationTag), e.getMessage());
            }
        }

        // An older copy of the same name is replaced.
        outputFile = new File(docPath, new File(getArchivFileWithoutPath(FileArchivTyp.Archiv)).getName());
        if (outputFile.exists())
        {
            try
            {
                outputFile.delete();
            }
            catch (Exception e)
            {
                Log.e(getString(R.string.ApplicationTag), "sendMail: " + e.getMessage());
            }
        }

        try
        {
            doc.saveCopy(outputFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (PDFException e) {
            e.printStackTrace();
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = FileProvider.getUriForFile(this, "de.melrobex.signosign.fileProvider", outputFile);

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        String to = getString(R.string.mailcomment) + " " + getString(R.string.app_name);
        emailIntent.putExtra(Intent.EXTRA_TEXT, to);

        String mailTo = getMailsFromDocument();

        // getMailsFromDocument separates the addresses by ";"; each becomes its own recipient.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, mailTo.split(";"));
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        emailIntent.setType("text/plain");
        startActivityForResult(Intent.createChooser(emailIntent, "Send mail"), 1344);
    }
    /**
     * Sends the mail by SMTP in SendMailTask and then archives by the archive type, whose name
     * createMessage fixed to the attachment's. A failed send clears that name, deletes the XFDF
     * and shows the error.
     */
    private void sendSMTPMail()
    {

        if (checkSMTPSettings())
        {
            final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.pleaseWait), getString(R.string.sendingMail), true, false);

            Message[] mailer = new Message[1];
            Session session = createSessionObject();

            SendMailTask mail = new SendMailTask();
            mail.setInterfaceSevdTask(new SendMailTask.InterfaceSendTask()
            {
                @Override
                public void onSendDone()
                {
                    // The task reports from its background thread, so the follow-up runs on the UI
                    // thread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            progressDialog.dismiss();

                            if(xfdfFilePath.length() > 0)
                            {
                                try {
                                    File xfdfFile = new File(xfdfFilePath);
                                    if (xfdfFile.exists()) {
                                        xfdfFile.delete();
                                    }
                                }catch (Exception ignored){}
                                xfdfFilePath = "";
                            }

                            SharedPreferences mSettings = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
                            // Archive type 2 uploads to Dropbox, 3 uploads to a URL, 4 to OneDrive,
                            // and any other value archives locally. A non-numeric preference makes
                            // parseInt throw.
                            ArchivTyp = Integer.parseInt(mSettings.getString("archivtyp", "1"));
                            showArchivProgressDialog();
                            if(ArchivTyp == 2)
                                dropboxupload();

                            else if (ArchivTyp == 3)
                                urlUpload();

                            else if (ArchivTyp == ARCHIVTYP_ONEDRIVE)
                                createGraphServiceClientForArchiv();

                            else
                                archiving(FileArchivTyp.Archiv);
                        }
                    });

                }

                @Override
                public void onSendError(final String message)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            progressDialog.dismiss();
                            // The preset archive name is dropped, as no archive follows the failed
                            // send.
                            archivFilePath = "";

                            if(xfdfFilePath.length() > 0)
                            {
                                try {
                                    File xfdfFile = new File(xfdfFilePath);
                                    if (xfdfFile.exists()) {
                                        xfdfFile.delete();
                                    }
                                }catch (Exception ignored){}
                                xfdfFilePath = "";
                            }
                            FragmentManager m = getFragmentManager();
                            DialogInfo myDialog = new DialogInfo();
                            myDialog.setTitle(getApplicationContext().getString(R.string.mailErrorTitle));
                            myDialog.setMessage(message);

                            myDialog.setCommunicator(new DialogInfo.Communicator()
                            {
                                @Override
                                public void onDialogMessage(DialogInfo.MessageReturn message)
                                {
                                    // the dialog only informs, nothing to do on close
                                }
                            });
                            myDialog.show(m, "myDialog");
                        }
                    });
                }
            });

            // If the message cannot be built, the error is reported as a failed send, which also
            // dismisses the progress dialog shown above.
            try
            {
                mailer[0] = createMessage(session);
                mail.execute(mailer);
            }
            catch (AddressException e)
            {
                e.printStackTrace();
                mail.listener.onSendError(e.getMessage());
            }
            catch (MessagingException e)
            {
                e.printStackTrace();
                mail.listener.onSendError(e.getMessage());
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                mail.listener.onSendError(e.getMessage());
            }

        }
    }
    
    /**
     * Marks the bitmap with the resolution (dpi) that addPictureOnPage scales it with; null when
     * the picture could not be decoded.
     */
    private Bitmap setBitmapDPI(Bitmap bitmap)
    {
        if (bitmap == null) return null;
        bitmap.setDensity(dpi);
        return bitmap;
    }

    // rect holds x, y, width and height of the placed image in view coordinates
    private void setImageLocation(float[] rect)
    {
        float zoom = m_PDFViewer.getCurrentScale();
        int[] location = new int[2];
        int[] surfaceCoords = new int[2];
        signRect = new float[9];
        m_PDFViewer.getScrollView().getLocationOnScreen(location);
        if(Build.VERSION.SDK_INT >= 29)
            m_PDFViewer.getScrollView().getLocationInSurface(surfaceCoords);

        float y = (rect[1]+ m_PDFViewer.getScrollView().getScrollY() - surfaceCoords[1]) / zoom;
        int[] pageOffset = getPageOffsetbyPosition(y);
        float x = (rect[0] + annotationXOffset - pageOffset[0]) / zoom;
        float w = rect[2] / zoom;
        float h = rect[3] / zoom;
        signRect[4] = x;
        signRect[5] = y;
        signRect[6] = w;
        signRect[7] = h;
        float[] signPos = getSigningPosition();
        if ((m_PDFViewer.getDocument().getPage(0).getPageRotation() != 0) && (m_PDFViewer.getDocument().getPage(0).getPageRotation() != 180))
        {
            addPicAsPosY = signRect[4] + signPos[1];
        }
        else
        {
            addPicAsPosY = signRect[5];
        }
    }

    /**
     * After one confirmation the other refused files go to the root without asking.
     */
    private void setOneDriveUploadErrorConfirmed()
    {
        for(OneDriveUploadError error : oneDriveUploadError)
        {
            error.setConfirmed(true);
        }
    }
    
    /**
     * Records the chosen file's name and, for a real file path, its full path. For a content URI
     * only the name is known: the display name, else the title plus ".pdf"; the path keeps its
     * previous value.
     */
    private void setOrigFilenameFromIntent(Intent data)
    {
        File file = new File(data.getData().getPath().toString());
        if(file.exists())
        {
            origFileName = file.getName();
            origFileNameWithPath = file.getPath();
        }

        else if(data.getData().toString().startsWith("content://"))
        {
            contentUriToPath(this, data.getData());
            Cursor returnCursor = null;
            try
            {
                returnCursor = getContentResolver().query(data.getData(), null, null, null, null);
                if (returnCursor != null && returnCursor.moveToFirst())
                {
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int titleIndex = returnCursor.getColumnIndex(MediaStore.MediaColumns.TITLE);


                    if (returnCursor.getString(nameIndex) != null)
                    {
                        if (nameIndex >= 0)
                            origFileName = returnCursor.getString(nameIndex);
                    }
                    else if(returnCursor.getString(titleIndex) != null)
                        origFileName = returnCursor.getString(titleIndex) + ".pdf";
                }
            }
            finally
            {
                if (returnCursor != null)
                    returnCursor.close();
            }
        }
    }



    /**
     * Turns the placed view's screen place into document units in signRect: y from the top of the
     * document, x from the left of its page. Example: zoom 2, view top 600, scroll view top 100,
     * scrolled 1500 give y (600 - 100 + 1500) / 2 = 1000; on pages of 842 that is 158 into page 1.
     */
    private void setSignLocation(View view)
    {
        float zoom = m_PDFViewer.getCurrentScale();
        int coords[] = mCoordinatesTemp;
        view.getLocationOnScreen(coords);
        int location[] = new int[2];
        m_PDFViewer.getScrollView().getLocationOnScreen(location);
        // A new array leaves slot 8 at 0, so the place counts as document-wide.
        signRect = new float[9];
        float y = (coords[1] - location[1] + m_PDFViewer.getScrollView().getScrollY()) / zoom;
        int pageOffset[] = getPageOffsetbyPosition(y);
        float x = (coords[0] - pageOffset[0]) / zoom;
        float w = view.getWidth() / zoom;
        float h = view.getHeight() / zoom;
        signRect[4] = x;
        signRect[5] = y;
        signRect[6] = w;
        signRect[7] = h;
        float signPos[] = getSigningPosition();
        if ((m_PDFViewer.getDocument().getPage(0).getPageRotation() != 0) && (m_PDFViewer.getDocument().getPage(0).getPageRotation() != 180))
        {
            addPicAsPosY = signRect[4] + signPos[1];
        }
        else
        {
            addPicAsPosY = signRect[5];
        }
    }
    

    /**
     * Fills the colour and width spinners; a selection sets the canvas' colour or stroke width,
     * and the choices stored as lastAnnoteColor and lastAnnoteWidth are selected at start.
     */
    private void setupAnnoteBar()
    {
        Spinner spin_color = findViewById(R.id.spin_Color);
        colorValues = new Integer[] {ContextCompat.getColor(Main.this, R.color.annote_schwarz),
                                     ContextCompat.getColor(Main.this, R.color.annote_blau),
                                     ContextCompat.getColor(Main.this, R.color.annote_gelb),
                                     ContextCompat.getColor(Main.this, R.color.annote_grau),
                                     ContextCompat.getColor(Main.this, R.color.annote_grün),
                                     ContextCompat.getColor(Main.this, R.color.annote_rot),
                                     ContextCompat.getColor(Main.this, R.color.annote_orange),
                                     ContextCompat.getColor(Main.this, R.color.annote_lila)};
        spin_color.setAdapter(new colorAdapter(this , R.layout.spinrow_color, colorValues));
        spin_color.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                DoodleCanvas d = findViewById(R.id.doodleCanvas);
                d.setColor(colorValues[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        Spinner spin_drawWidth = findViewById(R.id.spin_DrawWidth);
        widthValues = new Integer[] {3,6,10};
        spin_drawWidth.setAdapter(new widthAdapter(this , R.layout.spinrow_color, widthValues));
        spin_drawWidth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                DoodleCanvas d = findViewById(R.id.doodleCanvas);
                d.setStrokeWidth(widthValues[position].intValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        spin_color.setSelection(prefs.getInt("lastAnnoteColor", 0));
        spin_drawWidth.setSelection(prefs.getInt("lastAnnoteWidth", 0));
    }
    
    /**
     * A modal wait dialog that cannot be cancelled; FLAG_NOT_TOUCHABLE also keeps touches off the
     * window until hideArchivProgressDialog.
     */
    private void showArchivProgressDialog()
    {
        archivProgressDialog = ProgressDialog.show(this, getString(R.string.pleaseWait), getString(R.string.archivDocument), true, false);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

    }
    
    private void showDialogOK(String message, DialogInterface.OnClickListener onClickListener)
    {
        (new android.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton("OK", onClickListener).create().show();
    }

    private void showDialogOKCancel(String message, DialogInterface.OnClickListener onClickListener)
    {
        (new android.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton("OK", onClickListener).setNegativeButton("Cancel", onClickListener).create().show();
    }


    /**
     * Reports a failed OneDrive upload with its HTTP message and code and ends the wait; the
     * archive stops there.
     */
    private void showOnedriveErrorToast(final GraphServiceException graphServiceException)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MyToast.showToast(getString(R.string.onedriveUploadError) + graphServiceException.getResponseMessage() + " " + graphServiceException.getResponseCode(), Main.this);
                hideArchivProgressDialog();
                Log.d("OneDrive", "Upoad failed: " + graphServiceException.getLocalizedMessage());

            }
        });
    }

    /**
     * Starts SignInfo with the widget's area of the page and the properties that insertSignature
     * wrote into the signature.
     */
    private void showSignInfo(WidgetSignature widget)
    {
        SignatureFormField sf = (SignatureFormField) widget.getField();
        try
        {
            PDFPage page = m_PDFViewer.getDocument().getPage(getWidgetPage(widget, m_PDFViewer.getDocument()));
            RectF r = widget.getRectangle();
            Bitmap bm = page.getBitmap((int) Math.ceil(page.getDisplayWidth()), (int) Math.ceil(page.getDisplayHeight()), true);
            // Cuts the widget's rectangle out of the page rendered at display size, offset by the
            // page's display origin.
            bm = Bitmap.createBitmap(bm, (int) (r.left - page.getDisplayX()), (int) (r.top - page.getDisplayY()), (int) r.width(), (int) r.height());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, png);
            // A fixed order of ";"-joined entries: field name, validity, signing time, location,
            // then the custom properties with two empty entries, and the subject of the first
            // certificate.
            String[] infos = {sf.getFieldName(), sf.getSignatureValidity().getValidityText(),
                    DateFormat.format("yyyy-MM-dd kk:mm:ss", sf.getSignDateTime()).toString(), sf.getSignLocation(),
                    sf.getSignCustomProperty("bPRO_sigDeviceModel"), "", sf.getSignCustomProperty("bPRO_sigDeviceMaker"),
                    sf.getSignCustomProperty("bPRO_sigDeviceId"), "", sf.getSignCustomProperty("bPRO_sigVersion"),
                    sf.getSignCustomProperty("bPRO_sigDeviceMakerContact"),
                    PrincipalUtil.getSubjectX509Principal((X509Certificate) sf.getValidator().getCertificates()[0]).toString(),
                    sf.getSignCustomProperty("bPRO_sigSoftwareMaker")};
            Intent intent = new Intent(this, SignInfo.class);
            intent.putExtra("SignImage", png.toByteArray());
            intent.putExtra("rotation", page.getPageRotation());
            intent.putExtra("SignInformation", TextUtils.join(";", infos));
            startActivity(intent);
        }
        catch (Exception ex)
        {
            AndroidFunctions.writeLogFile("showSignInfo", ex.getMessage(), MessageType.Error, this);
        }
    }

    /**
     * Chooses the request code from the flow and the source: cameraGallery 1 is the camera (a
     * _DELETE code), 2 the gallery. singEntry 2 gives the new-page codes, singEntry 1 with format
     * 1 the signature codes, anything else the section codes. Example: a frame of format 1 with
     * the camera gives 3006.
     */
    private void startCaptureImage(int recognitionType, int singEntry, int cameraGallery)
    {
        int requestCode = 3002;
        if(cameraGallery == 1)
            requestCode = 3005;

        if(singEntry == 2)
        {
            if(cameraGallery == 1)
                requestCode = 3004;
            else
                requestCode = 3001;

        }
        else if(singEntry == 1)
        {
            if (recognitionType == 1)
            {
                if(cameraGallery == 1)
                    requestCode = 3006;
                else
                    requestCode = 3003;

            }
        }

        int primaryColorID = ContextCompat.getColor(this, R.color.company);
        if(cameraGallery == 2)
        {

            Intent intent = new Intent(Main.this, GalleryActivity.class);
            Params params = new Params();
            if(singEntry == 1)
            {
                // A frame takes one picture, new pages up to ten.
                params.setCaptureLimit(1);
                params.setPickerLimit(1);
            }
            else
            {
                params.setCaptureLimit(10);
                params.setPickerLimit(10);
            }
            params.setToolbarColor(primaryColorID);
            params.setActionButtonColor(primaryColorID);
            params.setButtonTextColor(primaryColorID);
            intent.putExtra("PARAMS", params);
            startActivityForResult(intent, requestCode);
        }

        else if(cameraGallery == 1)
        {
            Intent intent = new Intent(Main.this, MultiCameraActivity.class);
            Params params = new Params();
            if(singEntry == 1)
            {
                params.setCaptureLimit(1);
            }
            else
            {
                params.setCaptureLimit(10);
            }

            params.setToolbarColor(primaryColorID);
            params.setActionButtonColor(primaryColorID);
            params.setButtonTextColor(primaryColorID);
            intent.putExtra("PARAMS", params);

            startActivityForResult(intent, requestCode);
        }
    }
    
    /**
     * Sends one prepared message in the background and reports to the listener on that background
     * thread; the listener must be set before execute.
     */
    public static class SendMailTask extends AsyncTask<Message, Void, Void>
    {
        InterfaceSendTask listener = null;
        @Override
        protected Void doInBackground(Message... messages)
        {
            try
            {
                Transport.send(messages[0]);
                listener.onSendDone();
            }
            catch (MessagingException e)
            {
                listener.onSendError(e.getMessage());
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        public void setInterfaceSevdTask(InterfaceSendTask listener)
        {
            this.listener = listener;
        }

        public interface InterfaceSendTask
        {
            void onSendDone();
            void onSendError(String errormessage);
        }
    }
    /**
     * Shows each colour as a swatch; each row is inflated anew, convertView is not reused.
     */
    public class colorAdapter extends ArrayAdapter<Integer>
    {
        public colorAdapter(Context context, int textViewResourceId, Integer[] objects) {
            super(context, textViewResourceId, objects);
        }
        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        public View getCustomView( int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = getLayoutInflater();
            View mySpinner = inflater.inflate(R.layout.spinrow_color, parent, false);

            ImageView color = (ImageView) mySpinner.findViewById(R.id.color_field);
            color.setBackgroundColor(colorValues[position]);

            return mySpinner;
        }
    }


    /**
     * Shows each stroke width as a bar 100 px wide and as high as the width.
     */
    public class widthAdapter extends ArrayAdapter<Integer>
    {
        public widthAdapter(Context context, int textViewResourceId, Integer[] objects) {
            super(context, textViewResourceId, objects);
        }
        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        public View getCustomView( int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = getLayoutInflater();
            View mySpinner = inflater.inflate(R.layout.spinrow_width, parent, false);

            ImageView width = (ImageView) mySpinner.findViewById(R.id.width_field);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(100, widthValues[position]);
            p.gravity = Gravity.CENTER_VERTICAL;
            width.setLayoutParams(p);

            return mySpinner;
        }
    }

	/**
	 * Creates the MSAL single-account client from auth_config_single_account and gets a token,
	 * interactively unless OneDriveTokenRequest is off; both callbacks lead to buildOneDriveGraph.
	 */
	private void startOneDrive() {
		oneDriveProgressDialog = ProgressDialog.show(this, getString(R.string.pleaseWait), getString(R.string.loginOneDrive), true, false);
		// Archiving uploads into the folders the document was opened from; only browsing forgets them.
		if (oneDriveBuildMode == OneDriveBuildMode.OpenFileBrowser) {
			oneDriveFolders = null;
			oneDriveFoldersNames = null;
		}
		PublicClientApplication.createSingleAccountPublicClientApplication(getApplicationContext(), R.raw.auth_config_single_account,
				new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
					@Override
					public void onCreated(ISingleAccountPublicClientApplication application) {
						mSingleAccountApp = application;
						loadAccount();
						if (mSingleAccountApp == null)
							return;
						SharedPreferences sp = getSharedPreferences(getPackageName() + "_preferences", 0);
						if (sp.getBoolean("OneDriveTokenRequest", true)) {
							mSingleAccountApp.acquireToken(Main.this, SCOPES, getAuthInteractiveCallback());
						} else {
							mSingleAccountApp.acquireTokenSilentAsync(SCOPES, "https://login.microsoftonline.com/common", getAuthSilentCallback());
						}
					}

					@Override
					public void onError(MsalException exception) {
						Log.e("OneDrive", exception.getMessage());
					}
				});
	}

	/**
	 * Double tap on a free placeholder: records its place, opens the Sign pad with the page image
	 * around it when signwithimageofthepdf is on, and removes the placeholder. awaitingCapture
	 * makes insertSignature create a field at that place.
	 */
	private void startSigning(View view, View del_item) {
		try {

			Intent intent = new Intent(this, Sign.class);
			awaitingCapture = true;
			setSignLocation(view);
			SharedPreferences sp = getSharedPreferences(getPackageName() + "_preferences", 0);
			if (sp.getBoolean("signwithimageofthepdf", false)) {
				byte[] bm = getBitmapOfSigning();
				if (bm != null)
					intent.putExtra("SIGNPIC", bm);
			}
			this.startActivityForResult(intent, 1);
		} catch (Exception ex) {
			AndroidFunctions.writeLogFile("startSigning", ex.getMessage(), MessageType.Error, this);
		}
		view.setVisibility(View.GONE);
		ViewGroup vg = (ViewGroup) del_item;
		vg.removeView(view);
		m_LastTouchedView = null;
	}

	/**
	 * Places a signature placeholder in a new overlay; the user drags or pinches it, and a double
	 * tap starts signing there.
	 */
	private void start_freesign() {
		ImageView qne = new ImageView(this);
		qne.setImageResource(getDrawable("newsign"));
		qne.setTag(getString(R.string.ApplicationTag));
		iId++;
		qne.setAlpha(175);


		final View qpView = addQPDFNoteOnTouch();

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.leftMargin = 0;
		p.topMargin = 0;


		qne.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AndroidFunctions.writeLogFile("start_freesign", "setOnTouchListener", MessageType.Debug, Main.this);
				AndroidFunctions.dumpEvent(event, Main.this);

				AndroidFunctions.writeLogFile("start_freesign", "onTouch1:" + v.getId(), MessageType.Debug, Main.this);

				final int action = event.getAction();

				boolean handled = false;
				switch (action & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						// a second tap within 300 ms starts signing
						if (timeOfLastAction - System.currentTimeMillis() > -300) {
							startSigning(v, qpView);
							timeOfLastAction = 0;
						} else {

							timeOfLastAction = System.currentTimeMillis();

							Log.d("onBack", "lastTouch 3");
							m_LastTouchedView = v;
							dragPoint.set(event.getX(), event.getY());
							touchMode = 1; // drag
							AndroidFunctions.writeLogFile("start_freesign", "onTouch1: DRAG", MessageType.Debug, Main.this);
							selected_item = v;

							ImageView iv = (ImageView) v;
							iv.setImageResource(getDrawable("newsigndown"));
							selectedHeight = selected_item.getHeight();
							selectedWidth = selected_item.getWidth();
							counterR = 3;
						}
						break;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
						touchMode = 0; // none
						AndroidFunctions.writeLogFile("start_freesign", "onTouch1: NONE", MessageType.Debug, Main.this);
						ImageView iv = (ImageView) selected_item;
						iv.setImageResource(getDrawable("newsign"));
						removeQPDFNoteOnTouch(qpView);
						selected_item = null;
						break;
					default:
						handled = true;
						break;
				}
				return handled;
			}
		});
		try {
			m_PDFViewer.addView(qpView);
			Log.d("onBack", "lastTouch 4");
			m_LastTouchedView = qne;
			ViewGroup vg = (ViewGroup) qpView;
			vg.addView(qne);
		} catch (Exception ex) {
			Log.e(getString(R.string.ApplicationTag), ex.getMessage());
		}
		switchButtonsOff();
	}

	/**
	 * Opens the Sign pad for the tapped field or else the first unsigned one: its rectangle goes
	 * into signRect with the page in slot 8, its display text (from sgnsigner_ plus name for
	 * fields named sgnsignature_ plus name, else DisplayText_ plus field name) to the pad, and
	 * optionally the page image around it.
	 */
	private void start_sign() {
		try {
			PDFDocument document = m_PDFViewer.getDocument();

			String displayText = "";
			archivingInProgress = false;
			Intent intent = new Intent(this, Sign.class);
			for (int i = 0; i < document.getAcroForm().getSignatureFields().size(); i++) {
				SignatureField sf = (SignatureField) document.getAcroForm().getSignatureFields().get(i);
				// A tapped field replaces the loop's field on each pass, so the loop stops at it
				// on the first pass when it is unsigned.
				if (this.signatureWidget != null)
					sf = (SignatureField) signatureWidget.getField();
				if (!sf.hasBeenSigned()) {
					if (sf.getFieldName().contains("sgnsignature_")) {
						String name = sf.getFieldName().replace("sgnsignature_", "");
						displayText = document.getDocumentInfo().getCustomProperty("sgnsigner_" + name);
					} else {
						try {
							String name = document.getDocumentInfo().getCustomProperty("DisplayText_" + sf.getFieldName());
							if (name != null)
								displayText = name;
						} catch (Exception ex2) {

						}
					}
					// Slot 8 is the page, 4 and 5 are left and top, 6 and 7 are width and height;
					// slots 0 to 3 are not written here.
					signRect[8] = 0;
					Widget w = sf.getWidgets().get(0);
					signRect[8] = getWidgetPage(w, document);
					signRect[4] = (int) w.getRectangle().left;
					signRect[5] = (int) w.getRectangle().top;
					signRect[6] = (int) w.getRectangle().width();
					signRect[7] = (int) w.getRectangle().height();
					SharedPreferences sp = getSharedPreferences(getPackageName() + "_preferences", 0);
					if (sp.getBoolean("signwithimageofthepdf", false)) {
						byte[] bm = getBitmapOfSigning();
						if (bm != null)
							intent.putExtra("SIGNPIC", bm);
					}
					break;
				}
			}
			if (displayText != null && displayText.length() > 0)
				intent.putExtra("DisplayText", displayText);
			this.startActivityForResult(intent, 1);
		} catch (Exception ex) {
			AndroidFunctions.writeLogFile("start_sign", ex.getMessage(), MessageType.Error, this);
		}
	}

	/**
	 * Disables signing, pictures and notes while a placeholder is on the page; addmodus 1 marks
	 * that state.
	 */
	private void switchButtonsOff() {
		Button button_picture = (Button) findViewById(R.id.button_picture);
		button_picture.setClickable(false);
		button_picture.setEnabled(false);

		Button button_sign = (Button) findViewById(R.id.button_sign);
		button_sign.setClickable(false);
		button_sign.setEnabled(false);
		button_sign.getBackground().setColorFilter(Color.GRAY, Mode.MULTIPLY);

		Button button_annotations = (Button) findViewById(R.id.button_annotations);
		button_annotations.setClickable(false);
		button_annotations.setEnabled(false);
		addmodus = 1;
	}

	/**
	 * Sets the buttons from the preferences and the document. Visibility follows the show
	 * preferences, with Save hidden for OneDrive. The archive buttons end up enabled only when a
	 * field is signed and no required field is unsigned, and not for Dropbox without token;
	 * pictures and notes disappear once anything is signed. Without a document the steps reading
	 * it fail quietly and addmodus ends at 0.
	 */
	private void switchButtonsOn() {
		Log.d(getString(R.string.ApplicationTag), "start switchButtonsOn");
		SharedPreferences sp;
		PDFDocument document = null;
		Button button_picture;
		Button button_archiv;
		Button button_archivCustomize;
		try {
			document = m_PDFViewer.getDocument();
		} catch (Exception ex) {
			// go on without a document
		}
		try {

			sp = getSharedPreferences(getPackageName() + "_preferences", 0);
			Button button_open = (Button) findViewById(R.id.button_open);
			if (!sp.getBoolean("showOpenButton", false)) {
				button_open.setVisibility(View.GONE);
			} else {
				button_open.setVisibility(View.VISIBLE);
			}
			Button button_save = (Button) findViewById(R.id.button_save);

			// OneDrive (archivtyp 4) has no local save.
			if (!sp.getBoolean("showSaveButton", false) || sp.getString("archivtyp", "1").equals("4")) {
				button_save.setVisibility(View.GONE);
			} else {
				button_save.setVisibility(View.VISIBLE);
			}

			button_picture = (Button) findViewById(R.id.button_picture);
			if (!sp.getBoolean("showImageButton", true)) {
				button_picture.setVisibility(View.GONE);
			} else {
				button_picture.setVisibility(View.VISIBLE);
			}

			if (sp.getBoolean("showAnnoteButton", false) == false) {
				Button button_annotations = (Button) findViewById(R.id.button_annotations);

				button_annotations.setVisibility(View.GONE);
			} else {
				Button button_annotations = (Button) findViewById(R.id.button_annotations);

				button_annotations.setVisibility(View.VISIBLE);
			}

			Button button_mail = (Button) findViewById(R.id.button_mail);
			if (!sp.getBoolean("showSendButton", true)) {
				button_mail.setVisibility(View.GONE);
			} else {
				button_mail.setVisibility(View.VISIBLE);
			}

			Button button_settings = (Button) findViewById(R.id.button_settings);
			if (!sp.getBoolean("showSettingsButton", true)) {
				button_settings.setVisibility(View.GONE);
			} else {
				button_settings.setVisibility(View.VISIBLE);
			}

			Button button_help = (Button) findViewById(R.id.button_help);
			if (!sp.getBoolean("showGuideButton", true)) {
				button_help.setVisibility(View.GONE);
			} else {
				button_help.setVisibility(View.VISIBLE);
			}

			button_archiv = (Button) findViewById(R.id.button_archiv);
			if (!sp.getBoolean("showArchivButton", true)) {
				button_archiv.setVisibility(View.GONE);
			} else {
				button_archiv.setVisibility(View.VISIBLE);
			}

			button_archivCustomize = (Button) findViewById(R.id.button_archivCustomize);
			if (!sp.getBoolean("showArchivCustomiceButton", false)) {
				button_archivCustomize.setVisibility(View.GONE);
				button_archivCustomize.getBackground().setColorFilter(null);
			} else {
				button_archivCustomize.setVisibility(View.VISIBLE);
				button_archivCustomize.setText(sp.getString("customArchivName", getString(R.string.men_main_action)));
				String melrobexUrl=sp.getString("signoStorageURL", "");
				if (melrobexUrl.length()>0)
					button_archivCustomize.setText("signoStorage");
				// The custom archive button starts disabled and greyed, like the archive button.
				button_archivCustomize.setClickable(false);
				button_archivCustomize.setEnabled(false);
				button_archivCustomize.getBackground().setColorFilter(Color.GRAY, Mode.MULTIPLY);
			}

			Button button_search = (Button) findViewById(R.id.button_search);
			if (!sp.getBoolean("showSearchButton", true)) {
				button_search.setVisibility(View.GONE);
			} else {
				button_search.setVisibility(View.VISIBLE);
			}

			Button button_close = (Button) findViewById(R.id.button_close);
			if (!sp.getBoolean("showCloseButton", true)) {
				button_close.setVisibility(View.GONE);
			} else {
				button_close.setVisibility(View.VISIBLE);
			}


			// Archiving starts disabled; the field loop below enables it.
			button_archiv = (Button) findViewById(R.id.button_archiv);
			button_archiv.setClickable(false);
			button_archiv.setEnabled(false);
			button_archiv.getBackground().setColorFilter(Color.GRAY, Mode.MULTIPLY);



			button_mail = (Button) findViewById(R.id.button_mail);
			boolean send_ok = true;
			// sendsetting "2" needs every signature, "3" the required ones (see canSend).
			switch (sp.getString("sendsetting", "1")) {
				case "2":
					send_ok = canSend(1);
					break;
				case "3":
					send_ok = canSend(2);
					break;
			}
			if (!send_ok) {
				button_mail.setClickable(false);
				button_mail.setEnabled(false);
				button_mail.getBackground().setColorFilter(Color.GRAY, Mode.MULTIPLY);
			} else {
				button_mail.setClickable(true);
				button_mail.setEnabled(true);
				button_mail.getBackground().setColorFilter(null);
			}


			Button button_sign = (Button) findViewById(R.id.button_sign);
			// With disableSigningAfterLastSignature the sign button works only while a field is
			// unsigned, so free signing ends too.
			if (sp.getBoolean("disableSigningAfterLastSignature", false)) {
				if (hasEmptySignaturFields()) {
					button_sign.setClickable(true);
					button_sign.setEnabled(true);
					button_sign.getBackground().setColorFilter(null);
				} else {
					button_sign.setClickable(false);
					button_sign.setEnabled(false);
					button_sign.getBackground().setColorFilter(Color.GRAY, Mode.MULTIPLY);
				}
			} else {
				button_sign.setClickable(true);
				button_sign.setEnabled(true);
				button_sign.getBackground().setColorFilter(null);
			}


			Button button_ly = (Button) findViewById(R.id.button_annotations);
			button_ly.setClickable(true);
			button_ly.setEnabled(true);

			button_picture = (Button) findViewById(R.id.button_picture);
			button_picture.setClickable(true);
			button_picture.setEnabled(true);
		} catch (Exception ex) {
			addmodus = 0;
			return;
		}

		try {
			AndroidFunctions.writeLogFile("switchButtonsOn", "sigpositions:" + document.getAcroForm().getSignatureFields().size(), MessageType.Debug, this);
		} catch (Exception ex) {
			try {
				Log.e(getString(R.string.ApplicationTag), "getSignatureFields: " + ex.getMessage());
			} catch (Exception ex2) {
				addmodus = 0;
				return;
			}
		}
		try {
			boolean archivButtonOff = false;
			// Trace: a signed field enables archiving unless a required unsigned field came
			// before; a required unsigned field disables it for good. Fields [signed, required
			// unsigned] and [required unsigned, signed] both end disabled.
			for (int i = 0; i < document.getAcroForm().getSignatureFields().size(); i++) {
				SignatureField sf = (SignatureField) document.getAcroForm().getSignatureFields().get(i);
				if (sf.hasBeenSigned()) {
					button_picture.setVisibility(View.GONE);
					Button button_ly = (Button) findViewById(R.id.button_annotations);

					button_ly.setVisibility(View.GONE);

					if (!archivButtonOff) {
						button_archiv.setClickable(true);
						button_archiv.setEnabled(true);
						button_archiv.getBackground().setColorFilter(null);

						button_archivCustomize.setClickable(true);
						button_archivCustomize.setEnabled(true);
						button_archivCustomize.getBackground().setColorFilter(null);
					}
				}

				if (!sf.hasBeenSigned()) {
					if (sf.isRequired()) {
						button_archiv.setClickable(false);
						button_archiv.setEnabled(false);

						button_archivCustomize.setClickable(false);
						button_archivCustomize.setEnabled(false);
						button_archivCustomize.getBackground().setColorFilter(Color.GRAY, Mode.MULTIPLY);

						button_archiv.getBackground().setColorFilter(Color.GRAY, Mode.MULTIPLY);
						archivButtonOff = true;
					}
				}


				// For Dropbox (type 2) without a token both archive buttons stay disabled.
				int at=Integer.parseInt(sp.getString("archivtyp", "1"));
				ArchivTyp=at;
				// archive type 2 (OneDrive) needs an access token
				if (at == 2) {
					if (ACCESS_TOKEN==null) {
						button_archiv.setClickable(false);
						button_archiv.setEnabled(false);

						button_archivCustomize.setClickable(false);
						button_archivCustomize.setEnabled(false);
						button_archivCustomize.getBackground().setColorFilter(Color.GRAY, Mode.MULTIPLY);
						button_archiv.getBackground().setColorFilter(Color.GRAY, Mode.MULTIPLY);
					}
				}
			}
		} catch (Exception e) {

		}
		addmodus = 0;
	}

	/**
	 * Uploads the oldest refused file to the own drive's root (noFolders) and drops it from the
	 * queue at once, so the upload's onSuccessArchived sees only the rest.
	 */
	private void uploadErrorFileToRoot() {
		if (oneDriveUploadError.get(0).getFileType()==FileType.PDF) {
			uploadPDFFileToOneDrive(oneDriveUploadError.get(0).getFileWithPath(), oneDriveUploadError.get(0).getArchivname(), true);
			oneDriveUploadError.remove(0);
		} else {
			uploadXFDFFileToOneDrive(oneDriveUploadError.get(0).getFileWithPath(), oneDriveUploadError.get(0).getArchivname(), true);
			oneDriveUploadError.remove(0);
		}
	}

	/**
	 * The PDF alone; as the first file it is kept after the upload.
	 */
	private void uploadPDFFileToDropBox(File archivFile, String endfile) {
		uploadFilesToDropBox(endfile, archivFile);
	}

	/**
	 * Uploads the files to the root of the Dropbox off the UI thread; afterwards the files after
	 * the first (the XFDF) and the working file endfile are deleted and the result is
	 * FINISH_BY_DROPBOX.
	 */
	private void uploadFilesToDropBox(final String endfile, final File... archivFiles) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (File archivFile : archivFiles) {
						FileInputStream in = new FileInputStream(archivFile);
						try {
							// An existing file of the same name is overwritten.
							DropboxClient.getClient(ACCESS_TOKEN).files().uploadBuilder("/" + archivFile.getName())
									.withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
						} finally {
							in.close();
						}
					}
					for (int i = 1; i < archivFiles.length; i++)
						archivFiles[i].delete();
					onUploadDone(endfile, archivFiles[0].getPath(), FINISH_BY_DROPBOX);
				} catch (final Exception e) {
					onUploadError(e);
				}
			}
		}).start();
	}

	/**
	 * Uploads into the opened file's folder of the own drive, or its root with noFolders; refusals
	 * are not queued here.
	 */
	private void uploadPDFFileToOneDrive(String fileSource, String fileName, boolean noFolders) {
		uploadToOneDrive(graphServiceClient.me().drive().root().itemWithPath(OneDriveUploadPath(noFolders) + fileName),
				fileAsStream(fileSource), null, null);
	}

	/**
	 * Uploads into the shared folder; a 403 is queued for the own drive.
	 */
	private void uploadPDFFileToOneDriveRemote(String fileSource, String fileName) {
		uploadToOneDrive(graphServiceClient.me().drives(oneDriveFolders.get(0)).items(OneDriveUploadRemoteItem(fileName)),
				fileAsStream(fileSource), new OneDriveUploadError(fileSource, fileName, FileType.PDF), null);
	}

	/**
	 * Overwrites the opened shared item itself; a 403 is queued.
	 */
	private void uploadPDFFileToOneDriveRemoteByID(String fileSource, String fileName, String fileID) {
		uploadToOneDrive(graphServiceClient.me().drives(oneDriveFolders.get(0)).items(fileID),
				fileAsStream(fileSource), new OneDriveUploadError(fileSource, fileName, FileType.PDF), null);
	}

	/**
	 * Puts the content into the OneDrive item, then runs next, or onSuccessArchived when next is
	 * null. A remote upload that is refused (403) is queued as accessDenied and counts as done;
	 * other failures end the archiving with a message.
	 */
	private void uploadToOneDrive(IDriveItemRequestBuilder item, byte[] content, final OneDriveUploadError accessDenied, final Runnable next) {
		item.content().buildRequest().put(content, new ICallback<DriveItem>() {
			@Override
			public void success(DriveItem driveItem) {
				if (next != null) next.run();
				else onSuccessArchived();
			}

			@Override
			public void failure(final ClientException ex) {
				// The refused upload counts as done so a following XFDF upload still runs;
				// onSuccessArchived then handles the queue.
				if (accessDenied != null && ex instanceof GraphServiceException && ((GraphServiceException) ex).getResponseCode() == 403) {
					oneDriveUploadError.add(accessDenied);
					success(null);
				} else if (ex instanceof GraphServiceException) {
					showOnedriveErrorToast((GraphServiceException) ex);
				} else {
					onUploadError(ex);
				}
			}
		});
	}

	/**
	 * Uploads the PDF and then its XFDF, written beside the archive copy.
	 */
	private void uploadXFDFFileToDropBox(File archivFile, String archivName, PDFDocument document, String endfile) {
		uploadFilesToDropBox(endfile, archivFile, new File(exportXFDF(document, archivName)));
	}

	/**
	 * Uploads the PDF and then the XFDF of its form fields beside it.
	 */
	private void uploadXFDFFileToOneDrive(final String fileSource, final String fileName, final boolean noFolders) {
		// The XFDF is written beside the working file and uploaded under the archive name with its
		// extension swapped.
		final String xfdfFile = exportXFDF(m_PDFViewer.getDocument(), fileSource);
		uploadToOneDrive(graphServiceClient.me().drive().root().itemWithPath(OneDriveUploadPath(noFolders) + fileName),
				fileAsStream(fileSource), null, new Runnable() {
					@Override
					public void run() {
						uploadToOneDrive(graphServiceClient.me().drive().root().itemWithPath(OneDriveUploadPath(noFolders) + xfdfName(fileName)),
								fileAsStream(xfdfFile), null, removeAfterUpload(xfdfFile));
					}
				});
	}

	private void uploadXFDFFileToOneDriveRemote(final String fileSource, final String fileName) {
		if (oneDriveFolders == null || oneDriveFolders.size() == 1) {
			// A file shared on its own has no folder for the archive, as with the PDF alone.
			oneDriveUploadError.add(new OneDriveUploadError(fileSource, fileName, FileType.PDF));
			oneDriveUploadError.add(new OneDriveUploadError(fileSource, fileName, FileType.XFDF));
			onSuccessArchived();
			return;
		}
		final String xfdfFile = exportXFDF(m_PDFViewer.getDocument(), fileSource);
		uploadToOneDrive(graphServiceClient.me().drives(oneDriveFolders.get(0)).items(OneDriveUploadRemoteItem(fileName)),
				fileAsStream(fileSource), new OneDriveUploadError(fileSource, fileName, FileType.PDF), new Runnable() {
					@Override
					public void run() {
						uploadToOneDrive(graphServiceClient.me().drives(oneDriveFolders.get(0)).items(OneDriveUploadRemoteItem(xfdfName(fileName))),
								fileAsStream(xfdfFile), new OneDriveUploadError(fileSource, fileName, FileType.XFDF), removeAfterUpload(xfdfFile));
					}
				});
	}

	/**
	 * Once uploaded, the XFDF written for the upload is removed, as the working copy is, and the
	 * archiving ends.
	 */
	private Runnable removeAfterUpload(final String xfdfFile) {
		return new Runnable() {
			@Override
			public void run() {
				new File(xfdfFile).delete();
				onSuccessArchived();
			}
		};
	}

	/**
	 * Writes the form fields of the document as XFDF beside the PDF, as archiving does, and
	 * returns the XFDF's path.
	 */
	private String exportXFDF(PDFDocument document, String pdfPath) {
		String xfdfPath = xfdfName(pdfPath);
		try {
			document.getAcroForm().exportAsXFDF(xfdfPath, true);
		} catch (Exception e) {
			Log.e(getString(R.string.ApplicationTag), "" + e.getMessage());
		}
		return xfdfPath;
	}

	/**
	 * Swaps the extension after the last dot: "a.b/offer.pdf" gives "a.b/offer.xfdf".
	 */
	private static String xfdfName(String pdfName) {
		return pdfName.substring(0, pdfName.lastIndexOf(".")) + ".xfdf";
	}

	/**
	 * Archive type 3: saves the document as dropboxupload does and sends it to the server of the
	 * preference "url_server" under its archive name: file URLs by copying, http(s) by PUT, ftp
	 * through the connection's output stream.
	 */
	private void urlUpload() {
		archivingInProgress = false;
		PDFDocument document = m_PDFViewer.getDocument();
		final String endfile = document.getPDFSource().getPath();
		String archivName = getArchivFile(FileArchivTyp.Archiv);
		if (archivFilePath.length() > 0) {
			archivName = archivFilePath;
			archivFilePath = "";
		}
		try {
			document.saveDocument(archivName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		final File archivFile = new File(archivName);
		final String server = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE).getString("url_server", "");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The name is URL-encoded and "+" turned into %20, as URLEncoder encodes
					// spaces for forms: "my offer.pdf" becomes "my%20offer.pdf".
					String target = server + "/" + URLEncoder.encode(archivFile.getName(), "UTF-8").replace("+", "%20");
					// A file: target is a local copy, replacing an existing file.
					if (target.startsWith("file:")) {
						Files.copy(archivFile.toPath(), Paths.get(URI.create(target)), StandardCopyOption.REPLACE_EXISTING);
					} else {
						URLConnection connection = new URL(target).openConnection();
						connection.setDoOutput(true);
						if (connection instanceof HttpURLConnection)
							((HttpURLConnection) connection).setRequestMethod("PUT");
						OutputStream out = connection.getOutputStream();
						out.write(fileAsStream(archivFile.getPath()));
						out.close();
						// Reading the response code completes the HTTP request; 300 and above
						// count as failure.
						if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 300)
							throw new IOException(((HttpURLConnection) connection).getResponseCode() + " " + ((HttpURLConnection) connection).getResponseMessage());
					}
					// Runs on the upload thread; onUploadDone moves to the UI thread.
					onUploadDone(endfile, archivFile.getPath(), FINISH_BY_SENDTOURL);
				} catch (Exception e) {
					onUploadError(e);
				}
			}
		}).start();
	}

	/**
	 * After an upload: the working file is deleted as archiving does, and the activity closes or
	 * goes on as finishUpload decides.
	 */
	private void onUploadDone(final String endfile, final String archivName, final int resultCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideArchivProgressDialog();
				// The working file is deleted unless it is the archive copy itself.
				if (endfile != null && !endfile.equals(archivName))
					new File(endfile).delete();
				setResult(resultCode);
				finishUpload();
			}
		});
	}

	/**
	 * Reports a failed upload and ends the wait; the working and archive files stay.
	 */
	private void onUploadError(final Exception e) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideArchivProgressDialog();
				MyToast.showToast(getString(R.string.tx_archiv_error_title) + "\n\n" + e.getMessage(), Main.this);
			}
		});
	}
}
