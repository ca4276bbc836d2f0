/*
 * Wizard step where the user builds the list of files to sign and picks the output signature file.
 * The table model reads rows straight from inputFileItems, which comes from the parent's XMLSigner
 * (or is a new empty list when there is none). addFileToList and removeFileFromList change that
 * list and fire matching row events. A selection listener turns the row buttons on and off.
 * actionPerformed acts only in STATE_SELECT_FILES and sends each button to its handler; the next
 * button checks the inputs, stores the signature file on the signer and moves the wizard on.
 */
package be.brarivex.sign.standalone;

import be.brarivex.sign.FileItem;
import be.brarivex.sign.shared.DialogBox;
import be.brarivex.sign.shared.GUIUtils;
import be.brarivex.utils.Debug;
import be.brarivex.utils.OperatingSystem;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public class FilesPanel extends JPanel implements ActionListener {

	/**
	 * Owner window used for dialogs, for the wizard state, for the shared navigation buttons and
	 * for reaching the XMLSigner.
	 */
	private XMLSignerGUI parentFrame;
	
	private JPanel inputPanel;
	private JPanel outputPanel;
	
	private JTable inputFilesTable;
	private JButton addButton;
	private JButton removeButton;
	private JButton propertiesButton;
	private JButton openButton;
	
	private JTextField outputSignatureField;
	private JButton browseOutputButton;
	
	private JPanel tablePanel;
	
	private JButton previousButton;
	private JButton nextButton;
	
	/**
	 * Row i of the table is element i of this list, so any change to it must be followed by a
	 * table model event, or the view goes stale.
	 */
	public List<FileItem> inputFileItems;
	
	public FilesPanel(XMLSignerGUI parentFrame) {
		this.parentFrame = parentFrame;
		
		// Without a signer the panel still works on a local list, which nothing else receives.
		if (parentFrame.getXMLSigner() != null)
			inputFileItems = parentFrame.getXMLSigner().getInputFileItems();
		else {
			System.out.println("DEBUG : FilesPanel : Debug XMLSigner is null");
			inputFileItems = new ArrayList<FileItem>();
		}
		
		JTextArea descriptionArea = GUIUtils.newTextAreaNote(this,"Add files to sign."); 

		inputPanel = new JPanel();
		inputPanel.setBorder(BorderFactory.createTitledBorder("Files to sign"));
		inputPanel.setLayout(new BoxLayout(inputPanel,BoxLayout.Y_AXIS));
		
		// inputFilesTable() builds and stores the table field. tableModel and listSelectListener
		// are field initializers, so they already exist when it runs inside the constructor.
		JScrollPane scroll = new JScrollPane(inputFilesTable());
		
		tablePanel = new JPanel();
		tablePanel.add(scroll);
		
		inputPanel.add(tablePanel);
		
		JPanel InputButtonPanel = new JPanel();
		InputButtonPanel.setLayout(new BoxLayout(InputButtonPanel,BoxLayout.X_AXIS));
		addButton = new JButton("Add files...");
		addButton.addActionListener(this);
		removeButton = new JButton("Remove from list");
		removeButton.addActionListener(this);
		
		//TODO: view properties button
		propertiesButton = new JButton("View Properties");
		propertiesButton.addActionListener(this);
		
		openButton = new JButton("Open file");
		openButton.addActionListener(this);
		
		// The row actions need a selection, so they start disabled until the selection listener
		// turns them on.
		openButton.setEnabled(false);
		removeButton.setEnabled(false);
		propertiesButton.setEnabled(false);
		
		InputButtonPanel.add(addButton);
		InputButtonPanel.add(Box.createRigidArea(new Dimension(5,0)));
		InputButtonPanel.add(removeButton);
		InputButtonPanel.add(Box.createRigidArea(new Dimension(5,0)));
		InputButtonPanel.add(openButton);
		InputButtonPanel.add(Box.createHorizontalGlue());
		inputPanel.add(InputButtonPanel);
		
		outputPanel = new JPanel();
		outputPanel.setBorder(BorderFactory.createTitledBorder("Output signature file"));
		outputSignatureField = new JTextField();
		outputSignatureField.setPreferredSize(new Dimension(300,20));
		browseOutputButton = new JButton("Browse...");
		browseOutputButton.addActionListener(this);
		
		outputPanel.add(outputSignatureField);
		outputPanel.add(Box.createRigidArea(new Dimension(5,0)));
		outputPanel.add(browseOutputButton);
		
		JTextArea noteArea = GUIUtils.newTextAreaNote(this,"Note : The signature will contains a relative path to the signed documents. " +
						  "\nStore by preference the signature in the same directory.");
		
		this.setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		this.add(descriptionArea);
		this.add(Box.createRigidArea(new Dimension(0,5)));
		this.add(inputPanel);
		this.add(outputPanel);
		this.add(Box.createRigidArea(new Dimension(0,5)));
		this.add(noteArea);
		noteArea.setPreferredSize(new Dimension(0,50));
		
		// The navigation buttons belong to the parent frame; keeping references lets
		// actionPerformed recognise nextButton as an event source.
		previousButton = parentFrame.previousButton;
		nextButton = parentFrame.nextButton;
	}
	
	private JTable inputFilesTable() {
		//TODO: order files in list by filename (ascendant and descendant)
		//TODO: trier par path
		inputFilesTable = new JTable();
		ListSelectionModel rowSM = inputFilesTable.getSelectionModel();
		rowSM.addListSelectionListener(listSelectListener);
		inputFilesTable.setModel(tableModel);
		// The widths 100 + 75 + 225 add up to the 400-pixel viewport width; with auto-resize off
		// they stay fixed, and the scroll pane scrolls sideways if columns are widened.
		inputFilesTable.getColumnModel().getColumn(0).setPreferredWidth(100);
		inputFilesTable.getColumnModel().getColumn(1).setPreferredWidth(75);
		inputFilesTable.getColumnModel().getColumn(2).setPreferredWidth(225);
		inputFilesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		inputFilesTable.setPreferredScrollableViewportSize(new Dimension(400, 200 ));
		inputFilesTable.setMaximumSize(new Dimension(500,500));
		return(inputFilesTable);
	}
	
	private ListSelectionListener listSelectListener = new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
			// Skips the stream of events fired while a selection is still being dragged and reacts
			// only to the final one.
			if (e.getValueIsAdjusting()) return;
			ListSelectionModel lsm = (ListSelectionModel) e.getSource();
			if (lsm.isSelectionEmpty()){
				removeButton.setEnabled(false);
				propertiesButton.setEnabled(false);
				openButton.setEnabled(false);
			}
			else{
				removeButton.setEnabled(true);
				propertiesButton.setEnabled(true);
				// Open needs exactly one row: a selection of rows 2..2 has min equal to max and
				// enables it, while rows 2..4, or rows 2 and 5, disable it.
				if (lsm.getMinSelectionIndex() != lsm.getMaxSelectionIndex())
					openButton.setEnabled(false);
					
				else
					openButton.setEnabled(true);
			}
		}
	};
	
	/**
	 * The order here must match the column cases in getValueAt: 0 name, 1 size, 2 path.
	 */
	private final String[] columnNames = new String[] {
    	    "Filename", "Size", "Path"
    };

	private AbstractTableModel tableModel = new AbstractTableModel() {
	    
		public String getColumnName(int col) {
	        return columnNames[col];
	    }
	
	    // Read live from the list on each call, so the list is the only data source.
	    public int getRowCount() { return inputFileItems.size(); }

	    public int getColumnCount() { return columnNames.length; }

		public Object getValueAt(int row, int col) {

	    	FileItem fi = inputFileItems.get(row);
		    switch (col) {
		      case 0:
		        return(fi.getName());
		      case 1:
		    	return(fi.getFriendlySize());
		      case 2:
		        return(fi.getFullPath());
		    }
		    // Returned for any column index outside 0..2.
		    return null;
	    }
	    
	    // Cells are read-only; the list changes only through the add and remove buttons.
	    public boolean isCellEditable(int row, int col) { return false; }
	};
	
	/**
	 * Returns the chosen files, possibly several, or null when the dialog is cancelled or closed.
	 */
	public File[] AddfileChooser(){
		JFileChooser jfc = new JFileChooser();
		jfc.setDialogTitle("Add a file to sign");
		jfc.setDialogType(JFileChooser.OPEN_DIALOG);
		jfc.setMultiSelectionEnabled(true);
		int status = jfc.showDialog(parentFrame,"Add files");
		if (status == JFileChooser.APPROVE_OPTION )
			return jfc.getSelectedFiles();
		return null;
	}

	public File SaveSignatureFileChooser(){
		JFileChooser jfc = new JFileChooser();
		//TODO: internationalize text
		jfc.setDialogTitle("Save signature to");
		jfc.setDialogType(JFileChooser.SAVE_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		// A save-type dialog with an "OK" button; it returns one file or null, and does not check
		// whether the file already exists.
		int status = jfc.showDialog(parentFrame,"OK");
		if (status == JFileChooser.APPROVE_OPTION )
			return jfc.getSelectedFile();
		return null;
	}
	
	public void actionPerformed(ActionEvent e) {
		try {
			Debug.println("clic!");
			// Clicks that arrive while the wizard is in another state are logged and ignored.
			if (parentFrame.getState() != XMLSigner.STATE_SELECT_FILES){
				System.err.println("Warning FilePanel.actionPerformed() : state isn't STATE_SELECT_FILES");
				return;
			}
			
			if (e.getSource() == addButton) {
				File[] files = AddfileChooser();
				if (files == null) return;
				// Duplicates are dropped inside addFileToList, so picking a file already in the
				// list changes nothing.
				for (int index = 0; index < files.length; index++)
					addFileToList(files[index]);
				return;
			}
			if (e.getSource() == removeButton) {
				ListSelectionModel lsm = inputFilesTable.getSelectionModel();
				if (lsm.isSelectionEmpty() == true) return;
				// Remove from the highest index down so earlier removals don't shift pending rows
				int minIndex = lsm.getMinSelectionIndex();
				int maxIndex = lsm.getMaxSelectionIndex();
				// With rows 1 and 3 selected, min is 1 and max is 3: i=3 is removed, i=2 is
				// skipped, then i=1 is removed.
				for (int i = maxIndex; i >= minIndex; i--)
					if (lsm.isSelectedIndex(i))
						removeFileFromList(i);
				return;
			}
			if (e.getSource() == openButton) {
				ListSelectionModel lsm = inputFilesTable.getSelectionModel();
				if (lsm.isSelectionEmpty() == true) return;
				// The button is enabled only for a single-row selection, so the lowest selected
				// index is that row.
				int i = lsm.getMinSelectionIndex();
				FileItem fi = inputFileItems.get(i);
				File file = new File(fi.getFullPath());
				// Opens the file with the operating system's default handler; a false return gives
				// a warning instead of an exception.
				if (OperatingSystem.open(file) == false)
					DialogBox.showWarningBox(parentFrame,"Cannot open file!");
				return;
			}
			
			if (e.getSource() == browseOutputButton) {
				File signatureFile = SaveSignatureFileChooser();
				if (signatureFile == null) return;
				// Only fills in the text field; the user may also type a path, and the next button
				// checks that text.
				outputSignatureField.setText(signatureFile.getAbsolutePath());
				return; 
			}
			
			// Checks run in this order: at least one file, a non-empty output path, a valid path,
			// then a file that does not exist yet. Only after all of them pass is the signature
			// file stored and the wizard advanced.
			if (e.getSource() == nextButton){
				//Check if there is files in the model to sign
				if (inputFileItems.size()==0){
					DialogBox.showWarningBox(parentFrame,"Please add files to sign !");
					return;
				}
				//Check if the signature output file name is valid
				String signatureFileString = outputSignatureField.getText();
				if (signatureFileString.length()==0){
					DialogBox.showWarningBox(parentFrame, "Please specify the signature output file.");
					return;
				}
				// A relative entry is resolved against the working directory, for example
				// "sig.xml" with working directory /home/u becomes /home/u/sig.xml.
				File signatureFile = validFileString(signatureFileString);
				if(signatureFile == null){
					DialogBox.showWarningBox(parentFrame, "Invalid signature output file.");
					return;
				}

				//Check if the signature output file exists
				if(!signatureFile.exists())
					parentFrame.getXMLSigner().setSignatureFile(signatureFile);
				else{
					//TODO: find better message
					DialogBox.showWarningBox(parentFrame,"Signature output file already exists." +
							"Please select another file.");
					return;
				}
				//The list model contains at least one file
				parentFrame.showNextPanel();
				return;
			}
			
			// Reached only when the source matched none of the buttons above.
			System.err.println("FilesPanel: ActionPerformed: Action undefined for source " + e.toString());
		} catch(Exception e2) {
			// Any exception from a handler is shown in a dialog rather than escaping to the Swing
			// event thread.
			DialogBox.showExceptionBox(parentFrame, e2);
		}
	}
		
	//TODO: move to shared	
	public static File validFileString(String path){
		// Rejects null and empty text, and otherwise returns the absolute form of the path without
		// checking that it exists; any exception also gives null.
		try {
			if (path == null) return null;
			if (path.length() == 0) return null;
			File file = (new File(path)).getAbsoluteFile();
			return file;
		} catch(Exception e){
			return null;
		}
	}
	
	public void addFileToList(File f){
		// A linear scan using File.equals, which compares path names, so the same file reached
		// through two different path strings is not detected as a duplicate.
		for (FileItem item : inputFileItems)
			if (f.equals(item.file)) return;
		inputFileItems.add(new FileItem(f));
		// The new item was appended, so only that last row is announced as inserted.
		int index = inputFileItems.size()-1;
		tableModel.fireTableRowsInserted(index, index);
		//TODO: make an hash table {file, index}
	}
	
	public void removeFileFromList(int index){
		// The int argument selects List.remove(int index); the deletion event is fired after the
		// removal, so the model's row count already matches when the table updates.
		inputFileItems.remove(index);
		tableModel.fireTableRowsDeleted(index, index);
	}
}
