package be.brarivex.utils;

import java.security.Key;
import java.security.cert.Certificate;

/**
 * secondary class for storing key entries.
 */
class KeyEntry {

	private String alias = null;
	private Key key = null;
	private Certificate[] chain = null;

	/**
	 * Create a new key entry.
	 * 
	 * @param alias the alias.
	 * @param key the key.
	 * @param chain the certificate chain.
	 */
	public KeyEntry(final String alias, final Key key, final Certificate[] chain) {
		this.alias = alias;
		this.key = key;
		// The chain array is kept as passed in, without copying.
		this.chain = chain;
	}

	/**
	 * Obtain the alias.
	 * 
	 * @return the alias as a String.
	 */
	public String getAlias() {
		// Throws NullPointerException when the entry was built with a null alias.
		return new String(alias);
	}

	/**
	 * Obtain the key.
	 * 
	 * @return the key as a java.security.Key.
	 */
	public Key getKey() {
		return key;
	}

	/**
	 * Obtain the certificate chain.
	 * 
	 * @return the certificate chain as an array java.security.cert.Certificate.
	 */
	public Certificate[] getChain() {
		// Returns the stored array itself, so changes made by a caller show up in this entry.
		return chain;
	}
}
