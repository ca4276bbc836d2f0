package be.brarivex.utils;

import java.security.Provider;

/**
 * Describes the SimpleKeyStore Provider.
 */
public class SimpleKeyStoreProvider extends Provider {

	/**
	 * Create a new SimpleKeyStoreProvider, which is able to provide the
	 * functionality of the SImpleKeyStore class.
	 */
	public SimpleKeyStoreProvider(){

		super("SimpleKeyStore",1.0, "Basic in memory key store");
		String KeyStoreProvider = "be.brarivex.utils.SimpleKeyStore";

		// KeyStore.getInstance("SimpleKeyStore", provider) creates the class named here by
		// reflection, so this name must match SimpleKeyStore's fully qualified name.
		put("KeyStore.SimpleKeyStore", KeyStoreProvider);
	}
}
