package be.brarivex.sign.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeNotNull;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.List;

import org.junit.Test;

/**
 * The key store loaders of the key selection panels: only key entries are listed, and a wrong
 * password gives null so that the panels ask again.
 */
public class KeyStoreUtilsTest {

	public static final File KEYS = new File("src/test/resources/keys");

	private static String aliases(KeyStore ks) throws Exception {
		List<KeyStoreEntry> entries = KeyStoreUtils.getTableEntries(ks);
		StringBuilder aliases = new StringBuilder();
		for (KeyStoreEntry entry : entries)
			aliases.append(entry.getAlias()).append(' ').append(entry.getSubject()).append(';');
		return aliases.toString();
	}

	@Test
	public void fileStoresListOnlyTheirKeyEntries() throws Exception {
		// both stores hold the key "me" and the certificate entry "ca"
		File p12 = new File(KEYS, "user.p12");
		File jks = new File(KEYS, "user.jks");
		assertEquals("me CN=Alice Signer;", aliases(KeyStoreUtils.getPKCS12Store(p12, "secret".toCharArray())));
		assertEquals("me CN=Alice Signer;", aliases(KeyStoreUtils.getJKSStore(jks, "secret".toCharArray())));

		assertNull(KeyStoreUtils.getPKCS12Store(p12, "wrong".toCharArray()));
		assertNull(KeyStoreUtils.getJKSStore(jks, "wrong".toCharArray()));
	}

	@Test
	public void pkcs11TokenListsItsKeysOnceThePinIsRight() throws Exception {
		File library = new File("/usr/lib/softhsm/libsofthsm2.so");
		String config = System.getenv("SOFTHSM2_CONF");
		assumeTrue(library.exists());
		assumeNotNull(config);
		File tokens = new File(new File(config).getParentFile(), "softhsm-tokens");
		new ProcessBuilder("rm", "-rf", tokens.getPath()).start().waitFor();
		tokens.mkdirs();
		Files.writeString(new File(config).toPath(), "directories.tokendir = " + tokens.getAbsolutePath() + "\n");
		Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "test",
				"--pin", "1234", "--so-pin", "0000").inheritIO().start();
		assertEquals(0, init.waitFor());

		// a login that fails comes first: once logged in, the token takes any PIN
		assertNull(KeyStoreUtils.getPKCS11Store(library, "9999".toCharArray(), "wrongPin"));
		KeyStore token = KeyStoreUtils.getPKCS11Store(library, "1234".toCharArray(), "rightPin");
		KeyStore p12 = KeyStoreUtils.getPKCS12Store(new File(KEYS, "user.p12"), "secret".toCharArray());
		token.setKeyEntry("me", (PrivateKey) p12.getKey("me", "secret".toCharArray()), null,
				p12.getCertificateChain("me"));

		assertEquals("me CN=Alice Signer;", aliases(token));
	}
}
