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

import org.json.JSONObject;

/**
 * Klasse zum Archivieren eines Dokumentes via HTTP POST
 */
public class ArchivDocument {

	/**
	 * True once the server has taken the document.
	 */
	public boolean archived;

	/**
	 * Sends the document synchronously on the calling thread; failures are logged and leave
	 * {@link #archived} false.
	 */
	public ArchivDocument(Context ctx, String documentID, String docname, byte[] pdf){

		// Allows network access on the current thread, so calling this from the main thread does
		// not throw NetworkOnMainThreadException.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		ServiceTools serviceTools = new ServiceTools(ctx);
		try{

			String httpPertitionName = "/signoArchiv/setDocument";

			// With no URL configured, serviceURI is empty and the URL has no protocol, so
			// construction throws and the error is logged.
			URL url = new URL(serviceTools.serviceURI
					+ httpPertitionName);
			
			String katalog = "\\\\127.0.0.1\\Austausch";

			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setDoInput(true);
			// Redirects are not followed, so a redirected endpoint yields an error or empty body
			// instead of the document being re-posted.
			con.setInstanceFollowRedirects(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("charset", "utf-8");
			con.setRequestProperty("Accept", "application/json");
			con.setUseCaches(false);

			DataOutputStream wr = new DataOutputStream (con.getOutputStream ());

			JSONObject param = new JSONObject();
			param.put("DocumentID", documentID);

			
			// Zu verwendender User des Speichersystems
			param.put("StorageUser", serviceTools.storageUser);
			
			// Auth-Daten des Signing-Users
			JSONObject contract = new JSONObject();
			contract.put("username", serviceTools.storageLoginUser);
			contract.put("password", serviceTools.storageLoginPassword);
			param.putOpt("contract", contract);

			param.put("ArchivTo", katalog);

			param.put("ArchivType", 0);
			param.put("DocumentName", docname);
			
			param.put("Password", "PASSWORD_PLACEHOLDER");
			param.put("UserName", "tester");
			
			byte[] pdfBytes = pdf;
			// DEFAULT inserts line breaks every 76 characters, unlike StoreDocument, which uses
			// NO_WRAP.
			param.put("pdfBinary", Base64.encodeToString(pdfBytes, Base64.DEFAULT));
			
			JSONObject storageDocument = new JSONObject();
			storageDocument.putOpt("ArchivDocument", param);

			
			// The body is encoded as UTF-8 to match the declared charset.
			wr.write(storageDocument.toString().getBytes("UTF-8"));
			wr.flush();
			wr.close();

			// Antwort des Servers lesen
			BufferedReader br = new BufferedReader(new InputStreamReader((con.getInputStream())));
			// The response is read only so the request completes; its content is discarded.
			StringBuffer buf = new StringBuffer();

			String line;
			while ((line = br.readLine()) != null) {
				buf.append(line);
			}
			br.close();
			archived = true;
		}
		catch (Exception e){
			// getMessage() can be null, and Log.e with a null message throws, so the error can
			// escape the catch.
			Log.e("Error", e.getMessage());
		}
	}
}
