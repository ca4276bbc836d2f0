/*
 * Presents the direct children of one directory as table rows with name, size and path columns.
 * Unlike the tree model, it lists files and subdirectories alike, in the directory's own order.
 * Swapping the directory fires a full data-changed event, so an attached JTable reloads every row.
 */
package be.brarivex.sign.shared;

import be.brarivex.utils.FileUtils;

import javax.swing.table.AbstractTableModel;

public class FileHierarchyTableModel extends AbstractTableModel
{
	private final String[] columnNames={"Filename", "Size", "Path"};
	private FileHierarchyEntry.AbstractDirectory abstractDirectory;
	
	public FileHierarchyTableModel(FileHierarchyEntry.AbstractDirectory abstractDirectory)
	{
		this.abstractDirectory=abstractDirectory;
	}	
	
	public void setAbstractDirectory(FileHierarchyEntry.AbstractDirectory abstractDirectory)
	{
		this.abstractDirectory=abstractDirectory;
		this.fireTableDataChanged();
	}

	@Override
	public String getColumnName(int col)
	{
		return columnNames[col];
	}

	public int getRowCount()
	{
		// Needs a non-null directory; the row count follows its children live, so entries added
		// later show up on the next repaint.
		return( abstractDirectory.getChildCount() );
	}

	public int getColumnCount()
	{
		 return(columnNames.length);
	}

    public Object getValueAt(int row, int col)
    {	    		
    	FileHierarchyEntry entry = abstractDirectory.getChild(row);
    	
    	switch (col) {
		case 0:
			return( entry.getName() );
		case 1:
			String size="";
			// Directories get an empty size cell. A file with size -1 shows "??", and any other
			// file shows FileUtils.getFriendlySize of its byte count.
			if (entry.isFile())
			{
				FileHierarchyEntry.AbstractFile file=(FileHierarchyEntry.AbstractFile) entry;	
				if (file.getSize() != -1)
					size=FileUtils.getFriendlySize(file.getSize());
				else
					size="??";	
			}
			return( size );
		case 2:
			return( entry.getPathWithoutRoot() );
		}
		return( null );
	}

	public FileHierarchyEntry getFileHierarchyEntry(int row)
	{
		FileHierarchyEntry entry = abstractDirectory.getChild(row);
		return(entry);
	}
}
