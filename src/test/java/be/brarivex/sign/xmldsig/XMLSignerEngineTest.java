/*
 * Signs files with XMLSignerEngine.Sign2XML and verifies them with VerifierOneFileXMLSignature.
 * The public sign helper, used by other tests too, loads the key "me" and its chain from user.p12
 * and writes a signature whose references are relative to a base. The tests check reference URIs,
 * the extra signing-time reference, the certificates, and the digest failure after a change. A
 * signature over 31 files must also verify.
 */
package be.brarivex.sign.xmldsig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import be.brarivex.sign.shared.KeyStoreUtils;
import be.brarivex.sign.shared.KeyStoreUtilsTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLSignerEngineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Signs the files with the test key "me" into the signature file, references relative to base. */
	public static void sign(File signature, File base, File... files) throws Exception {
		KeyStore ks = KeyStoreUtils.getPKCS12Store(new File(KeyStoreUtilsTest.KEYS, "user.p12"), "secret".toCharArray());
		// Sign2XML takes X509Certificate objects, so each chain element is cast.
		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		for (Certificate cert : ks.getCertificateChain("me"))
			chain.add((X509Certificate) cert);
		// For an existing folder, File.toURI ends in '/', so references become relative to that
		// folder; for a file, they resolve against its parent folder.
		XMLSignerEngine.Sign2XML(files, base.toURI(), (PrivateKey) ks.getKey("me", "secret".toCharArray()), chain,
				Calendar.getInstance(), new FileOutputStream(signature), new StringWriter());
	}

	@Test
	public void aSignatureOverTwoFilesVerifiesUntilOneChanges() throws Exception {
		File dir = tmp.newFolder("docs");
		File a = new File(dir, "a.txt");
		File b = new File(dir, "sub/b.txt");
		b.getParentFile().mkdirs();
		Files.writeString(a.toPath(), "first");
		Files.writeString(b.toPath(), "second");
		File signature = new File(tmp.newFolder("out"), "signature.xml");
		// The signature goes to out while the base is docs, so out is not the base.
		sign(signature, dir, a, b);

		// the references are relative to the documents folder, not to the signature's
		SignatureStatus status = XMLSignerEngine.VerifierOneFileXMLSignature(signature, dir);
		assertTrue(status.coreValid);
		assertEquals("a.txt", status.refsStatus.get(0).RefURI);
		assertEquals("sub/b.txt", status.refsStatus.get(1).RefURI);
		// the signed signing time is the third reference
		assertEquals(3, status.refsStatus.size());
		assertEquals("CN=Alice Signer", status.signingCertificate.getSubjectDN().toString());
		// The chain holds the signing certificate and one more.
		assertEquals(2, status.certs.size());

		Files.writeString(b.toPath(), "changed");
		status = XMLSignerEngine.VerifierOneFileXMLSignature(signature, dir);
		// Only b's digest fails after the change: the signature over the signed info still checks,
		// and a's reference stays valid, yet the core result is false.
		assertFalse(status.coreValid);
		assertTrue(status.signatureValid);
		assertTrue(status.refsStatus.get(0).RefValidDigest);
		assertFalse(status.refsStatus.get(1).RefValidDigest);
	}

	@Test
	public void aSignatureOverThirtyOneFilesVerifies() throws Exception {
		// The 31 files are empty; they and the signature share the temporary root, so a null base
		// resolves them.
		File[] files = new File[31];
		for (int i = 0; i < files.length; i++)
			files[i] = tmp.newFile("f" + i + ".txt");
		File signature = new File(tmp.getRoot(), "signature.xml");
		sign(signature, tmp.getRoot(), files);
		assertTrue(XMLSignerEngine.VerifierOneFileXMLSignature(signature, null).coreValid);
	}
}
