/*
 * Serves a fixed 100000-byte body from a loopback HttpServer on a free port, starts
 * DownloadService with a url, a filename and a ResultReceiver, and collects every callback in a
 * blocking queue as {resultCode, progress, errormsg}. Robolectric creates the service and runs its
 * start command; the queue lets assertions wait up to ten seconds for results whichever thread
 * sends them. One test checks strictly rising progress and the bytes written, the other a 404 and
 * no file left behind.
 */
package de.melrobex.signosign.helperclasses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    /**
     * Filled in startServer with the 9-character pattern repeated, byte i being pattern[i % 9], so
     * the body begins like a PDF header and can be compared byte for byte.
     */
    private final byte[] pdf = new byte[100000];
    /**
     * Unbounded and thread-safe, so callbacks from any thread can add results while the test
     * thread polls.
     */
    private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < pdf.length; i++)
            pdf[i] = (byte) ("%PDF-1.4 ".charAt(i % 9));
        // Port 0 lets the system pick a free port, which download() reads back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/doc.pdf", exchange -> {
            // A positive length sends a fixed Content-Length of 100000; other paths match no
            // context, and the server answers them with 404.
            exchange.sendResponseHeaders(200, pdf.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(pdf);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** M3: Main's intent; progress climbs below 100, and 100 comes once the file is complete. */
    @Test
    public void downloadsTheUrlIntoTheGivenFile() throws Exception {
        // The incoming folder does not exist in the fresh temporary root, so the file comparison
        // below passes only if the download creates it.
        File target = new File(tmp.getRoot(), "incoming/doc.pdf");
        download("/doc.pdf", target);
        int last = 0;
        Object[] result;
        // Reads until the queue times out or a progress of 100 arrives; every earlier result must
        // be an UPDATE_PROGRESS strictly higher than the previous one, starting above 0.
        while ((result = next()) != null && (int) result[1] < 100) {
            assertEquals(DownloadService.UPDATE_PROGRESS, result[0]);
            assertTrue((int) result[1] > last);
            last = (int) result[1];
        }
        // The callback that ends the loop carries 100 with the same UPDATE_PROGRESS code.
        assertEquals(DownloadService.UPDATE_PROGRESS, result[0]);
        assertArrayEquals(pdf, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void httpErrorIsReportedAsErrorAndWritesNoFile() throws Exception {
        File target = new File(tmp.getRoot(), "missing.pdf");
        download("/missing.pdf", target);
        Object[] result = next();
        assertEquals(DownloadService.DOWNLOAD_ERROR, result[0]);
        // The server has no context for /missing.pdf, so the error message begins with the HTTP
        // status 404.
        assertTrue(((String) result[2]).startsWith("404"));
        assertFalse(target.exists());
    }

    private void download(String path, File target) {
        Application app = RuntimeEnvironment.getApplication();
        // With a null handler, onReceiveResult runs directly on whichever thread sends the result.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Bundle.getInt gives 0 and getString gives null for a missing key, so progress
                // results carry a null message and error results a progress of 0.
                results.add(new Object[]{resultCode, resultData.getInt("progress"), resultData.getString("errormsg")});
            }
        };
        app.startService(new Intent(app, DownloadService.class)
                .putExtra("url", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path)
                .putExtra("filename", target.getPath())
                .putExtra("receiver", receiver));
        // startService only records the intent under Robolectric; buildService with that intent,
        // then create() and startCommand with flags 0 and start id 1, is what runs the service.
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private Object[] next() throws InterruptedException {
        // Returns null if no result arrives within ten seconds.
        return results.poll(10, TimeUnit.SECONDS);
    }
}
