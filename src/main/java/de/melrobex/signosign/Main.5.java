package de.melrobex.signosign;
import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.WindowManager;
import androidx.core.content.ContextCompat;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.Widget;
import com.solvalio.android.pdf.annotations.WidgetCheckBox;
import com.solvalio.android.pdf.annotations.WidgetCombo;
import com.solvalio.android.pdf.annotations.WidgetList;
import com.solvalio.android.pdf.annotations.WidgetRadioButton;
import com.solvalio.android.pdf.annotations.WidgetText;
import com.solvalio.android.pdf.form.CheckBoxField;
import com.solvalio.android.pdf.form.ComboField;
import com.solvalio.android.pdf.form.ListField;
import com.solvalio.android.pdf.form.RadioButtonGroupField;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.listeners.DocumentListener;
import de.melrobex.signosign.helperclasses.AndroidFunctions;
import de.melrobex.signosign.helperclasses.MyNotesView;
import de.melrobex.signosign.helperclasses.MyToast;
import de.melrobex.signosign.subclasses.DialogListViewActivity;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Activity hosting the PDF viewer; it also receives the viewer's document callbacks through
 * DocumentListener.
 */
public class Main extends Activity implements DocumentListener{

    private MyNotesView m_PDFViewer;    
    /**
     * Shared by all callers of getMyPosition and written later by the location listeners it
     * registers, so it can change after that method has returned.
     */
    static String myPosition = "";
    static File defaultDir = null;    
    static ProgressDialog archivProgressDialog = null;    
    String appName = "signoSign";
    String companyName = "Example Vendor";
    String pendingText = "";
    String imagePath = "";
    String codeS = "7B67B";
    float[] signRect = {0,0 ,0,0, 0,0, 0,0, 0};
    String activationCode = "A798F3";
    Boolean boolFlag = false;  
    public static String storageDocumentID = "";    
    Uri intentDataUri = null;
    String intentUrl = "";
    int counterJ = 0;
    int counterKk = 0;
    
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
                        // A check box whose value is "Off" is not set, so it adds nothing to the
                        // list.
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
                        // A radio group whose value is "Off" has no option chosen and is skipped,
                        // as for check boxes.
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
                // A failure is caught per page: that page's remaining addresses are lost, but
                // later pages are still read.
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
        LocationManager locationManager = (LocationManager) myContext.getSystemService(Context.LOCATION_SERVICE);            
        try        
        {            
            // With neither fine nor coarse location granted, this returns "" at once and touches
            // neither the providers nor myPosition.
            if ((ContextCompat.checkSelfPermission(myContext,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(myContext,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))                
                return "";    
            // getting GPS status                
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);   
            // getting network status                
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // With both providers off, nothing is requested and the last stored myPosition is
            // returned unchanged.
            if (isGPSEnabled == false && isNetworkEnabled == false) {
                // no network provider is enabled  
            }
            else {
                Location location = null;                    
                if (isNetworkEnabled) {                        
                    // Registers a listener for updates at most every 30000 ms or every 10 m. Each
                    // call adds another listener, and each one keeps overwriting the static
                    // myPosition afterwards.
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
                    // The last known fix gives an immediate value. Without one, the returned
                    // string is whatever myPosition already held, possibly from an earlier call.
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);                            
                    if (location != null)                            
                    {                                
                        myPosition = location.getLatitude() + "/" + location.getLongitude();                            
                    }
                }
                // GPS is asked only when the network provider gave no last known location, so a
                // network fix wins over GPS.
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
                        // Stored as "latitude/longitude", e.g. "52.52/13.40".
                        myPosition = location.getLatitude() + "/" + location.getLongitude();                            
                    }
                }
            }
                
            AndroidFunctions.writeLogFile("getMyPosition", "myLocation:" + myPosition, AndroidFunctions.MessageType.Debug,myContext);     
        }
        catch (Exception e)
        {            
            // Any failure, for example a missing location service, resets the shared position to
            // "".
            myPosition = "";
        }
        return myPosition;
    }
    
    /**
     * get the display name of the device owner's profile
     * @return profile display name, or "unknown"
     */
    private String getName() {
        // Stays "unknown" when the profile has no rows, has no display-name column, or the query
        // throws.
        String name = "unknown";
        try{
            ContentResolver cr = getContentResolver();
            Cursor cursor = cr.query(ContactsContract.Profile.CONTENT_URI,null, null, null, null);
            // The first profile row is taken as the owner's entry.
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
        int[] output = new int[2];      
        // The page comes from the unrotated height sum, so the offset belongs to the page view
        // that getPagebyPosition picks.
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
        // Page positions are stacked vertically: a page at rotation 0 or 180 adds its paper
        // height, any other rotation adds its width. For x = 0 the sum is 0.
        float yearthStart = 0;        
        for (int i = 0;i<x;i++)               
        {        
            if (m_PDFViewer.getDocument().getPage(i).getPageRotation()==0 || m_PDFViewer.getDocument().getPage(i).getPageRotation()==180)
                yearthStart = yearthStart + (float)m_PDFViewer.getDocument().getPage(i).getPaperHeight();                
            else
                yearthStart = yearthStart + (float)m_PDFViewer.getDocument().getPage(i).getPaperWidth();   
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
        // The running sum is truncated to int after each page and ignores rotation. With heights
        // of 842, dyp = 900 gives page 1, since 1684 > 900.
        int yearthStart = 0;        
        for (int i = 0;i<m_PDFViewer.getDocument().getPageCount();i++)              
        {            
            yearthStart = (int)(yearthStart + m_PDFViewer.getDocument().getPage(i).getPaperHeight());            
            if (yearthStart>dyp) return i;
        }
        // A position past the last page also yields page 0, so it cannot be told apart from a hit
        // on the first page.
        return 0;        
    }

    /**
     * Getting Signing Position Reference ID
     * @return Array containing PageID, yearthStart Position
     */
    private float[] getSigningPosition()    
    {            
        // Holds the start of the page before the current one; after the loop it is the start of
        // the last page.
        float previousStart = 0;
        float yearthStart = 0;        
        for (int i = 0;i<m_PDFViewer.getDocument().getPageCount();i++)               
        {                      
            float yearthEnd = 0;   
            // Rotation 90 or 270 lies on its side, so its width is what adds to the vertical
            // extent.
            if (m_PDFViewer.getDocument().getPage(i).getPageRotation()==0 || m_PDFViewer.getDocument().getPage(i).getPageRotation()==180)
                 yearthEnd = yearthStart + (float)m_PDFViewer.getDocument().getPage(i).getPaperHeight();                               
            else 
                 yearthEnd = yearthStart + (float)m_PDFViewer.getDocument().getPage(i).getPaperWidth();            
            // signRect[5] is compared against the stacked page ends. With two pages of height 842
            // and signRect[5] = 1000, this returns {1, 842}: page 1, which starts at 842.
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
        PDFDocument myDocument = m_PDFViewer.getDocument();        
        SharedPreferences preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);          
        // Without a saved "incomingfolder" setting, the static defaultDir is used, so it must be
        // set before this runs.
        String defaultExportPath = preferences.getString("incomingfolder", defaultDir.getPath());       
        // "kk" is the hour in the range 1 to 24, and SSS adds milliseconds so that names made
        // within one second still differ.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_kkmmssSSS");        
        String date = dateFormat.format(new java.util.Date());

        String outputfilename = (defaultExportPath + "/" + getString(R.string.tempFileNameString) + "_" +  dateFormat.format(new java.util.Date()) + ".pdf");        
        final String defaultFilename = outputfilename;
        try        
        {   
            String sPropName = myDocument.getDocumentInfo().getCustomProperty("sgnprozessid");     
            // DATETIME is replaced only when it appears after the first character; at index 0 the
            // other branch is taken.
            if (sPropName.indexOf("DATETIME")>0)
            {
                outputfilename =  (defaultExportPath + "/" + sPropName.replace("DATETIME", dateFormat.format(new java.util.Date())));
            } 
            else if (sPropName.length()>0)        
            {    
                // Backslashes are removed. The last four characters are then taken to be the
                // extension and replaced by a timestamp plus ".pdf", e.g. "order.pdf" becomes
                // "order_2024-…pdf".
                outputfilename =  (defaultExportPath + "/" + sPropName.replace("\\", ""));            
                outputfilename = outputfilename.substring(0,outputfilename.length()-4) + "_" + dateFormat.format(new java.util.Date()) + ".pdf";        
            }
            // A name taken from the document property must resolve inside the export folder;
            // otherwise the default temp name is used.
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
            // Canonical paths resolve ".." and symbolic links, so a name such as "../x.pdf" is
            // judged by where it really points.
            String base = new File(folder + "/").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The trailing separator stops a sibling like "/data/in2" from matching the base
            // "/data/in".
            if (!base.endsWith(File.separator)) base = base + File.separator;
            return target.startsWith(base);
        }
        catch (IOException ex)
        {
            // A path that cannot be resolved counts as outside.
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
        for (int iPageNr = 0; iPageNr<myDocument.getPageCount();iPageNr++)        
        {          
            try            
            {               
                Vector annotations = myDocument.getPage(iPageNr).getAnnotations();              
                for (int i=0;i<annotations.size();i++)   
                {              
                    Object iWidget = annotations.get(i);                
                    // Compared by identity, so only the very same annotation object from this
                    // document matches.
                    if (iWidget == curWidget)                
                    {                    
                        return iPageNr;                   
                    }                  
                } 
            }            
            catch (PDFException e)            
            {               
                // A page whose annotations cannot be read is skipped and the search continues.
                e.printStackTrace();            
            }       
        }        
        // Also returned when the widget is not found, which reads the same as page 0.
        return 0;    
    }

    /**
     * Converts an Pdf-file in an Byte-Arry
     * @param pdffilename PDF-Name
     * @return Byte-Array
     */
    private byte[] getpdfBinary(String pdffilename)    
    {        
        // Stays null when the file cannot be opened or read; callers must handle null.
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
        SharedPreferences preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);        
        // Only ACTION_VIEW intents are handled; any other intent leaves all fields unchanged.
        if (inData.getAction()!=null && inData.getAction().equals(Intent.ACTION_VIEW))        
        {   
            String myUrl = inData.getStringExtra("url");
            // A "docid" extra overwrites the static storage ID; without it, the earlier value
            // stays.
            if (inData.getStringExtra("docid") != null)
                storageDocumentID = inData.getStringExtra("docid");
            // Set for every VIEW intent, whether it carries a URL or data.
            boolFlag = true;
            // A "url" extra takes precedence: then the data URI is not stored and the original
            // file name is not taken from the intent.
            if (myUrl!=null)
                this.intentUrl = myUrl;
            else
            {
                try
                {
                    // A failure here is only logged, so the data URI below is still stored.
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
        try            
        {            
            PDFDocument myDocument = m_PDFViewer.getDocument(); 
            AndroidFunctions.writeLogFile("onMenuClick", "signposition: " + myDocument.getAcroForm().getSignatureFields().size(), AndroidFunctions.MessageType.Debug, Main.this);
            // Returns true at the first unsigned signature field. A document with no signature
            // fields gives false.
            for (int i=0;i<myDocument.getAcroForm().getSignatureFields().size();i++)            
            {                
                if (!((SignatureField)myDocument.getAcroForm().getSignatureFields().get(i)).hasBeenSigned())                    
                    return true;            
            }            
        }
        catch(Exception ex)
        {            
            // Any error is reported as "no missing signatures".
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
                // As soon as any signature field is signed, all mandatory checks are skipped and
                // true is returned.
                if (((SignatureField)myDocument.getAcroForm().getSignatureFields().get(i)).hasBeenSigned())                   
                    return true;  
            }           
        }
        catch (Exception ex)        
        {            
            // If the signature fields cannot be read, the mandatory checks still run.
            Log.e(getString(R.string.ApplicationTag),"Error in hasNoEmptyMandatoryFields: " + ex.getMessage());        
        }                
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
                        // A text field counts as empty when its value is null or "".
                        if (field.isRequired() && (field.getValue() == null || field.getValue().equals("")))  
                        {                            
                            String sShowText = ((String)getText(R.string.MandatoryTextField)).replace("XYZ",field.getFieldName());
                            MyToast.showToast(sShowText, Main.this);       
                            AndroidFunctions.writeLogFile("hasNoEmptyMandatoryFields", sShowText, AndroidFunctions.MessageType.Information, Main.this);  
                            final int pageNo = i;                           
                            // The scroll is posted to the scroll view's queue so it runs on the UI
                            // thread after the pending layout.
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
                            // Stops at the first empty mandatory field, so only one message and
                            // one scroll happen per call.
                            return false;                        
                        }                    
                    }      
                    if (curAnnotation instanceof WidgetCheckBox)       
                    {                       
                        final WidgetCheckBox iWidget =(WidgetCheckBox) curAnnotation;
                        CheckBoxField field = (CheckBoxField) iWidget.getField();
                        // A required check box fails only while its value is "Off".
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
                        // A required radio group fails when it has no value or its value is "Off".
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
                // A page whose annotations cannot be read is skipped and counts as having no empty
                // fields.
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
        try        
        {            
            // Throws, and is caught below, if the dialog was never created.
            archivProgressDialog.dismiss();            
            runOnUiThread(new Runnable()              
            {                            
                @Override                
                public void run()  
                {   
                    // Clears the not-touchable flag so the window takes input again after the
                    // archive progress ends. It is done on the UI thread because window flags
                    // belong to it.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }            
            });          
        }        
        catch (Exception ex)        
        {            
            // Any error is only logged, and touch input may then stay blocked.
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
        // Index 0 is "into a frame", index 1 is "on a new page".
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
                    // Closes an open search before the insert action starts.
                    if (m_PDFViewer.isSearchVisible()) m_PDFViewer.showHideSearch();
                    if (choice==0)
                    {
                        // The arguments are kept in fields so the frame insert can go on once the
                        // permission request has been answered.
                        counterKk = intSign;
                        counterJ = choice+1;
                        //Checking Permission
                        if (checkAndRequestRequiredPermissions(true) == false)
                        {
                            // Stops when permissions are still missing; add_new_picture is not
                            // called here in that case.
                            return;
                        }
                        add_new_picture(counterKk,counterJ);
                        return;
                    }

                    // Only the "new page" choice reaches here, always with 2 as its second
                    // argument.
                    openCaptureSelector(intSign,choice+1);
                }
           });
        } catch(Exception ex) {
            Log.d(getString(R.string.ApplicationTag),ex.getMessage());
        }
        dialog.show(fm, "myDialog");
    }
}
