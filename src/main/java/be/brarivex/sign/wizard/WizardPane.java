package be.brarivex.sign.wizard;

import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Abstract methods for any Wizard panel.
 * A WizardFrame is a JFrame containing a list of WizardPane.
 *
 */
public abstract class WizardPane extends JPanel implements ActionListener
{
	/**
	 * Set the previous button of the wizard frame.
	 */
	public abstract void setPreviousButton(JButton previousButton);
	
	/**
	 * Set the next button of the wizard frame.
	 */
	public abstract void setNextButton(JButton nextButton);

	/**
	 * Set the cancel button of the wizard frame.
	 */
	public abstract void setCancelButton(JButton cancelButton);
	
	/**
	 * Set the help button of the wizard frame.
	 */
	public abstract void setHelpButton(JButton helpButton);	

	/**
	 * Set the WizardFrame containing this panel.
	 */
	public abstract void setWizardFrame(WizardFrame wizardFrame);	
	
	/**
	 * Reinit this panel. Called each time we really see this panel
	 * on the screen.
	 */
	public abstract void reinit();

	/**
	 * The card-name of this panel.
	 * It *must* be different for all registered panels of the WizardFrame !
	 * @see WizardFrame#addToWizardPanel(WizardPane)
	 */
	public abstract String getCardName();
}
