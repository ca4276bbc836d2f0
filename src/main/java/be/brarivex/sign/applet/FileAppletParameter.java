package be.brarivex.sign.applet;

/**
 * Class to store file access information gathered by WebSignApplet.
 */
public class FileAppletParameter {

	/**
	 * Relative file path using forward slash as separator even
	 * if it's not the default separator.
	 */
	private String relativePath = null;
	
	/**
	 * The size of the file.
	 */
	private long size = -1;
	
	/**
	 * The hash algorithm used to compute the hash of the file.
	 */
	private String hashType = null;
	
	/**
	 * The value of the hash of the file.
	 */
	private String hashValue = null;
	
	/**
	 * Create a new FileAppletParameter. 
	 */
	public FileAppletParameter(String relativePath) {
		this.relativePath = relativePath;
	}
	
	/**
	 * Return the relative file path using '/' as separator
	 * even if it's not the normal separator on local filesystem.
	 */
	public String getRelativePath() {
		return relativePath;
	}
	
	/**
	 * The size of the file
	 */
	public long getSize() {
		return size;
	}
	
	/**
	 * The hash algorithm used to compute hashValue.
	 */
	public String getHashType()
	{
		return hashType;
	}
	
	/**
	 * The value of the hash.
	 */
	public String getHashValue()
	{
		return hashValue;
	}

	/**
	 * Add the hash value for that file.
	 */
	public void setHash(String hashType, String hashValue) {
		this.hashType = hashType;
		this.hashValue = hashValue;
	}

	/**
	 * Set the size of the file or -1 if the size is not known.
	 */
	public void setSize(long size)
	{
		this.size = size;
	}
}
