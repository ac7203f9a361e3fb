/*
 * Runs OneDriveActivity against a local GraphServer stub. Each test seeds files, points Main's
 * shared static Graph client at the stub, starts the activity at the root, and walks down by
 * tapping list entries once they appear. It then checks the result Intent for item id, name, drive
 * id and the folder names and ids along the path. Folder entries are shown with a trailing slash.
 */
package de.melrobex.signosign.OneDrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.microsoft.graph.requests.extensions.GraphServiceClient;

import de.melrobex.signosign.Main;
import de.melrobex.signosign.R;
import de.melrobex.signosign.stubs.GraphServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** M5: the OneDrive browser lists folders of the drive and returns the chosen file with its path. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveActivityTest {
	/**
	 * JUnit builds a new instance for every test, so each test starts a fresh server.
	 */
	private final GraphServer server = new GraphServer();
	private OneDriveActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		String url = server.start();
		// Main.graphServiceClient is static, so every test replaces it; every request gets a fixed
		// bearer header.
		Main.graphServiceClient = GraphServiceClient.builder()
				.authenticationProvider(request -> request.addHeader("Authorization", "Bearer local-token")).buildClient();
		// Routes all Graph calls to the stub's address under /v1.0.
		Main.graphServiceClient.setServiceRoot(url + "/v1.0");
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	private void start() {
		// Starts with an empty itemID; the results list this start as the "" entry in folderNames.
		activity = Robolectric.buildActivity(OneDriveActivity.class, new Intent().putExtra("itemID", "")).setup().get();
		list = activity.findViewById(R.id.onedrive_list);
	}

	/** Waits for Graph's answer, then taps the entry with that text. */
	private void tap(String entry) throws InterruptedException {
		// Polls up to 250 times with 20 ms pauses, about five seconds, idling the main looper each
		// time so Graph callbacks can fill the list.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (int p = 0; p < list.getCount(); p++)
				if (entry.equals(list.getItemAtPosition(p))) {
					shadowOf(list).performItemClick(p);
					return;
				}
			Thread.sleep(20);
		}
		throw new AssertionError(entry + " not listed");
	}

	@Test
	public void returnsTheFileChosenInAFolderOfTheOwnDrive() throws Exception {
		// put returns the new item's id; the path's folders are created along with the file.
		String id = server.put(GraphServer.MY_DRIVE, "Verträge/Kunde A/Vertrag.pdf", "%PDF".getBytes());
		server.put(GraphServer.MY_DRIVE, "Readme.txt", "text".getBytes());
		start();
		tap("Verträge/");
		tap("Kunde A/");
		tap("Vertrag.pdf");

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(id, result.getStringExtra("itemID"));
		assertEquals("Vertrag.pdf", result.getStringExtra("name"));
		// A file from the own drive carries no driveID.
		assertNull(result.getStringExtra("driveID"));
		assertEquals(Arrays.asList("", "Verträge", "Kunde A"), result.getStringArrayListExtra("folderNames"));
	}

	@Test
	public void aSharedFolderLeadsIntoTheOtherDrive() throws Exception {
		server.put("b!anna", "Team/Plan.pdf", "%PDF".getBytes());
		server.share("b!anna", "Team", true);
		start();
		// Shared items appear under a pseudo folder named by the onedrive_sharedWithMe string plus
		// a slash.
		tap(activity.getString(R.string.onedrive_sharedWithMe) + "/");
		tap("Team/");
		tap("Plan.pdf");

		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("b!anna", result.getStringExtra("driveID"));
		// For a shared folder, the first folder id is the other drive's id.
		assertEquals("b!anna", result.getStringArrayListExtra("folderIDs").get(0));
		assertEquals(Arrays.asList("", "Team"), result.getStringArrayListExtra("folderNames"));
	}
}
