/*
 * Decides whether the app may run. isLicense checks a license file in the app's private
 * "licfolder" against the device id by RSA-decrypting it with a key from a bundled PKCS12
 * keystore, and otherwise falls back to a demo deadline kept in shared preferences.
 * check_haslicence and check_id POST JSON to a license service and, on success, write the returned
 * license text to that same file, which later isLicense calls verify. The static context c is set
 * only by isLicense and is read by writeLicFile, check_id and the other helpers, so isLicense must
 * run first.
 */
package de.melrobex.signosign.license;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;

import de.melrobex.signosign.FlavourConstants;
import de.melrobex.signosign.R;
import de.melrobex.signosign.helperclasses.AndroidFunctions;
import de.melrobex.signosign.helperclasses.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckLicense {

	private static final String ende = "KEY_PART_3";
	private static final String mitte = "KEY_PART_2";
	private static final String start = "KEY_PART_1";
	private static final String SERVICE_URI = "https://license-service.example:2196/LicenseService.svc";
	private static final String passwordFragmentTwo = "PASSWORD_PART_2";
	private static final String passwordFragmentOne = "PASSWORD_PART_1";
	private static final String userFragmentTwo = "USER_PART_2";
	private static final String userFragmentOne = "USER_PART_1";
	private static final String TAG = "Touch";
	
	/**
	 * Null until isLicense assigns it; the other static methods read it without a check.
	 */
	public static Context    c;

	/**
	 * Returns a pair only when the alias holds a private key, pairing it with the public key of
	 * that alias's certificate; a non-private key, a missing alias, a wrong password or a keystore
	 * error all give null.
	 */
	public static KeyPair getPrivateKey(KeyStore keystore, String alias, char[] password) {
		try {
			Key key = keystore.getKey(alias, password);
			if (key instanceof PrivateKey) {
				Certificate cert = keystore.getCertificate(alias);
				PublicKey publicKey = cert.getPublicKey();
			return new KeyPair(publicKey, (PrivateKey) key);
		}
		} catch (UnrecoverableKeyException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (KeyStoreException e) {
		}
		return null;
	}

	/**
	 * Decrypts one PKCS#1 v1.5 RSA block; any failure, such as a wrong key or input longer than
	 * the key size, yields null instead of an exception, so callers must handle null.
	 */
	public static byte[] rsaDecrypt(byte[] data, PrivateKey privateKey) {
		byte[] decryptedBytes = null;

		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, privateKey);
			decryptedBytes = c.doFinal(data);
		} catch (Exception e) {
		}
		return decryptedBytes;
	}

	private static byte[] decrypt(byte[] inpBytes, Key key)
	        throws NoSuchAlgorithmException, NoSuchPaddingException,
	        InvalidKeyException, IOException {
	    String xform = key.getAlgorithm();
	    Cipher cipher = Cipher.getInstance(xform);
	    cipher.init(Cipher.DECRYPT_MODE, key);
	    int blockSize = cipher.getOutputSize(0);
	    ByteArrayOutputStream outbut = new ByteArrayOutputStream();
	 
	    int count = 0;
	    while (count*blockSize < inpBytes.length) {
	        ByteArrayInputStream bais = new ByteArrayInputStream(inpBytes,
	                count*blockSize, blockSize);
	        CipherInputStream cipherInputStream = new CipherInputStream(
	                bais, cipher);
	        byte[] buf = new byte[blockSize];
	        int i = 0;
	        while ((i = cipherInputStream.read(buf)) > 0) {
	            outbut.write(buf, 0, i);
	        }
	        cipherInputStream.close();
	        bais.close();
	        count++;
	    }
	    outbut.close();
	 
	    return outbut.toByteArray();
	}
	
	
	
	
	
	/**
	 * Asks the service whether this device already holds a license, sending an empty license field
	 * and the device id. Returns true only if the reply's first element is "1" and its second is
	 * non-empty, after saving that second element as the license file; network, HTTP or parse
	 * errors are logged and give false.
	 */
	@TargetApi(9)
	public static boolean check_haslicence() {
		final String deviceid = AndroidFunctions.getUniqueID(c, true);
		// permitAll lets the blocking network call run on the calling thread, which for
		// LicenseActivity is the UI thread.
		final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		        .permitAll().build();
		StrictMode.setThreadPolicy(policy);

		boolean ret = false;
		try {
			URL url = new URL(System.getProperty("signosign.licenseService", SERVICE_URI)
					+ "/isLicensed");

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
			jsonParam.put("user", "LICENSE_SERVICE_USER");
			jsonParam.put("password", "LICENSE_SERVICE_PASSWORD");
			jsonParam.put("license", "");
			jsonParam.put("deviceid", deviceid);

			// The body is {"LicenseData":{"user":…,"password":…,"license":"","deviceid":…}};
			// writeBytes keeps only the low byte of each char, so only ASCII text passes through
			// unchanged.
			jsonParam2.putOpt("LicenseData", jsonParam);

			wr.writeBytes(jsonParam2.toString());

			wr.flush();

			wr.close();

			BufferedReader rd = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));

	        StringBuffer sb = new StringBuffer();

	        String line = "";

			// readLine drops line breaks, so a multi-line reply is joined into one string before
			// parsing.
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}

			rd.close();

			// the answer object is read as an array of its values
			JSONArray myJsonArray = new JSONArray(sb.toString().replace("{","[").replace("}","]"));
			
			if (myJsonArray.getString(0).equals("1")&&myJsonArray.getString(1).length()>0) {
				if (myJsonArray.getString(1).length() > 0)
					writeLicFile(myJsonArray.getString(1));
				ret=true;
			}
		} catch (Exception e) {
			Log.e("Error", e.getMessage());
		}
		return ret;
	}

	/**
	 * Registers the license for deviceid and returns a status code: 1 when the reply's first
	 * element is "1" and a license text came back, which is written to the license file while the
	 * entered license is saved under "licenseString"; 3 when the status is "1" but the text is
	 * empty; 0 when the status is "0"; 2 for any other status or any exception. LicenseActivity
	 * and isLicense branch on these numbers.
	 */
	@TargetApi(9)
	public static int check_id(String deviceid, String license) {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		        .permitAll().build();
		StrictMode.setThreadPolicy(policy);

		try {
			URL url = new URL(System.getProperty("signosign.licenseService", SERVICE_URI)
					+ "/LicenseNow");

			HttpURLConnection connection = (HttpURLConnection) url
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
			jsonParam.put("user", "LICENSE_SERVICE_USER");
			jsonParam.put("password", "LICENSE_SERVICE_PASSWORD");
			jsonParam.put("license", license);
			jsonParam.put("deviceid", deviceid);
			
			jsonParam2.putOpt("LicenseData", jsonParam);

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

			JSONArray myJsonArray = new JSONArray(sb.toString().replace("{","[").replace("}","]"));
			// The response code is read after the body, so it is only logged and never decides the
			// outcome.
			Log.d("WebInvoke", "Saving : " + connection.getResponseCode());
			
			if (myJsonArray.getString(0).equals("1")) {
				if (myJsonArray.getString(1).length() > 0){
					writeLicFile(myJsonArray.getString(1));
				// This is the same preferences file LicenseActivity writes "trydemotime" into;
				// commit writes synchronously before 1 is returned.
				SharedPreferences prefs = c.getSharedPreferences(
		    	      c.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		    	  SharedPreferences.Editor edit = prefs.edit();
		    	  edit.putString("licenseString", license);
		    	  edit.commit();
				return 1;
				}else{
				return 3;		
				}
			} 
			else if (myJsonArray.getString(0).equals("0")) {
				return 0;
			} else
				return 2;
		} catch (Exception e) {
			Log.e("Error", e.getMessage());
			return 2;
		}
	}

	
	private static StringBuilder readLicFile() {
		File readfrom = new File(Environment.getExternalStorageDirectory(),
				"licence.lic");
		StringBuilder text = new StringBuilder();
		try {

			BufferedReader br = new BufferedReader(new FileReader(readfrom));
			String line;

			while ((line = br.readLine()) != null) {
				text.append(line);
			}
		} catch (IOException e) {
		}
		return text;
	}

	/**
	 * Reverses the array in place by swapping from both ends toward the middle and returns the
	 * same array, e.g. {1,2,3,4} becomes {4,3,2,1}; null returns null, and arrays of length 0 or 1
	 * are left unchanged.
	 */
	public static byte[] reverse(byte[] data) {
		if (data == null) {
			return null;
		} else {
			int a = 0;
			int b = data.length - 1;

			while (b > a) {
				byte tmp = data[b];
				data[b] = data[a];
				data[a] = tmp;
				--b;
				++a;
			}

			return data;
		}
	}

	/**
	 * Overwrites licence.lic in the private "licfolder" directory, the file isLicense reads. If
	 * the file cannot be opened, the method returns without writing; write errors are only logged,
	 * so callers never learn of a failure.
	 */
	private static void writeLicFile(String license) {
		File directory = c.getDir("licfolder", Context.MODE_PRIVATE);
		
		File f = new File(directory,"licence.lic");
		BufferedWriter w = null;
		FileOutputStream writeto;
		try {
			writeto = new FileOutputStream(f);
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
			return;
		}
		try {
			// false makes the FileWriter truncate any older license instead of appending to it.
			w = new BufferedWriter(new FileWriter(f, false));
			w.write(license);

			w.flush();
			w.close();

		} catch (Exception e1) {
			Log.e(TAG, "Error opening Log.", e1);
		}
	}
	
	/**
	 * Returns 0 when a license allows running, -3 when a license file exists but does not match
	 * this device or cannot be checked, -5 while a demo deadline still lies ahead, and -1 when the
	 * demo has expired or neither a license nor a demo exists. It also stores context in c for the
	 * rest of the class.
	 */
	public static int isLicense(Context context) {
		
		CheckLicense.c=context;
		
		File directory = CheckLicense.c.getDir("licfolder", Context.MODE_PRIVATE);
		
		File lic = new File(directory,"licence.lic");

		if (lic.exists()) {
			// the license file holds the device id, encrypted for the bundled key
			try {
				InputStream lis = new FileInputStream(lic);
				// The whole file is read with one read call, sized by available().
				byte[] bit = new byte[lis.available()];
				lis.read(bit);
				InputStream is = context.getResources().openRawResource(R.raw.certificate);
				KeyStore keystore = KeyStore.getInstance("PKCS12");
				keystore.load(is, "KEYSTORE_PASSWORD".toCharArray());
				is.close();
				// With several entries, the last alias enumerated is the one used.
				Enumeration<String> aliases = keystore.aliases();
				String alias = "";
				while (aliases.hasMoreElements()) {
					alias = aliases.nextElement();
				}
				PrivateKey priv = (PrivateKey) keystore.getKey(alias, "KEYSTORE_PASSWORD".toCharArray());

				// The file holds Base64 text of the RSA ciphertext; if rsaDecrypt fails, dec is
				// null and the loop below throws, which the catch turns into -3.
				byte[] enc = Base64.decode(bit);
				
				byte[] dec  = rsaDecrypt(enc, priv);

				String TEXT="";
				// Drops every zero byte and turns the rest into characters one byte at a time with
				// the platform default charset, e.g. bytes 0, 0, 'a', 'b' give "ab".
				for(int i = 0;i<dec.length;i++){
					byte test = dec[i];
					if(test!=0){
						byte[] tempBytes = new byte[1];
						tempBytes[0]=test;
				        String tempString = new String(tempBytes);
				        TEXT+=tempString;
					}
				}
			
				// The decrypted text must equal this device's id exactly, so a license made for
				// another device fails here.
				boolean result = TEXT.equals(
		        		AndroidFunctions.getUniqueID(CheckLicense.c, true));
		        
				if (result) {
					return 0;
				} else
					return -3;
			} catch (Exception e) {		
				Log.e("error", Log.getStackTraceString(e));
				return -3;
			}
		} else {
			SharedPreferences prefs = CheckLicense.c.getSharedPreferences(
					CheckLicense.c.getPackageName() + "_preferences", Context.MODE_PRIVATE);

			// "trydemotime" holds the end of the demo in milliseconds, set by
			// LicenseActivity.onDemoTimeClick to now plus ten days; e.g. with the deadline on the
			// 11th, a check on the 5th gives -5 and one on the 12th gives -1. A value of 0 means
			// no demo was started.
			if (prefs.getLong("trydemotime", 0) != 0)
				if (Calendar.getInstance().getTimeInMillis() > prefs.getLong(
				        "trydemotime", 0))
					return -1;
				else
					return -5;
			else {
				// Only the TORMAXX flavour asks the server, with an empty license; check_id
				// returns 0 when the server's status is "0", and that counts as a free license
				// here. Every other flavour gets -1.
				if (FlavourConstants.type == FlavourConstants.Type.TORMAXX)
					if (CheckLicense.check_id(AndroidFunctions.getUniqueID(CheckLicense.c, true), "") == 0)
						return 0; // ok license is free
					else
						return -1; // not free on the license server
				else
					return -1; // i have to buy a license or use the demo
			}
		}
	}

	private static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) c
		        .getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
		        .getActiveNetworkInfo();
		if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
			return true;
		Log.e(TAG, "No Network");
		return false;
	}

}
