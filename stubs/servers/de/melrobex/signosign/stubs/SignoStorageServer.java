package de.melrobex.signosign.stubs;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in (not a test) for the signoStorage server that ArchivDocument and StoreDocument post to
 * (pref signoStorageURL). It keeps every document posted to /signoArchiv/setDocument
 * ({"ArchivDocument":{…}}) and /signoStorage/setDocument ({"StorageDocument":{…,"fields":[…]}})
 * with all its fields, and answers with the number the document was stored under.
 */
public class SignoStorageServer extends StubServer {
	/** A stored document: the service it was posted to and the object as it was sent. */
	public static class Document {
		public final String service;
		public final JSONObject fields;

		Document(String service, JSONObject fields) {
			this.service = service;
			this.fields = fields;
		}

		public byte[] pdf() {
			return Base64.getMimeDecoder().decode(fields.optString("pdfBinary"));
		}
	}

	private final List<Document> documents = new ArrayList<Document>();

	public synchronized List<Document> documents() {
		return new ArrayList<Document>(documents);
	}

	@Override
	public synchronized MockResponse dispatch(RecordedRequest request) {
		String path = request.getRequestUrl().encodedPath();
		String key = path.equals("/signoArchiv/setDocument") ? "ArchivDocument"
				: path.equals("/signoStorage/setDocument") ? "StorageDocument" : null;
		if (key == null || !"POST".equals(request.getMethod()))
			return json(404, "{\"error\":" + JSONObject.quote("no such service: " + path) + "}");
		try {
			documents.add(new Document(key, new JSONObject(request.getBody().readUtf8()).getJSONObject(key)));
		} catch (JSONException e) {
			return json(400, "{\"error\":" + JSONObject.quote(e.getMessage()) + "}");
		}
		return json(200, "{\"stored\":" + documents.size() + "}");
	}
}
