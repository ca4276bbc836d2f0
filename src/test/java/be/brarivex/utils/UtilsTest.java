/*
 * Checks two helpers: that FileUtils.getFriendlySize turns a byte count into a size in units that
 * step by 1000, and that XMLUtils.dumpDocument prints each node below the root with its depth to
 * standard output.
 */
package be.brarivex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class UtilsTest {

	@Test
	public void friendlySizesStepBy1000() {
		Locale locale = Locale.getDefault();
		// The expected strings use a dot as the decimal separator, so formatting runs under the
		// ROOT locale, and the finally block restores the old default even when an assertion
		// fails.
		Locale.setDefault(Locale.ROOT);
		try {
			assertEquals("999 bytes", FileUtils.getFriendlySize(999));
			assertEquals("1.5 KB", FileUtils.getFriendlySize(1500));
			assertEquals("2.0 MB", FileUtils.getFriendlySize(2000000));
			// 5000000000000 bytes gives 5000.0 GB, so no unit above GB is used.
			assertEquals("5000.0 GB", FileUtils.getFriendlySize(5000000000000L));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void dumpDocumentPrintsTheNodesUnderTheRoot() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream("<root><child><leaf/></child></root>".getBytes()));
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output goes to an in-memory buffer so the dump can be read back, and it is
		// restored before any assertion runs.
		System.setOut(new PrintStream(printed, true));
		try {
			XMLUtils.dumpDocument(doc);
		} finally {
			System.setOut(stdout);
		}
		String dump = printed.toString();
		// Depth counts from the root's children: child is at 1 and leaf at 2, and the root itself
		// is never printed.
		assertTrue(dump.contains("depth: 1\nnode name= child"));
		assertTrue(dump.contains("depth: 2\nnode name= leaf"));
		assertFalse(dump.contains("root"));
	}
}
