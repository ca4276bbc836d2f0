/*
 * Checks that loadLib throws FileNotFoundException when the class loader has no resource for the
 * named library.
 */
package be.brarivex.utils;

import java.io.FileNotFoundException;

import org.junit.Test;

public class LibraryLoaderTest {

	@Test(expected = FileNotFoundException.class)
	public void aMissingResourceIsAnException() throws Exception {
		LibraryLoader.loadLib(getClass().getClassLoader(), "no-such-library", "dll");
	}
}
