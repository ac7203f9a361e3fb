/*
 * Uploads add missing parent folders without checking the path, so a file can be stored under
 * another file's path, where Dropbox fails with a file_ancestor conflict.
 */
package de.melrobex.signosign.stubs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okio.Buffer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in (not a test) for the Dropbox API v2 (api and content hosts in one), for the calls that
 * dropbox-core-sdk 3.1.5 makes for DropboxClient, DownloadTask and the archive upload:
 * files/upload, download, list_folder, create_folder, delete and get_metadata. It keeps folders
 * and files in memory by their lower-case path, as Dropbox does. start() points DropboxClient at
 * it through the system property signosign.dropboxURL; without it the SDK keeps Dropbox's hosts.
 * Every request needs a Bearer token.
 */
public class DropboxServer extends StubServer {
	public static final String PROPERTY = "signosign.dropboxURL";

	private static class Entry {
		String path;
		byte[] content;
		int id;
		long modified;
	}

	private final Map<String, Entry> entries = new TreeMap<String, Entry>();
	private int lastId;

	public DropboxServer() {
		super(PROPERTY, "");
	}

	/** Stores a file as an upload does, creating its parent folders; returns its metadata. */
	public synchronized JSONObject put(String path, byte[] content) throws JSONException {
		Entry file = new Entry();
		file.path = path;
		file.content = content;
		file.id = ++lastId;
		file.modified = System.currentTimeMillis();
		entries.put(path.toLowerCase(Locale.ROOT), file);
		createFolder(parent(path));
		return metadata(file);
	}

	/** The file's content, or null when there is no file at that path. */
	public synchronized byte[] get(String path) {
		Entry entry = entries.get(path.toLowerCase(Locale.ROOT));
		return entry == null ? null : entry.content;
	}

	private Entry createFolder(String path) {
		String key = path.toLowerCase(Locale.ROOT);
		if (key.isEmpty() || entries.containsKey(key))
			return null;
		Entry folder = new Entry();
		folder.path = path;
		folder.id = ++lastId;
		entries.put(key, folder);
		createFolder(parent(path));
		return folder;
	}

	private static String parent(String path) {
		return path.substring(0, Math.max(path.lastIndexOf('/'), 0));
	}

	private static JSONObject metadata(Entry entry) throws JSONException {
		JSONObject m = new JSONObject();
		m.put(".tag", entry.content == null ? "folder" : "file");
		m.put("name", entry.path.substring(entry.path.lastIndexOf('/') + 1));
		m.put("id", "id:" + entry.id);
		m.put("path_lower", entry.path.toLowerCase(Locale.ROOT));
		m.put("path_display", entry.path);
		if (entry.content != null) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			m.put("client_modified", format.format(new Date(entry.modified)));
			m.put("server_modified", format.format(new Date(entry.modified)));
			m.put("rev", String.format("%09x", entry.id));
			m.put("size", entry.content.length);
		}
		return m;
	}

	/** Dropbox's error for a route: 409 with {"error":{".tag":tag, tag:reason}}. */
	private static MockResponse error(String tag, String reason) {
		return json(409, "{\"error_summary\":\"" + tag + "/\",\"error\":{\".tag\":\"" + tag + "\",\"" + tag + "\":" + reason + "}}");
	}

	/** Non-ASCII characters escaped, as JSON in a header must be. */
	private static String headerSafe(String json) {
		StringBuilder out = new StringBuilder();
		for (char c : json.toCharArray())
			out.append(c < 127 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		return out.toString();
	}

	@Override
	public synchronized MockResponse dispatch(RecordedRequest request) {
		if (!hasBearer(request))
			return json(401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
		String route = request.getRequestUrl().encodedPath();
		try {
			String argHeader = request.getHeader("Dropbox-API-Arg");
			JSONObject arg = new JSONObject(argHeader != null ? argHeader : request.getBody().readUtf8());
			String path = arg.getString("path");
			Entry entry = entries.get(path.toLowerCase(Locale.ROOT));
			String notFound = "{\".tag\":\"not_found\"}";
			if (route.equals("/2/files/upload")) {
				// An existing file is always replaced and client_modified in the argument is
				// ignored; Dropbox's default add mode fails with a conflict instead.
				return json(200, put(path, request.getBody().readByteArray()));
			} else if (route.equals("/2/files/download")) {
				if (entry == null || entry.content == null)
					return error("path", notFound);
				return new MockResponse().setHeader("Content-Type", "application/octet-stream")
						.setHeader("Dropbox-API-Result", headerSafe(metadata(entry).toString()))
						.setBody(new Buffer().write(entry.content));
			} else if (route.equals("/2/files/list_folder")) {
				// A path naming a file gives not_found here, where Dropbox answers not_folder.
				if (!path.isEmpty() && (entry == null || entry.content != null))
					return error("path", notFound);
				JSONArray list = new JSONArray();
				for (Entry child : entries.values())
					if (parent(child.path).equalsIgnoreCase(path))
						list.put(metadata(child));
				// Everything comes in one page; the cursor is only a label, since
				// list_folder/continue is not served.
				return json(200, new JSONObject().put("entries", list).put("cursor", "c" + lastId).put("has_more", false));
			} else if (route.equals("/2/files/create_folder")) {
				Entry folder = createFolder(path);
				// The conflict is always reported as folder, even when a file holds the path,
				// where Dropbox reports file.
				if (folder == null)
					return error("path", "{\".tag\":\"conflict\",\"conflict\":\"folder\"}");
				return json(200, metadata(folder));
			} else if (route.equals("/2/files/delete")) {
				if (entry == null)
					return error("path_lookup", notFound);
				String key = entry.path.toLowerCase(Locale.ROOT);
				for (Iterator<String> keys = entries.keySet().iterator(); keys.hasNext();) {
					String k = keys.next();
					if (k.equals(key) || k.startsWith(key + "/"))
						keys.remove();
				}
				return json(200, metadata(entry));
			} else if (route.equals("/2/files/get_metadata")) {
				return entry == null ? error("path", notFound) : json(200, metadata(entry));
			}
			return json(404, "{\"error_summary\":\"unknown route\"}");
		} catch (JSONException e) {
			return json(400, "Error in call: " + e.getMessage());
		}
	}
}
