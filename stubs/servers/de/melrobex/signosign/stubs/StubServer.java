package de.melrobex.signosign.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Stand-in (not a test): base of the loopback servers in this folder, which stand for servers
 * that can't be had here. A MockWebServer on 127.0.0.1 with a free port; the subclass keeps in
 * memory what it is sent and answers each request from that.
 */
public abstract class StubServer extends Dispatcher implements Closeable {
	protected final MockWebServer server = new MockWebServer();
	protected String scheme = "http";

	/** Starts the server and returns its base URL, e.g. http://127.0.0.1:40123 */
	public String start() throws IOException {
		server.setDispatcher(this);
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		return url();
	}

	public String url() {
		return scheme + "://127.0.0.1:" + server.getPort();
	}

	public void close() throws IOException {
		server.shutdown();
	}

	protected static MockResponse json(int code, Object body) {
		return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
				.setBody(String.valueOf(body));
	}
}
