/*
 * Robolectric tests that open a generated PDF in Main, press archive or mail, and check what
 * reached local servers started on loopback (upload, Dropbox, SignoStorage, Graph, GreenMail
 * SMTP), plus the result code Main finishes with. Preferences written before Main opens pick the
 * target, so each test sets them first and then opens. setUp puts the source folder inside the
 * app's external files and turns archive timestamps off, which keeps the expected names such as
 * Vertrag.pdf fixed. The Dropbox incoming tests and the OneDrive tests start Main with ACTION_MAIN
 * instead, and check that remote files are fetched before the file dialog or browser appears.
 */
package de.melrobex.signosign;

import static de.melrobex.signosign.MainDriver.await;
import static de.melrobex.signosign.MainDriver.click;
import static de.melrobex.signosign.MainDriver.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import de.melrobex.signosign.OneDrive.OneDriveActivity;
import de.melrobex.signosign.helperclasses.FileOpenDlg;
import de.melrobex.signosign.stubs.DropboxServer;
import de.melrobex.signosign.stubs.GraphServer;
import de.melrobex.signosign.stubs.SignoStorageServer;
import de.melrobex.signosign.stubs.UploadServer;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** M5, M16, M18b, M19–M23, M30: Main archives and sends the open document through the loopback stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArchiveTest {
	/**
	 * Folder holding the test PDF that open() and pdfBytes() write, inside a FileProvider root.
	 */
	private File folder;
	/**
	 * Outgoing folder for local archive copies; tests check it to see what was, or was not, left
	 * on the device.
	 */
	private File out;

	@Before
	public void setUp() throws Exception {
		// inside a root of the app's FileProvider, which hands the archived file to the caller
		folder = new File(MainDriver.context().getExternalFilesDir(null), "archive");
		out = new File(folder, "out");
		folder.mkdirs();
		// The public Documents folder is created up front because some flows write copies there,
		// such as the OneDrive download below.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).mkdirs();
		// With timestamps off, archived files keep the plain name Vertrag.pdf/.xfdf that the
		// assertions look up; the SMTP test turns them back on.
		prefs().edit().putString("outgoingfolder", out.getPath()).putBoolean("archivwithtimestamp", false).commit();
	}

	/** Main on a one-page PDF named Vertrag.pdf, as another app's VIEW intent opens it. */
	private Main open() throws Exception {
		// Each call rewrites Vertrag.pdf in folder, so every Main starts from a fresh file.
		return MainDriver.open(TestPdf.write(new File(folder, "Vertrag.pdf"), true, "Vertrag"));
	}

	/**
	 * Returns the first five bytes as text, so a real PDF gives "%PDF-"; null gives "nothing",
	 * which makes a failed assertion say that no file arrived instead of throwing.
	 */
	private static String head(byte[] sent) {
		return sent == null ? "nothing" : new String(sent, 0, 5);
	}

	/**
	 * Archiving completes after the click returns, so the helper polls until Main is finishing and
	 * only then reads the result code, for example 2026 for the upload server, 2025 for Dropbox
	 * and 0 for OneDrive.
	 */
	private static void archive(Main main, int resultCode) {
		click(main, R.id.button_archiv);
		await(main::isFinishing);
		assertEquals(resultCode, shadowOf(main).getResultCode());
	}

	@Test
	public void archiveType3PutsTheDocumentOnTheUploadServer() throws Exception {
		// The default SSL socket factory is process-wide, so it is saved here and restored in
		// finally; otherwise later tests would keep trusting this server.
		SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
		try (UploadServer server = new UploadServer()) {
			// This factory accepts the server's own certificate, so Main's HttpsURLConnection can
			// reach the local HTTPS server.
			HttpsURLConnection.setDefaultSSLSocketFactory(server.trustedSocketFactory());
			// start() returns the base URL; the file then arrives at that path plus its name, here
			// /inbox/Vertrag.pdf.
			prefs().edit().putString("archivtyp", "3").putString("url_server", server.start() + "/inbox").commit();
			archive(open(), 2026);
			assertEquals("%PDF-", head(server.file("/inbox/Vertrag.pdf")));
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
		}
	}

	@Test
	public void archiveType2UploadsPdfAndXfdfToDropbox() throws Exception {
		try (DropboxServer server = new DropboxServer()) {
			server.start();
			// With useXFDFOnArchiv on, the annotations go up as Vertrag.xfdf next to the PDF.
			prefs().edit().putString("archivtyp", "2").putString("access-token", "local-token")
					.putBoolean("useXFDFOnArchiv", true).commit();
			archive(open(), 2025);
			assertEquals("%PDF-", head(server.get("/Vertrag.pdf")));
			assertTrue(new String(server.get("/Vertrag.xfdf"), "UTF-8").contains("<xfdf"));
			// The XFDF goes only to Dropbox; no copy stays in the outgoing folder.
			assertFalse(new File(out, "Vertrag.xfdf").exists());
		}
	}

	@Test
	public void dropboxIncomingPdfsAreFetchedBeforeTheFileDialog() throws Exception {
		try (DropboxServer server = new DropboxServer()) {
			server.start();
			// The incoming folder already holds a local Alt.pdf, so it shows which side wins when
			// names collide.
			File incoming = new File(folder, "in");
			incoming.mkdirs();
			Files.write(new File(incoming, "Alt.pdf").toPath(), "local".getBytes());
			// The upper-case extension shows that Kauf.PDF still counts as a PDF, while notiz.txt
			// is not fetched and stays on the server.
			server.put("/incoming/Kauf.PDF", "%PDF-1.4 Kauf".getBytes());
			server.put("/incoming/Alt.pdf", "%PDF-1.4 remote".getBytes());
			server.put("/incoming/notiz.txt", "text".getBytes());
			// eulaAccepted lets Main go straight to fetching without the licence screen;
			// incomingfolder is where the downloads land.
			prefs().edit().putBoolean("eulaAccepted", true).putString("archivtyp", "2").putString("access-token", "local-token")
					.putString("incomingfolder", incoming.getPath()).commit();
			Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
			// A one-slot array lets the polling lambda keep the intent it found.
			IntentForResult[] dialog = new IntentForResult[1];
			// The file dialog only starts once fetching has finished, so the file checks that
			// follow can run at once.
			await(() -> (dialog[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
			assertEquals(FileOpenDlg.class.getName(), dialog[0].intent.getComponent().getClassName());
			assertArrayEquals("%PDF-1.4 Kauf".getBytes(), Files.readAllBytes(new File(incoming, "Kauf.PDF").toPath()));
			// an existing local file is kept, the remote copy is removed all the same
			assertArrayEquals("local".getBytes(), Files.readAllBytes(new File(incoming, "Alt.pdf").toPath()));
			assertNull(server.get("/incoming/kauf.pdf"));
			assertNull(server.get("/incoming/Alt.pdf"));
			assertArrayEquals("text".getBytes(), server.get("/incoming/notiz.txt"));
		}
	}

	@Test
	public void anInterruptedDropboxDownloadIsFetchedAgainOnTheNextStart() throws Exception {
		// This server subclass drops the connection during the first download response only; later
		// downloads come through whole.
		try (DropboxServer server = new DropboxServer() {
			private boolean interrupted;

			@Override
			public synchronized MockResponse dispatch(RecordedRequest request) {
				MockResponse response = super.dispatch(request);
				if (!interrupted && request.getRequestUrl().encodedPath().equals("/2/files/download")) {
					interrupted = true;
					// The body is sent in 256-byte chunks and the socket closes partway, so the
					// client sees a truncated download rather than a refused request.
					response.setChunkedBody(response.getBody(), 256).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
				}
				return response;
			}
		}) {
			server.start();
			File incoming = new File(folder, "in");
			incoming.mkdirs();
			// A real PDF is used so the downloaded bytes can be compared byte for byte with what
			// was served.
			byte[] pdf = pdfBytes();
			server.put("/incoming/Kauf.pdf", pdf);
			prefs().edit().putBoolean("eulaAccepted", true).putString("archivtyp", "2").putString("access-token", "local-token")
					.putString("incomingfolder", incoming.getPath()).commit();
			// First start: the download is cut off. Second start: it is fetched again. An existing
			// local file is otherwise kept (see the Alt.pdf test), so the partial file must not
			// remain under the final name, or the retry would be skipped.
			for (int run = 0; run < 2; run++) {
				Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
				await(() -> shadowOf(main).getNextStartedActivityForResult() != null);
			}
			// After both runs the local file holds the whole PDF and the remote copy is gone, so
			// the removal happened only after a complete download.
			assertArrayEquals(pdf, Files.readAllBytes(new File(incoming, "Kauf.pdf").toPath()));
			assertNull(server.get("/incoming/Kauf.pdf"));
		}
	}

	@Test
	public void archivingWithAStorageUrlPostsToSignoStorage() throws Exception {
		try (SignoStorageServer server = new SignoStorageServer()) {
			// No archivtyp is set here: a storage URL alone sends the archive button to the
			// storage server. The custom-archive button is enabled for the second half.
			prefs().edit().putString("signoStorageURL", server.start()).putBoolean("showArchivCustomiceButton", true).commit();
			Main main = open();
			click(main, R.id.button_archiv);
			// The result code is read right after the click without waiting, so this post has
			// finished by the time the click returns.
			assertEquals(2027, shadowOf(main).getResultCode());
			assertEquals("ArchivDocument", server.documents().get(0).service);
			assertEquals("Vertrag.pdf", server.documents().get(0).fields.getString("DocumentName"));
			assertEquals("%PDF-", head(server.documents().get(0).pdf()));

			// M23: the custom archive button stores it with its fields
			main = open();
			click(main, R.id.button_archivCustomize);
			assertTrue(main.isFinishing());
			assertEquals(2028, shadowOf(main).getResultCode());
			assertEquals("StorageDocument", server.documents().get(1).service);
			assertEquals("%PDF-", head(server.documents().get(1).pdf()));
		}
	}

	@Test
	public void aStorageServerAnsweringWithAnErrorIsReported() throws Exception {
		try (SignoStorageServer server = new SignoStorageServer()) {
			// The extra path "/falsch" makes the storage server answer with an error.
			prefs().edit().putString("signoStorageURL", server.start() + "/falsch").putBoolean("showArchivCustomiceButton", true).commit();
			Main main = open();
			click(main, R.id.button_archiv);
			// On the error, Main keeps RESULT_CANCELED and shows a toast that starts with the
			// archive error title.
			assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
			assertTrue(ScreenTestUtil.toast().startsWith(main.getString(R.string.tx_archiv_error_title)));

			// The custom-archive button on the same Main fails the same way and leaves it open.
			click(main, R.id.button_archivCustomize);
			assertFalse(main.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
		}
	}

	/** Main with the mail settings for GreenMail, whose user anna has the password secret. */
	private Main openForMail(GreenMail greenMail, String password) throws Exception {
		// The account is always created with "secret"; the password argument decides whether login
		// succeeds.
		greenMail.setUser("desk@example.org", "anna", "secret");
		// The server must be started before its SMTP port is read into the preferences below.
		greenMail.start();
		// SSL is off because GreenMail listens with plain SMTP here. With useSMTPXFDF on, the XFDF
		// becomes a third body part.
		prefs().edit().putBoolean("useSMTPMAIL", true).putString("SMTPServer", "127.0.0.1")
				.putString("SMTPPort", String.valueOf(greenMail.getSmtp().getPort())).putBoolean("useSMTPSSL", false)
				.putString("SMTPUserName", "anna").putString("SMTPPassword", password)
				.putString("SMTPFrom", "desk@example.org").putString("SMTPSendTo", "office@example.org")
				.putString("SMTPSubject", "Vertrag").putBoolean("useSMTPXFDF", true).commit();
		return open();
	}

	@Test
	public void smtpMailCarriesPdfAndXfdfThenTheDocumentIsArchived() throws Exception {
		// Port 0 with dynamicPort lets GreenMail pick a free port, which openForMail then reads.
		GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		try {
			// Timestamps on: the attachment names become Vertrag_<stamp>.pdf, and the archived
			// copy must use that same name.
			prefs().edit().putBoolean("archivwithtimestamp", true).commit();
			Main main = openForMail(greenMail, "secret");
			click(main, R.id.button_mail);
			await(main::isFinishing);
			// 2020 is the code Main finishes with after sending the mail and archiving.
			assertEquals(2020, shadowOf(main).getResultCode());

			MimeMessage mail = greenMail.getReceivedMessages()[0];
			assertEquals("Vertrag", mail.getSubject());
			assertEquals("office@example.org", mail.getAllRecipients()[0].toString());
			Multipart parts = (Multipart) mail.getContent();
			// archived under the name the mail gave its attachment
			assertTrue(parts.getBodyPart(1).getFileName().matches("Vertrag_.*\\.pdf"));
			assertTrue(new File(out, parts.getBodyPart(1).getFileName()).exists());
			assertTrue(parts.getBodyPart(2).getFileName().matches("Vertrag_.*\\.xfdf"));
			assertEquals("%PDF-", head(parts.getBodyPart(1).getInputStream().readNBytes(5)));
		} finally {
			greenMail.stop();
		}
	}

	@Test
	public void aRefusedMailShowsTheErrorAndArchivesNothing() throws Exception {
		GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		try {
			// The wrong password makes GreenMail refuse login, so nothing is sent.
			Main main = openForMail(greenMail, "wrong");
			click(main, R.id.button_mail);
			await(() -> ScreenTestUtil.dialog(main) != null);
			assertEquals(main.getString(R.string.mailErrorTitle), ScreenTestUtil.text(ScreenTestUtil.dialog(main), R.id.tvTitle));
			assertEquals(0, greenMail.getReceivedMessages().length);
			assertFalse(main.isFinishing());
			// A failed send archives nothing; the local copy is only written after a successful
			// send.
			assertFalse(new File(out, "Vertrag.pdf").exists());
		} finally {
			greenMail.stop();
		}
	}

	@Test
	public void anUnreachableUploadServerLeavesTheDocumentOpen() throws Exception {
		// The server is started only to get a URL and is then closed, so the upload hits a port
		// with no listener.
		UploadServer server = new UploadServer();
		prefs().edit().putString("archivtyp", "3").putString("url_server", server.start()).commit();
		server.close();
		Main main = open();
		click(main, R.id.button_archiv);
		// The failure is reported asynchronously, so the test waits for the toast.
		await(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ScreenTestUtil.toast().startsWith(main.getString(R.string.tx_archiv_error_title)));
		assertFalse(main.isFinishing());
		// No touch-blocking flag is left on the window, so the user can work with the document
		// again after the failure.
		assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	/** Archive type 4: Main starts without a document, signs in and shows the OneDrive browser, which returns the file. */
	private static Main openFromOneDrive(String itemID, String driveID, List<String> folderIDs, List<String> folderNames) {
		// Archive type 4 makes Main open the OneDrive browser on start instead of a document.
		prefs().edit().putBoolean("eulaAccepted", true).putString("archivtyp", "4").commit();
		Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		IntentForResult[] browser = new IntentForResult[1];
		await(() -> (browser[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
		assertEquals(OneDriveActivity.class.getName(), browser[0].intent.getComponent().getClassName());
		// 1348 is the request code Main uses for the OneDrive browser.
		assertEquals(1348, browser[0].requestCode);
		// Hands back the result the browser would: the item, its name, the drive (null for the
		// user's own drive) and the folder path as parallel ID and name lists, starting at the
		// drive root.
		shadowOf(main).receiveResult(browser[0].intent, Activity.RESULT_OK, new Intent().putExtra("itemID", itemID)
				.putExtra("name", "Vertrag.pdf").putExtra("driveID", driveID)
				.putStringArrayListExtra("folderIDs", new ArrayList<String>(folderIDs))
				.putStringArrayListExtra("folderNames", new ArrayList<String>(folderNames)));
		// Waits until the downloaded file is prepared as a document before the test goes on.
		MainDriver.awaitPrepared(main);
		return main;
	}

	private byte[] pdfBytes() throws Exception {
		// Writes the same Vertrag.pdf that open() uses and returns its bytes, so tests can put it
		// on a stub server.
		return Files.readAllBytes(TestPdf.write(new File(folder, "Vertrag.pdf"), true, "Vertrag").toPath());
	}

	@Test
	public void aFileChosenInOneDriveIsDownloadedAndOpenedThenArchivedBeside() throws Exception {
		try (GraphServer server = new GraphServer()) {
			server.start();
			byte[] pdf = pdfBytes();
			String id = server.put(GraphServer.MY_DRIVE, "Verträge/Vertrag.pdf", pdf);
			// the stand-in numbers a drive's items in order: root !1, folder !2, file !3
			Main main = openFromOneDrive(id, null, Arrays.asList("root", id.replace("!3", "!2")), Arrays.asList("", "Verträge"));
			// downloaded into Documents, then prepared in a working copy named after it
			assertTrue(MainDriver.doc(main).getPDFSource().getName().startsWith("Vertrag_"));

			// M22: archiving puts it and its XFDF back into the folder it came from
			prefs().edit().putBoolean("useXFDFOnArchiv", true).commit();
			File workingCopy = MainDriver.doc(main).getPDFSource();
			archive(main, 0);
			assertTrue(new String(server.content(GraphServer.MY_DRIVE, "Verträge/Vertrag.xfdf"), "UTF-8").contains("<xfdf"));
			// After the upload, the local working copy and its XFDF are deleted.
			assertFalse(workingCopy.exists() || new File(workingCopy.getPath().replace(".pdf", ".xfdf")).exists());
			byte[] archived = server.content(GraphServer.MY_DRIVE, "Verträge/Vertrag.pdf");
			assertEquals("%PDF-", head(archived));
			// The uploaded PDF is the processed working copy, which is larger than the bytes first
			// put there.
			assertTrue(archived.length > pdf.length);
		}
	}

	@Test
	public void closingTheDocumentSignsOutOfOneDrive() throws Exception {
		try (GraphServer server = new GraphServer()) {
			server.start();
			String id = server.put(GraphServer.MY_DRIVE, "Akten/Vertrag.pdf", pdfBytes());
			Main main = openFromOneDrive(id, null, Arrays.asList("root", id.replace("!3", "!2")), Arrays.asList("", "Akten"));
			assertTrue(signedIn(main));
			click(main, R.id.button_close);
			// The close button finishes Main with 1003 and also signs out of MSAL.
			assertEquals(1003, shadowOf(main).getResultCode());
			assertFalse(signedIn(main));
		}
	}

	/** Whether MSAL has an account signed in, as a new single-account application sees it. */
	private static boolean signedIn(Main main) {
		// Slot 0 holds whether an account exists; slot 1 marks that the asynchronous callback has
		// run. Both error callbacks leave slot 1 false.
		boolean[] account = {false, false};
		// A new single-account client from the same config sees the account state that Main's
		// client stored.
		PublicClientApplication.createSingleAccountPublicClientApplication(main, R.raw.auth_config_single_account,
				new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
					@Override
					public void onCreated(ISingleAccountPublicClientApplication app) {
						app.getCurrentAccountAsync(new ISingleAccountPublicClientApplication.CurrentAccountCallback() {
							@Override
							public void onAccountLoaded(IAccount active) {
								account[0] = active != null;
								account[1] = true;
							}

							@Override
							public void onAccountChanged(IAccount prior, IAccount current) {
							}

							@Override
							public void onError(MsalException exception) {
							}
						});
					}

					@Override
					public void onError(MsalException exception) {
					}
				});
		// Polls until onAccountLoaded has run, since MSAL answers on another thread.
		await(() -> account[1]);
		return account[0];
	}

	@Test
	public void aRefusedUploadToASharedFolderAsksAndGoesToTheOwnDrive() throws Exception {
		try (GraphServer server = new GraphServer()) {
			server.start();
			// The file sits in another drive, "b!anna", not in the user's own drive.
			String id = server.put("b!anna", "Team/Vertrag.pdf", pdfBytes());
			// Makes the Team folder refuse the upload back into it, which triggers the
			// access-denied question.
			server.share("b!anna", "Team", false);
			// For a foreign drive, the drive ID is passed and the folder path starts with that
			// drive's ID.
			Main main = openFromOneDrive(id, "b!anna", Arrays.asList("b!anna", id.replace("!3", "!2")), Arrays.asList("", "Team"));
			click(main, R.id.button_archiv);
			await(() -> ScreenTestUtil.dialog(main) != null);
			View dialog = ScreenTestUtil.dialog(main);
			assertEquals(main.getString(R.string.onedriveAccessdeniedPDF), ScreenTestUtil.text(dialog, R.id.tvMessage));
			// Answering yes uploads into the root of the user's own drive, which is where the test
			// then finds Vertrag.pdf.
			dialog.findViewById(R.id.yes).performClick();
			await(main::isFinishing);
			assertEquals("%PDF-", head(server.content(GraphServer.MY_DRIVE, "Vertrag.pdf")));
		}
	}
}
