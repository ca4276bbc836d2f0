package be.brarivex.sign.wizard;

import be.brarivex.sign.shared.DialogBox;
import be.brarivex.utils.Debug;
import be.brarivex.utils.OperatingSystem;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Panel to select the target directory: displays a text field
 * and a Browse button opening a FileChooser.
 * @see be.brarivex.sign.wizard.WizardFrame
 */
public class WizardPanelTargetDir extends WizardDefaultPanel implements DocumentListener {
	public static String cardName = "targetDirectoryPanel";

	private JTextField targetDirField;
	private JTextField targetSignatureField;
	private JButton browseButton;
	private JLabel statusLabel;
	
	
	public WizardPanelTargetDir () {
		super(cardName);
		
		setTitle("Target directory");
		setDescription("Select a empty directory where the files will be downloaded.");

		//create components
		JLabel targetDirLabel = new JLabel("Target directory:");
		JLabel targetSignatureLabel = new JLabel("Target signature:");
		
		targetDirLabel.setAlignmentX(LEFT_ALIGNMENT);
		targetSignatureLabel.setAlignmentX(LEFT_ALIGNMENT);
		
		
		targetDirField = new JTextField();
		targetDirField.setPreferredSize( new Dimension(500, 20) );
		targetDirField.setMaximumSize( new Dimension(500, 20) );
		targetDirField.setAlignmentX(LEFT_ALIGNMENT);
		//The field listen all modifications
		Document fieldDoc = targetDirField.getDocument();
		if (fieldDoc != null) {
			Debug.println("addDocumentListener");
			fieldDoc.addDocumentListener (this);
		} else {
			Debug.println("WizardPanelTargetDir: Document fieldDoc is null");
		}
		browseButton = new JButton("Browse...");
		browseButton.addActionListener(this);
		browseButton.setAlignmentX(LEFT_ALIGNMENT);

		targetSignatureField = new JTextField();
		targetSignatureField.setPreferredSize( new Dimension(300, 20) );
		targetSignatureField.setMaximumSize( new Dimension(300, 20) );
		targetSignatureField.setAlignmentX(LEFT_ALIGNMENT);

		statusLabel = new JLabel();
		statusLabel.setAlignmentX(LEFT_ALIGNMENT);
		
		// Computes and fill the first empty directory by default.
		File defaultEmptyFile = getFirstNonExistentDir(null);
		if (defaultEmptyFile != null) {
			targetDirField .setText(defaultEmptyFile.getAbsolutePath());
		}
		
		//put all components in the panel
		contentPanel.add(targetDirLabel);
		contentPanel.add(targetDirField);
		contentPanel.add(browseButton);
		contentPanel.add(statusLabel);
		contentPanel.add( Box.createVerticalGlue() );
		contentPanel.setBorder (BorderFactory.createEmptyBorder(25,25,15,15));
	}
	
	/**
	 * Get the first empty directory (or non-existent one) into the given
	 * directory, or into the default home of the user (get by the OS) if none is given.
	 * The new directory take the names "newDirectory" followed by a number.
	 * The function return null if no new directory-subdir is found.
	 * @param parentDirectory the directory to search in, or <code>null</code> for the user home
	 * @return the first dir candidate 
	 */
	public File getFirstNonExistentDir (File parentDirectory) {
		// Caps the search at 100 names: newDirectory, then newDirectory1 up to newDirectory99.
		int max = 100;
		
		if (parentDirectory == null) {
			if (OperatingSystem.isWindows()) {
				try {
					// On Windows the JFileChooser default directory is the parent. On other
					// systems, or if that throws, user.home is used, and if that is unreadable too
					// the method returns null.
					parentDirectory = (new JFileChooser()).getCurrentDirectory();
				} catch (Exception exc) {
					Debug.println(
							"WizardPanelTargetDir: security Exception while reading "+
							" Windows home directory");
				}
			}
			if (parentDirectory == null) {
				String parentDirectoryString = null;
				try {
					parentDirectoryString = System.getProperty("user.home");
				} catch (Exception exc) {
					Debug.println("WizardPanelTargetDir: security Exception while reading "+
										" the home directory");
				}
				if (parentDirectoryString != null) {
					parentDirectory = new File(parentDirectoryString);
				}
			}
			
			if (parentDirectory == null) {
				Debug.println("WizardPanelTargetDir: unable to find the user home dir");
				return null;
			}
		}
		
		// A candidate is taken if it is absent or an existing empty directory. Example: if
		// newDirectory holds files and newDirectory1 is absent, parent/newDirectory1 is returned.
		for (int counter = 0; counter < max; counter++) {
			String dirName;
			if (counter == 0)
				dirName = "newDirectory";
			else
				dirName = "newDirectory"+Integer.toString(counter);
			File dir = new File(parentDirectory, dirName);
			if (isDirectoryEmptyOrInexist (dir)) {
				return dir;
			}
		}

		//failed: 
		Debug.println("WizardPanelTargetDir: getFirstNonExistentDir: non existent directory "+
						"not found after "+max+" tests.");
		return null;
	}
	
	/** A File controler.
	 * Informs the user with messages like "already exists" if the
	 * typed path already exists.
	 */
	public void updateStatusFileExist () {
		String dir = targetDirField.getText();
		if (dir.equals("")) {
			statusLabel.setText("");
			return;
		}
		
		try {
			File dirFile = new File (dir);
			if (dirFile.exists()) {
				if( dirFile.isFile()) {
					statusLabel.setText("File with same path already exists.");
					return;
				} 
					// Shown for any existing directory, including an empty one that Next would
					// still accept.
					statusLabel.setText("Directory already exists.");
					return;
			}
			statusLabel.setText("");
			return;
			
		} catch (Exception e) {
			e.printStackTrace();
			statusLabel.setText("Invalid directory name.");
			return;
		}
	}
		
	/**
	 * This panel is re-initialized when it's shown.
	 * The fields in the panel are initialized (disable or fill them) depending of the global
	 * application state (variables).
	 */
	public void reinit () {
		// After the download the directory can no longer be changed and Next is enabled. The
		// signature field is locked once a signature exists.
		if ( ! getApplication().downloadComplete) {
			targetDirField.setEnabled(true);
			browseButton.setEnabled(true);
		} else {
			targetDirField.setEnabled(false);
			browseButton.setEnabled(false);
			nextButton.setEnabled(true);
		}
		if (getApplication().signature != null ) {
			targetSignatureField.setEnabled(false);
		} else {
			targetSignatureField.setEnabled(true);
		}
	}
	
	/**
	 * Catches action on <code>cancelButton</code>,
	 * <code>helpButton</code>, <code>previousButton</code> and <code>nextButton</code>
	 * @param event the action evenement
	 */
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		
		if (source.equals(cancelButton)) {
			if (showDefaultQuitDialog()) {
				getApplication().quit();
				return;
			}
		} else if (source.equals(helpButton)) {
			Debug.println("clic on help button.");
			return;
		} else if (source.equals(previousButton)) {
			wizardFrame.setCurrentPanel( WizardPanelHello.cardName);
			return;
		} else if (source.equals(nextButton)) {
			// Once the download is complete, Next skips validation and leaves targetDirectory as
			// it was.
			if (getApplication().downloadComplete) {
				// download is complete. go to next panel.
				wizardFrame.setCurrentPanel( WizardPanelDownload.cardName);
				return;
			} 
			
			// validate the selected directory and go the download panel
			// empty dir is required
			String dirString = targetDirField.getText();
			
			if (dirString.length() == 0 ) {
				DialogBox.showWarningBox (wizardFrame, "Select first a directory.");
				return;
			}

			try {
				File dir = new File(dirString);
				// Only an absent or empty directory is accepted, and an absent one is created with
				// its parents. targetDirectory is set only after creation succeeds.
				if (isDirectoryEmptyOrInexist(dir)) {
					//dir is created 
					try {
						createDirectory(dir);
					} catch (Exception e) {
						DialogBox.showExceptionBox (wizardFrame, 
								"Unable to create a new directory.", e);
						return;
					}
				} else {
					DialogBox.showWarningBox (wizardFrame, 
							"Choose a non existent directory." );
					return;
				}
				
				//check done. 
				getApplication().targetDirectory =  dir;
				
				wizardFrame.setCurrentPanel( WizardPanelDownload.cardName);
			} catch (Exception e) {
				e.printStackTrace();
				DialogBox.showExceptionBox(wizardFrame, e);
				return;
			}
		} else if (source.equals(browseButton)) {
			File targetDirectory = TargetDirectoryChooser();
			if (targetDirectory == null) {
				return;
			}
			
			//short safty:
			if (targetDirectory.exists()) {
				File emptyTargetDirectory = null;
				if (targetDirectory.isDirectory()) {
					emptyTargetDirectory = getFirstNonExistentDir(targetDirectory);
				} else {
					Debug.println("WizardPanelTargetDir: FileChooser returned a file!");
				}
				if (emptyTargetDirectory != null) {
					targetDirectory = emptyTargetDirectory;
				}
				
				
			}
			
			// setText also fires the document listener, which runs the same status update.
			targetDirField.setText(targetDirectory.getAbsolutePath());
			updateStatusFileExist();
			
			return;
		}
	}
	
	/**
	 * 
	 * @param dir the directory to check
	 * @return <code>true</code> if the directory is empty or does not exist
	 */
	private boolean isDirectoryEmptyOrInexist (File dir) {
		// A missing path counts as empty, and a regular file counts as not empty.
		if ( ! dir.exists()) 
				return true; //HYP. non-ex = empty
		
		if ( ! dir.isDirectory()) 
			return false;  //not a dir 
		
		// list() returns null for an unreadable directory, which then counts as not empty.
		String[] content = dir.list();

		// content is null when the directory cannot be read
		if (content != null && content.length == 0) {
			return true;
		}
		
		return false;
	}
	
	private void createDirectory (File dir) throws IOException {
		// An existing path returns at once without checking that it is a directory. A false result
		// from mkdirs becomes an IOException so the caller can show a dialog.
		if (dir.exists()) return;
		
		if ( ! dir.mkdirs()) {
			throw new IOException("Creation of new directory "+dir.getAbsolutePath()+" failed.");
		}
	}
	

	public void changedUpdate (DocumentEvent e) {
		Debug.println("ChangeUpdate");
		updateStatusFileExist();
	}
	
    public void insertUpdate (DocumentEvent e) {
    	Debug.println("insertUpdate");
    	updateStatusFileExist();
    }
    
    public void removeUpdate(DocumentEvent e) {
    	Debug.println("removeUpdate");
    	updateStatusFileExist();
    }
	
	
	/**
	 * Opens a JFileChooser limited to the directories.
	 * @return the selected directory, or <code>null</code> if cancelled or on error
	 */
	public File TargetDirectoryChooser () {
		try {
			JFileChooser jfc = new JFileChooser();
			jfc.setDialogTitle("Target directory");
			
			jfc.setDialogType(JFileChooser.SAVE_DIALOG);
			jfc.setMultiSelectionEnabled(false);
			jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			
			int status = jfc.showDialog(wizardFrame, "OK");
			// Cancel or an error closes with null, and the Browse handler then leaves the field
			// unchanged.
			if (status != JFileChooser.APPROVE_OPTION) {
				return null;
			}
			
			File dir = jfc.getSelectedFile();
						
			//on success, return the selected file
			return dir;
		} catch (Exception e) {
			DialogBox.showExceptionBox(wizardFrame, 
					"Can't open the File Chooser (maybe for Security problem).",
					e);
			return null;
		}
	}
	
}
