/*
 * Stand-in for androidx.security.crypto.MasterKey (androidx.security is served only from Google's
 * Maven repository). The key is an AES-256 key in the AndroidKeyStore (StrongBox when asked for and
 * present); where the system has no AndroidKeyStore, as on a plain JVM, a software key kept in the
 * app's private preferences is used instead.
 */
package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class MasterKey {

    static final String DEFAULT_MASTER_KEY_ALIAS = "_androidx_security_master_key_";
    private static final String SOFTWARE_KEY_FILE = "__androidx_security_crypto_software_master_key__";

    public enum KeyScheme {AES256_GCM}

    final SecretKey key;

    private MasterKey(SecretKey key) {
        this.key = key;
    }

    public static final class Builder {
        private final Context context;
        private boolean strongBox;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        /**
         * The scheme argument is ignored and build() works without it; androidx's build() throws
         * IllegalArgumentException when neither a key scheme nor a KeyGenParameterSpec was set.
         */
        public Builder setKeyScheme(KeyScheme keyScheme) {
            return this;
        }

        public Builder setRequestStrongBoxBacked(boolean requestStrongBoxBacked) {
            strongBox = requestStrongBoxBacked;
            return this;
        }

        public MasterKey build() throws GeneralSecurityException, IOException {
            KeyStore keyStore;
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
            } catch (KeyStoreException e) {
                return new MasterKey(softwareKey());
            }
            if (!keyStore.containsAlias(DEFAULT_MASTER_KEY_ALIAS)) {
                try {
                    // StrongBox is simply tried and dropped on StrongBoxUnavailableException;
                    // androidx instead asks the package manager for the StrongBox feature and
                    // requests StrongBox only where it is present.
                    generate(strongBox);
                } catch (StrongBoxUnavailableException e) {
                    generate(false);
                }
            }
            return new MasterKey((SecretKey) keyStore.getKey(DEFAULT_MASTER_KEY_ALIAS, null));
        }

        private void generate(boolean inStrongBox) throws GeneralSecurityException {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(DEFAULT_MASTER_KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setIsStrongBoxBacked(inStrongBox)
                    .build());
            generator.generateKey();
        }

        private SecretKey softwareKey() {
            SharedPreferences store = context.getSharedPreferences(SOFTWARE_KEY_FILE, Context.MODE_PRIVATE);
            String stored = store.getString(DEFAULT_MASTER_KEY_ALIAS, null);
            byte[] raw;
            if (stored == null) {
                raw = new byte[32];
                new SecureRandom().nextBytes(raw);
                store.edit().putString(DEFAULT_MASTER_KEY_ALIAS, Base64.encodeToString(raw, Base64.NO_WRAP)).commit();
            } else {
                raw = Base64.decode(stored, Base64.NO_WRAP);
            }
            return new SecretKeySpec(raw, "AES");
        }
    }
}
