package be.brarivex.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * SimpleKeyStore is a basic in memory key store.
 *
 * You have to setKeyEntries(Key key, char[] password, Certificate[] chain);
 * since there is no way to create a key from string types.
 *
 */
public class SimpleKeyStore extends KeyStoreSpi {

	/**
	 * Every lookup scans both lists in turn. The two setters delete any existing entry first, so
	 * each alias appears at most once across both lists.
	 */
	private List <CertificateEntry> certEntries = new ArrayList<CertificateEntry>();
	private List <KeyEntry> keyEntries = new ArrayList<KeyEntry>();

	/**
	 * Enumerates the aliases contained in the keystore.
	 *
	 * @return
	 * 		An Enumeration of the available aliases in the keystore.
	 */
	@Override
	public Enumeration<String> engineAliases() {

		// Certificate aliases are listed before key aliases. The Vector is built fresh, so later
		// changes to the store do not affect the returned Enumeration.
		Vector<String> aliases = new Vector<String>();

		Iterator<CertificateEntry> i = certEntries.iterator();
		while(i.hasNext()) {
			CertificateEntry ce = i.next();
			aliases.add(ce.getAlias());
		}

		Iterator<KeyEntry> it = keyEntries.iterator();
		while(it.hasNext()) {
			KeyEntry ke = it.next();
			aliases.add(ke.getAlias());
		}

		return aliases.elements();
	}


	/**
	 * Determines if an entry exists fom a given alias.
	 *
	 * @return
	 * 		Ture if there is an entry for alias, false if not.
	 */
	@Override
	public boolean engineContainsAlias(String alias) {
		Iterator<CertificateEntry> i = certEntries.iterator();
		while(i.hasNext()) {
			CertificateEntry ce = i.next();

			// A null alias argument never matches. A stored entry with a null alias throws
			// NullPointerException from getAlias.
			if(ce.getAlias().equals(alias))
				return true;
		}

		Iterator<KeyEntry> it = keyEntries.iterator();
		while(it.hasNext()) {
			KeyEntry ke = it.next();

			if(ke.getAlias().equals(alias))
				return true;
		}

		return false;
	}

	/**
	 * Deletes the certificate or key entry for an alias.
	 *
	 * @param alias
	 * 		the alias of the entry to be deleted.
	 * @throws KeyStoreException
	 * 		if there is no entry for the given alias.
	 */
	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		// Certificate entries are searched first, and only the first match is removed.
		Iterator<CertificateEntry> i = certEntries.iterator();
		while(i.hasNext()) {
			CertificateEntry ce = i.next();

			if(ce.getAlias().equals(alias)) {
				i.remove();
				return;
			}
		}

		Iterator<KeyEntry> it = keyEntries.iterator();
		while(it.hasNext()) {
			KeyEntry ke = it.next();

			if(ke.getAlias().equals(alias)) {
				it.remove();
				return;
			}
		}

		throw new KeyStoreException("Alias not found");
	}

	/**
	 * Obtain the certificate entry for a given alias.
	 *
	 * @param alias
	 * 		The alias of the certificate entry.
	 * @return
	 * 		If an entry for that alias is found, returns the associated java, security.certificate
	 * 		object, or the first certificate of a key entry's chain, else returns null.
	 */
	@Override
	public Certificate engineGetCertificate(String alias) {
		Iterator<CertificateEntry> i = certEntries.iterator();
		while(i.hasNext()) {
			CertificateEntry ce = i.next();
			if(ce.getAlias().equals(alias))
				return ce.getCertificate();
		}
		// a key entry gives the first certificate of its chain
		Certificate[] chain = engineGetCertificateChain(alias);
		if(chain != null && chain.length > 0)
			return chain[0];
		return null;
	}



	/**
	 * Obtain the certificate alias for a given certificate.
	 *
	 * @param cert
	 * 		The desired certificate.
	 * @return
	 * 		If the certificate is in the storing array, the alias of is
	 * 		returned as an string. Otherwise null is returned.
	 */
	@Override
	public String engineGetCertificateAlias(Certificate cert) {

		Iterator<CertificateEntry> i = certEntries.iterator();
		while(i.hasNext()) {
			CertificateEntry ce = i.next();

			// Only certificate entries are searched, so certificates that appear only inside key
			// chains return null. A stored null certificate throws NullPointerException.
			if(ce.getCertificate().equals(cert))
				return ce.getAlias();
		}

		return null;
	}

	/**
	 * Obtain the certificate chain for a key entry.
	 *
	 * @param alias
	 * 		The alias of the key entry.
	 * @return
	 * 		If a key entry with alias exists the certificate
	 * 		chain is returned, else null.
	 */
	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		Iterator<KeyEntry> i = keyEntries.iterator();
		while(i.hasNext()) {
			KeyEntry ke = i.next();
			if(ke.getAlias().equals(alias))
				return ke.getChain();
		}
		return null;
	}

	/**
	 * Obtain the creation date of a key entry.
	 *
	 * NOT implemented --always return null.
	 *
	 */
	@Override
	public Date engineGetCreationDate(String alias) {

		return null;
	}

	/**
	 * Obtain the key for a key entry.
	 *
	 * @param alias
	 * 		The alias of the key entry.
	 * @param password
	 * 		The password of the key entry (currently unused).
	 * @return
	 * 		If the entry exists the key is returned, else null.
	 */
	@Override
	public Key engineGetKey(String alias, char[] password) {
		Iterator<KeyEntry> i = keyEntries.iterator();
		while(i.hasNext()) {
			KeyEntry ke = i.next();
			if(ke.getAlias().equals(alias))
				return ke.getKey();
		}
		return null;
	}

	/**
	 * Determines if an alias is a certificate entry.
	 *
	 * @param alias
	 * 		The alias of the object looked for.
	 * @return
	 * 		true if alias is a certificate entry, false otherwise.
	 */
	@Override
	public boolean engineIsCertificateEntry(String alias) {
		// A certificate entry stored with a null certificate reports false, as does a key entry.
		return engineGetCertificate(alias) != null && engineGetCertificateChain(alias) == null;
	}

	/**
	 * Determines if an alias is a correspond to a key entry.
	 *
	 * @param alias
	 * 		The alias of the object looked for.
	 * @return
	 * 		true if alias corresponds to a key entry, false otherwise.
	 */
	@Override
	public boolean engineIsKeyEntry(String alias) {
		// A key entry stored with a null key reports false.
		return engineGetKey(alias, null) != null;
	}

	/**
	 * Loads SimpleKeyStore. Does nothing, since the store only lives in memory.
	 *
	 * Note that the supplied stream and password are ignored.
	 */
	@Override
	public void engineLoad(InputStream stream, char[] password) {
		// do nothing
	}

	/**
	 * Set a certificate entry.
	 *
	 * @param alias
	 * 		The alias of the entry.
	 * @param cert
	 * 		The certificate for the entry.
	 */
	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) {
		// Replacing by alias removes a key entry with that name too, so a certificate can replace
		// a key. The delete cannot fail here because the alias was just found.
		if(engineContainsAlias(alias)){
			// already exists, so overwrite (like the Unix cp command) by first deleting and
			// afterwards adding the entry
			try {
				engineDeleteEntry(alias);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}

		CertificateEntry ce = new CertificateEntry(alias, cert);
		// New entries go to the end, so an overwritten alias moves in the order returned by
		// engineAliases.
		certEntries.add(ce);
	}

	/**
	 * Always throws, so only Key objects can be stored, never encoded key bytes.
	 */
	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("function engineSetKeyEntry not used in SimpleKeyStore");
	}

	/**
	 * Set a key entry using distinct arguments.
	 *
	 * @param alias
	 * 		The desired alias of the entry.
	 * @param key
	 * 		The key of the entry.
	 * @param password
	 * 		The password to be used (currently unused).
	 * @param chain
	 * 		A certificate chain to be used.
	 */
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {

		// The password only triggers this warning and is never stored.
		if(password != null)
			System.err.println("password currently not used in SimpleKeyStore");

		// The same overwrite rule applies as for certificates: a key can replace a certificate
		// entry with the same alias.
		if(engineContainsAlias(alias)){
			// already exists, so overwrite (like the Unix cp command) by first deleting and
			// afterwards adding the entry
			try {
				engineDeleteEntry(alias);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}

		// The chain array is stored as given, and engineGetCertificateChain returns that same
		// array.
		KeyEntry ke = new KeyEntry(alias, key, chain);
		keyEntries.add(ke);
	}

	/**
	 * Obtain the number of entries in the key store.
	 *
	 * @return
	 * 		The number of key and certificate entries in the store.
	 */
	@Override
	public int engineSize() {
		return certEntries.size() + keyEntries.size();
	}

	/**
	 * Store the key store to a stream.
	 *
	 * NOT implemented -- only prints a message to standard error.
	 */
	@Override
	public void engineStore(OutputStream stream, char[] password) {

		// Nothing is written to the stream.
		System.err.println("engineStore not implemented in SimpleKeyStore");
	}


}
