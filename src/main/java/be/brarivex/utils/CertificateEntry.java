package be.brarivex.utils;

import java.security.cert.Certificate;

/**
 * secondary class for storing certificate entries.
 */
class CertificateEntry {

	private String alias = null;
	private Certificate cert = null;

	/**
	 * Create a new certificate entry.
	 * 
	 * @param alias the alias.
	 * @param cert the certificate.
	 */
	public CertificateEntry(final String alias, final Certificate cert) {
		this.alias = alias;
		this.cert = cert;
	}

	/**
	 * Obtain the alias.
	 * 
	 * @return the alias as a String.
	 */
	public String getAlias() {
		// Throws NullPointerException when the entry was built with a null alias; otherwise
		// returns a new String with the same text.
		return new String(alias);
	}

	/**
	 * Obtain the certificate.
	 * 
	 * @return the certificate as a java.security.cert.Certificate.
	 */
	public Certificate getCertificate() {
		// Returns the stored certificate itself, not a copy.
		return cert;
	}
}
