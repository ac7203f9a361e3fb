/*
 * Lets the user choose a plain demo, a ten-day timed demo, or licensing the device with the text
 * entered in the company field; each path that lets the app continue ends the activity with
 * RESULT_OK. Licensing first runs a permission check and then asks the license service through
 * CheckLicense on the UI thread, mapping its status codes to toasts. The permission result
 * callback resumes the license check once everything is granted.
 */
package de.melrobex.signosign.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.melrobex.signosign.R;
import de.melrobex.signosign.helperclasses.AndroidFunctions;
import de.melrobex.signosign.helperclasses.MyToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseActivity extends Activity {
    /**
     * Request codes matched in onRequestPermissionsResult; code 2 is handled there too and just
     * reruns the license check.
     */
    final int permissionRequestCode = 1;
    final int licenseRequestCode = 2;
    /**
     * Holds the permissions still missing; it is rebuilt by each
     * checkAndRequestRequiredPermissions call and read later in the result callback, which relies
     * on it having been set.
     */
    private List<String> listPermissionsNeeded;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license);
    }

    /**
     * Finishes with RESULT_OK without storing anything, so the next isLicense call still finds
     * neither a license nor a demo deadline.
     */
    public void onDemoClick(View v) {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Stores the moment ten days from now as "trydemotime", which CheckLicense.isLicense compares
     * with the current time; e.g. tapped on the 1st, the demo runs until the same time on the
     * 11th. Tapping again moves the deadline.
     */
    public void onDemoTimeClick(View v) {
    	Calendar tenDays = Calendar.getInstance();

    	SharedPreferences prefs =
    	      this.getSharedPreferences(this.getPackageName()+"_preferences", Context.MODE_PRIVATE);
    	  SharedPreferences.Editor edit = prefs.edit();

    	  tenDays.add(Calendar.DAY_OF_YEAR, 10);
    	  setResult(RESULT_OK);
    	  edit.putLong("trydemotime",tenDays.getTimeInMillis()).commit();
        finish();
    }

	/**
	 * on License Click it will check if all permissions are given
	 * @param v - View
	 */
	public void onLicenseClick(View v) {
		boolean permissionsCheckResult = checkAndRequestRequiredPermissions();
		if (permissionsCheckResult) {
			checkLicense();
		}
	}

	/**
	 * Checks if all permissions are given
	 *
	 * @return true if all permissions are given, false if one is missing
	 */
	private boolean checkAndRequestRequiredPermissions() {

		// The list is new and empty, and nothing is added before the check below, so as written no
		// request is made and true is returned; addPermisstion would have to run between these two
		// steps.
		listPermissionsNeeded = new ArrayList<>();

		//Wenn Berechtigungen fehlen wird diese angefordert
		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), permissionRequestCode);
			return false;
		}

		return true;
	}

	/**
	 * Checks if permission is given otherwise adds the permission "que"
	 * @param permission Name of the permission
	 */
	public void addPermisstion(String permission) {
		// Only permissions not yet granted are queued.
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(permission);

		}
	}

	/**
	 * Callback wenn Permissions zugestimmt wurden. Wenn erlaubt wird jeweils mit der Prüfung fortgefahren
	 *
	 * @param requestCode ReceiveCode
	 * @param permissions angefragte Permissions
	 * @param grantResults Ergebnis ob Permissions Erlaubt wurden
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case permissionRequestCode:{
				Map<String, Integer> perms = new HashMap<>();

				if (grantResults.length > 0) {
					Boolean AllAllowed = true, neverAskAgain = false;

					//Füllt Ereignisse
					for (int i = 0; i < permissions.length; i++)
						perms.put(permissions[i], grantResults[i]);

					//Alle Entscheidungen prüfen
					for (int i = 0; i < listPermissionsNeeded.size(); i++) {
						if (perms.get(listPermissionsNeeded.get(i)) != PackageManager.PERMISSION_GRANTED) {
							AllAllowed = false;
						}

						// neverAskAgain becomes true when the system says a rationale may be
						// shown, meaning the permission can still be requested. That case gets the
						// OK/Cancel dialog whose OK asks again; otherwise only an OK dialog
						// appears.
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, listPermissionsNeeded.get(i))) {
							neverAskAgain = true;
						}
					}

					if (AllAllowed) {  //if All the permissions are granted
						// proceed ahead with process.
						checkLicense();
					} else {
						// one or more permissions are denied..
						if (neverAskAgain) {
							// the user may still be asked again:
							// alert the user that these permissions are required.
							String message = getString(R.string.MSG_ALLPERMISSIONNEEDED);

							// Picks the plural message when more than one permission is missing.
							if (listPermissionsNeeded.size() > 1) {
								message = getString(R.string.MSG_ALLPERMISSIONSNEEDED);
							}

							showDialogOKCancel(message, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case Dialog.BUTTON_NEGATIVE:
											break;
										case Dialog.BUTTON_POSITIVE:
											checkAndRequestRequiredPermissions();
											break;
									}
								}
							});
						} else {
							// permission denied and flagged never ask again.
							//Permissions sind deaktiviert.
							showDialogOK(getString(R.string.MSG_REQUESTPERMISSIONISDISABLED),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											switch (which) {
												case Dialog.BUTTON_NEGATIVE:
													break;
												case Dialog.BUTTON_POSITIVE:
													break;
											}
										}
									});
						}
					}
				}
				break;
			}

			case licenseRequestCode:
				checkLicense();
				break;
		}
	}

	/**
	 * Checks the license with the license server and shows the result
	 */
	private void checkLicense() {
		EditText com=(EditText)findViewById(R.id.company_edit);
		int result=-1;
		boolean licensed = false;
		// The service is asked first whether the device is already licensed; if so, the entered
		// text is ignored and the activity finishes.
		licensed = CheckLicense.check_haslicence();
		if(!licensed){
			String deviceid = AndroidFunctions.getUniqueID(this, true);
			// An empty device id skips the server call and leaves result at -1, which shows the
			// phone-permission message.
			if (deviceid.toString().length() > 0) {
				// The company field's text is sent as the license.
				final int license = CheckLicense.check_id(deviceid.toString(), com.getText().toString());
				result = license;
			}
			// check_id returns 0 for a server status of "0", 1 when licensed and 2 on
			// communication or other failure; 3 (status "1" with an empty license text) falls to
			// the default branch.
			switch (result) {
				case -1:
				//no device id available
				MyToast.showToast(getString(R.string.MSG_NOPHONEPERMISSION), this);
				break;

				case 0:
				//register a free app
				MyToast.showToast(getString(R.string.MSG_NoFreeLicence), this);
				break;

				case 1:
				//successfuly registered the user
				setResult(RESULT_OK);
				MyToast.showToast(getString(R.string.app_name) + " " + getString(R.string.MSG_ProductLicensed), this);
				finish();
				break;

				case 2:
				//communication was broken
				MyToast.showToast(getString(R.string.MSG_ErrorOnCommunication), this);
				break;

				default:
				//license was not possible
				MyToast.showToast(getString(R.string.MSG_NoFreeLicence), this);
			}
		} else {
			setResult(RESULT_OK);
			MyToast.showToast(getString(R.string.app_name) + " " + getString(R.string.MSG_ProductLicensed), this);
			finish();
		}
	}

	private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(LicenseActivity.this)
				.setMessage(message)
				.setPositiveButton("OK", okListener)
				.create()
				.show();
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument.
	 */
	private void showDialogOKCancel(String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(LicenseActivity.this)
				.setMessage(message)
				.setPositiveButton("OK", okListener)
				.setNegativeButton("Cancel", okListener)
				.create()
				.show();
	}

	/** Setzt die RückgabeFlag auf 0 (Beendet mit abbrechen) */
	@Override
	public void onBackPressed() {
		this.setResult(0);
		finish();
	}
}
