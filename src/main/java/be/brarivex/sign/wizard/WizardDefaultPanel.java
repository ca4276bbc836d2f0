package be.brarivex.sign.wizard;

import be.brarivex.sign.WebSignApplication;
import be.brarivex.sign.shared.GUIUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * Default behaviour for any wizard panel.
 */
public abstract class WizardDefaultPanel extends WizardPane 
{
	/**
	 * This stays null until WizardFrame.addToWizardPanel calls setWizardFrame. The four buttons
	 * below are also set only there, so subclasses must not use them in their constructors.
	 */
	protected WizardFrame wizardFrame;
	
	protected JPanel descriptionPanel;  // title + description
	protected JPanel contentPanel;      // the rest
	
	protected JLabel titleLabel;
	protected JTextArea descriptionTextArea;
	
	// buttons
	protected JButton helpButton;
	protected JButton previousButton;
	protected JButton nextButton;
	protected JButton cancelButton;	
	
	private String cardName;
	
	
	/**
	 * Create a new WizardDefaultPanel with the given card-name.
	 */
	public WizardDefaultPanel(String cardName)
	{
		// WizardFrame uses this as both the map key and the CardLayout name, so it must be unique
		// among registered panels.
		this.cardName = cardName;

		
		// The font comes from a fresh JLabel, so the title and description follow the current
		// look-and-feel's label font.
		Font defaultFont = (new JLabel()).getFont();
		if(defaultFont == null)
			throw new NullPointerException("defaultFont");
		
		// create the panel for the description
		titleLabel = new JLabel("Title of this panel");
		titleLabel.setFont( defaultFont.deriveFont(Font.BOLD) );
		titleLabel.setOpaque(false);
		// Every child of a Y_AXIS BoxLayout is left-aligned here, because children with mixed
		// alignment values are offset from each other.
		titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		descriptionTextArea = new JTextArea("Put here the description of your panel." + 
		      "This description can take more that one line. Like this description that is very very very very long, blablabla...");
		
		descriptionTextArea.setFont( defaultFont );
		descriptionTextArea.setWrapStyleWord(true);
		descriptionTextArea.setLineWrap(true);
		
		// (disabled text -> color black - disable text are always grey..)
		descriptionTextArea.setEditable(false);
		descriptionTextArea.setOpaque(false);
		descriptionTextArea.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The width may stretch, but the height stays 30 pixels however long the description is.
		// Text that wraps past that height is not shown.
		descriptionTextArea.setPreferredSize(new Dimension(Integer.MAX_VALUE,30));
		descriptionTextArea.setMaximumSize(new Dimension(Integer.MAX_VALUE,30));
		// The area is disabled so it cannot be focused or selected. The next line makes its
		// disabled text black instead of grey.
		descriptionTextArea.setEnabled(false);
		descriptionTextArea.setDisabledTextColor(Color.black);
		
		
		// Add all components
		descriptionPanel = new JPanel();
		descriptionPanel.setLayout( new BoxLayout(descriptionPanel, BoxLayout.Y_AXIS) );
		descriptionPanel.setBackground(Color.white);
		descriptionPanel.setOpaque(true);
		descriptionPanel.setBorder( BorderFactory.createEmptyBorder(15,20,5,20) );
		descriptionPanel.add(titleLabel);
		descriptionPanel.add(Box.createRigidArea(new Dimension(1,5)));
		descriptionPanel.add(descriptionTextArea);
		descriptionPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		
		// The rest of the panel (for all GUI components)
		contentPanel = new JPanel();
		contentPanel.setLayout( new BoxLayout(contentPanel, BoxLayout.Y_AXIS) );
		contentPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		// default component is a box layout
		this.setLayout( new BoxLayout(this, BoxLayout.Y_AXIS) );
		
		// description panel
		this.add(descriptionPanel);
		
		// separator between description and content panel
		JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
		separator.setAlignmentX(Component.LEFT_ALIGNMENT);
		separator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 3));
		separator.setPreferredSize(new Dimension(Integer.MAX_VALUE, 3));
		this.add(separator);
		
		// content panel
		this.add(contentPanel);
	}	
	
	/**
	 * Set the title shown at the top of the panel.
	 */
	public void setTitle(String title)
	{
		titleLabel.setText(title);
	}
	
	/**
	 * Set the description shown under the title.
	 */
	public void setDescription(String description)
	{
		descriptionTextArea.setText(description);
	}
	
	public void setPreviousButton(JButton previousButton)
	{
		this.previousButton = previousButton;
	}
	
	public void setNextButton(JButton nextButton)
	{
		this.nextButton = nextButton;
	}	
	
	public void setCancelButton(JButton cancelButton)
	{
		this.cancelButton  = cancelButton;
	}

	public void setHelpButton(JButton helpButton)
	{
		this.helpButton  = helpButton;
	}	

	public String getCardName()
	{
		return cardName;
	}	

	public void setWizardFrame(WizardFrame wizardFrame)
	{
		this.wizardFrame = wizardFrame;
	}

	
	/**
	 * Get the main application instance.
	 */
	public WebSignApplication getApplication()
	{
		return WebSignApplication.getInstance();
	}

	/**
	 * WizardFrame.setCurrentPanel calls this each time the panel is shown, after re-enabling all
	 * four buttons.
	 */
	public void reinit()
	{
		// do nothing
	}
	
	/**
	 * Show the default quit dialog. Returns true if the user
	 * has clic on 'OK'.
	 */
	public boolean showDefaultQuitDialog()
	{
		int choice =  JOptionPane.showConfirmDialog(wizardFrame, 
			"Are you sure you want to quit ? ",
			"Quit Confirmation", 
			JOptionPane.OK_CANCEL_OPTION, 
			JOptionPane.WARNING_MESSAGE);
						
		// Closing the dialog without choosing returns CLOSED_OPTION, which counts as not OK.
		return (choice == JOptionPane.OK_OPTION);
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
