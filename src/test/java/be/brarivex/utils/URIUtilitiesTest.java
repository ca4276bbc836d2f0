/*
 * Checks the path rules: Path parsing, normalizing, relativizing and child tests, then their URI
 * forms in URIUtilities and URIAccessControl.
 */
package be.brarivex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import be.brarivex.sign.URIAccessControl;

import java.net.URI;

import org.junit.Test;

/**
 * The path rules that the signature references and the download paths rest on.
 */
public class URIUtilitiesTest {

	@Test
	public void pathParsesNormalizesAndRelativizes() throws Exception {
		// "." is dropped and "b/.." cancels out, which leaves /a/c/x.txt.
		Path path = Path.parse("/a/./b/../c/x.txt");
		assertTrue(path.isAbsolutePath());
		assertEquals("/a/c/x.txt", path.normalize().toString());
		// From the folder /a/b/, the path goes up out of b and then down into c/d.
		assertEquals("../c/d", Path.parse("/a/b/").relativize(Path.parse("/a/c/d")).toString());
		// leading ".." that can't be collapsed stay
		assertEquals("../../y", Path.parse("a/../../../y").normalize().toString());
		// A trailing slash marks a directory.
		assertTrue(Path.parse("dir/").isDirectory());
	}

	@Test(expected = PathParserException.class)
	public void pathRefusesTheOtherSeparator() throws Exception {
		// Only '/' separates parts, so a backslash is a parse error.
		Path.parse("a\\b");
	}

	@Test
	public void isChildKeepsInsideTheBase() throws Exception {
		assertTrue(Path.parse("/a/").isChild(Path.parse("/a/b/x.txt")));
		// A sibling folder's file is not a child.
		assertFalse(Path.parse("/a/b/").isChild(Path.parse("/a/c/x.txt")));

		URI base = new URI("file:/data/sig/");
		assertTrue(URIUtilities.isChild(base, new URI("file:/data/sig/sub/doc.txt")));
		assertFalse(URIUtilities.isChild(base, new URI("file:/data/other.txt")));
		// Same path, other scheme: not a child.
		assertFalse(URIUtilities.isChild(base, new URI("http://host/data/sig/doc.txt")));

		URIAccessControl control = new URIAccessControl(base);
		assertTrue(control.canAccess(new URI("file:/data/sig/doc.txt")));
		// The ".." lifts the path out of /data/sig/, so access is refused.
		assertFalse(control.canAccess(new URI("file:/data/sig/../x.txt")));
	}

	@Test
	public void relativizeURIGivesReferencesRelativeToTheSignature() throws Exception {
		URI base = new URI("file:/data/out/signature.xml");
		// The base is the signature file, so paths start from /data/out/; the space stays escaped
		// as %20.
		assertEquals("../docs/my%20doc.txt",
				URIUtilities.relativizeURI(base, new URI("file:/data/docs/my%20doc.txt")).toString());
		assertEquals("sub/b.txt", URIUtilities.relativizeURI(base, new URI("file:/data/out/sub/b.txt")).toString());
		// another authority can't be made relative
		URI other = new URI("http://host/data/out/a.txt");
		// With a different scheme and authority, the URI is returned unchanged.
		assertEquals(other, URIUtilities.relativizeURI(base, other));
	}
}
