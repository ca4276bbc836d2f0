/*
 * Runs the SignFiles console entry point twice on one scripted standard input and checks the
 * signatures it writes. The first run picks a PKCS#12 file and writes a signature next to the
 * first document. The second run picks a Windows store read from the folder named by cryptoapi.dir
 * and writes to a chosen file with a base folder. Both results must verify with XMLSignerEngine.
 */
package be.brarivex.sign;

import static org.junit.Assert.assertTrue;

import be.brarivex.sign.shared.KeyStoreUtilsTest;
import be.brarivex.sign.xmldsig.XMLSignerEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void typedMenuAnswersSignWithAFileKeyAndWithTheWindowsStore() throws Exception {
		File docs = tmp.newFolder("my docs");
		File a = new File(docs, "a.txt");
		Files.writeString(a.toPath(), "first");
		File b = new File(tmp.newFolder("my docs", "sub"), "b.txt");
		Files.writeString(b.toPath(), "second");
		File out = tmp.newFolder("out");
		File p12 = new File(KeyStoreUtilsTest.KEYS, "user.p12");
		// The Windows store choice reads its stores from the folder that this property names, as
		// VerifySignatureTest also relies on.
		System.setProperty("cryptoapi.dir", new File(KeyStoreUtilsTest.KEYS, "capi").getAbsolutePath());

		// the console reads one input for both runs: [3] PKCS#12 file, then [1] Windows store
		InputStream stdin = System.in;
		// Answers are consumed in prompt order: 3, the file path, a refused password then the
		// right one, entry 0 and its key password; then 1, entry 0 and changeit for the second
		// run.
		System.setIn(new ByteArrayInputStream(("3\n" + p12.getAbsolutePath() + "\nwrong\nsecret\n0\nsecret\n"
				+ "1\n0\nchangeit\n").getBytes()));
		try {
			SignFiles.main(new String[] { a.getPath(), b.getPath() });
			// -s names one output file, and -b gives a base with a space and a trailing slash,
			// resolved from the signature's folder out, so that its references are relative to
			// docs.
			SignFiles.main(new String[] { "-s", new File(out, "s.xml").getPath(), "-b", "../my docs/", a.getPath(), b.getPath() });
		} finally {
			System.setIn(stdin);
		}

		// Without -s, the signature is written beside a.txt, and the reference to b is relative to
		// a's folder, which gives sub/b.txt.
		File first = new File(a.getPath() + ".sig.xml");
		assertTrue(Files.readString(first.toPath()).contains("URI=\"sub/b.txt\""));
		assertTrue(XMLSignerEngine.VerifierOneFileXMLSignature(first, null).coreValid);
		// This signature sits in out, so docs must be given as the base; null suffices above
		// because those references start from the signature's own folder.
		assertTrue(XMLSignerEngine.VerifierOneFileXMLSignature(new File(out, "s.xml"), docs).coreValid);
	}
}
