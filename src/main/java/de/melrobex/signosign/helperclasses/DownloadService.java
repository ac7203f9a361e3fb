/*
 * Runs each download on the IntentService worker thread, one intent after another, and streams the
 * response body into the target file. Progress is reported through the caller's ResultReceiver,
 * derived from the bytes written against the Content-Length. Any IOException, from the URL through
 * the last read, becomes a single DOWNLOAD_ERROR result.
 */
package de.melrobex.signosign.helperclasses;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the "url" extra to the file "filename" and reports to the ResultReceiver "receiver":
 * UPDATE_PROGRESS with "progress" in percent, 100 only once the file is complete, or
 * DOWNLOAD_ERROR with "errormsg". A file that breaks off while being written is deleted.
 */
public class DownloadService extends IntentService {
    public static final int UPDATE_PROGRESS = 8344;
    public static final int DOWNLOAD_ERROR = 666;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The receiver extra must be present, because every outcome is reported through it.
        ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra("receiver");
        File file = new File(intent.getStringExtra("filename"));
        // Set only once the output file has been opened. So an error before that point, such as a
        // bad status, never deletes an existing file.
        boolean writing = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("url")).openConnection();
            // Any status other than 200 is reported as an error carrying the code and the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            // Without a Content-Length only the final 100 is reported.
            long fileLength = connection.getContentLengthLong();
            // Creates any missing parent folders; the filename extra must contain a parent
            // directory.
            file.getParentFile().mkdirs();
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(file);
            writing = true;
            try {
                byte[] data = new byte[8192];
                long total = 0;
                int progress = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                    total += count;
                    // Sends an update only when the whole percent grows and the file is not yet
                    // complete, so the loop never sends 100. Example: 1000 bytes in chunks of 300
                    // send 30, 60 and 90, and the 100 follows after the loop.
                    if (fileLength > 0 && total * 100 / fileLength > progress && total < fileLength) {
                        // The integer division truncates, so 299 of 1000 bytes gives 29.
                        progress = (int) (total * 100 / fileLength);
                        sendResult(receiver, UPDATE_PROGRESS, progress, null);
                    }
                }
            } finally {
                output.close();
                input.close();
            }
            // Sent only after both streams closed without an error.
            sendResult(receiver, UPDATE_PROGRESS, 100, null);
        } catch (IOException e) {
            if (writing)
                file.delete();
            // errormsg is null when the exception carries no message.
            sendResult(receiver, DOWNLOAD_ERROR, 0, e.getMessage());
        }
    }

    /**
     * Both keys always go into the bundle: errormsg is null for progress results and progress is 0
     * for errors.
     */
    private void sendResult(ResultReceiver receiver, int resultCode, int progress, String errormsg) {
        Bundle resultData = new Bundle();
        resultData.putInt("progress", progress);
        resultData.putString("errormsg", errormsg);
        receiver.send(resultCode, resultData);
    }
}
