package de.melrobex.signosign.stubs;


import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in (not a test) for the licence server LicenseService.svc that CheckLicense and
 * FreeLicense post to. It refuses every licence: /isLicensed and /LicenseNow answer ["0",""] (no
 * licence for this device and key), /doDeleteLicense answers that no licence is registered.
 * start() points the app at it through the system property signosign.licenseService; without the
 * property the app keeps its fixed address.
 */
public class LicenseServer extends StubServer {
	public static final String PROPERTY = "signosign.licenseService";
	public static final String NOT_REGISTERED = "No licence is registered for this device.";

	public LicenseServer() {
		super(PROPERTY, "/LicenseService.svc");
	}

	@Override
	public MockResponse dispatch(RecordedRequest request) {
		String path = request.getPath();
		if (!"POST".equals(request.getMethod())) {
			return json(405, "");
		}
		if (path.endsWith("/isLicensed") || path.endsWith("/LicenseNow")) {
			return json(200, "[\"0\",\"\"]");
		}
		if (path.endsWith("/doDeleteLicense")) {
			return json(200, "[\"" + NOT_REGISTERED + "\"]");
		}
		return json(404, "");
	}
}
