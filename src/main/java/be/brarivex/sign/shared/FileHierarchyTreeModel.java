/*
 * Exposes a FileHierarchyEntry tree to JTree as a TreeModel that shows directories only, and fills
 * that tree from relative file paths. addFileToRoot splits each path with the separator from
 * OperatingSystem and walks down from the root, creating or reusing one directory per segment. It
 * then places a file entry carrying the size and property in the last directory. getChild,
 * getChildCount and getIndexOfChild all number children by counting directory entries only, so the
 * three agree and files never appear as tree nodes. Exceptions inside those three query methods
 * are printed and turned into null, 0 or -1.
 */
package be.brarivex.sign.shared;

import be.brarivex.utils.Debug;
import be.brarivex.utils.OperatingSystem;
import be.brarivex.utils.Path;
import be.brarivex.utils.PathParserException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class FileHierarchyTreeModel implements TreeModel
{
	private boolean caseSensitive;
	private List<TreeModelListener> listeners;
	private FileHierarchyEntry.AbstractDirectory root;
	private String separator;

	public FileHierarchyTreeModel(FileHierarchyEntry.AbstractDirectory root, boolean caseSensitive) throws FileHierarchyException
	{
		this.caseSensitive=caseSensitive;
	    this.root = root;
	    listeners = new ArrayList<TreeModelListener>();
	    separator=OperatingSystem.getSeparator();
	}

	// Add File into root with informations and create paths if needed
	public void addFileToRoot(File file, Object property, long size) throws FileHierarchyException
	{
		try {
			Path path=Path.parse(file.getPath(), separator);

			// Only relative paths ending in a file name are accepted: for docs/a/x.txt the
			// directories are [docs, a] and the file is x.txt.
			if (path.isAbsolutePath()) throw(new FileHierarchyException("Path may not be absolute: "+path));
			if (path.isFile() == false) throw(new FileHierarchyException("Must be a file name: "+path));

			// Create inner hierachical repository to file (generate all sub dir)

			List<String> dirs=path.getDirectoriesList();

			FileHierarchyEntry.AbstractDirectory abstractDir=root;
			for (Iterator<String> it=dirs.iterator(); it.hasNext();)
			{
				String dirName=it.next();

				// A detached directory is built first and offered to the parent; if the parent
				// refuses the name, the existing entry of that name is looked up and reused
				// instead.
				FileHierarchyEntry.AbstractDirectory abstractSubDir=new FileHierarchyEntry.AbstractDirectory(null, dirName, caseSensitive);
				
				if (abstractDir.add(abstractSubDir) == false)
					abstractSubDir=getSubDirectory(abstractDir, dirName);
				abstractDir=abstractSubDir;
			}

			// Add abstract file at last directory
			FileHierarchyEntry.AbstractFile abstractFile=new FileHierarchyEntry.AbstractFile(abstractDir, path.getFilename(), size);
			// The AbstractFile constructor has already attached the file to abstractDir, and a
			// clash with an existing name there throws a duplicate exception.
			abstractFile.setProperty(property);

		} catch ( PathParserException e) {
			// Parse failures are rethrown as FileHierarchyException with the parser error as
			// cause.
			throw(new FileHierarchyException(e));
		}
	}

	// The directory already made under parent with that name; a file of that name is a duplicate
	private FileHierarchyEntry.AbstractDirectory getSubDirectory(FileHierarchyEntry.AbstractDirectory parent, String dirName) throws FileHierarchyException
	{
		for (int i=0;i<parent.getChildCount();i++)
		{
			FileHierarchyEntry entry=parent.getChild(i);
			boolean sameName=caseSensitive ? entry.getName().equals(dirName) : entry.getName().equalsIgnoreCase(dirName);
			if (sameName && entry.isDirectory())
				return((FileHierarchyEntry.AbstractDirectory) entry);
		}
		// Reached when the clashing name belongs to a file, since no directory of that name
		// exists.
		throw(new FileHierarchyDuplicateException("Duplicate file: "+dirName+" in parent:"+parent.getPath()));
	}

	public void addTreeModelListener(TreeModelListener l) {}

	// Only directories are shown in the tree: returns the index-th subdirectory
	public Object getChild(Object parent, int index)
	{
	   try {
			if ((parent instanceof FileHierarchyEntry.AbstractDirectory) == false)
				return(null);
	
			FileHierarchyEntry.AbstractDirectory parentDir=(FileHierarchyEntry.AbstractDirectory) parent;
	
			// Counts directories only: with children [f1, d1, f2, d2], index 0 returns d1 and
			// index 1 returns d2, while index 2 returns null.
			int countAll=parentDir.getChildCount();
			int countDirs=0;
			for (int i=0;i<countAll;i++)
			{
				if (parentDir.getChild(i).isDirectory())
					if (index == countDirs)
						return(parentDir.getChild(i));
					else
						countDirs++;
			}
			return(null);

		} catch(Exception e) {
			e.printStackTrace();
		}
		return(null);
	}

	public int getChildCount(Object parent) 
	{ 
		try {
			if (parent instanceof FileHierarchyEntry.AbstractDirectory == false)
				return(0);
	
			FileHierarchyEntry.AbstractDirectory parentDir=(FileHierarchyEntry.AbstractDirectory) parent;
	
			int countAll=parentDir.getChildCount();
			int countDirs=0;
			for (int i=0;i<countAll;i++)
				if (parentDir.getChild(i).isDirectory()) countDirs++;

	    	return(countDirs);
		
		} catch(Exception e) {
			e.printStackTrace();
		}
		return(0);
	}

	public int getIndexOfChild(Object parent, Object child) 
	{
		try {
			if ((parent == null) || (child == null))
				return(-1);

			if (parent instanceof FileHierarchyEntry.AbstractDirectory == false)
				return(-1);
	
			FileHierarchyEntry.AbstractDirectory ADparent=(FileHierarchyEntry.AbstractDirectory) parent;
			int count=ADparent.getChildCount();
			int countDirs=0;
		
			// Index among directories only, as in getChild
			for (int i=0;i<count;i++)
				if (ADparent.getChild(i).isDirectory())
				{
					// Entries do not override equals, so this matches the very same object.
					if (ADparent.getChild(i).equals(child)) return(countDirs);
					countDirs++;
				}
	
			return(-1);
			
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	    return(-1);
	}

	public Object getRoot()
	{
	    return (root);
	}

	public boolean isLeaf(Object node)
	{
		// Any directory, even an empty one, is reported as a non-leaf, so the tree draws it as
		// expandable.
		if (node instanceof FileHierarchyEntry.AbstractDirectory)
			return(false);
		else 
			return(true);
	}

	public void removeTreeModelListener(TreeModelListener l) { }

	//If desired, this method allows the associated path to be modified.
	public void valueForPathChanged(TreePath path, Object newValue)
	{
		// Edits from the tree are ignored and only logged.
		Debug.println("FileHierarchyModel valueForPathChanged not implemented");
	}
}
