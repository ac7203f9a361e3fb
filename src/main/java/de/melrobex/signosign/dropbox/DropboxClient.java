package de.melrobex.signosign.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;

public class DropboxClient {

    /**
     * Each call builds a new client from the given access token. The system property
     * "signosign.dropboxURL" (e.g. http://127.0.0.1:8080) sends all requests to that server instead
     * of Dropbox's hosts.
     */
    public static DbxClientV2 getClient(String accessToken) {

        // Create Dropbox client
        DbxRequestConfig config = new DbxRequestConfig("dropbox/sample-app", "en_US");
        String server = System.getProperty("signosign.dropboxURL");
        if (server != null) {
            config = DbxRequestConfig.newBuilder("dropbox/sample-app").withUserLocale("en_US")
                    .withHttpRequestor(new ServerRequestor(server)).build();
        }
        DbxClientV2 client = new DbxClientV2(config, accessToken);


        return client;
    }

    /**
     * Replaces the scheme and host of every Dropbox URL with the given server.
     */
    private static class ServerRequestor extends HttpRequestor {
        private final String server;

        ServerRequestor(String server) {
            this.server = server;
        }

        private String toServer(String url) {
            return url.replaceFirst("^https://[^/]+", server);
        }

        @Override
        public Response doGet(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.doGet(toServer(url), headers);
        }

        @Override
        public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.startPost(toServer(url), headers);
        }

        @Override
        public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.startPut(toServer(url), headers);
        }
    }
}
