/*
 * Checked exception for file hierarchy errors; its constructors pass the message and cause
 * straight to Exception.
 */
package be.brarivex.sign.shared;

public class FileHierarchyException extends Exception
{
	public FileHierarchyException()
	{
		super();
	}

	public FileHierarchyException(Throwable cause)
	{
		super(cause);
	}

	public FileHierarchyException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	public FileHierarchyException(String msg)
	{
		super(msg);
	}	
}
