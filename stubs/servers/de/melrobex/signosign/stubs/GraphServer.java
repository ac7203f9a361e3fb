package de.melrobex.signosign.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okio.Buffer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in (not a test) for Microsoft Graph's OneDrive endpoints, for the calls that
 * microsoft-graph 2.1.0 makes for Main and OneDriveActivity: me/drive and me/drives/{id}, their
 * root, items by id ("root" too) or by path (root:/a/b.pdf: and {id}:/a/b.pdf:), children,
 * content download and upload, and microsoft.graph.sharedWithMe. It keeps drives, folders and
 * files in memory; the signed-in user's drive is MY_DRIVE, items of other drives are reached
 * through what share() shared with the user, and writing there needs a writable share (else 403
 * accessDenied). start() sets the system property signosign.graphURL to its service root
 * (url() + "/v1.0") for the client's setServiceRoot; without it the client keeps Graph's address.
 * Every request needs a Bearer token.
 */
public class GraphServer extends StubServer {
	public static final String PROPERTY = "signosign.graphURL";
	public static final String MY_DRIVE = "b!me";
	private static final Pattern ITEM = Pattern.compile("(root|items/([^/]+?))(?::/(.+):)?(/children|/content)?");

	private static class Item {
		String id, drive, parent, name;
		byte[] content;
		Boolean shared; // null: not shared with the user, else whether the user may write
	}

	private final Map<String, Item> items = new LinkedHashMap<String, Item>();
	private int lastId;

	public GraphServer() {
		super(PROPERTY, "/v1.0");
	}

	/** Stores a file under path ("a/b.pdf") of a drive, creating its folders; returns its id. */
	public synchronized String put(String drive, String path, byte[] content) {
		Item file = walk(root(drive), path, true);
		file.content = content;
		return file.id;
	}

	/** The content of the file at path of a drive, or null. */
	public synchronized byte[] content(String drive, String path) {
		Item item = walk(root(drive), path, false);
		return item == null ? null : item.content;
	}

	/** Shares the item at path of another drive with the signed-in user. */
	public synchronized void share(String drive, String path, boolean writable) {
		walk(root(drive), path, false).shared = writable;
	}

	private Item add(String drive, String parent, String name) {
		Item item = new Item();
		item.id = drive + "!" + (++lastId);
		item.drive = drive;
		item.parent = parent;
		item.name = name;
		items.put(item.id, item);
		return item;
	}

	private Item root(String drive) {
		for (Item item : items.values())
			if (item.drive.equals(drive) && item.parent == null)
				return item;
		return add(drive, null, "root");
	}

	private List<Item> children(Item folder) {
		List<Item> children = new ArrayList<Item>();
		for (Item item : items.values())
			if (folder.id.equals(item.parent))
				children.add(item);
		return children;
	}

	/** The item at a relative path; with create, missing folders and the last part are made. */
	private Item walk(Item item, String path, boolean create) {
		for (String name : path.split("/")) {
			Item next = null;
			for (Item child : children(item))
				if (child.name.equalsIgnoreCase(name))
					next = child;
			if (next == null && !create)
				return null;
			item = next != null ? next : add(item.drive, item.id, name);
		}
		return item;
	}

	private boolean writable(Item item) {
		if (item.drive.equals(MY_DRIVE))
			return true;
		for (; item != null; item = items.get(item.parent))
			if (item.shared != null)
				return item.shared;
		return false;
	}

	private JSONObject json(Item item) throws JSONException {
		JSONObject json = new JSONObject().put("id", item.id).put("name", item.name)
				.put("parentReference", new JSONObject().put("driveId", item.drive).put("id", item.parent));
		// Every file is reported with mimeType application/octet-stream in this stub, whereas
		// Graph reports the file's actual MIME type and returns more item properties, such as eTag
		// and timestamps.
		if (item.content == null)
			json.put("folder", new JSONObject().put("childCount", children(item).size()));
		else
			json.put("size", item.content.length).put("file", new JSONObject().put("mimeType", "application/octet-stream"));
		return json;
	}

	private static MockResponse error(int code, String error, String message) {
		return json(code, "{\"error\":{\"code\":\"" + error + "\",\"message\":" + JSONObject.quote(message) + "}}");
	}

	@Override
	public synchronized MockResponse dispatch(RecordedRequest request) {
		// This stub accepts any non-empty Bearer token, unlike Microsoft Graph, which validates
		// the access token and answers 401 for one that is invalid or expired.
		if (!hasBearer(request))
			return error(401, "InvalidAuthenticationToken", "Access token is empty.");
		List<String> segments = request.getRequestUrl().pathSegments();
		String method = request.getMethod();
		try {
			// v1.0/me/drive/… or v1.0/me/drives/{driveId}/…
			boolean drives = segments.size() > 3 && segments.get(2).equals("drives");
			if (segments.size() < 4 || !segments.get(1).equals("me") || !(drives || segments.get(2).equals("drive")))
				return error(400, "invalidRequest", "Unsupported request: " + method + " " + request.getPath());
			String drive = drives ? segments.get(3) : MY_DRIVE;
			String rest = String.join("/", segments.subList(drives ? 4 : 3, segments.size()));
			if (rest.equals("microsoft.graph.sharedWithMe") && !drives && method.equals("GET")) {
				JSONArray shared = new JSONArray();
				for (Item item : items.values())
					if (item.shared != null) {
						JSONObject remote = json(item);
						shared.put(new JSONObject().put("id", item.id).put("name", item.name).put("remoteItem", remote));
					}
				return json(200, new JSONObject().put("value", shared));
			}
			Matcher m = ITEM.matcher(rest);
			if (!m.matches())
				return error(400, "invalidRequest", "Unsupported request: " + method + " " + request.getPath());
			String id = m.group(2);
			Item item = id == null || id.equals("root") ? root(drive) : items.get(id);
			if (item != null && !item.drive.equals(drive))
				item = null;
			String path = m.group(3), op = m.group(4);
			if (method.equals("PUT") && "/content".equals(op)) {
				if (item == null || (path == null && item.content == null))
					return error(404, "itemNotFound", "The resource could not be found.");
				Item target = path == null ? item : walk(item, path, false);
				if (!writable(target != null ? target : item))
					return error(403, "accessDenied", "Access denied");
				if (target == null)
					target = walk(item, path, true);
				target.content = request.getBody().readByteArray();
				return json(200, json(target));
			}
			if (item != null && path != null)
				item = walk(item, path, false);
			if (item == null || !method.equals("GET") || (op != null && (item.content == null) != op.equals("/children")))
				return error(404, "itemNotFound", "The resource could not be found.");
			if (op == null)
				return json(200, json(item));
			// Here the bytes come straight back with the default 200, while Graph answers a GET of
			// /content with a 302 redirect to a pre-authenticated download URL.
			if (op.equals("/content"))
				return new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(item.content));
			JSONArray value = new JSONArray();
			for (Item child : children(item))
				value.put(json(child));
			return json(200, new JSONObject().put("value", value));
		} catch (JSONException e) {
			return error(500, "generalException", e.getMessage());
		}
	}
}
