package be.brarivex.sign.wizard;

import be.brarivex.sign.shared.GUIUtils;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Main container of the Wizard interface.
 * It contains buttons and a set of WizardPanel.
 */
public class WizardFrame extends JFrame
{
	private JPanel wizardPanel;
	private CardLayout wizardCardLayout;
	
	// buttons
	private JPanel buttonsPanel;
	private JButton helpButton;
	private JButton previousButton;
	private JButton nextButton;
	private JButton cancelButton;
	
	// For each named wizard panel, the associated WizardPane
	private Map<String, WizardPane> wizardPanelsMap;

	/**
	 * Creates a new WizardFrame.
	 */
	public WizardFrame()
	{
		super("WebSigner Applet");
		
		setIconImage(getImageIcon("images/mail.gif", "mail").getImage());		    	
		
		try
		{
			// This runs before any component is created, so every component picks up the system
			// look-and-feel. If it fails, the default one is kept.
			UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception e)
		{
			System.err.println("Look And Feel failed.");
		}
		
		
		// The pack() at the end of the constructor sizes the frame to this 600x500 preferred size,
		// replacing the setSize below.
		this.setPreferredSize(new Dimension(600,500));
		this.setSize(new Dimension(600,400));
		this.setResizable(true);
		
		// Main panels
		
		// - wizard : top
		   wizardCardLayout = new CardLayout();
		   wizardPanel = new JPanel(wizardCardLayout);
		   
		// - buttons : bottom
		   ImageIcon cancelIcon = getImageIcon("images/cancel.gif", "Cancel");
		   ImageIcon helpIcon = getImageIcon("images/help.gif", "Help");
		   ImageIcon previousIcon = getImageIcon("images/previous.gif", "Previous");
		   ImageIcon nextIcon = getImageIcon("images/next.gif", "Next");
    	   helpButton = new JButton("Help");
    	   helpButton.setIcon(helpIcon);
    	   
    	   previousButton = new JButton("Previous");
    	   previousButton.setIcon(previousIcon);

    	   nextButton = new JButton("Next");
    	   nextButton.setIcon(nextIcon);
    	   
    	   cancelButton = new JButton("Cancel");
    	   cancelButton.setIcon(cancelIcon);
    	   
    	   buttonsPanel = new JPanel();
		   buttonsPanel.setLayout( new BoxLayout(buttonsPanel, BoxLayout.X_AXIS) );
		   buttonsPanel.add(helpButton);
		   // The glue keeps Help on the left and pushes the other buttons to the right.
		   buttonsPanel.add(Box.createHorizontalGlue());
		   buttonsPanel.add(previousButton);
		   buttonsPanel.add(Box.createRigidArea(new Dimension(5,1)));
		   buttonsPanel.add(nextButton);		   
		   buttonsPanel.add(Box.createRigidArea(new Dimension(20,1)));
		   buttonsPanel.add(cancelButton);
		   buttonsPanel.setBorder(  BorderFactory.createEmptyBorder( 10, 5, 10, 5 )  );
		   		   
    	   // Content of the JFrame
    	   Container contentPanel = this.getContentPane();
    	   contentPanel.setLayout( new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
    	   contentPanel.add(wizardPanel);
	       
    	   JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
	       // Capping the height at 3 stops the Y_AXIS BoxLayout from giving the separator extra
	       // vertical space.
	       separator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 3));
	       separator.setPreferredSize(new Dimension(Integer.MAX_VALUE, 3));
    	   contentPanel.add(separator);
    	   contentPanel.add(buttonsPanel);

    	   
    	   
    	   // Crete and initialize the WizardPanel
    	   
    	   wizardPanelsMap = new HashMap<String, WizardPane>();
    	   
    	   // Panels must be registered before setCurrentPanel can show them. A duplicate card name
    	   // would replace the earlier map entry, but both components would stay in the card
    	   // panel.
    	   addToWizardPanel( new WizardPanelHello() );
    	   addToWizardPanel( new WizardPanelTargetDir() );
    	   addToWizardPanel( new WizardPanelDownload() );
    	   addToWizardPanel( new WizardPanelViewFiles() );
    	   addToWizardPanel( new WizardPanelSelectKey() );
    	   addToWizardPanel( new WizardPanelSignAndUpload() );

    	   // Show the first panel
    	   setCurrentPanel(WizardPanelHello.cardName);
    	   
    	   // layout frame
    	   pack();
	}
	
	
	/**
	 * Show the panel with given card name.
	 * Console message if name is invalid.
	 */
	public void setCurrentPanel(String cardName)
	{
		WizardPane panel = wizardPanelsMap.get(cardName);
		
		if(panel == null)
		{
			// For an unknown name, the current panel and its listeners are left unchanged.
			System.err.println("WizardFrame: setCurrentPanel: unregistered card name: " + cardName);
			return;
		}
		
		// The four buttons are shared by all panels. Only the shown panel listens to them, and
		// they start enabled.
		JButton[] buttons = new JButton[]{helpButton, previousButton, nextButton, cancelButton};
		 
		for(int i =0; i < buttons.length; i++)
		{
			JButton but = buttons[i];
			
			// remove all previous listener
			removeAllActionListeners(but);
			
			// add listener, reset enabled = true
			but.addActionListener(panel);
			// Buttons are enabled before reinit, so a panel's reinit can disable the ones it
			// doesn't allow.
			but.setEnabled(true);
		}
		
		// reset the panel (id. construct it again)
		panel.reinit();
		
		// show the new panel
		wizardCardLayout.show(wizardPanel, panel.getCardName() );
	}
	
	private void removeAllActionListeners(JButton button)
	{
		// This removes every listener on the button, not only ones added by this frame.
		ActionListener[] al = button.getActionListeners();
		
		for(int i = 0; i < al.length ; i++)
			button.removeActionListener(al[i]);
	}
	
	
	/**
	 * Add the wizard panel to the list.
	 */
	public void addToWizardPanel(WizardPane panel)
	{
		wizardPanelsMap.put(panel.getCardName(), panel);		
		wizardPanel.add(panel, panel.getCardName());
		
		// The buttons are handed to the panel here, before any panel is shown, because each
		// panel's reinit uses them.
		panel.setWizardFrame(this);
		panel.setHelpButton(helpButton);
		panel.setPreviousButton(previousButton);
		panel.setNextButton(nextButton);
		panel.setCancelButton(cancelButton);
	}
	
	
	/**
	 * Return the image icon.
	 * @param filename  get this file
	 * @param description  description of the file
	 */
	public static ImageIcon getImageIcon(String filename, String description)
	{
		return GUIUtils.getImageIcon(filename, description);
	}
	
}
