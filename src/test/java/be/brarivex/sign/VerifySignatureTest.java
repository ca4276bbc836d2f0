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

	/** What VerifySignature prints, with the Windows stores of that folder. */
	private static String verify(String storesFolder, File signature) {
		System.setProperty("cryptoapi.dir", new File(KeyStoreUtilsTest.KEYS, storesFolder).getAbsolutePath());
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			VerifySignature.main(new String[] { signature.getPath() });
		} finally {
			System.setOut(stdout);
		}
		return printed.toString();
	}

	@Test
	public void theVerdictNeedsATrustedRootAndUnchangedFiles() throws Exception {
		File doc = tmp.newFile("doc.txt");
		Files.writeString(doc.toPath(), "the document");
		File signature = tmp.newFile("doc.sig.xml");
		XMLSignerEngineTest.sign(signature, signature, doc);

		String printed = verify("capi", signature);
		assertTrue(printed, printed.contains("Reference URI : doc.txt"));
		assertTrue(printed, printed.contains("[1] : CN=Test Root CA"));
		assertTrue(printed, printed.contains("===> SIGNATURE VALID"));

		printed = verify("untrusted", signature);
		assertTrue(printed, printed.contains("Unable to find a chain with trusted root."));
		assertTrue(printed, printed.contains("===> SIGNATURE NOT VALID !"));

		Files.writeString(doc.toPath(), "another document");
		printed = verify("capi", signature);
		assertTrue(printed, printed.contains("digest validity : false"));
		assertTrue(printed, printed.contains("===> SIGNATURE NOT VALID !"));
	}
}
