package de.melrobex.signosign.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in (not a test): base of the loopback servers in this folder, which stand for servers
 * that can't be had here. A MockWebServer on 127.0.0.1 with a free port; the subclass keeps in
 * memory what it is sent and answers each request from that.
 */
public abstract class StubServer extends Dispatcher implements Closeable {
	protected final MockWebServer server = new MockWebServer();
	protected String scheme = "http";
	private final String property;
	private final String servicePath;

	protected StubServer() {
		this(null, "");
	}

	/**
	 * @param property the system property that start() sets to the service's URL, the server's
	 *            base URL plus servicePath, and close() clears; the app reads it instead of the
	 *            address it names
	 */
	protected StubServer(String property, String servicePath) {
		this.property = property;
		this.servicePath = servicePath;
	}

	/** Starts the server and returns its base URL, e.g. http://127.0.0.1:40123 */
	public String start() throws IOException {
		server.setDispatcher(this);
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		if (property != null)
			System.setProperty(property, url() + servicePath);
		return url();
	}

	public String url() {
		return scheme + "://127.0.0.1:" + server.getPort();
	}

	public void close() throws IOException {
		if (property != null)
			System.clearProperty(property);
		server.shutdown();
	}

	/** Whether the request carries a non-empty Bearer token. */
	protected static boolean hasBearer(RecordedRequest request) {
		String auth = request.getHeader("Authorization");
		return auth != null && auth.startsWith("Bearer ") && auth.length() > 7;
	}

	protected static MockResponse json(int code, Object body) {
		return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
				.setBody(String.valueOf(body));
	}
}
