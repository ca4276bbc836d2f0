/*
 * Models an in-memory tree of named directory and file entries, built from names rather than read
 * from disk. Each entry holds a link to its parent, and a directory keeps an ordered list of
 * children. Building an entry with a non-null parent registers it in that parent at once, and a
 * name clash there throws FileHierarchyDuplicateException. Paths are rebuilt on each call by
 * walking parent links up to the root. Each entry can also carry an optional property object for
 * callers.
 */
package be.brarivex.sign.shared;

import be.brarivex.utils.Path;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class FileHierarchyEntry
{
	private String name;
	/**
	 * Null means this entry is a root or has not been added to any directory yet.
	 */
	private AbstractDirectory parent=null;
	private Object property=null;

	public FileHierarchyEntry(String name)
	{
		this.name=name;	
	}
	
	public String getName()
	{
		return(name);
	}

	@Override
	public String toString()
	{
		return(getName());
	}

	public boolean isFile()
	{
		if (this instanceof AbstractFile)
			return(true);
		return(false);
	}
	
	public boolean isDirectory()
	{
		if (this instanceof AbstractDirectory)
			return(true);
		
		return(false);
	}

	/**
	 * Also true for a detached entry, such as a directory built with a null parent before it is
	 * added somewhere.
	 */
	public boolean isRoot()
	{
		if (parent==null)
			return(true);
		
		return(false);	
	}

	public AbstractDirectory getParent()
	{
		return(parent);
	}
	
	/**
	 * Only updates this link and does not touch the parent's child list; add() calls it after
	 * appending the entry.
	 */
	public void setParent(AbstractDirectory parent)
	{
		this.parent=parent;
	}
	
	abstract Path getPath();
	abstract Path getPathWithoutRoot();
	
	public void setProperty(Object obj)
	{
		this.property=obj;
	}

	public Object getProperty()
	{
		return(this.property);
	}
	
	public static class AbstractDirectory extends FileHierarchyEntry
	{
		private boolean caseSensitive;
		private List<FileHierarchyEntry> entries;

		public AbstractDirectory(AbstractDirectory parent, String name, boolean caseSensitive)
		throws FileHierarchyException
		{
			super(name);	
			
			// Add to parent entry if possible
			
			if (parent != null)
			{
				// Registration runs before this directory's own fields are set, so the parent's
				// case-sensitivity flag, not this one, governs the name check.
				if (parent.add(this) == false)
					throw new FileHierarchyDuplicateException("Duplicate: "+name+"in parent:"+parent.getPath());
			}	
			this.caseSensitive=caseSensitive;
			this.entries=new ArrayList<FileHierarchyEntry>();
		}

		/**
		 * Keeps going after a refused entry, so the others are still added; returns false if at
		 * least one was refused.
		 */
		public boolean add(List<FileHierarchyEntry> entries)
		{
			boolean result=true;
			for (Iterator<FileHierarchyEntry> it=entries.iterator(); it.hasNext();)
			{
				if (this.add(it.next()) == false)
					result=false;
			}
			return(result);
		}
		
		/**
		 * The name comparison uses this directory's caseSensitive flag. On success the entry is
		 * appended at the end, which keeps insertion order for getChild, and its parent link is
		 * set here.
		 */
		public boolean add(FileHierarchyEntry entry)
		{
			for (Iterator<FileHierarchyEntry> it=entries.iterator(); it.hasNext();)
			{
				if (caseSensitive && it.next().getName().equals(entry.getName()))
					return(false);

				if (caseSensitive == false && it.next().getName().equalsIgnoreCase(entry.getName()))
					return(false);
			} 
			entries.add(entry);
			entry.setParent(this);
			return(true);
		}

		public FileHierarchyEntry getChild(int index)
		{
			return(entries.get(index));
		}

		public int getChildCount()
		{
			return(entries.size());
		}
		
		/**
		 * Walks up to the root, inserting each name at the front; for root R > a > b this gives
		 * the directory list [R, a, b].
		 */
		@Override
		public Path getPath()
		{
			List<String> dirs=new ArrayList<String>();

			// Add the first dir
			dirs.add(getName());
			    			
			// Add all parent dirs
			AbstractDirectory parent=getParent(); 
			while (parent != null)
			{
				dirs.add(0, parent.getName());
				parent=parent.getParent();
			}
			
			return(new Path(dirs, null, false));
		}
		
		@Override
		public Path getPathWithoutRoot()
		{
			// Stops as soon as it reaches the root, so the root's name is left out: for R > a > b
			// the list is [a, b], and for the root itself it is empty.
			List<String> dirs=new ArrayList<String>();

			// Add this dir and all parent dirs except the root
			AbstractDirectory parent=this; 
			while (parent.isRoot() == false)
			{
				dirs.add(0, parent.getName());
				parent=parent.getParent();
			}
			return(new Path(dirs, null, false));
		}
	}

	public static class AbstractFile extends FileHierarchyEntry
	{
		/**
		 * -1 marks an unknown size; FileHierarchyTableModel shows it as "??".
		 */
		private long size;

		public AbstractFile(AbstractDirectory parent, String name, long size)
		throws FileHierarchyException
		{
			super(name);
			this.size=size;
			
			if (parent != null)
			{
				if (parent.add(this) == false)
					throw new FileHierarchyDuplicateException("Duplicate file: "+name+"in parent:"+parent.getPath());
			}	

		}

		public AbstractFile(AbstractDirectory parent, String name)
		throws FileHierarchyException
		{
			this(parent, name, -1);
		}

		public long getSize()
		{
			return(size);
		}

		@Override
		public Path getPath()
		{
			// A file with no parent gets a path made of its name alone.
			if (getParent() == null)
				return(new Path(null, this.getName(), false));

			return(new Path(this.getParent().getPath().getDirectoriesList(), this.getName(), false)); 
		}
		
		@Override
		public Path getPathWithoutRoot()
		{
			if (getParent() == null)
				return(new Path(null, this.getName(), false));

			// Reuses the parent directory's list without the root, so a file x under R > a yields
			// [a] plus x.
			return(new Path(this.getParent().getPathWithoutRoot().getDirectoriesList(), this.getName(), false));
		}

	}
	
////////////////////////////////
// Static create function
////////////////////////////////

	public static AbstractDirectory newAbstractDirectory(AbstractDirectory parent, String name, boolean caseSensitive)
	throws FileHierarchyException
	{
		// Same as calling the AbstractDirectory constructor, including the duplicate check when a
		// parent is given.
		return(new AbstractDirectory(parent, name, caseSensitive));	
	}
}
