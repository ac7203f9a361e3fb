package de.melrobex.signosign.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import de.melrobex.signosign.stubs.DropboxServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** M20: the PDFs of the Dropbox sync folder are fetched into the incoming folder and removed there. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

	@Test
	public void fetchesThePdfsOfTheSyncFolderAndDeletesThem() throws Exception {
		DropboxServer server = new DropboxServer();
		server.start();
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			File incoming = new File(activity.getFilesDir(), "incoming");
			incoming.mkdirs();
			Files.write(new File(incoming, "Alt.pdf").toPath(), "local".getBytes());
			server.put("/Sync/Vertrag.PDF", "%PDF-1.4 Vertrag".getBytes());
			server.put("/Sync/Alt.pdf", "%PDF-1.4 remote".getBytes());
			server.put("/Sync/notiz.txt", "text".getBytes());
			final StringBuilder calls = new StringBuilder();

			DownloadTask task = new DownloadTask(DropboxClient.getClient("token-1"), "/Sync", activity, incoming.getPath());
			task.setInterfaceDownloadTask(new DownloadTask.InterfaceDownloadTask() {
				@Override
				public void onDownloadDone() {
					calls.append("done");
				}

				@Override
				public void onDownloadError() {
					calls.append("error");
				}
			});
			task.executeOnExecutor(Runnable::run);
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals("done", calls.toString());
			assertArrayEquals("%PDF-1.4 Vertrag".getBytes(), Files.readAllBytes(new File(incoming, "Vertrag.PDF").toPath()));
			// an existing local file is kept, the remote copy is removed all the same
			assertArrayEquals("local".getBytes(), Files.readAllBytes(new File(incoming, "Alt.pdf").toPath()));
			assertNull(server.get("/sync/vertrag.pdf"));
			assertNull(server.get("/Sync/Alt.pdf"));
			assertArrayEquals("text".getBytes(), server.get("/Sync/notiz.txt"));
		} finally {
			server.close();
		}
	}
}
