/*
 * Builds the wizard step where the user loads a key store and picks the signing entry from it.
 * Each store button loads a store into a fresh KeyStoreTable shown in the scroll pane. Next puts
 * the selected entry on the application and moves to the sign-and-upload panel, and Previous goes
 * back to the file view. Any exception raised by an action is shown in an exception dialog.
 */
package be.brarivex.sign.wizard;

import be.brarivex.sign.shared.DialogBox;
import be.brarivex.sign.shared.KeyStoreEntry;
import be.brarivex.sign.shared.KeyStoreTable;
import be.brarivex.sign.shared.KeyStoreUtils;
import be.brarivex.utils.Debug;
import be.brarivex.utils.OperatingSystem;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.security.KeyStore;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Panel to select the signing key: from a JKS file, a PKCS#12 file, a PKCS#11 library or, on
 * Windows, the Windows store.
 */
public class WizardPanelSelectKey extends WizardDefaultPanel {
	/**
	 * Passed to the superclass constructor; the other panels' cardName fields are the keys that
	 * setCurrentPanel is given.
	 */
	public static String cardName = "selectKeyPanel";

	/**
	 * Stays null off Windows; source.equals(null) is then false, so the Windows store branch never
	 * matches.
	 */
	private JButton msCryptoButton;
	private JButton jksButton;
	private JButton pkcs12Button;
	private JButton pkcs11Button;
	private JLabel statusLabel;
	private JScrollPane tableScroll;

	/**
	 * The table of the loaded store, null until a store is loaded.
	 */
	private KeyStoreTable keyStoreTable;

	public WizardPanelSelectKey () {
		super (cardName);

		setTitle ("Private key");
		setDescription("Select the private key that will sign the documents.");

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout (buttonPanel, BoxLayout.X_AXIS));
		// The Windows store is offered only on Windows.
		if (OperatingSystem.isWindows()) {
			msCryptoButton = new JButton ("Windows store");
			msCryptoButton.addActionListener(this);
			buttonPanel.add(msCryptoButton);
			buttonPanel.add(Box.createRigidArea(new Dimension(5,0)));
		}
		jksButton = new JButton ("JKS file...");
		jksButton.addActionListener(this);
		pkcs12Button = new JButton ("PKCS#12 file...");
		pkcs12Button.addActionListener(this);
		pkcs11Button = new JButton ("PKCS#11 library...");
		pkcs11Button.addActionListener(this);
		buttonPanel.add(jksButton);
		buttonPanel.add(Box.createRigidArea(new Dimension(5,0)));
		buttonPanel.add(pkcs12Button);
		buttonPanel.add(Box.createRigidArea(new Dimension(5,0)));
		buttonPanel.add(pkcs11Button);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.setAlignmentX( LEFT_ALIGNMENT );

		statusLabel = new JLabel ("No key store selected.");
		statusLabel.setAlignmentX( LEFT_ALIGNMENT );

		tableScroll = new JScrollPane();
		// Gives the table area a size before any store is loaded, while the scroll pane is still
		// empty.
		tableScroll.setPreferredSize(new Dimension(500,200));
		tableScroll.setAlignmentX( LEFT_ALIGNMENT );

		contentPanel.add (buttonPanel);
		contentPanel.add (Box.createRigidArea(new Dimension(1,5)));
		contentPanel.add (statusLabel);
		contentPanel.add (tableScroll);
		contentPanel.setBorder ( BorderFactory.createEmptyBorder(5,5,5,5) );
	}

	public void actionPerformed (ActionEvent event) {
		Object source = event.getSource();
		try {
			if (source.equals(cancelButton)) {
				// Quits only if the user confirms in the quit dialog; otherwise the panel stays as
				// it is.
				if (showDefaultQuitDialog()) {
					getApplication().quit();
				}
				return;
			}
			if (source.equals(helpButton)) {
				// The help button only writes a debug line.
				Debug.println("clic on help button.");
				return;
			}
			if (source.equals(previousButton)) {
				wizardFrame.setCurrentPanel(WizardPanelViewFiles.cardName);
				return;
			}
			if (source.equals(nextButton)) {
				KeyStoreEntry entry = null;
				// keyStoreTable is null until a store has been shown, so pressing Next before
				// loading one gives the warning below.
				if (keyStoreTable != null) {
					entry = keyStoreTable.getSelectedEntry();
				}
				if (entry == null) {
					DialogBox.showWarningBox(wizardFrame, "Please select a private key.");
					return;
				}
				// The chosen entry is stored on the application before the panel switch.
				getApplication().signingKeyStoreEntry = entry;
				wizardFrame.setCurrentPanel(WizardPanelSignAndUpload.cardName);
				return;
			}
			if (source.equals(msCryptoButton)) {
				showKeyStore(KeyStoreUtils.getMSKeyStore(), "Windows 'My' store");
				return;
			}
			if (source.equals(jksButton) || source.equals(pkcs12Button) || source.equals(pkcs11Button)) {
				// The button's text, such as "PKCS#12 file...", becomes the chooser's title.
				File file = fileChooser(((JButton) source).getText());
				if (file == null) {
					return;
				}
				KeyStore ks = null;
				// Passed to askPassword as true on the first prompt only, and false on every later
				// retry.
				boolean firstAsk = true;
				// asks the password until the store opens or the user cancels
				while (ks == null) {
					char[] pass = DialogBox.askPassword(wizardFrame,
							source.equals(pkcs11Button) ? "Enter the token PIN." : "Enter the keystore password.",
							firstAsk);
					if (pass == null) {
						return;
					}
					firstAsk = false;
					if (source.equals(jksButton)) {
						ks = KeyStoreUtils.getJKSStore(file, pass);
					} else if (source.equals(pkcs12Button)) {
						ks = KeyStoreUtils.getPKCS12Store(file, pass);
					} else {
						// For PKCS#11 the chosen file is the library itself, opened with the PIN
						// under the name "WizardToken".
						ks = KeyStoreUtils.getPKCS11Store(file, pass, "WizardToken");
					}
				}
				// The file's absolute path becomes the status label's description.
				showKeyStore(ks, file.getAbsolutePath());
			}
		} catch (Exception e) {
			// Errors from every branch, including store loading and showing, end up in this one
			// dialog.
			DialogBox.showExceptionBox(wizardFrame, e);
		}
	}

	/**
	 * Shows the key entries of the store in the table.
	 */
	private void showKeyStore (KeyStore ks, String description) throws Exception {
		// A new table replaces any earlier one, so loading another store drops the previous
		// selection.
		keyStoreTable = new KeyStoreTable(ks);
		tableScroll.setViewportView(keyStoreTable);
		statusLabel.setText("Keys of " + description + ":");
		// The viewport content and the label changed after layout, so the panel is laid out and
		// painted again.
		contentPanel.revalidate();
		contentPanel.repaint();
	}

	/**
	 * Opens a JFileChooser for the key store or library file.
	 * @return the selected file, or <code>null</code> if cancelled
	 */
	private File fileChooser (String title) {
		JFileChooser jfc = new JFileChooser();
		jfc.setDialogTitle(title);
		jfc.setDialogType(JFileChooser.OPEN_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		// Any result but approve, such as cancel or closing the window, gives null.
		if (jfc.showDialog(wizardFrame, "Open") != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return jfc.getSelectedFile();
	}
}
