/*
 * Keeps string values in encrypted shared preferences protected by an AES-256-GCM master key,
 * asking for StrongBox-backed key storage. The constructor first builds the master key, then opens
 * the encrypted preferences file with it. An exception in either step is only printed, and the
 * field stays null. ReadKey and WriteKey work directly on that file, and MoveKey moves a value
 * into it out of ordinary preferences.
 */
package de.melrobex.signosign.helperclasses;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class HardwareKeystore {

    private Context context = null;

    private MasterKey masterkey = null;

    private SharedPreferences sharedPreferences = null;


    public HardwareKeystore(Context context) {
        this.context = context;
        try {
            masterkey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .setRequestStrongBoxBacked(true)  //Request Usage of Strongbox for Key Storage
                    .build();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Keys are encrypted with AES256_SIV, which is deterministic, so the same key name
            // always maps to the same entry; values use AES256_GCM.
            sharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    "PrefercesFilename",
                    masterkey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing source entry is copied as "". The source entry is then overwritten with "" rather
     * than removed, using commit, which writes synchronously, while WriteKey uses apply, which
     * writes in the background.
     */
    public void MoveKey(SharedPreferences sharedPreferencesToCopyFrom, String PreferenceKeyName) {
        String Key = sharedPreferencesToCopyFrom.getString(PreferenceKeyName, "");
        WriteKey(PreferenceKeyName, Key);

        //Clear Key from unsecure Shared Preferences
        SharedPreferences.Editor TempEditor = sharedPreferencesToCopyFrom.edit();
        TempEditor.putString(PreferenceKeyName, "");
        TempEditor.commit();
    }

    /**
     * Returns DefaultValue when the key is absent.
     */
    public String ReadKey (String Key, String DefaultValue) {
        return sharedPreferences.getString(Key,DefaultValue);
    }

    public void WriteKey (String key, String Value){
        sharedPreferences.edit().putString(key, Value).apply();
    }
}
