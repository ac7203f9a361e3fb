package de.melrobex.signosign.stubs;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import okio.Buffer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in (not a test) for the generic upload server of archive type 3 (pref url_server, which
 * takes https, ftp and file URLs). An https server on 127.0.0.1 with a certificate made at start
 * for 127.0.0.1: a file PUT or POSTed to a path is kept under that path, a GET of the path returns
 * it. A client trusts it through trustedSocketFactory().
 */
public class UploadServer extends StubServer {
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final SSLContext clientContext;

	public UploadServer() throws Exception {
		scheme = "https";
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		KeyPair keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=127.0.0.1");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
				new Date(now - 60000L), new Date(now + 86400000L), name, keys.getPublic());
		builder.addExtension(Extension.subjectAlternativeName, false,
				new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
		Certificate certificate = new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));

		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("server", keys.getPrivate(), new char[0], new Certificate[] { certificate });
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, new char[0]);
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(keyManagers.getKeyManagers(), null, null);
		server.useHttps(serverContext.getSocketFactory(), false);

		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("server", certificate);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(trusted);
		clientContext = SSLContext.getInstance("TLS");
		clientContext.init(null, trustManagers.getTrustManagers(), null);
	}

	/** For HttpsURLConnection.setDefaultSSLSocketFactory: trusts this server's certificate only. */
	public SSLSocketFactory trustedSocketFactory() {
		return clientContext.getSocketFactory();
	}

	/** The file kept under the (decoded) path, or null. */
	public synchronized byte[] file(String path) {
		return files.get(path);
	}

	@Override
	public synchronized MockResponse dispatch(RecordedRequest request) {
		String path = "/" + String.join("/", request.getRequestUrl().pathSegments());
		if ("PUT".equals(request.getMethod()) || "POST".equals(request.getMethod())) {
			files.put(path, request.getBody().readByteArray());
			return new MockResponse().setResponseCode(201);
		}
		byte[] file = files.get(path);
		if (!"GET".equals(request.getMethod()) || file == null)
			return new MockResponse().setResponseCode(404);
		return new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(file));
	}
}
