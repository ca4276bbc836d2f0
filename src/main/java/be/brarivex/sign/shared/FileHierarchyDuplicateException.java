/*
 * Checked subtype of FileHierarchyException, thrown when a name already exists in a directory;
 * every constructor forwards to the superclass.
 */
package be.brarivex.sign.shared;

public class FileHierarchyDuplicateException extends FileHierarchyException
{
	public FileHierarchyDuplicateException()
	{
		super();
	}

	public FileHierarchyDuplicateException(Throwable cause)
	{
		super(cause);
	}

	public FileHierarchyDuplicateException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
	
	public FileHierarchyDuplicateException(String msg)
	{
		super(msg);
	}
}
