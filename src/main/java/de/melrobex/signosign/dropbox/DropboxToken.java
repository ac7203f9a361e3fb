/*
 * Reads and writes the Dropbox access token under the key "access-token" in the app's private
 * "<package>_preferences" file, the same file SetMaxPressure reads.
 */
package de.melrobex.signosign.dropbox;

import android.content.Context;
import android.content.SharedPreferences;

public class DropboxToken {

	public static String getToken(Context context){



		// load previously stored credential
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		// Null until setToken has stored a value.
		String access_token = prefs.getString("access-token",null);

		return access_token;




	}

	public static void setToken(Context context, String token){



		// store the credential
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		prefs.edit().putString("access-token", token).apply();




	}


}
