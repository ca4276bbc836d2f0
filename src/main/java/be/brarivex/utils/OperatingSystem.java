package be.brarivex.utils;

import java.awt.Desktop;
import java.io.File;

/**
 * Facts about the operating system this java is running on.
 */
public class OperatingSystem {

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	/**
	 * @return the file separator: "\" on Windows, "/" elsewhere
	 */
	public static String getSeparator() {
		return File.separator;
	}

	/**
	 * Windows file names ignore case, the Unix ones don't.
	 */
	public static boolean isFileCaseSensitive() {
		return !isWindows();
	}

	/**
	 * Opens the file with the program the desktop associates with it.
	 * @return false if no program could be started on the file
	 */
	public static boolean open(File file) {
		try {
			if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
				return false;
			Desktop.getDesktop().open(file);
			return true;
		} catch (Exception e) {
			Debug.println("OperatingSystem: open: " + e);
			return false;
		}
	}
}
