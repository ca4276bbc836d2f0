/*
 * Builds the wizard's first panel: a logo on the left beside a welcome text with the application
 * version and a scrollable read-only license text fetched from the application. Pressing next asks
 * the application to build its download file list from the given arguments and moves to the
 * target-directory panel only if that succeeds; cancel quits after the default confirmation
 * dialog.
 */
package be.brarivex.sign.wizard;

import be.brarivex.sign.WebSignApplication;
import be.brarivex.sign.shared.DialogBox;
import be.brarivex.utils.Debug;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.BevelBorder;

/**
 * Hello panel, fully implemented.
 * You can set the messages.
 *
 */
public class WizardPanelHello extends WizardDefaultPanel
{
	/**
	 * Card key WizardFrame uses to register this panel and to show it first.
	 */
	static public String cardName = "helloPanel";

	/**
	 * Constructor.
	 */
	public WizardPanelHello()
	{
		super(cardName);
		
		setTitle("Welcome");
		setDescription("Welcome in the WebSign wizard !");
		
		
		// Replaces the BoxLayout set by the superclass so the logo can span two rows beside the
		// two text blocks.
		contentPanel.setLayout( new GridBagLayout() );
		contentPanel.setBorder( BorderFactory.createEmptyBorder(5,10,5,10) );
		
		Dimension verticalLogoDim = new Dimension(155, 307);
		Icon verticalIcon = getImageIcon("images/websignVert.gif", "logo");
		
		JLabel logoLabel = new JLabel();
		logoLabel.setIcon(verticalIcon);
		logoLabel.setPreferredSize(verticalLogoDim);
		logoLabel.setBorder( BorderFactory.createLoweredBevelBorder() );
		// Add Content
		
		
		JTextArea welcomeTextArea = new JTextArea();
		String version = WebSignApplication.version;
		
		welcomeTextArea.setText(
			 "This wizard will help you to dowload, visualize, and sign documents with your private key."
			   + "\n\nVersion: " + version);
			
		// Disabled but drawn in black, the text reads normally while staying non-interactive.
		welcomeTextArea.setDisabledTextColor(Color.black);
		welcomeTextArea.setEnabled(false);
		welcomeTextArea.setBorder( BorderFactory.createEmptyBorder(20,20,20,20) );
		welcomeTextArea.setFont((new JLabel()).getFont());
		welcomeTextArea.setOpaque(false);
		welcomeTextArea.setLineWrap(true);
		welcomeTextArea.setWrapStyleWord(true);
		
		// Add a white with scroll

		JTextArea licenseTextArea = new JTextArea();
		
		licenseTextArea.setLineWrap(true);
		licenseTextArea.setWrapStyleWord(true);
		licenseTextArea.setEditable(false);
		licenseTextArea.setText( getApplication().readLicense() );
		JScrollPane licensePane = new JScrollPane(licenseTextArea);
		licensePane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS );
		// A preferred viewport of 100 by 100 keeps the license from sizing the panel to its full
		// length; the always-shown scroll bar reaches the rest.
		licensePane.getViewport().setPreferredSize(new Dimension(100, 100) );
		
		licensePane.setBorder( BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(0,20,0,20),
				BorderFactory.createBevelBorder(BevelBorder.LOWERED) ) ); 
		
		// Construct gridbagconstraint
		GridBagConstraints c = new GridBagConstraints();
		
		// static values
		c.anchor = GridBagConstraints.CENTER;
		
		// logo
		c.gridx = 0; c.gridy = 0;
		c.weightx=0.4;
		// gridheight 2 lets the logo occupy both rows, next to the welcome text in row 0 and the
		// license in row 1.
		c.gridheight = 2;
		contentPanel.add(logoLabel, c);
	
		// welcomeTextArea
		c.gridx = 1; c.gridy = 0;
		c.weightx=0.6;
		// The same constraints object is reused, so fill BOTH and weightx 0.6 carry over to the
		// license pane added below.
		c.fill = GridBagConstraints.BOTH;
		c.gridheight = 1;
		contentPanel.add(welcomeTextArea, c);
			
		// licenseTextArea
		c.gridx = 1; c.gridy = 1;
		c.gridheight = 1;
		contentPanel.add(licensePane, c);		
		
	}
	
	/**
	 * setCurrentPanel has just enabled every button; previous is turned off because no panel
	 * precedes this one.
	 */
	public void reinit()
	{
		previousButton.setEnabled(false);
	}	
	
	/*
	 *  (non-Javadoc)
	 *  @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();
		
		// The && short-circuits, so the quit dialog appears only for the cancel button; declining
		// leaves the wizard on this panel.
		if(source.equals(cancelButton) && showDefaultQuitDialog())
		{
			getApplication().quit();
			 
			return;
		}
		
		if(source.equals(helpButton))
		{
			Debug.println("clic on help button.");
		}
		
		if(source.equals(previousButton))
		{
			Debug.println("clic on previous button.");
			
		}
		
		if(source.equals(nextButton))
		{
			
			// make the file list to download and read given args
			try
			{
				// A failure here shows the exception and returns, keeping the user on this panel;
				// the target-directory panel is shown only after the list was built.
				getApplication().makeDownloaderFileList();
			}
			catch(Exception e)
			{
				DialogBox.showExceptionBox(wizardFrame, "Invalid arguments given at the applet", e);
				return;
			}
			wizardFrame.setCurrentPanel(WizardPanelTargetDir.cardName);	
		}
		
	}
	
	
}
