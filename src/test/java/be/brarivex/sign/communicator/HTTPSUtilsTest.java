/*
 * Checks the HTTPS helpers: decoding a Base64 DER certificate, the SimpleKeyStore provider, and
 * getSecureURL, which opens an HTTPS URL trusting only one given certificate. The last test starts
 * a local HttpsServer that presents the key "me". It checks that the server's certificate is
 * accepted when given, that the JVM default connection still refuses the server, and that a
 * different certificate is refused.
 */
package be.brarivex.sign.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import be.brarivex.sign.shared.KeyStoreUtils;
import be.brarivex.sign.shared.KeyStoreUtilsTest;
import be.brarivex.utils.SimpleKeyStoreProvider;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;

public class HTTPSUtilsTest {

	@Test
	public void readsABase64DerCertificate() throws Exception {
		KeyStore ks = KeyStoreUtils.getPKCS12Store(new File(KeyStoreUtilsTest.KEYS, "user.p12"), "secret".toCharArray());
		Certificate cert = ks.getCertificate("me");
		// A round trip: the certificate's DER bytes, Base64 encoded, must decode to an equal
		// certificate.
		assertEquals(cert, HTTPSUtils.readCertificate(Base64.getEncoder().encodeToString(cert.getEncoded())));
	}

	@Test
	public void theSimpleKeyStoreGivesTheCertificateOfAKeyEntry() throws Exception {
		char[] password = "secret".toCharArray();
		KeyStore ks = KeyStoreUtils.getPKCS12Store(new File(KeyStoreUtilsTest.KEYS, "user.p12"), password);
		KeyStore simple = KeyStore.getInstance("SimpleKeyStore", new SimpleKeyStoreProvider());
		// A KeyStore must be loaded before any entry is set; load(null, null) gives an empty one.
		simple.load(null, null);
		// Stored with a null password; for a key entry, getCertificate answers the first
		// certificate of the chain.
		simple.setKeyEntry("me", ks.getKey("me", password), null, ks.getCertificateChain("me"));
		assertEquals(ks.getCertificate("me"), simple.getCertificate("me"));
		// getCertificate answers, yet the entry stays a key entry and not a certificate entry.
		assertFalse(simple.isCertificateEntry("me"));
	}

	@Test
	public void opensAnHttpsUrlTrustingOnlyTheGivenCertificate() throws Exception {
		// a server with the key "me"
		char[] password = "secret".toCharArray();
		KeyStore ks = KeyStoreUtils.getPKCS12Store(new File(KeyStoreUtilsTest.KEYS, "user.p12"), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are given; null trust managers and random source take the JSSE
		// defaults.
		context.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, which is read back from getAddress when the URL
		// is built.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", exchange -> {
			// The declared length 5 matches the five bytes of hello.
			exchange.sendResponseHeaders(200, 5);
			OutputStream os = exchange.getResponseBody();
			os.write("hello".getBytes());
			os.close();
		});
		server.start();
		try {
			URL url = new URL("https://127.0.0.1:" + server.getAddress().getPort() + "/");
			// The server's own certificate is the one given, so the handshake must succeed and the
			// body must read back.
			InputStream in = HTTPSUtils.getSecureURL(url, ks.getCertificate("me"));
			assertEquals("hello", new String(in.readAllBytes()));
			in.close();
			// the process-wide default is left as it was
			try {
				// A plain openStream uses the default SSL setup, so it must fail the handshake;
				// this shows getSecureURL changed nothing process-wide.
				url.openStream().close();
				fail("the default HTTPS connection trusted the given certificate");
			} catch (SSLHandshakeException e) {
				// refused
			}

			KeyStore other = KeyStoreUtils.getPKCS12Store(new File(KeyStoreUtilsTest.KEYS, "untrusted/root.p12"),
					"changeit".toCharArray());
			try {
				// Given another store's certificate, the same server must be refused.
				HTTPSUtils.getSecureURL(url, other.getCertificate("other")).close();
				fail("a server of another certificate was trusted");
			} catch (SSLHandshakeException e) {
				// refused
			}
		} finally {
			// Stops at once in finally, so the port is freed even when an assertion fails.
			server.stop(0);
		}
	}
}
