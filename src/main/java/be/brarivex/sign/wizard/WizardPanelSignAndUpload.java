/*
 * Runs the signing step and then the upload step on a background thread, showing progress through
 * per-step icons and a bold status line. reinit starts that thread each time the panel is shown,
 * unless the shared uploadOK flag records a finished upload. A failure in either step shows an
 * error dialog, re-enables the Previous button and stops. After success, only the Close button
 * stays active. In actionPerformed, uploadOK decides whether cancel refreshes the page or asks to
 * quit.
 */
package be.brarivex.sign.wizard;

import be.brarivex.sign.shared.DialogBox;
import be.brarivex.utils.Debug;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;

public class WizardPanelSignAndUpload extends WizardDefaultPanel implements Runnable {
	
	public static String cardName = "signAndUploadPanel";

	/** an empty icon */
	private Icon emptyIcon;
	/** a 'done' icon */
	private Icon doneIcon;
	/** a 'current action' icon */
	private Icon currentActionIcon;
	
	private JLabel signatureLabel;
	private JLabel uploadLabel;
	private JLabel statusLabel;
	
	/**
	 * Set to true only after uploadSignature returns without throwing; reinit and the cancel
	 * branch of actionPerformed both depend on it.
	 */
	private boolean uploadOK = false;
	
	public WizardPanelSignAndUpload () {
		super (cardName);
		
		setTitle ("Sign and upload.");
		setDescription("Signature is processing. The signature is being uploaded to the server.");
		
		contentPanel.setLayout (new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		contentPanel.setBorder (
				BorderFactory.createEmptyBorder(15,15,15,15));
		
		//load independant icons
		emptyIcon = getImageIcon("images/blank.gif", "emtpy");
		doneIcon = getImageIcon("images/done.gif", "done");
		currentActionIcon = getImageIcon("images/current.gif", "current");
		
		//create the 'label' elements and show some
		signatureLabel = new JLabel ("Signature");
		// The signature step starts marked as current and the upload step as blank, matching the
		// order in which run processes them.
		signatureLabel.setIcon(currentActionIcon);
		uploadLabel = new JLabel ("Upload");
		uploadLabel.setIcon(emptyIcon);
		
		statusLabel = new JLabel ("Status: Ready.");		
		statusLabel.setFont( statusLabel.getFont().deriveFont(Font.BOLD) );
		
		//assemble everything
		contentPanel.add(signatureLabel);  //icon-bullet list
		contentPanel.add(uploadLabel); 
		contentPanel.add(Box.createRigidArea (new Dimension(1,30))); //space
		contentPanel.add(statusLabel);
	}
	
	public void reinit() {
		// Previous stays disabled while the work runs; run re-enables it only when a step fails.
		previousButton.setEnabled(false);
		
		//start the signature-upload
		if (!uploadOK) {
			Thread thread = new Thread(this);
			thread.start();
		}
	}
	
	public void run() {
		
		statusLabel.setText("Status: signing...");
		statusLabel.revalidate();
		
		//start the signature process
		try {
			getApplication().sign();
		} catch (Exception e) {
			DialogBox.showExceptionBox(wizardFrame, "Signature failed", e);
			previousButton.setEnabled(true);
			return;
		}
		
		//signature is ok for sure now. 
		signatureLabel.setIcon(doneIcon);
		uploadLabel.setIcon(currentActionIcon);
		signatureLabel.revalidate();
		uploadLabel.revalidate();
		
		//now upload the signature.
		statusLabel.setText("Status: uploading signature...");
		statusLabel.revalidate();
		
		try {
			getApplication().uploadSignature();
			// Reached only if uploadSignature did not throw, so the flag never records a failed
			// upload.
			uploadOK = true;
		} catch (Exception e) {
			DialogBox.showExceptionBox(wizardFrame, "Upload failed (to do : try again button)", e);
			previousButton.setEnabled(true);
			return;
		}
		
		//upload is complete. 
		uploadLabel.setIcon (doneIcon);
		uploadLabel.revalidate();
		statusLabel.setText("Status: operation successfuly completed !");
		statusLabel.revalidate();
		
		//offer buttons
		nextButton.setEnabled(false);
		previousButton.setEnabled(false);
		cancelButton.setText("Close");
		cancelButton.setIcon(null);
	}
	
	/**
	 * Catches action on <code>cancelButton</code>,
	 * <code>helpButton</code>, <code>previousButton</code> and <code>nextButton</code>
	 * @param event the action evenement
	 */
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		
		if (source.equals(cancelButton)) {
			// Once the upload is done, Close refreshes the page instead of asking to quit; an
			// error from refreshPage is only shown in a dialog.
			if (uploadOK) {
				try {
					getApplication().refreshPage();
				} catch (Exception e) {
					 DialogBox.showExceptionBox(wizardFrame, e);
				}
				return;
			} else if (showDefaultQuitDialog()) {
				getApplication().quit();
				return;
			}
		} else if (source.equals(helpButton)) {
			Debug.println("clic on help button.");
		} 
		
		// Goes back to key selection; if the upload is already done this is only logged and the
		// panel still switches.
		if (source.equals(previousButton)) {
			//safety check: log if the upload is already done
			if(uploadOK) {
				Debug.println("previousButton error: upload is done. Cannot returns back.");
			}
			
			// go back to the cert panel selection
			wizardFrame.setCurrentPanel(WizardPanelSelectKey.cardName);
		}
		
		if (source.equals(nextButton)) {
			Debug.println("clic on next button");
		}
	}
}
