/*
 * Opens key stores from four sources and lists their key entries. getMSKeyStore builds the Windows
 * CryptoAPI store through its own provider. getJKSStore and getPKCS12Store load files.
 * getPKCS11Store writes a temporary SunPKCS11 configuration that names a token and its native
 * library, then logs into the token. getTableEntries wraps each key alias of a loaded store in a
 * KeyStoreEntry, and the loaders report failures as KeyStoreException, except that they return
 * null on an IOException.
 */
package be.brarivex.sign.shared;

import be.brarivex.cryptoapi.provider.CryptoAPIProvider;
import be.brarivex.utils.Debug;
import be.brarivex.utils.OperatingSystem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class KeyStoreUtils {
	
	public static KeyStore getMSKeyStore() throws KeyStoreException {
		// Fails fast on other platforms, before the CryptoAPI provider is created.
		if (OperatingSystem.isWindows() == false)
			throw new KeyStoreException("Microsoft Key Store is only available on Windows platform.");
		Provider MSProvider = new CryptoAPIProvider();
		try {
			KeyStore MSKeyStore = KeyStore.getInstance("CryptoAPI",MSProvider);
			// With a null stream the store reads nothing from a file, and its contents come from
			// the provider.
			MSKeyStore.load(null,null);
			return MSKeyStore;
		} catch(Exception e) {
			throw new KeyStoreException("Unable to open the Windows KeyStore. "+e.getMessage(),e);
		}
	}
		
	public static List<KeyStoreEntry> getTableEntries(KeyStore ks) throws KeyStoreException {
		try {	    
			// This NullPointerException is caught below and rethrown as a KeyStoreException, so
			// callers see only one exception type.
			if (ks == null)
				throw new NullPointerException("KeyStoreUtils: getTableEntries: Unexpected null pointer for keystore");
			List<KeyStoreEntry> entries = new ArrayList<KeyStoreEntry>();
			Enumeration<String> it = ks.aliases();
			while (it.hasMoreElements()) {
				String alias = it.nextElement();
				// Only aliases that hold a key become entries; certificate-only aliases are
				// skipped, so an empty list means the store has no keys.
				if (ks.isKeyEntry(alias))
					entries.add(new KeyStoreEntry(ks,alias));
			}
			Debug.println("found "+entries.size()+" entrie(s)");
			return entries;	        
		} catch (Exception e) {
			throw new KeyStoreException(e);
		}
	}
	
	public static File getDefaultJKSKeyStore() throws KeyStoreException {
	    String homeDirectory = System.getProperty("user.home");
	    String defaultJKSName = ".keystore";
	    // Resolves to the user's home folder plus ".keystore". The method returns null when the
	    // file is absent and throws when it exists but is unreadable, so callers must handle both
	    // outcomes.
	    File defaultJKSStore = new File(homeDirectory+"/"+defaultJKSName);
    	if(defaultJKSStore.exists()==false) return null;
    	if(defaultJKSStore.canRead()==false) 
    		throw new KeyStoreException(
    			"Cannot read default JKS file "+defaultJKSStore.getAbsolutePath());
    	return defaultJKSStore;
	}
	
	public static KeyStore getJKSStore(File JKSFile, char[] password) throws KeyStoreException {
		try {
			// The KeyStoreException thrown here is caught by the generic catch below and wrapped
			// in a second KeyStoreException.
			if(!JKSFile.canRead()) 
				throw new KeyStoreException("Cannot read the file "+JKSFile.getAbsolutePath());
			
	        KeyStore ks = KeyStore.getInstance("JKS");
	        // try-with-resources closes the stream whether or not load succeeds.
	        try (FileInputStream fis = new FileInputStream(JKSFile)) {
	            if (password == null) ks.load(fis, null);
	            else ks.load(fis, password);
	        }
			return ks;
		} catch(IOException ioe) {
			return null;
		} catch(Exception e){
			throw new KeyStoreException(e);
		}
	}

	public static KeyStore getPKCS12Store(File PKCS12File, char[] password) throws KeyStoreException {
		try {
			if(!PKCS12File.canRead()) 
				throw new KeyStoreException("Cannot read the file "+PKCS12File.getAbsolutePath());
			
	        KeyStore ks = KeyStore.getInstance("PKCS12");
	        // As with JKS, the stream is closed on every path, and a bad password ends in the null
	        // return below.
	        try (FileInputStream fis = new FileInputStream(PKCS12File)) {
	            if (password==null) ks.load(fis, null);
	            else ks.load(fis, password);
	        }
			return ks;
		} catch(IOException ioe) {
			return null;
		} catch(Exception e){
			throw new KeyStoreException(e);
		}
	}
	
	public static KeyStore getPKCS11Store(File PKCS11LibFile, char[] password, String tokenName) throws KeyStoreException {
		try {
			if(!PKCS11LibFile.canRead()) 
				throw new KeyStoreException("Cannot read the file "+PKCS11LibFile.getAbsolutePath());			
			// The SunPKCS11 provider is configured from a file, so a temporary one is written and
			// removed once the provider exists.
			File PKCS11ConfigFile = File.createTempFile("pkcs11_config", "conf");
			Debug.println("config temp file"+PKCS11ConfigFile.getAbsolutePath());
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(PKCS11ConfigFile)));
			// For tokenName "Token1" and library /opt/lib/p11.so, the file holds "name = Token1"
			// and "library = /opt/lib/p11.so" on separate lines.
			writer.write(String.format("name = %s\n",tokenName));
			writer.write(String.format("library = %s\n",PKCS11LibFile.getPath()));
			// Closing flushes the content before configure reads the file.
			writer.close();
			KeyStore ks;
			try {
				// configure returns a provider built from the file; it is passed straight to
				// getInstance rather than registered with Security.
				Provider PKCS11SunProv = Security.getProvider("SunPKCS11").configure(PKCS11ConfigFile.getPath());
				ks = KeyStore.getInstance("PKCS11", PKCS11SunProv);
			} finally {
				// Runs after configure and getInstance, whether they succeed or fail, so no
				// temporary file is left behind.
				PKCS11ConfigFile.delete();
			}
			// With no stream, load logs into the token and uses the password as its PIN.
			if (password==null) ks.load(null, null);
			else ks.load(null, password);
			return ks;
		} catch(IOException ioe) {
			return null;
		} catch(Exception e){
			throw new KeyStoreException(e);
		}
	}
	
	
}
