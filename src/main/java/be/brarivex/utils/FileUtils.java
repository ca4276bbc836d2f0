package be.brarivex.utils;

/**
 * Utility functions for handling files. Currently only 
 * provides methods for formating file sizes.
 */
public class FileUtils {
	
	/**
	 * Returns a string, containing a "human readable"
	 * file size.
	 * @param SizeInBytes The file size in bytes.
	 * @return The file size as string.
	 */
	public static String getFriendlySize(long SizeInBytes) {
		// Units step by 1000, not 1024: 999 gives "999 bytes" and 1500 gives "1.5 KB". Negative
		// sizes also land in the bytes branch.
		if (SizeInBytes < 1000)
			return String.format("%d bytes", SizeInBytes);
		else if (SizeInBytes < 1000000)
			return String.format("%.1f KB", SizeInBytes / 1000.0);
		else if (SizeInBytes < 1000000000)
			return String.format("%.1f MB", SizeInBytes / 1000000.0);

		// GB is the largest unit, so 5,000,000,000,000 bytes prints "5000.0 GB".
		return String.format("%.1f GB", SizeInBytes / 1000000000.0);
	}
}
