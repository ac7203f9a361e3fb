/*
 * Asks the license service to delete the license registered for this device and reports the
 * outcome as a toast on the given activity. The request is a blocking JSON POST, and the reply is
 * parsed as a JSON array whose first element is the server's message.
 */
package de.melrobex.signosign.license;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import de.melrobex.signosign.R;
import de.melrobex.signosign.helperclasses.AndroidFunctions;
import de.melrobex.signosign.helperclasses.MyToast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreeLicense {

	private static final String SERVICE_URI = "https://license-service.example:2196/LicenseService.svc";
	private static final String passwordFragmentTwo = "PASSWORD_PART_2";
	private static final String passwordFragmentOne = "PASSWORD_PART_1";
	private static final String userFragmentTwo = "USER_PART_2";
	private static final String userFragmentOne = "USER_PART_1";
	/**
	 * Set on every deleteLicense call and used only as the target for the toasts.
	 */
	private static Activity activity;
	
	@TargetApi(9)
	public static void deleteLicense(Context context, Activity act) {
		AndroidFunctions.getUniqueID(context, true);
		activity = act;
		
		final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		        .permitAll().build();
		// Allows the network call on the calling thread, where the main-thread network check would
		// otherwise throw.
		StrictMode.setThreadPolicy(policy);

		try {
			URL url = new URL(System.getProperty("signosign.licenseService", SERVICE_URI) + "/doDeleteLicense");

			final HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();

			connection.setDoOutput(true);

			connection.setDoInput(true);

			connection.setInstanceFollowRedirects(false);

			connection.setRequestMethod("POST");

			connection.setRequestProperty("Content-Type", "application/json");

			connection.setRequestProperty("charset", "utf-8");

			connection.setRequestProperty("Accept", "application/json");

			connection.setUseCaches(false);

			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());

			JSONObject jsonParam = new JSONObject();
			JSONObject jsonParam2 = new JSONObject();
			jsonParam.put("id", AndroidFunctions.getUniqueID(context, true));
			jsonParam.put("user", "LICENSE_SERVICE_USER");
			jsonParam.put("password", "LICENSE_SERVICE_PASSWORD");

			// The body is {"DeleteLicense":{"id":…,"user":…,"password":…}}, with the device id
			// under "id".
			jsonParam2.putOpt("DeleteLicense", jsonParam);
			
			wr.writeBytes(jsonParam2.toString());

			wr.flush();

			wr.close();

			BufferedReader rd = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));

	        StringBuffer sb = new StringBuffer();

	        String line = "";

			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}

			rd.close();

			// Unlike in CheckLicense, braces are not turned into brackets, so the reply must
			// already be a JSON array.
			JSONArray myJsonArray = new JSONArray(sb.toString());
			Log.d("WebInvoke", "Saving : " + connection.getResponseCode());
			
			// The match ignores case, so "License was deleted" also shows the localized message;
			// any other text is shown to the user verbatim.
			if (myJsonArray.getString(0).toLowerCase().equals("license was deleted")) {
				MyToast.showToast(context.getString(R.string.licensedeleted), activity);
			} else
				MyToast.showToast(myJsonArray.getString(0), activity);
			
			
		} catch (Exception e) {
			// Any network, HTTP or parse failure ends here and is shown in a toast together with
			// its message.
			Log.e("Error", e.getMessage());
			MyToast.showToast("Fehler: "+e.getMessage(), activity);
		}
		
	}
	
}
