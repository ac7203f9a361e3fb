package de.melrobex.signosign.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClient {

    /**
     * Each call builds a new client from the given access token.
     */
    public static DbxClientV2 getClient(String accessToken) {

        // Create Dropbox client
        DbxRequestConfig config = new DbxRequestConfig("dropbox/sample-app", "en_US");
        DbxClientV2 client = new DbxClientV2(config, accessToken);


        return client;
    }
}
