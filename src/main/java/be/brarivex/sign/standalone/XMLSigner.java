/*
 * Drives a three-step signing wizard. main reads an optional debug flag, and the constructor sets
 * the first step and builds XMLSignerGUI on the Swing event thread. The GUI then moves between
 * steps through getNextState, getPreviousState and setState. Static helpers open the Windows
 * CryptoAPI store or a JKS file and list its key entries; the chosen KeyStoreEntry and its
 * unlocked PrivateKey are then stored through the setters. sign(Writer) needs a non-empty
 * inputFileItems list, a signature file, the key entry and the private key, and hands them, with
 * the entry's certificate chain and provider, to XMLSignerEngine.Sign2XML. summary writes a text
 * report of the same state.
 */
package be.brarivex.sign.standalone;

import be.brarivex.cryptoapi.provider.CryptoAPIProvider;
import be.brarivex.sign.FileItem;
import be.brarivex.sign.shared.KeyStoreEntry;
import be.brarivex.sign.xmldsig.XMLSignerEngine;
import be.brarivex.utils.Debug;
import be.brarivex.utils.OperatingSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

public class XMLSigner {
		
	/**
	 * The step values must stay consecutive from 0 up to LAST_STATE, because getNextState and
	 * getPreviousState move by plus or minus 1 and clamp at STATE_SELECT_FILES and LAST_STATE.
	 */
	public static int STATE_SELECT_FILES = 0;
	public static int STATE_SELECT_KEY = 1;
	public static int STATE_SIGNING = 2;
	public static int LAST_STATE = STATE_SIGNING;
	
	/**
	 * Current wizard step, one of the STATE_ values; it is set in the constructor and by setState.
	 */
	private int state;
	
	private XMLSignerGUI gui;
	
	/**
	 * Files to sign; getInputFileItems hands out this same list, so items added by callers are the
	 * ones that sign and summary read.
	 */
	private List<FileItem> inputFileItems = new ArrayList<FileItem>();
	private File signatureFile;

	/**
	 * Entry chosen for signing; sign takes the certificate chain and provider from it, and
	 * getPrivateKey(char[]) reads its store and alias.
	 */
	private KeyStoreEntry signingKeyStoreEntry;
	/**
	 * Key that sign actually uses; it is not derived from signingKeyStoreEntry here, so a caller
	 * must obtain it, for example with getPrivateKey(char[]), and pass it to setSigningPrivateKey
	 * before calling sign.
	 */
	private PrivateKey signingPrivateKey;	
	/**
	 * Signing time handed to the engine; when it is null, sign uses the current time instead.
	 */
	private Calendar date;
		
    public static void main( String[] args ) {
		
		// parse arguments
		boolean debug = false;
		// Only the first argument is inspected: "-d" in any letter case turns debugging on, any
		// other value prints usage and exits with status 1, and further arguments are ignored.
		if (args.length > 0) {
			String opt = args[0]; // debug ?
			if (opt.equalsIgnoreCase("-d")) {
				debug = true;
			}
			else {
				printUsage();
				System.exit(1);
			}
		}
		
		Debug.setDebug(debug);
		
		new XMLSigner();
    }
    
    public static void printUsage() {
		System.out.println("Usage : XMLSigner [options]");
		System.out.println("Options:");
		System.out.println("    -d : debug");
    }
    
	/**
	 * The state is set before the GUI exists because the XMLSignerGUI constructor reads getState
	 * to pick its first panel; invokeLater builds that window on the Swing event dispatch thread
	 * rather than on the main thread.
	 */
	public XMLSigner() {

		state = STATE_SELECT_FILES;
		SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						startGUI();
					}
				});
	}

	public void startGUI() {	
    	gui = new XMLSignerGUI(this);
    }

	public void setSignatureFile(File file) {
		this.signatureFile = file;
	}
	
	public void setSigningPrivateKey(PrivateKey key) {
		this.signingPrivateKey = key;
	}
	
	public void setSigningKeyStoreEntry(KeyStoreEntry kse) {
		this.signingKeyStoreEntry = kse;
	}
	
	/**
	 * The CryptoAPI provider instance is passed straight to KeyStore.getInstance rather than
	 * looked up by name, and load(null, null) opens the store with no input stream and no
	 * password. Non-Windows platforms get an XMLSignerException up front, and any failure while
	 * opening is wrapped with its message appended.
	 */
	public static KeyStore getMSKeyStore() throws XMLSignerException {
		if (! OperatingSystem.isWindows())
		    throw new XMLSignerException("Microsoft Key Store is only available on Windows platform.");

		// Adding Microsoft's crypto provider
	    Provider MSProvider = new CryptoAPIProvider();
	    KeyStore MSKeyStore;
		try {
			MSKeyStore = KeyStore.getInstance("CryptoAPI", MSProvider);
		    MSKeyStore.load(null,null);
		    return MSKeyStore;
		} catch (Exception e) {
			throw new XMLSignerException("Unable to open the Windows KeyStore. " + e.getMessage(), e);
		}    
	}
	
    /**
     * Return the list of the certificates/keys in the specified key store.
     * @param ks
     * @return
     * @throws XMLSignerException
     */
    public static List<KeyStoreEntry> getTableEntries(KeyStore ks)
    	throws XMLSignerException {
    	// The null check throws inside this try, so that exception is caught below and reaches the
    	// caller as the cause of the generic "Unable to list" exception.
    	try {
    		if (ks == null) {
    			throw new XMLSignerException("XMLSigner: getTableEntries: Unexpected null pointer for keystore");
    		}
    		
	    	List<KeyStoreEntry> entries = new ArrayList<KeyStoreEntry>();
	        Enumeration<String> it = ks.aliases(); 
        
	        while (it.hasMoreElements()) {
	            final String alias = it.nextElement(); 
	            // Only key entries are kept; aliases holding just a trusted certificate are
	            // skipped, so an empty result means the store has no usable signing key.
	            if (ks.isKeyEntry(alias)) {
	            	entries.add(new KeyStoreEntry(ks,alias));
	            }
	        }
	        
	        Debug.println("found " + entries.size() + " entrie(s)");
	        
	        return entries;
	       
    	} catch (Exception e) {
    		throw new XMLSignerException("Unable to list the keys in the keystores.", e);
    	}
    }
	
	/**
	 * Retourne le KeyStore par défaut ("User home"/.keystore)
	 * @return null si la KeyStore n'existe pas
	 * @throws XMLSignerException 
	 */
	public static File getDefaultJKSKeyStore() throws XMLSignerException {
		final String homeDirectory = System.getProperty("user.home");
		final String defaultJKSName = ".keystore";
		
	    // Looks for ".keystore" directly in the user's home directory; a missing file gives null,
	    // while an existing but unreadable file is an error.
	    File defaultJKSStore = new File(homeDirectory + "/" + defaultJKSName);
	    
	    if ( ! defaultJKSStore.exists())
	    	return null;
	    
	    if ( ! defaultJKSStore.canRead()) {
	    	throw new XMLSignerException("Cannot read default JKS file " + defaultJKSStore.getAbsolutePath());
	    }
	    else {
	    	return defaultJKSStore;
	    }	    
	}

    /**
     * Get a JKS KeyStore low pointer.
     * @param JKSFile
     * @param password
     * @return null if the file is not a JKS KeyStore; else return the KeyStore low pointer.
     * @throws XMLSignerException
     */
	public static KeyStore getJKSStore(File JKSFile, char[] password) throws XMLSignerException {
		try {
		    // This exception is thrown inside the try, so the generic catch below wraps it in a
		    // second XMLSignerException.
		    if ( ! JKSFile.canRead())
		    	throw new XMLSignerException("Cannot read the file " + JKSFile.getAbsolutePath());
		    
			// KeyStore.load reports a wrong format or a wrong password as IOException, which the
			// catch below turns into null; any other exception is wrapped.
			KeyStore ks = KeyStore.getInstance("JKS");
			try (FileInputStream fis = new FileInputStream(JKSFile)) {
				// Without a password the store is loaded without an integrity check; a null result
				// from the alias scan below tells the caller that a password is needed.
				if (password == null) {
					ks.load(fis, null);
					// A PKCS#12 file opens without its certificates: it needs the password.
					Enumeration<String> aliases = ks.aliases();
					while (aliases.hasMoreElements())
						if (ks.getCertificate(aliases.nextElement()) == null)
							return null;
				}
				else
					ks.load(fis, password);
			}
			
			return ks;
		} catch (IOException e) {
			// Probably not a java key store file
			return null;
		} catch (Exception e) {
			throw new XMLSignerException(e);
		}
	}
	
	/**
	 * Writes a summary of the files to sign and of the signing key.
	 * @param writer
	 */
	public void summary(Writer writer) {
		
		// Writes three sections in order (files, key details, chain), each also echoed to Debug. A
		// failure part-way, such as a null signingKeyStoreEntry or a non-X509 certificate, leaves
		// the earlier sections in the writer, followed by one ERROR line naming the exception
		// class.
		try {
            String text = "----- Files to sign -----\n\n";

            int nFiles = this.inputFileItems.size();
            text = text.concat("Number of files: " + nFiles + "\n\n");
			Iterator<FileItem> it = inputFileItems.iterator();
			while (it.hasNext()) {
				FileItem fi = it.next();
				text = text.concat(fi.getFullPath() + "\n");
			}
            Debug.println(text);
			writer.append(text);
            
			// Print info about signing key
            text = "----- Signing key ------\n";
            
            text = text.concat("\nCertificate informations:");
            text = text.concat("\n- Subject DN: " + signingKeyStoreEntry.getSubject());
            text = text.concat("\n- Issuer DN: " + signingKeyStoreEntry.getIssuer());
            text = text.concat("\n- Expiration: " + signingKeyStoreEntry.getExpirationDate());
            
            text = text.concat("\n\nKeyStore provider informations:");
            text = text.concat("\n- Provider Name: " + signingKeyStoreEntry.getProvider().getName());
            text = text.concat("\n- Provider Version: " + signingKeyStoreEntry.getProvider().getVersion());
            text = text.concat("\n- KeyStore Type: " + signingKeyStoreEntry.getLoadedKeyStore().getType());
            Debug.println(text);
            writer.append(text);
            
            text = "\n\n----- Certificates chain ------\n";
			// Each certificate is cast to X509Certificate and listed by index with its subject; a
			// two-element chain, for example, prints Certificate [0] and Certificate [1].
			Certificate[] certs = signingKeyStoreEntry.getCertificateChain();
			for (int c=0; c<certs.length; c++) {
				X509Certificate cert = (X509Certificate)certs[c];
				text = text.concat("\nCertificate [" + c + "]:");
				text = text.concat("\n- Subject =" + cert.getSubjectDN().toString());
			}
			
			// Root certificate ?
			X509Certificate lastCert = (X509Certificate)certs[certs.length-1];
			// The chain's last element counts as a root when its issuer DN equals its subject DN;
			// an empty chain makes that index -1, and the resulting exception lands in the catch.
			if (lastCert.getIssuerDN().equals(lastCert.getSubjectDN())) {
				text = text.concat("\nLast certificate is a root certificate (Issuer DN = Subject DN)");
			}
			else {
				text = text.concat("\nWARNING! Last certificate is NOT a root certificate (Issuer DN != Subject DN)");
			}
            Debug.println(text);
            writer.append(text);
            
		} catch (Exception e) {
			e.printStackTrace();
			try {
				String message = e.getClass().getCanonicalName() + ": " + e.getLocalizedMessage();
				writer.append("\nERROR in XMLSigner.summary(): " + message);
			}
			catch (Exception ex) { // unexcepted, ignore
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Unlocks the chosen entry's key with the given password. It returns null when the helper hits
	 * UnrecoverableKeyException or IllegalArgumentException, while a missing entry or any other
	 * failure is rethrown wrapped in XMLSignerException. The result is not stored; the caller
	 * passes it to setSigningPrivateKey.
	 */
	public PrivateKey getPrivateKey(char[] pass) throws XMLSignerException {
		
		try {
		    if (signingKeyStoreEntry == null)
		        throw new XMLSignerException("Unexpected error in XMLSigner.sign() : signingKeyStoreEntry is null.");
		    
			KeyStore ks = this.signingKeyStoreEntry.getLoadedKeyStore();
			String alias = this.signingKeyStoreEntry.getAlias();
			
			return getPrivateKey(ks, alias, pass);
		
		} catch (Exception e) {
			throw new XMLSignerException(e);
		}
	}
	
	private static PrivateKey getPrivateKey(KeyStore loadedKeyStore, String alias, char[] pass)
		throws XMLSignerException {
		try {
			Key key = loadedKeyStore.getKey(alias, pass);
			// Thrown inside the try, this exception is caught by the last handler and wrapped once
			// more.
			if ( ! (key instanceof PrivateKey)) {
				throw new XMLSignerException("XMLSigner.getPrivateKey(): The key is not a private key!");
			}
			else {
				return (PrivateKey)key;			
			}
		} catch (UnrecoverableKeyException e) {
			// bad password
			return null;
        } catch (IllegalArgumentException e) {
			// null password
			return null;
		} catch (Exception e) {
			throw new XMLSignerException(e);
		}
	}	
	
	public static Calendar getCurrentDate() {
		
		// Calendar.getInstance gives the current moment in the default time zone and locale.
		return Calendar.getInstance();
		
	}
	
	public void sign(Writer writer) throws XMLSignerException	{	
		// Any exception in this block, including the XMLSignerExceptions thrown by the checks, is
		// wrapped again by the outer catch, so the caller's exception carries the real message in
		// its cause.
		try {
			// Process files
	        if (this.inputFileItems == null)
	        	throw new XMLSignerException("Unexpected error in XMLSigner.sign() : inputFileItems is null.");
	        int nFiles = this.inputFileItems.size();
	        if (nFiles == 0)
	        	throw new XMLSignerException("No file to sign.");
	        File[] files = new File[this.inputFileItems.size()];
			Iterator<FileItem> it = inputFileItems.iterator();
	        // Copies each item's file into the array in list order; the iterator and nFiles stay
	        // in step because the list is not changed in between.
	        for (int i=0; i<nFiles; i++) {
				FileItem item = it.next();
				files[i] = item.file;
			}
	        
	         
			// Process signature file
	        File signatureFile = this.signatureFile;
	        if (signatureFile == null)
	        	throw new XMLSignerException("First specify a signature file.");
			// The signature file's own URI is passed to the engine as baseURI.
			URI baseURI = signatureFile.toURI();
			// The output file is opened, which creates or truncates it, before the key, chain and
			// provider checks below; the finally block closes it whether those checks or the
			// signing fail.
			OutputStream fos = new FileOutputStream(signatureFile);
			try {
			
				// Private key
				PrivateKey privKey = this.signingPrivateKey;
			
				if (privKey == null)
					throw new XMLSignerException("Unexpected error in XMLSigner.sign() : private key is null.");
			
				// Certificate chain
			    if (signingKeyStoreEntry == null)
			        throw new XMLSignerException("Unexpected error in XMLSigner.sign() : signingKeyStoreEntry is null.");
				Certificate[] chainArray = this.signingKeyStoreEntry.getCertificateChain();
				if (chainArray.length == 0)
					throw new XMLSignerException("Certificate chain is null or empty.");
				List<X509Certificate> chain = new ArrayList<X509Certificate>();
				// Every chain element must be an X509Certificate; the first one that is not stops
				// signing before the engine runs.
				for (int i=0; i<chainArray.length; i++) {
					if ( ! (chainArray[i] instanceof X509Certificate))
						throw new XMLSignerException("Certificate chain contains a no-X509 certificate.");
					chain.add((X509Certificate)chainArray[i]);
				}
			
				// The entry's provider is passed on so that the static sign can place it first
				// among the installed providers.
				Provider prov = this.signingKeyStoreEntry.getProvider();
				if (prov == null)
					throw new XMLSignerException("Provider is null.");
			
				// Document date
		    	Calendar dateSign;
		    	if (date  == null)
		    		dateSign = XMLSigner.getCurrentDate();
		    	else
		    		dateSign = date;
			
				XMLSigner.sign(files, baseURI, privKey, chain, dateSign, fos, writer, prov);
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			throw new XMLSignerException(e);
		} 
	}

	/**
	 * Puts the specified provider first, then signs the files.
	 * 
	 * @param prov
	 * @throws XMLSignerException
	 */
	private static void sign(File[] files, URI baseURI, PrivateKey key, List<X509Certificate> chain, Calendar now, OutputStream os, Writer writer, Provider prov)
		throws XMLSignerException {
		try {
			// Insert the specified provider to the current providers (at index 1)
			Security.removeProvider(prov.getName());
			Security.insertProviderAt(prov, 1);
			
	        XMLSignerEngine.Sign2XML(files, baseURI, key, chain, now, os, writer);
	        
		} catch (Exception e) {
			
			throw new XMLSignerException(e);
			
		}
	}


	/**
	 * Returns the live list rather than a copy; callers fill it directly.
	 */
	public List<FileItem> getInputFileItems() {
		return this.inputFileItems;
	}	
	
	/**
	 * Steps move by one and clamp at the ends: from STATE_SELECT_KEY (1) the next is 2, and from
	 * STATE_SIGNING (2) it stays 2. getPreviousState likewise stays at 0 from the first step.
	 */
	public int getNextState() {
		if (this.state == LAST_STATE)
			return LAST_STATE;
		else
			return this.state+1;
	}

	public int getPreviousState() {
		if (this.state == STATE_SELECT_FILES)
			return STATE_SELECT_FILES;
		else
			return this.state-1;
	}

	public int getState() {
		return this.state;
	}
	
	/**
	 * No range check is made; a value outside 0 to LAST_STATE makes XMLSignerGUI.showMainPanel
	 * show no panel.
	 */
	public void setState(int state) {
		this.state = state;
	}

	

}
