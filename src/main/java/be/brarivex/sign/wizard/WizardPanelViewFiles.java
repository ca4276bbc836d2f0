/*
 * Shows the downloaded files as a directory tree beside a table, both built once from the
 * application's downloaderFileList on the first reinit. Each tree entry carries its DownloaderFile
 * as a property, which the Open action reads back to open the local copy through the operating
 * system. The table selection listener enables Properties whenever rows are selected and Open only
 * when a single row is selected. A left double-click on the table sends the panel an action whose
 * source is openButton, so both paths use the same open logic.
 */
package be.brarivex.sign.wizard;

import be.brarivex.sign.communicator.DownloaderFile;
import be.brarivex.sign.shared.DialogBox;
import be.brarivex.sign.shared.FileHierarchyEntry;
import be.brarivex.sign.shared.FileHierarchyException;
import be.brarivex.sign.shared.FileHierarchyHandler;
import be.brarivex.sign.shared.FileHierarchyTableModel;
import be.brarivex.sign.shared.FileHierarchyTreeModel;
import be.brarivex.sign.shared.GUIUtils;
import be.brarivex.utils.Debug;
import be.brarivex.utils.OperatingSystem;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This panel shows the structure and the content of the files to sign.
 */
public class WizardPanelViewFiles extends WizardDefaultPanel {
	public static String cardName = "viewFilesPanel";
	
	private JTree fileTree;
	private JTable fileTable;
	private FileHierarchyTreeModel treeModel;
	private JButton propertiesButton;
	private JButton openButton;
	private FileHierarchyTableModel tableModel;
	
	/**
	 * Lets the anonymous mouse listener below call actionPerformed on this panel.
	 */
	private WizardPanelViewFiles thisPanel; 
		
	
	public WizardPanelViewFiles () {
		super (cardName);
		
		thisPanel = this;
		
		setTitle ("Documents view");
		setDescription("This window contains the document that will be "+
												"signed.  Please read carrefully all the documents before continue.");

		//Build the component of the panel
		fileTree = new JTree();
		
		JScrollPane treeScroll = new JScrollPane(fileTree);
		
		Box fileViewRightPanel = Box.createVerticalBox();
		JSplitPane splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, 
												treeScroll, 
												fileViewRightPanel);
		splitPane.setPreferredSize(new Dimension(500,300));
		splitPane.setAlignmentX( LEFT_ALIGNMENT );
		GUIUtils.setMaxSizeUnfinite (splitPane);

		JPanel ButtonPanel = new JPanel();
		ButtonPanel.setLayout(new BoxLayout (ButtonPanel, BoxLayout.X_AXIS)); 
		propertiesButton = new JButton ("View Properties");
		propertiesButton.addActionListener(this);
		openButton = new JButton ("Open file");
		openButton.addActionListener(this);
		// Stays disabled until listSelectListener sees exactly one selected row.
		openButton.setEnabled(false);
		ButtonPanel.add(openButton);
		ButtonPanel.add(Box.createRigidArea(new Dimension(5,0)));
		ButtonPanel.add(propertiesButton);
		ButtonPanel.add(Box.createHorizontalGlue());
		ButtonPanel.setAlignmentX( LEFT_ALIGNMENT );
		
		fileTable = new JTable();
		// Resizing is turned off so the column widths set in reinit are kept, and wide content
		// scrolls horizontally.
		fileTable.setAutoResizeMode (JTable.AUTO_RESIZE_OFF);
		fileTable.setPreferredScrollableViewportSize(new Dimension(400,200));
		fileTable.setMaximumSize(new Dimension(500,500));
		// Field initializers run before the rest of the constructor body, so both listener fields
		// are already assigned here.
		fileTable.getSelectionModel().addListSelectionListener(listSelectListener);
		fileTable.addMouseListener(tableMouseListener);
		JScrollPane fileTableScroll = new JScrollPane(fileTable);
		
		fileViewRightPanel.add(fileTableScroll);
		
		contentPanel.add (splitPane);
		contentPanel.add (ButtonPanel);
		
		contentPanel.setBorder ( BorderFactory.createEmptyBorder(5,5,5,5) );
		
	}
	
	public void reinit () {
			try {
				// The models are built only on the first successful pass; later reinit calls reuse
				// them, so later changes to downloaderFileList are not shown.
				if(treeModel == null) {

					boolean caseSensitive = false;
					treeModel = getfileHierarchyTreeModel(getApplication().downloaderFileList,
							caseSensitive);
					fileTree.setModel(treeModel);

					tableModel = new FileHierarchyTableModel (
							(FileHierarchyEntry.AbstractDirectory) treeModel.getRoot());
					fileTable.setModel(tableModel);

					// These widths (100 + 75 + 225 = 400) match the 400-pixel preferred viewport
					// width and assume the table model has at least three columns.
					fileTable.getColumnModel().getColumn(0).setPreferredWidth(100);
					fileTable.getColumnModel().getColumn(1).setPreferredWidth(75);
					fileTable.getColumnModel().getColumn(2).setPreferredWidth(225);

					//Create an object to handle table-tree sync events.
					new FileHierarchyHandler(fileTree, tableModel);
				}
			} catch (Exception e) {
				// If building the tree model throws, treeModel stays null and the next reinit
				// tries again; a failure after that assignment is not retried.
				DialogBox.showExceptionBox(wizardFrame,  e);
			}
	}
	
	private FileHierarchyTreeModel getfileHierarchyTreeModel (
			List<DownloaderFile> downloaderFiles,
			boolean caseSensitive) throws FileHierarchyException {
		
		// A synthetic root with no parent groups every relative path; the same case-sensitivity
		// flag goes to both the root and the model.
		FileHierarchyEntry.AbstractDirectory root = 
			new  FileHierarchyEntry.AbstractDirectory(null, "root", caseSensitive);
		FileHierarchyTreeModel model = 
			new FileHierarchyTreeModel (root, caseSensitive);
		Iterator<DownloaderFile> it = downloaderFiles.iterator();
		while (it.hasNext()) {
			DownloaderFile df = it.next();
			File    file = df.getRelativePath();
			// The DownloaderFile is kept as the entry's property so actionPerformed can cast it
			// back and find the local file.
			Object  property = df;
			long size = df.getSize();
			
			model.addFileToRoot(file, property, size);
		}
		
		return model;
	}
	
	public void actionPerformed (ActionEvent event) {
		
		try {
			Object source = event.getSource();
			// If the quit dialog is declined, the later checks are still run but none matches the
			// cancel button, so nothing else happens.
			if (source.equals(cancelButton)) {
				if (showDefaultQuitDialog()) {
					getApplication().quit();
					return;
				}
			}
			
			if (source.equals(helpButton)) {
				Debug.println("clic on help button.");
			}
			if (source.equals(previousButton)) {
				wizardFrame.setCurrentPanel(WizardPanelDownload.cardName);
				return;
			}
			if (source.equals(nextButton)) {
				//go to the next page
				wizardFrame.setCurrentPanel(WizardPanelSelectKey.cardName);
				return;
			}
			// Reached both from the button and from a double-click on the table, which builds an
			// event with openButton as its source.
			if (source.equals(openButton)) {
				//Open button must be enabled only when one file is selected
				
				ListSelectionModel lsm = fileTable.getSelectionModel();
			
				if (lsm.isSelectionEmpty()) {
					return;
				}
				// When a single row is selected, the minimum index is that row, and it is looked
				// up in the table model.
				int i = lsm.getMinSelectionIndex();
				
				//get the 'lines' according to i
				FileHierarchyEntry entry = tableModel.getFileHierarchyEntry(i);
				
				
				// Directory rows are only logged; only file rows can be opened.
				if (entry instanceof FileHierarchyEntry.AbstractDirectory) {
					Debug.println("Clic on a directory");
					return;
				} 
				
				if (entry instanceof FileHierarchyEntry.AbstractFile) {
					Object property = entry.getProperty();
					// The cast relies on getfileHierarchyTreeModel having stored the
					// DownloaderFile as the property of every file entry.
					DownloaderFile downloaderFile = (DownloaderFile) property;
					File  file = downloaderFile.getLocalAbsoluteFile();
					OperatingSystem.open(file);
					return;
				}
			}
		} catch (Exception e) {
			DialogBox.showExceptionBox(wizardFrame, e);
		}

	}
	
	private ListSelectionListener listSelectListener = new ListSelectionListener() {
		public void valueChanged (ListSelectionEvent e) {
			// Intermediate events fired while a selection is still being dragged are ignored.
			if (e.getValueIsAdjusting()) return;

			ListSelectionModel lsm = (ListSelectionModel) e.getSource();

			if (lsm.isSelectionEmpty()) {
				propertiesButton.setEnabled(false);
				openButton.setEnabled(false);
			} else {
				propertiesButton.setEnabled(true);
				// Open needs one row: selecting rows 2 to 4 gives min 2 and max 4, which disables
				// it; selecting row 3 alone gives 3 and 3, which enables it.
				if(lsm.getMinSelectionIndex() != lsm.getMaxSelectionIndex() ) {
					openButton.setEnabled(false);
				} else {
					openButton.setEnabled(true);
				}

			}
		}
	};
	
	//listener that opens the file when it's double-clicked
	MouseListener tableMouseListener = new MouseAdapter() {
	
        
		public void mouseClicked(MouseEvent e) {
			Debug.println("clic : " + e);
			// The first click of a double-click already set the selection, so the Open branch acts
			// on the clicked row; this path does not check whether openButton is enabled.
			if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
				ActionEvent event = new ActionEvent(openButton, ActionEvent.ACTION_PERFORMED,
					"open");
				
				thisPanel.actionPerformed(event);
			}
		}
    };
	

	
}
