package de.melrobex.signosign;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdfProcess.ImageParam;
import com.solvalio.android.pdfProcess.PDFCanvas;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;
import com.solvalio.viewer.listeners.DocumentListener;
import de.melrobex.signosign.OneDrive.OneDriveUploadError;
import de.melrobex.signosign.helperclasses.AndroidFunctions;
import de.melrobex.signosign.helperclasses.MyNotesView;
import de.melrobex.signosign.helperclasses.MyToast;
import de.melrobex.signosign.subclasses.Dialog;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Main extends Activity implements DocumentListener {

    static File archiveFile = null;
    public enum FileArchivTyp {Archiv, Save}
    static String archivFilePath = "";
    private ArrayList<String> oneDriveFolders;
    private ArrayList<String> oneDriveFoldersNames;
    String codeS = "7B67B";

    public static View selected_item;    // reference to selected object


    private MyNotesView m_PDFViewer = null;
    private ISingleAccountPublicClientApplication mSingleAccountApp;

    int dpi = 250;

    private String OneDriveUploadPath(boolean noFolders){
        String result = "";
        // Empty folder names are skipped, and every kept name ends with "/". For example, ["a",
        // "", "b"] gives "a/b/"; when noFolders is true, the result is "".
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
        // Builds a drive-relative item path: the second entry of oneDriveFolders plus ":", then
        // every folder name from index 2 on, then the file name and a closing ":". Both lists must
        // hold at least two entries, or get(1) throws.
        String result = oneDriveFolders.get(1) + ":";
        if (oneDriveFoldersNames.size() > 2){
            for(int i = 2; i < oneDriveFoldersNames.size(); i++) {
                result = result + "/" + oneDriveFoldersNames.get(i) ;
            }
        }
        return result + "/" + fn + ":";
    }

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

    @SuppressWarnings("FieldCanBeLocal")
    String appName = "signoSign";
    String companyName = "melrobex GmbH";
    String pendingText = "";
    String appVersion = "2.1.3";
    String imagePath = "";
    int touchMode = 0;
    PointF dragPoint = new PointF();
    PointF endPoint = new PointF();
    float oldSpacing = 1;
    int selectedWidth = 0;          // size of selected object
    int selectedHeight = 0;
    int counterR = 0;
    private View m_LastTouchedView; // last touched view
    private int iId = 4711;
    float[] signRect = new float[9];
    String archiveCode = "31A94";
    private long timeOfLastAction = 0;
    boolean awaitingCapture = false;
    float lastZoom = 1;

    private boolean archivingInProgress = false;
    private ArrayList<OneDriveUploadError> oneDriveUploadError = new ArrayList<>();
    private String lastOneDriveFileID = "";
    boolean useOneDriveRemote = false;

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



    private void addPicture(Bitmap valueBM) {
        Log.d(getString(R.string.ApplicationTag), "start addPicture");
        StandardFontTF.mAssetMgr = getAssets();
        try {
            PDFDocument pdfDoc = m_PDFViewer.getDocument();
            float[] plp = getSigningPosition();
            // A value of -1 is only logged; execution continues, and getPage(-1) on the next line
            // will fail and end up in the PDFException handler.
            if (plp[0] == -1) {
                Log.e(getString(R.string.ApplicationTag), "Signatur ausserhalb des Dokumentes");
            }
            PDFCanvas pdfCanvas = pdfDoc.getPage((int) plp[0]).createCanvas();
            Matrix imageMatrix = new Matrix();
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Log.d("ORIENTATION_TEST", "getOrientation(): " + display.getRotation());
            AndroidFunctions.writeLogFile("addPicture", "getOrientation(): " + display.getRotation(), AndroidFunctions.MessageType.Debug,this);
            // The translate is applied before the scale, so signRect[4] and signRect[5] are taken
            // in page units while the scale only affects the bitmap's own pixels. The page offset
            // plp[1] is subtracted so the y value becomes relative to the page chosen in plp[0].
            imageMatrix.preTranslate(signRect[4], signRect[5] - plp[1]);
            float scaleWidth = (signRect[6] / valueBM.getWidth());
            float scaleHeight = (signRect[7] / valueBM.getHeight());
            // Both axes use the smaller factor so the aspect ratio is kept and the bitmap fits
            // inside the signRect[6] by signRect[7] box. For example, a 400x100 bitmap in a
            // 200x100 box gives 0.5 and 1.0, so 0.5 is used and the result is 200x50.
            if (scaleWidth < scaleHeight) {
                imageMatrix.preScale(scaleWidth, scaleWidth);
            } else {
                imageMatrix.preScale(scaleHeight, scaleHeight);
            }
            String path = getTempFile();
            String oldFile = pdfDoc.getPDFSource().getPath();
            // A document without a file source is written to a temp file first, so that oldFile
            // names a real path that can be deleted once the new copy is loaded.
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
                pdfDoc.saveCopy(path);
            } catch (Exception e) {
                MyToast.showToast(e.getMessage(),this);
                Log.e(appName, "addPicture: "+e.getLocalizedMessage());
                AndroidFunctions.writeLogFile("addPicture",e.getMessage(),AndroidFunctions.MessageType.Error,this);
            }
            Log.d(appName, "addPicture - loadFromUri" + path);
            // The viewer is reloaded from the saved copy. If drawing or saving failed above, path
            // may not exist when it is loaded here.
            loadFromUri(path);
            awaitingCapture = false;

            // The previous file is only deleted when the new copy went to a different path, so the
            // document now shown is never removed. Delete failures are ignored.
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



    private PDFDocument addPictureOnPage(Bitmap bitmap, int neuePapiergroesse, PDFDocument pdfDoc){
        StandardFontTF.mAssetMgr = getAssets();
        try {
            Bitmap newBitmap = setBitmapDPI(bitmap);
            // If setBitmapDPI yields null, the document is returned unchanged and no page is
            // appended.
            if (newBitmap == null) {return pdfDoc;}
            // 3101 appends a fresh page of 594.72 x 841.8888 points, and the image goes in its top
            // half. Any other value reuses the last page and places the image in the bottom half,
            // so two pictures share one page.
            if (neuePapiergroesse == 3101) {
                pdfDoc.appendNewPage(594.72F, 841.8888F); // neue Seite erzeugen
            }
            PDFPage pdfPage = pdfDoc.getPage(pdfDoc.getPageCount() - 1);
            PDFCanvas pdfCanvas = pdfPage.createCanvas(); // letzte Seite als Zeichenbasis
            Matrix imageMatrix = new Matrix();
            // This maps the bitmap's pixels at the given dpi to PDF points (72 per inch), fitted
            // to a 1280-pixel box. For example, with dpi 250 and a 2560-pixel-wide bitmap:
            // 1280/2560/250*72 = 0.144.
            float scaleWidth = (1280F / newBitmap.getWidth()/dpi)*72;
            float scaleHeight = (1280F / newBitmap.getHeight()/dpi)*72;

            // The bitmap should be scaled to fit the shorter dimension
            if (scaleWidth < scaleHeight) {
                //noinspection SuspiciousNameCombination
                scaleHeight = scaleWidth;    // use scaleWidth
            } else {      // use scaleHeight
                scaleWidth = scaleHeight;
            }
            // Centres the image horizontally on the 594.72-point page width. The int cast
            // truncates toward zero, and the result goes negative if the image is wider than the
            // page.
            int x = (int) ((594.72F - newBitmap.getWidth() * scaleWidth)/2) ; // center Image
            int y;

            if (neuePapiergroesse == 3101) {// center Image in the first half of the page
                // 420.9444 is half of the page height 841.8888, so the image is centred vertically
                // within one half of the page.
                y = (int) ((420.9444F - newBitmap.getHeight() * scaleWidth)/2);
            } else {                          // center Image in the second half of the page
                // The added 420.9444 shifts the centred position into the second half of the page.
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
            Log.e(getString(R.string.ApplicationTag), "Fehler beim einbringen der Bilder: " + e.getMessage());
        }
        return pdfDoc;
    }

    // ----------------------- QPDFNoteView onTouch listener
    // onTouch event for the RelativeLayout - the transparent full screen note
    private View addQPDFNoteOnTouch() {
        // a transparent RelativeLayout is overlapping the view
        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(relativeParams);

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
                            selectedHeight = selected_item.getHeight();
                            selectedWidth = selected_item.getWidth();
                            touchMode = 0;
                            // The tag is cast to String and compared. A selected view without a
                            // tag throws a NullPointerException here.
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
                            // touchMode 1 drags the view, keeping the finger's offset from
                            // dragPoint. touchMode 2 scales it around the pinch midpoint, in
                            // proportion to finger distance divided by oldSpacing.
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
                                // Pinches with less than 10 px between the fingers are ignored.
                                // This keeps the scale from jumping when the fingers nearly touch,
                                // and oldSpacing can never be near zero as a divisor.
                                if (newDist > 10f) {
                                    float scale = newDist / oldSpacing;
                                    // The scale is always applied to the size stored at
                                    // touch-down, not the current size, so a scale of 1 restores
                                    // the original dimensions.
                                    RelativeLayout.LayoutParams dParams = new RelativeLayout.LayoutParams((int) (selectedWidth * scale), (int) (selectedHeight * scale));
                                    dParams.leftMargin = (int) (endPoint.x - selectedWidth * scale / 2);
                                    dParams.topMargin = (int) (endPoint.y - selectedHeight * scale / 2);
                                    selected_item.setLayoutParams(dParams);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            Log.d("onBack","lastTouch 5");
                            m_LastTouchedView = v;
                            oldSpacing = spacing(event);
                            AndroidFunctions.writeLogFile("addQPDFNoteOnTouch","oldDist="+oldSpacing,AndroidFunctions.MessageType.Debug,Main.this);
                            // Zoom mode is entered only when the two fingers start more than 10 px
                            // apart, which guarantees that oldSpacing stays above 10 for the
                            // division in the move case.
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
                    Log.d("onBack","lastTouch 6");
                    if (v instanceof ImageView) {
                        m_LastTouchedView = v;
                    }
                    // Returning false lets touches pass through to views underneath when nothing
                    // is selected.
                    return false;
                }
            }
        });
        return relativeLayout;
    }

    private void addSignField(PDFDocument document, PDFPage pdfPage, TextPosition textWinkel, float xOff, float yOff, float sWidth, float sHeight, int required, String fName, String signatureHint) {
        PointF[] ps = textWinkel.getQuadrilateral();
        try {
            // The field rectangle is anchored at the first corner of the text quadrilateral and
            // shifted by xOff and yOff; its size is sWidth by sHeight.
            pdfPage.addSignatureField(fName, new RectF(ps[0].x + xOff , ps[0].y + yOff, ps[0].x + xOff + sWidth, ps[0].y + yOff + sHeight));
            if (required == 1) {
                ((SignatureField) document.getAcroForm().getField(fName)).setRequired(true);
            }
            // signatureHint must not be null. An empty hint stores no DisplayText_ property.
            if (signatureHint.length() > 0) {
                document.getDocumentInfo().setCustomProperty("DisplayText_" + fName, signatureHint);
            }
        } catch (PDFException e) {
            e.printStackTrace();
        }
    }

    private void add_new_picture(final int pictureFormat, int rotation) {
        // ImageView of the new signature bitmap
        final ImageView img = new ImageView(this);
        if (pictureFormat == 1 ) {
            img.setImageResource(getDrawable("newpic")); // loads and set Bitmap
        } else {
            img.setImageResource(getDrawable("hochkant_newpic2"));
        }
        img.setTag(this.getString(R.string.ApplicationTag));
        // iId is incremented here but is not assigned to the view.
        iId++;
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
                        // timeOfLastAction minus now is greater than -300 when the previous down
                        // event was under 300 ms ago, which counts as a double tap. The value is
                        // reset to 0 afterwards, so a third tap does not count as another double
                        // tap.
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
                        // selected_item may already have been cleared by the overlay listener, in
                        // which case this cast throws a NullPointerException.
                        if (pictureFormat == 1) {
                            ((ImageView) selected_item).setImageResource(getDrawable("newsigndown"));
                        } else {
                            ((ImageView) selected_item).setImageResource(getDrawable("hochkant_newpic"));
                        }
                        // Removing the overlay on release ends the move or zoom session for this
                        // picture.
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
                awaitingCapture = true;
                try {
                    setSignLocation(view);
                    openCaptureSelector(format, 1);
                } catch (Exception e) {
                    AndroidFunctions.writeLogFile("newPicture",e.getMessage(),AndroidFunctions.MessageType.Error,Main.this);
                }
                // The placeholder is hidden and removed even when capture setup fails, so a failed
                // capture leaves no picture to tap again.
                view.setVisibility(View.GONE);
                ((ViewGroup) relative).removeView(view);
                m_LastTouchedView = null;
            }
        });
        m_PDFViewer.addView(relative);
        Log.d("onBack", "lastTouch 2");
        m_LastTouchedView = relative;
        ((ViewGroup) relative).addView(img);
        switchButtonsOff();
    }



    // writes a copy of the current document on an other place on the file system
    private void archivToFileSystem(final PDFDocument pdfDocument,
                                    final String fileSource,
                                    final String fileTarget, final FileArchivTyp fileArchiv) {
        File outFile = new File(fileTarget);
        // The progress dialog is closed before the overwrite question can be shown.
        hideArchivProgressDialog();
        // An existing target is only overwritten after the user confirms. Answering no leaves
        // nothing archived and shows no further message.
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
                        copyFileToArchiv(pdfDocument, fileSource, fileTarget, fileArchiv);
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
        String fileSource = pdfDocument.getPDFSource().getPath();
        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        String fileName = getArchivFileWithoutPath(FileArchivTyp.Archiv);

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
                // Folder-path upload is used unless exactly one folder is known. Without folders
                // and with timestamps off, the file is replaced by the ID of the last upload.
                // Otherwise the file is queued as an upload error and the archive is still
                // reported as successful.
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
        // The path is cleared right after the upload calls are started, so any asynchronous upload
        // has to have captured what it needs from its arguments.
        archivFilePath = "";
    }

}
