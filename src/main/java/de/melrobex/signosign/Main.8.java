package de.melrobex.signosign;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import com.microsoft.graph.http.GraphServiceException;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.listeners.DocumentListener;

import de.melrobex.imagepicker.activities.GalleryActivity;
import de.melrobex.imagepicker.activities.MultiCameraActivity;
import de.melrobex.imagepicker.utils.Params;
import de.melrobex.signosign.OneDrive.OneDriveUploadError;
import de.melrobex.signosign.helperclasses.MyNotesView;
import de.melrobex.signosign.helperclasses.MyToast;
import de.melrobex.signosign.subclasses.DialogInfo;
import de.melrobex.signosign.subclasses.DoodleCanvas;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;

public class Main extends Activity implements DocumentListener
{
    private float addPicAsPosY = 0.0F;
    private float annotationXOffset = 0.0F;
    /**
     * the name of the app
     */
    String appName = "signoSign";
    static File archivFile = null;
    static String archivFilePath = "";
    static ProgressDialog archivProgressDialog = null;

    private File outputFile ;

    /**
     * the name of the company
     */
    String companyName = "Example Corp";

    private final int[] mCoordinatesTemp = new int[2];
    
    /**
     * PDF viewer object
     */
    private MyNotesView m_PDFViewer;
    /**
     * used for the calculation of position and dimension of the selected area for signing
     */
    float[] signRect = {
        0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F
    };
    
    private ArrayList<OneDriveUploadError> oneDriveUploadError = new ArrayList<OneDriveUploadError>();

    String codeS = "7B67B";

    private int ArchivTyp = 1;
    
    private String origFileName = "";
    private String origFileNameWithPath = "";
    String pendingText = "";
    String imagePath = "";

    /**
     * Euclidean distance between the first two touch pointers, for example (0,0) and (30,40) give
     * 50. Needs at least two pointers; with one, getX(1) throws.
     */
    private float spacing(MotionEvent motionevent)
    {
        float f = motionevent.getX(0) - motionevent.getX(1);
        float f1 = motionevent.getY(0) - motionevent.getY(1);
        return (float)Math.sqrt(f * f + f1 * f1);
    }

    private void sendMail() {
        SharedPreferences settings = getSharedPreferences(getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
        String sendsettings = settings.getString("sendsetting", "1");
        // Setting "2" requires every signature field to be filled before sending, "3" only the
        // mandatory ones, and any other value sends without checking.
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

        // A document without a file path, such as one opened from a stream, is first written to a
        // temp file. Errors are only printed, and the send continues.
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

        // Any earlier archive copy with the same name is deleted first, so saveCopy writes a fresh
        // file.
        outputFile = new File(docPath, getArchivFileWithoutPath(FileArchivTyp.Archiv));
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
        // The read grant lets the chosen mail app open the FileProvider URI. The authority string
        // must match the provider declared for the app, or getUriForFile throws.
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = FileProvider.getUriForFile(this, "de.melrobex.signosign.fileProvider", outputFile);

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        String to = getString(R.string.mailcomment) + " " + getString(R.string.app_name);
        emailIntent.putExtra(Intent.EXTRA_TEXT, to);

        String mailTo = getMailsFromDocument();

        // getMailsFromDocument returns one string, passed as a single recipient entry.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo});
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        emailIntent.setType("text/plain");
        // Request code 1344 identifies this chooser's result in onActivityResult.
        startActivityForResult(Intent.createChooser(emailIntent, "Send mail"), 1344);
    }
    private void sendSMTPMail()
    {

        if (checkSMTPSettings())
        {
            final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.pleaseWait), getString(R.string.sendingMail), true, false);

            // The Message is wrapped in an array because AsyncTask.execute takes varargs.
            Message[] mailer = new Message[1];
            Session session = createSessionObject();

            SendMailTask mail = new SendMailTask();
            mail.setInterfaceSevdTask(new SendMailTask.InterfaceSendTask()
            {
                @Override
                public void onSendDone()
                {
                    // The listener is called from doInBackground on a worker thread, so UI work
                    // must be posted with runOnUiThread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            progressDialog.dismiss();

                            // The temporary XFDF file is deleted after sending whether or not the
                            // mail went out, and the path is cleared so it is not deleted twice.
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
                            // Archive type 2 uploads to Dropbox, 3 uploads to a URL, and any other
                            // value archives locally. A non-numeric preference makes parseInt
                            // throw.
                            ArchivTyp = Integer.parseInt(mSettings.getString("archivtyp", "1"));
                            showArchivProgressDialog();
                            if(ArchivTyp == 2)
                                dropboxupload();

                            else if (ArchivTyp == 3)
                                urlUpload();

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

            // If the message cannot be built, the exception is only printed and the progress
            // dialog shown above is never dismissed.
            try
            {
                mailer[0] = createMessage(session);
                mail.execute(mailer);
            }
            catch (AddressException e)
            {
                e.printStackTrace();
            }
            catch (MessagingException e)
            {
                e.printStackTrace();
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

        }
    }
    
    // rect holds x, y, width and height of the placed image in view coordinates
    private void setImageLocation(float[] rect)
    {
        float zoom = m_PDFViewer.getCurrentScale();
        int[] location = new int[2];
        int[] surfaceCoords = new int[2];
        // A fresh nine-element array replaces the old one on every call, so only indices 4 to 7
        // are set here and the rest stay zero until getSigningPosition or later code fills them.
        signRect = new float[9];
        m_PDFViewer.getScrollView().getLocationOnScreen(location);
        // getLocationInSurface exists only from API 29; below that surfaceCoords stays {0,0} and
        // no surface offset is subtracted.
        if(Build.VERSION.SDK_INT >= 29)
            m_PDFViewer.getScrollView().getLocationInSurface(surfaceCoords);

        // Converts the view y into unscaled document y: add the scroll offset, remove the surface
        // offset, then divide by the zoom. For example, rect y 200, scroll 800, surface 0 and zoom
        // 2 give 500.
        float y = (rect[1]+ m_PDFViewer.getScrollView().getScrollY() - surfaceCoords[1]) / zoom;
        // The page offset depends on the document y, so y must be computed before x.
        int[] pageOffset = getPageOffsetbyPosition(y);
        // x adds the annotation offset and removes the page's horizontal offset before unscaling,
        // so x is relative to the page containing y.
        float x = (rect[0] + annotationXOffset - pageOffset[0]) / zoom;
        float w = rect[2] / zoom;
        float h = rect[3] / zoom;
        signRect[4] = x;
        signRect[5] = y;
        signRect[6] = w;
        signRect[7] = h;
        float[] signPos = getSigningPosition();
        // Only page 0's rotation is checked. For 90 or 270 degrees the vertical position used for
        // the picture comes from the stored x plus signPos[1]; otherwise the stored y is used as
        // is.
        if ((m_PDFViewer.getDocument().getPage(0).getPageRotation() != 0) && (m_PDFViewer.getDocument().getPage(0).getPageRotation() != 180))
        {
            addPicAsPosY = signRect[4] + signPos[1];
        }
        else
        {
            addPicAsPosY = signRect[5];
        }
    }

    private void setOneDriveUploadErrorConfirmed()
    {
        for(OneDriveUploadError error : oneDriveUploadError)
        {
            error.setConfirmed(true);
        }
    }
    
    private void setOrigFilenameFromIntent(Intent data)
    {
        // If the URI path names a file that exists, it is used directly. Otherwise only content
        // URIs are resolved, and other schemes leave the names unchanged.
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


                    // getString is called before the nameIndex >= 0 check, so a missing
                    // DISPLAY_NAME column, with index -1, can throw here. A title without a name
                    // gets ".pdf" appended.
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



    private void setSignLocation(View view)
    {
        float zoom = m_PDFViewer.getCurrentScale();
        // Reuses a shared buffer to avoid an allocation per call; getLocationOnScreen overwrites
        // both entries.
        int coords[] = mCoordinatesTemp;
        view.getLocationOnScreen(coords);
        int location[] = new int[2];
        m_PDFViewer.getScrollView().getLocationOnScreen(location);
        signRect = new float[9];
        // Unlike setImageLocation, the view's screen y is made relative to the scroll view's
        // screen position, and no surface offset or annotation offset is applied.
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


    String xfdfFilePath = "";
    Integer[] colorValues = null;
    Integer[] widthValues = null;
    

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
                // The spinner position indexes colorValues directly, so the adapter and the array
                // must keep the same order and length.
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
        // Saved indices must stay within the array bounds: 0 to 7 for colour and 0 to 2 for width.
        spin_color.setSelection(prefs.getInt("lastAnnoteColor", 0));
        spin_drawWidth.setSelection(prefs.getInt("lastAnnoteWidth", 0));
    }
    
    private void showArchivProgressDialog()
    {
        archivProgressDialog = ProgressDialog.show(this, getString(R.string.pleaseWait), getString(R.string.archivDocument), true, false);
        // Blocks all touch input on the window while archiving. Something must clear
        // FLAG_NOT_TOUCHABLE when the dialog is hidden, or the screen stays unresponsive.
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


    private void showOnedriveErrorToast(final GraphServiceException graphServiceException)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The toast shows the Graph response message followed by its HTTP code, then the
                // archive dialog is closed on the UI thread.
                MyToast.showToast(getString(R.string.onedriveUploadError) + graphServiceException.getResponseMessage() + " " + graphServiceException.getResponseCode(), Main.this);
                hideArchivProgressDialog();
                Log.d("OneDrive", "Upoad failed: " + graphServiceException.getLocalizedMessage());

            }
        });
    }

    /**
     * Request codes: 3001 gallery with singEntry 2, 3004 camera with singEntry 2, 3003 gallery or
     * 3006 camera with singEntry 1 and recognitionType 1, and otherwise 3002 for gallery or 3005
     * for camera. The result handler must decode these codes the same way.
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
        // Only cameraGallery values 1 and 2 start an activity; any other value does nothing.
        if(cameraGallery == 2)
        {

            Intent intent = new Intent(Main.this, GalleryActivity.class);
            Params params = new Params();
            // singEntry 1 limits the picker to one image, and any other value allows up to 10.
            if(singEntry == 1)
            {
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

    public enum FileArchivTyp
    {
        Archiv, Save
    }
    
    public static class SendMailTask extends AsyncTask<Message, Void, Void>
    {
        InterfaceSendTask listener = null;
        @Override
        protected Void doInBackground(Message... messages)
        {
            try
            {
                // Only the first message is sent. listener must be set beforehand, or a null
                // pointer is thrown after the send.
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
     * Each row is inflated anew, ignoring convertView, and its colour is read from the outer
     * colorValues array, not from the adapter's items.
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
            // The row height in pixels equals the stroke width, so widths 3, 6 and 10 preview as
            // bars 100 pixels wide with those heights.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(100, widthValues[position]);
            p.gravity = Gravity.CENTER_VERTICAL;
            width.setLayoutParams(p);

            return mySpinner;
        }
    }
}
