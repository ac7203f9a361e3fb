/*
 * Uploads a PDF to the storage service in one blocking JSON POST, run entirely inside the
 * constructor. ServiceTools supplies the base URL, login and working user. The PDF is
 * Base64-encoded and sent with a fixed list of numbered entry fields. Callers read {@link #stored}
 * afterwards to learn the outcome.
 */
package de.melrobex.signosign.signostorage;

import android.content.Context;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Klasse zum Speichern eines Dokumentes via HTTP POST
 */
public class StoreDocument {

	/**
	 * True once the server has taken the document.
	 */
	public boolean stored;

	/**
	 * Stores the document synchronously; errors are logged and leave {@link #stored} false.
	 */
	public StoreDocument(Context ctx, String docName, String casenumber, byte[] pdf){

		// Allowing all operations on the calling thread means the network I/O below does not trip
		// StrictMode when this runs on the main thread. The policy stays replaced for that thread
		// after the constructor returns.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		ServiceTools serviceTools = new ServiceTools(ctx);
		try{

			String httpPertitionName = "/signoStorage/setDocument";

			// The path is appended directly to the configured base, so the setting must hold
			// protocol and host without a trailing slash to avoid a doubled slash.
			URL url = new URL(serviceTools.serviceURI
					+ httpPertitionName);

			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setInstanceFollowRedirects(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("charset", "utf-8");
			con.setRequestProperty("Accept", "application/json");
			con.setUseCaches(false);

			// Calling getOutputStream opens the connection, so every request property must be set
			// before this line.
			DataOutputStream wr = new DataOutputStream (con.getOutputStream ());

			// The request body takes the form {"StorageDocument": {"contract": {username,
			// password}, "pdfBinary": ..., "fields": [...]}}.
			JSONObject param = new JSONObject();
			
			// Auth-Daten des Signing-Users
			JSONObject contract = new JSONObject();
			contract.put("username", serviceTools.storageLoginUser);
			contract.put("password", serviceTools.storageLoginPassword);
			param.putOpt("contract", contract);

			byte[] pdfBytes = pdf;
			// NO_WRAP keeps the Base64 text on one line, with no embedded newlines inside the JSON
			// string.
			param.put("pdfBinary", Base64.encodeToString(pdfBytes,Base64.NO_WRAP));
			
			// Each field is an {entryname, entryvalue} pair whose entryname is a numeric id. Only
			// the working user and the document name vary; the last three fields always carry 1.
			JSONObject field04 = new JSONObject();
			field04.put("entryname", 2);
			field04.put("entryvalue", serviceTools.storageUser);
			
			JSONObject field05 = new JSONObject();
			field05.put("entryname", 3);
			field05.put("entryvalue", docName);
			
			JSONObject field06 = new JSONObject();
			field06.put("entryname", 37);
			field06.put("entryvalue", 1);
			
			JSONObject field07 = new JSONObject();
			field07.put("entryname", 38);
			field07.put("entryvalue", 1);
			
			JSONObject field08 = new JSONObject();
			field08.put("entryname", 39);
			field08.put("entryvalue", 1);
			
			JSONArray userfields = new JSONArray();
			userfields.put(field04);
			userfields.put(field05);
			userfields.put(field06);
			userfields.put(field07);
			userfields.put(field08);

			param.put("fields", userfields);
			
            JSONObject storageDocument = new JSONObject();
            storageDocument.putOpt("StorageDocument", param);

			// The JSON text is sent as UTF-8 bytes, so non-ASCII characters such as umlauts are kept.
			wr.write(storageDocument.toString().getBytes("UTF-8"));
			wr.flush();
			wr.close();

			// Antwort des Servers lesen
			BufferedReader br = new BufferedReader(new InputStreamReader((con.getInputStream())));
			StringBuffer buf = new StringBuffer();

			String line;
			while ((line = br.readLine()) != null) {
				buf.append(line);
			}
			br.close();
			// This line is reached only after the full reply has been read without an exception.
			// The reply text itself is not examined.
			stored = true;
		}
		catch (Exception e){
			Log.e("Error", e.getMessage());
		}
	}
}
