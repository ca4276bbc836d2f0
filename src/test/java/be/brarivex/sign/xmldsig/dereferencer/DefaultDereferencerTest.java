/*
 * Checks how signature references become data: DefaultDereferencer reads a relative local file
 * against the base URI of the sign context, ResolverLocalFilesystem declines another scheme, and
 * ResolverAnonymous answers only a reference with no URI. reference builds a minimal URIReference
 * with a given URI and a null type.
 */
package be.brarivex.sign.xmldsig.dereferencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import be.brarivex.sign.xmldsig.dereferencer.implementations.ResolverAnonymous;
import be.brarivex.sign.xmldsig.dereferencer.implementations.ResolverLocalFilesystem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class DefaultDereferencerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static URIReference reference(final String uri) {
		return new URIReference() {
			public String getURI() {
				return uri;
			}

			public String getType() {
				return null;
			}
		};
	}

	@Test
	public void localFilesResolveAgainstTheBaseUri() throws Exception {
		File dir = tmp.newFolder("docs");
		new File(dir, "sub").mkdir();
		Files.writeString(new File(dir, "sub/b.txt").toPath(), "second");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// The context here only carries the base URI and the document; nothing is signed with its
		// key.
		DOMSignContext context = new DOMSignContext(new SecretKeySpec(new byte[1], "HMAC"), doc);
		// dir exists, so its URI ends with '/' and sub/b.txt resolves inside it.
		context.setBaseURI(dir.toURI().toString());
		DefaultDereferencer dereferencer = new DefaultDereferencer(doc);

		// The relative reference yields an octet stream of the file's bytes, together with the
		// file's absolute URI.
		OctetStreamData data = (OctetStreamData) dereferencer.dereference(reference("sub/b.txt"), context);
		assertEquals("second", new String(data.getOctetStream().readAllBytes()));
		assertEquals(new File(dir, "sub/b.txt").toURI().toString(), data.getURI());
		// a link of another scheme is not a local file
		assertFalse(new ResolverLocalFilesystem().engineCanResolve(reference("http://127.0.0.1/sub/b.txt"),
				dir.toURI().toString(), doc));
	}

	@Test
	public void theAnonymousResolverAnswersOnlyAReferenceWithoutUri() throws Exception {
		ResolverAnonymous resolver = new ResolverAnonymous(new ByteArrayInputStream("data".getBytes()));
		// The base URI and document are not needed to decide, so null is passed for both.
		assertTrue(resolver.engineCanResolve(reference(null), null, null));
		assertFalse(resolver.engineCanResolve(reference("a.txt"), null, null));
		// The stream given to the constructor is returned whatever the arguments.
		assertEquals("data", new String(resolver.engineResolve(null, null, null).getOctetStream().readAllBytes()));
	}
}
