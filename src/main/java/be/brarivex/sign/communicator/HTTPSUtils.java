package be.brarivex.sign.communicator;

import be.brarivex.utils.Debug;
import be.brarivex.utils.SimpleKeyStoreProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.util.encoders.Base64;

public class HTTPSUtils {

    /**
     * Opens a stream to the URL, trusting only the given server certificate.
     */
	public static InputStream getSecureURL(URL address, Certificate serverCert) throws
	    Exception {

		Provider ksProvider = new SimpleKeyStoreProvider();
		KeyStore ks = KeyStore.getInstance("SimpleKeyStore", ksProvider);
		// Get a KeyStore and initialize it
		ks.load(null, null);
		ks.setCertificateEntry("serverCert", serverCert);

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		Debug.println("Trust Manager Factory = " + tmf.getProvider());

		// Tell the TrustManagerFactory to read the KeyStore
		tmf.init(ks);

		//hostname verifier of this connection only: its one trusted certificate stands for the host
		HostnameVerifier nothingVerifier = new HostnameVerifier() {
		    /**
		     * Verify that the host name is an acceptable match with the server's
		     * authentication scheme.
		     * @param hostname The host name
		     * @param session The SSLSession used on the connection to host
		     * @return true if the host name is acceptable
		     */
		    public boolean verify(String hostname, SSLSession session) {

		    	Debug.println( "hostname : " + hostname );
		    	Debug.println( "peer host: " + session.getPeerHost() );

		    	return true; // accept all hostnames :(
		    }
		};

		// Setup for trusting only the server we chose
		SSLContext sslContext = SSLContext.getInstance("TLS");
		Debug.println("SSL context provider = " + sslContext.getProvider());

		// The trust managers check the server's certificate against the KeyStore.
		// Null key managers: the default KeyManager is used.
		sslContext.init(null, tmf.getTrustManagers(), null);

		//Configure this HTTPS connection, not the process-wide default
		HttpsURLConnection connection = (HttpsURLConnection) address.openConnection();
		connection.setSSLSocketFactory(sslContext.getSocketFactory());
		connection.setHostnameVerifier(nothingVerifier);

		return connection.getInputStream();
	}

	/**
	 * Read an X.509 certificate from a Base64 encoded DER String.
	 *
	 * @param PEMEncodedCert
	 * @return Certificate
	 * @throws Exception
	 */
	public static Certificate readCertificate(String PEMEncodedCert) throws Exception {
		byte[] der = Base64.decode(PEMEncodedCert.getBytes());
		InputStream is = new ByteArrayInputStream(der);
		CertificateFactory cf = CertificateFactory.getInstance("X509");
		return cf.generateCertificate(is);
	}
}
