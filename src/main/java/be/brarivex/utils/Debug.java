package be.brarivex.utils;

/**
 * Debug output switch: println writes to standard output only while debugging is on.
 */
public class Debug {

	private static boolean enabled = false;

	public static void setDebug(boolean debug) {
		enabled = debug;
	}

	public static void setEnabled(boolean debug) {
		setDebug(debug);
	}

	public static boolean getEnabled() {
		return enabled;
	}

	public static void println(String message) {
		if (enabled)
			System.out.println(message);
	}
}
