/*
 * STAND-IN for the Windows CryptoAPI certificate stores provider, which these machines lack.
 * Each Windows store ("my", "root", "ca") is a PKCS#12 file NAME.p12 in the folder named by the
 * system property cryptoapi.dir (default: ~/.cryptoapi), opened with the store password of the
 * system property cryptoapi.password (default: changeit). A missing file is an empty store.
 */
package be.brarivex.cryptoapi.provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public class CryptoAPIProvider extends Provider {

	public CryptoAPIProvider() {
		super("CryptoAPI", "1.0", "Windows certificate stores (stand-in over PKCS#12 files)");
		put("KeyStore.CryptoAPI", Store.class.getName());
	}

	/**
	 * The store named by the stream given to load, handing every call on to its PKCS#12 file.
	 */
	public static class Store extends KeyStoreSpi {

		private KeyStore pkcs12;

		public void engineLoad(InputStream stream, char[] password)
				throws IOException, NoSuchAlgorithmException, CertificateException {
			String name = "my";
			if (stream != null)
				name = new String(stream.readAllBytes(), StandardCharsets.UTF_8).trim().toLowerCase();
			File dir = new File(System.getProperty("cryptoapi.dir",
					System.getProperty("user.home") + File.separator + ".cryptoapi"));
			File file = new File(dir, name + ".p12");
			try {
				pkcs12 = KeyStore.getInstance("PKCS12");
			} catch (KeyStoreException e) {
				throw new IOException(e);
			}
			if (!file.exists()) {
				pkcs12.load(null, null);
				return;
			}
			char[] storePassword = System.getProperty("cryptoapi.password", "changeit").toCharArray();
			InputStream in = new FileInputStream(file);
			try {
				pkcs12.load(in, storePassword);
			} finally {
				in.close();
			}
		}

		public Key engineGetKey(String alias, char[] password)
				throws NoSuchAlgorithmException, UnrecoverableKeyException {
			try {
				return pkcs12.getKey(alias, password);
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		public Certificate[] engineGetCertificateChain(String alias) {
			return call(() -> pkcs12.getCertificateChain(alias));
		}

		public Certificate engineGetCertificate(String alias) {
			return call(() -> pkcs12.getCertificate(alias));
		}

		public Date engineGetCreationDate(String alias) {
			return call(() -> pkcs12.getCreationDate(alias));
		}

		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
				throws KeyStoreException {
			pkcs12.setKeyEntry(alias, key, password, chain);
		}

		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			pkcs12.setKeyEntry(alias, key, chain);
		}

		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			pkcs12.setCertificateEntry(alias, cert);
		}

		public void engineDeleteEntry(String alias) throws KeyStoreException {
			pkcs12.deleteEntry(alias);
		}

		public Enumeration<String> engineAliases() {
			return call(() -> pkcs12.aliases());
		}

		public boolean engineContainsAlias(String alias) {
			return call(() -> pkcs12.containsAlias(alias));
		}

		public int engineSize() {
			return call(() -> pkcs12.size());
		}

		public boolean engineIsKeyEntry(String alias) {
			return call(() -> pkcs12.isKeyEntry(alias));
		}

		public boolean engineIsCertificateEntry(String alias) {
			return call(() -> pkcs12.isCertificateEntry(alias));
		}

		public String engineGetCertificateAlias(Certificate cert) {
			return call(() -> pkcs12.getCertificateAlias(cert));
		}

		public void engineStore(OutputStream stream, char[] password)
				throws IOException, NoSuchAlgorithmException, CertificateException {
			try {
				pkcs12.store(stream, password);
			} catch (KeyStoreException e) {
				throw new IOException(e);
			}
		}

		private interface StoreCall<T> {
			T call() throws GeneralSecurityException;
		}

		/**
		 * The PKCS#12 store is always loaded here, so its KeyStoreException can't happen.
		 */
		private static <T> T call(StoreCall<T> call) {
			try {
				return call.call();
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
