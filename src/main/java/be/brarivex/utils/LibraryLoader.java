package be.brarivex.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads a native library shipped as a resource of the class path.
 */
public class LibraryLoader {

	/**
	 * Copies the resource name.extension of the class loader to a temporary file and loads it.
	 * @throws FileNotFoundException if the class loader has no such resource
	 */
	public static void loadLib(ClassLoader classLoader, String name, String extension) throws IOException {
		String resource = name + "." + extension;
		InputStream in = classLoader.getResourceAsStream(resource);
		if (in == null)
			throw new FileNotFoundException("Library not found in the class path: " + resource);
		File tempFile = File.createTempFile(name, "." + extension);
		tempFile.deleteOnExit();
		OutputStream out = new FileOutputStream(tempFile);
		try {
			in.transferTo(out);
		} finally {
			out.close();
			in.close();
		}
		Debug.println("LibraryLoader: loading " + tempFile.getAbsolutePath());
		System.load(tempFile.getAbsolutePath());
	}
}
