/*
 * Info screen showing the app version, the device ID and the licence state, and letting the user
 * remove or acquire a licence. The state lives in isLicense, where 0 means licensed and any other
 * value means unlicensed, and every change is mirrored to Main.isLicense. onCreate seeds it from
 * the "licence" intent extra. onLicenseClick either deletes the licence or checks for one and
 * starts LicenseActivity. When an activity returns, onActivityResult re-reads the state through
 * CheckLicense. Only the MELROBEX flavour shows the licence text and button.
 */
package de.melrobex.signosign;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.melrobex.signosign.helperclasses.AndroidFunctions;
import de.melrobex.signosign.license.CheckLicense;
import de.melrobex.signosign.license.FreeLicense;
import de.melrobex.signosign.license.LicenseActivity;
import de.melrobex.signosign.subclasses.DataProtection;

import java.io.File;

/******************************************************************************
 * Help object
 *
 * This class gives further informations about signoSign Mobile
 ******************************************************************************/
public class Help extends Activity {
    /**
     * The default -2 counts as unlicensed until an intent extra or a check yields 0.
     */
    private int isLicense = -2;
    /**
     * This is the request code for LicenseActivity; onActivityResult does not compare it, so any
     * returning activity triggers the recheck.
     */
    private static final int LicenseIntent = 3323;

    /**
     * The dialog is shared between showProgressDialog and the check posted by onLicenseClick,
     * which hides it.
     */
    ProgressDialog progressDialog=null;
    /**
     * setContentView has to follow show(), and the message view is looked up only after the
     * dialog_progress layout has been swapped in.
     */
    void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        final String title= getString(R.string.downloadInfo);
        progressDialog.setMessage(title);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
        progressDialog.setContentView(R.layout.dialog_progress);
        TextView tv=(TextView)progressDialog.findViewById(R.id.message);
        tv.setText(getString(R.string.licencewait));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Recomputes the licence state on every returned result, stores it in both fields, and
        // then updates the status text and the button.
        Main.isLicense=isLicense= CheckLicense.isLicense(this);

        TextView textview2 = (TextView) findViewById(R.id.help_licence);
        // When licensed, the button offers to free the licence; otherwise it offers to acquire
        // one.
        if (isLicense == 0) {
            textview2.setText(R.string.Licensed);
            textview2.setTextColor(android.graphics.Color.GREEN);
            final Button Licencebtn = (Button) findViewById(R.id.button_license);
            Licencebtn.setText(getString(R.string.btn_licenseFree));
        } else {
            textview2.setText(R.string.Unlicensed);
            textview2.setTextColor(android.graphics.Color.RED);
            final Button Licencebtn = (Button) findViewById(R.id.button_license);
            Licencebtn.setText(getString(R.string.btn_license));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Open help.xml as content view.
        setContentView(R.layout.help);

        // Display version.
        final TextView version = (TextView) findViewById(R.id.help_about_more1);
        final TextView deviceid = (TextView) findViewById(R.id.deviceID);

        // If the package lookup fails this stays empty, and the line shows only the label.
        String versionName = "";
        try {
            String packageName = getPackageName();
            PackageInfo pInfo = getPackageManager().getPackageInfo(packageName, 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        version.setText(getString(R.string.about_info1) + " " + versionName);
        deviceid.setText(getString(R.string.deviceInfo) + " " + AndroidFunctions.getUniqueID(this,true));

        //Display licence info
        final TextView textview2 = (TextView) findViewById(R.id.help_licence);
        Intent intent = getIntent();
        // Only the MELROBEX flavour shows licence status. Other flavours hide both the status text
        // and the button.
        if (FlavourConstants.type== FlavourConstants.Type.MELROBEX) {

            // Without the extra, isLicense keeps -2 and the screen shows unlicensed.
            if (intent.hasExtra("licence"))
                isLicense = intent.getExtras().getInt("licence");
            if (isLicense == 0) {
                textview2.setText(R.string.Licensed);
                textview2.setTextColor(android.graphics.Color.GREEN);
                final Button Licencebtn = (Button) findViewById(R.id.button_license);
                Licencebtn.setText(getString(R.string.btn_licenseFree));
            } else {
                // In this branch the button keeps whatever text the layout gives it.
                textview2.setText(R.string.Unlicensed);
                textview2.setTextColor(android.graphics.Color.RED);
            }
        }
        else
        {
            // Other flavours hide both the status text and the button.
            textview2.setVisibility(View.GONE);
            Button Licencebtn = (Button) findViewById(R.id.button_license);
            Licencebtn.setVisibility(View.GONE);

        }

    }// onCreate

    /**
     *  Removes an existing licence, or checks for one and opens the licence activity if none exists.
     */
    public void onLicenseClick(View v) {

        // The removal path calls FreeLicense.deleteLicense and deletes licence.lic from the
        // private licfolder directory, ignoring any failure there. It then resets the state to -2
        // in both places.
        if (isLicense == 0) {
            FreeLicense.deleteLicense(this, this);
            try {
                File dir = getDir("licfolder", Context.MODE_PRIVATE);
                final File licfile = new File(dir, "licence.lic");
                licfile.delete();
            } catch (Exception e)
            {

            }
            final TextView textview2 = (TextView) findViewById(R.id.help_licence);
            textview2.setText(R.string.Unlicensed);
            textview2.setTextColor(android.graphics.Color.RED);
            final Button Licencebtn = (Button) findViewById(R.id.button_license);
            Licencebtn.setText(getString(R.string.btn_license));
            isLicense = -2;
            Main.isLicense=isLicense;

        } else {
            // The thread only posts work back to the UI thread, so check_haslicence and all view
            // updates run on the UI thread.
            showProgressDialog();
            new Thread() {
               public void run() {
                   runOnUiThread(new Runnable() {
                       public void run() {
                           // If no licence is found, LicenseActivity opens and its result arrives
                           // in onActivityResult. Otherwise the screen switches to the licensed
                           // look.
                           if (!CheckLicense.check_haslicence())
                           {
                               progressDialog.hide();
                               // Open LisenceActivity as content view.
                               Intent licenseIntent = new Intent(Help.this, LicenseActivity.class);
                               startActivityForResult(licenseIntent, LicenseIntent);
                           }
                           else
                           {
                               final TextView textview2 = (TextView) findViewById(R.id.help_licence);
                               textview2.setText(R.string.Licensed);
                               textview2.setTextColor(android.graphics.Color.GREEN);
                               final Button Licencebtn = (Button) findViewById(R.id.button_license);
                               Licencebtn.setText(getString(R.string.btn_licenseFree));
                               progressDialog.hide();
                           }
                       }
                   });
               }
            }.start();


        }

    }

        /**
	 * Executed after clicking on "Data Protection" button.
	 * Displays information about data protection.
	 *
	 * @param v
	 *            Object that was clicked.
	 */
	public void onDataProtectionClick(View v) {
		// Get fragment manager.
		FragmentManager fm = getFragmentManager();

		// Opens the data protection dialog with a single OK button.
		DataProtection dp = new DataProtection();
		dp.setPositiveButton(getApplicationContext().getString(R.string.ok));
		// The communicator ignores every message, so the dialog only has to close.
		dp.setCommunicator(new DataProtection.Communicator() {
			public void onDialogMessage(DataProtection.MessageReturn _message) {

			}
		});

		// Show dialog.
		dp.show(fm, "myDialog");
	}
}// class
