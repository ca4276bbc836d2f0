/*
 * Links a JTree to a file table so that selecting a directory in the tree lists its contents in
 * the table. The constructor rejects any tree whose model is not a FileHierarchyTreeModel. It then
 * registers itself for selection events and limits the tree to one selected node. The selection
 * listener passes the chosen directory to FileHierarchyTableModel.setAbstractDirectory.
 */
package be.brarivex.sign.shared;

import be.brarivex.utils.Debug;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeSelectionModel;

public class FileHierarchyHandler implements TreeSelectionListener
{
	private FileHierarchyTreeModel treeModel;
	private JTree tree;
	private FileHierarchyTableModel tableModel;
	
	public FileHierarchyHandler(JTree fileHierarchyTree, FileHierarchyTableModel tableModel)
	throws FileHierarchyException
	{
		this.tree=fileHierarchyTree;
		this.tableModel=tableModel;
		
		TreeModel treeModel=tree.getModel();
		if (treeModel instanceof FileHierarchyTreeModel)
		{
			this.treeModel=(FileHierarchyTreeModel) treeModel;
					
			tree.addTreeSelectionListener(this);
			tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		}
		else
			throw new FileHierarchyException("JTree must have a FileHierarchyTreeModel as model.");
	}
	
	public void valueChanged(TreeSelectionEvent e)
	{
		Object node=tree.getLastSelectedPathComponent();

		// Null when the selection was cleared; the table keeps showing the previous directory.
		if (node == null)
		{
			return;
		}

		if ((node instanceof FileHierarchyEntry.AbstractDirectory) == false)
		{
			Debug.println("node is not a AbstractDirectory:"+node.getClass().getCanonicalName());
			return;
		}	
		
		FileHierarchyEntry.AbstractDirectory abstrDir=(FileHierarchyEntry.AbstractDirectory) node;

		tableModel.setAbstractDirectory(abstrDir);
	}
}
