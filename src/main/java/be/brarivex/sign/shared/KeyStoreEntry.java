/*
 * Pairs a loaded KeyStore with one alias and reads that entry's certificate chain, the store's
 * provider and, from the X.509 certificate under the alias, its subject, issuer and expiry. Every
 * getter asks the key store again on each call, so nothing is cached here.
 */
package be.brarivex.sign.shared;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * An entry of a loaded key store, known by its alias.
 */
public class KeyStoreEntry {

	private KeyStore keyStore;
	private String alias;

	public KeyStoreEntry(KeyStore keyStore, String alias) {
		this.keyStore = keyStore;
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	public KeyStore getLoadedKeyStore() {
		return keyStore;
	}

	public Certificate[] getCertificateChain() throws KeyStoreException {
		return keyStore.getCertificateChain(alias);
	}

	public Provider getProvider() {
		return keyStore.getProvider();
	}

	private X509Certificate getCertificate() throws KeyStoreException {
		// The cast expects an X.509 certificate under the alias; any other certificate type throws
		// ClassCastException, and an alias with no certificate gives null, which the three getters
		// below then dereference.
		return (X509Certificate) keyStore.getCertificate(alias);
	}

	public String getSubject() throws KeyStoreException {
		return getCertificate().getSubjectDN().toString();
	}

	public String getIssuer() throws KeyStoreException {
		return getCertificate().getIssuerDN().toString();
	}

	public Date getExpirationDate() throws KeyStoreException {
		return getCertificate().getNotAfter();
	}
}
