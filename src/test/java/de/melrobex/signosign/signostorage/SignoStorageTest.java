/*
 * Sends a document to a local SignoStorageServer through ArchivDocument and StoreDocument, whose
 * constructors upload at once. It checks what arrived: the service name, the JSON fields with the
 * login nested under "contract", and the PDF bytes decoded back. Before each test, setup writes
 * the server URL returned by start(), the login name, the password and the working user into the
 * default preferences.
 */
package de.melrobex.signosign.signostorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import de.melrobex.signosign.stubs.SignoStorageServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** M18b and M23: the document goes to the signoStorage server with its fields. */
@RunWith(RobolectricTestRunner.class)
public class SignoStorageTest {
	private final SignoStorageServer server = new SignoStorageServer();
	private final Context context = RuntimeEnvironment.getApplication();
	// longer than one Base64 line of 76 characters
	private final byte[] pdf = ("%PDF-1.4\n" + String.join("", Collections.nCopies(20, "1 0 obj\n"))).getBytes();

	@Before
	public void setUp() throws Exception {
		context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
				.putString("signoStorageURL", server.start())
				.putString("signoStorageLoginName", "anna")
				.putString("signoStorageLoginPassword", "secret")
				.putString("signoStorageWorkingUser", "desk1").commit();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	@Test
	public void archivDocumentStoresTheDocument() throws Exception {
		// The constructor alone does the upload; the test makes no further call before reading the
		// server.
		new ArchivDocument(context, "doc-7", "Vertrag_2024.pdf", pdf);

		List<SignoStorageServer.Document> stored = server.documents();
		assertEquals(1, stored.size());
		// ArchivDocument posts to "ArchivDocument" and sends DocumentID, DocumentName and
		// StorageUser as top-level fields.
		assertEquals("ArchivDocument", stored.get(0).service);
		assertEquals("doc-7", stored.get(0).fields.getString("DocumentID"));
		assertEquals("Vertrag_2024.pdf", stored.get(0).fields.getString("DocumentName"));
		assertEquals("desk1", stored.get(0).fields.getString("StorageUser"));
		assertEquals("anna", stored.get(0).fields.getJSONObject("contract").getString("username"));
		assertEquals("secret", stored.get(0).fields.getJSONObject("contract").getString("password"));
		// Worked size: the PDF is 9 + 20×8 = 169 bytes. That gives 57 Base64 groups, or 228
		// characters, three full 76-character lines, so a wrapped encoding must still decode to
		// the same bytes.
		assertArrayEquals(pdf, stored.get(0).pdf());
	}

	@Test
	public void storeDocumentStoresTheDocumentWithItsFields() throws Exception {
		new StoreDocument(context, "5f1c-uuid", "Vertrag_2024.pdf", pdf);

		List<SignoStorageServer.Document> stored = server.documents();
		assertEquals(1, stored.size());
		// StoreDocument posts to "StorageDocument" and sends its values as a "fields" array of
		// entryname/entryvalue pairs.
		assertEquals("StorageDocument", stored.get(0).service);
		assertEquals("anna", stored.get(0).fields.getJSONObject("contract").getString("username"));
		JSONArray fields = stored.get(0).fields.getJSONArray("fields");
		String[] got = new String[fields.length()];
		for (int i = 0; i < got.length; i++)
			got[i] = fields.getJSONObject(i).getInt("entryname") + "=" + fields.getJSONObject(i).get("entryvalue");
		// The expected order is 2 for the working user, then 3 for the constructor's second
		// argument, then 37, 38 and 39, each with value 1.
		assertEquals(Arrays.asList("2=desk1", "3=5f1c-uuid", "37=1", "38=1", "39=1"), Arrays.asList(got));
		assertArrayEquals(pdf, stored.get(0).pdf());
	}

	@Test
	public void namesWithUmlautsArriveIntact() throws Exception {
		// Non-ASCII names must survive the encoding on both services.
		new ArchivDocument(context, "doc-8", "Übergabe.pdf", pdf);
		new StoreDocument(context, "Übergabe.pdf", "Übergabe.pdf", pdf);

		List<SignoStorageServer.Document> stored = server.documents();
		assertEquals("Übergabe.pdf", stored.get(0).fields.getString("DocumentName"));
		// Index 1 of the fields array is entry 3, which holds StoreDocument's second argument,
		// here the umlaut name.
		assertEquals("Übergabe.pdf", stored.get(1).fields.getJSONArray("fields").getJSONObject(1).getString("entryvalue"));
	}
}
