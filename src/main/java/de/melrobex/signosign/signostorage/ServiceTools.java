/*
 * Loads the storage service settings from the app's shared preferences into public fields once, at
 * construction. Callers create a fresh instance per request, so each request sees the current
 * settings. Missing entries become empty strings, except the working user, which falls back to
 * Build.USER.
 */
package de.melrobex.signosign.signostorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class ServiceTools {

	public String serviceURI;
	public String storageLoginUser;
	public String storageLoginPassword;
	public String storageUser;

	public ServiceTools(Context ctx){
		ctx.getApplicationContext().getResources();
		// This file name is the one Android's PreferenceManager uses for default preferences, so
		// values saved through a settings screen land here.
		SharedPreferences mPrefs = ctx.getApplicationContext().getSharedPreferences(ctx.getApplicationContext().getPackageName()+ "_preferences", Context.MODE_PRIVATE);
		serviceURI = mPrefs.getString("signoStorageURL", "");
		storageLoginUser = mPrefs.getString("signoStorageLoginName", "");
		storageLoginPassword = mPrefs.getString("signoStorageLoginPassword", "");
		storageUser = mPrefs.getString("signoStorageWorkingUser", Build.USER);
	}

}
