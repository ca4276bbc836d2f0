/*
 * Runs the VerifySignature console program on signatures made by XMLSignerEngineTest.sign and
 * checks the report it prints. The verify helper swaps System.out for a buffer and points the
 * Windows store lookup at a key folder, so one test can compare a trusted root folder, an
 * untrusted one, a -b base folder with a space, and a document changed after signing.
 */
package be.brarivex.sign;

import static org.junit.Assert.assertTrue;

import be.brarivex.sign.shared.KeyStoreUtilsTest;
import be.brarivex.sign.xmldsig.XMLSignerEngineTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VerifySignatureTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** What VerifySignature prints for those arguments, with the Windows stores of that folder. */
	private static String verify(String storesFolder, String... arguments) {
		// Set again before each run, so the store folder is always the one passed to the latest
		// call; it stays set after the call.
		System.setProperty("cryptoapi.dir", new File(KeyStoreUtilsTest.KEYS, storesFolder).getAbsolutePath());
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			VerifySignature.main(arguments);
		} finally {
			// Restored in finally, so a run that throws does not leave the test runner's output
			// captured.
			System.setOut(stdout);
		}
		return printed.toString();
	}

	@Test
	public void theVerdictNeedsATrustedRootAndUnchangedFiles() throws Exception {
		File doc = tmp.newFile("doc.txt");
		Files.writeString(doc.toPath(), "the document");
		File signature = tmp.newFile("doc.sig.xml");
		// The signature file is its own base, so the reference resolves in its folder and prints
		// as doc.txt.
		XMLSignerEngineTest.sign(signature, signature, doc);

		String printed = verify("capi", signature.getPath());
		assertTrue(printed, printed.contains("Reference URI : doc.txt"));
		assertTrue(printed, printed.contains("[1] : CN=Test Root CA"));
		assertTrue(printed, printed.contains("===> SIGNATURE VALID"));

		// The same signature checked against the untrusted stores: no chain reaches a trusted
		// root, so the verdict is negative.
		printed = verify("untrusted", signature.getPath());
		assertTrue(printed, printed.contains("Unable to find a chain with trusted root."));
		assertTrue(printed, printed.contains("===> SIGNATURE NOT VALID !"));

		// -b names a folder with a space, relative to the signature file
		File docs = tmp.newFolder("my docs");
		Files.writeString(new File(docs, "doc.txt").toPath(), "the document");
		File docsSignature = tmp.newFile("docs.sig.xml");
		// Signed with "my docs" as base, so the reference doc.txt is found only when -b supplies
		// that folder.
		XMLSignerEngineTest.sign(docsSignature, docs, new File(docs, "doc.txt"));
		printed = verify("capi", docsSignature.getPath(), "-b", "my docs/");
		assertTrue(printed, printed.contains("===> SIGNATURE VALID"));

		// The content is changed after signing, so the reference digest no longer matches, and the
		// verdict is negative even with the trusted stores.
		Files.writeString(doc.toPath(), "another document");
		printed = verify("capi", signature.getPath());
		assertTrue(printed, printed.contains("digest validity : false"));
		assertTrue(printed, printed.contains("===> SIGNATURE NOT VALID !"));
	}
}
