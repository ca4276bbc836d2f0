/*
 * Shows the signing wizard as one window whose content area holds one of three step panels, chosen
 * from the XMLSigner state. The Previous and Next buttons are shared by all steps. Each time a
 * step is shown, every listener is stripped from both buttons and the step's panel becomes their
 * only listener, so the visible panel alone handles the clicks. showNextPanel and
 * showPreviousPanel first change the state in XMLSigner and then redraw from it.
 */
package be.brarivex.sign.standalone;

import be.brarivex.utils.Debug;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class XMLSignerGUI extends JFrame {
    public JPanel mainPane;
	public JButton previousButton;
	public JButton nextButton;
	
	// Elements
	private XMLSigner xmlSigner;
	private JPanel framePane;
	private JPanel previousNextPane;	
	private FilesPanel fileSelectionPanel;
	private KeyPanel keySelectionPanel;
	private SignPanel signPanel;

	/**
	 * Panel now on screen, hidden before another is shown; it is null until the first
	 * showMainPanel call.
	 */
	private JPanel currentPanel;
    
    public XMLSignerGUI(XMLSigner xmlSigner) {
    	super("XML Signer");
		
		// A null signer leaves the field null and only makes the window start at the file step;
		// the methods that read xmlSigner need it to be non-null.
		if (xmlSigner == null) {
			System.out.println("DEBUG : XMLSignerGUI : XMLSigner is null");
		}
		else {
			this.xmlSigner = xmlSigner;
		}
		
        // A failed look-and-feel change is only reported, and the default look stays.
        try {
        	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch(Exception e) {
            System.err.println("Look And Feel failed.");
        }
        makemenu();
		
        framePane = new JPanel();
        framePane.setLayout(new BoxLayout(framePane, BoxLayout.Y_AXIS));
        
        // Panneau de contenu
        mainPane = new JPanel();
        mainPane.setLayout(new BoxLayout(mainPane,BoxLayout.Y_AXIS));
        mainPane.setAlignmentX(0.5f);
        
        // Panneau du bas (boutons précédent, suivant)
        previousNextPane = new JPanel();
        previousNextPane.setLayout(new BoxLayout(previousNextPane,BoxLayout.X_AXIS));
        previousButton = new JButton("Previous");
        nextButton = new JButton("Next");
        
        previousNextPane.add(Box.createHorizontalGlue());
        previousNextPane.add(previousButton);
        previousNextPane.add(Box.createRigidArea(new Dimension(5, 0)));
        previousNextPane.add(nextButton);
        
        framePane.add(mainPane);
        framePane.add(previousNextPane);
    
        framePane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        
        setContentPane(framePane);
                
        // The three panels receive this frame and start hidden; showMainPanel makes one of them
        // visible and adds it to mainPane.
        fileSelectionPanel = new FilesPanel(this);
        fileSelectionPanel.setVisible(false);
        keySelectionPanel = new KeyPanel(this);
        keySelectionPanel.setVisible(false);
        signPanel = new SignPanel(this);
        signPanel.setVisible(false);
        
    	// The frame is shown before its first panel is added; the pack call at the end of
    	// showMainPanel then sizes it to that panel.
    	setLocationByPlatform(true);
        setVisible(true);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        
        // Starting Point
        if (xmlSigner == null) {
        	showMainPanel(XMLSigner.STATE_SELECT_FILES);
        }
        else {
        	showMainPanel(xmlSigner.getState());
        }    
        

    }
    
	/**
	 * @return the xmlSigner
	 */
	public XMLSigner getXMLSigner() {
		return xmlSigner;
	}

	/**
	 * Passe au panneau de l'étape suivante.
	 */
    public void showNextPanel() {

		// The state advances in XMLSigner before redrawing; on the last step getNextState returns
		// the same step, so the same panel is shown again.
		int newState = getXMLSigner().getNextState();
		getXMLSigner().setState(newState);
		showMainPanel();
    }
    
    public void showPreviousPanel() {
		int newState = getXMLSigner().getPreviousState();
		getXMLSigner().setState(newState);
		showMainPanel();
    }

    public void showMainPanel() {
    	int currentState = xmlSigner.getState();
    	Debug.println("XMLSignerGUI: showMainPanel: currentState=" + currentState);
    	showMainPanel(currentState);
    }
    
    
    /**
     * Affiche le panneau correspondant à l'étape indiquée.
     */
    public void showMainPanel(int XMLSignerStatus) {
    	ActionListener listener;
        // Clearing mainPane and re-enabling both buttons resets the previous step's layout; each
        // branch then disables the button that has nowhere to go, Previous on the file step and
        // Next on the signing step. A value matching no step leaves the area empty, with both
        // buttons enabled and their old listeners in place.
        mainPane.removeAll();
    	previousButton.setEnabled(true);
    	nextButton.setEnabled(true);
    	JButton[] progressButtons = { previousButton, nextButton };
        if (currentPanel != null)
        	currentPanel.setVisible(false); // Hide !
        
        if (XMLSignerStatus == XMLSigner.STATE_SELECT_FILES) {
            currentPanel = fileSelectionPanel;
            listener = fileSelectionPanel;
             
            // Affiche le panneau
            currentPanel.setVisible(true); // Show !
            mainPane.add(currentPanel);

            // Modifie les boutons et les ecouteurs suivant ce que l'on vient de choisir :
            previousButton.setEnabled(false);

            setAloneListener(progressButtons, listener);
        }  
        else if (XMLSignerStatus == XMLSigner.STATE_SELECT_KEY) {
        	currentPanel = keySelectionPanel;
	    	listener = keySelectionPanel;
        	
	    	// Affiche le panneau
	        currentPanel.setVisible(true); // Show !
	        mainPane.add(currentPanel);
	
	        // Modifie les boutons et les ecouteurs suivant ce que l'on vient de choisir :
	        setAloneListener(progressButtons, listener);
        }
        else if (XMLSignerStatus == XMLSigner.STATE_SIGNING) {
    	currentPanel = signPanel;
    	listener = signPanel;
    	
    	// Affiche le panneau
        currentPanel.setVisible(true); // Show !
        mainPane.add(currentPanel);

        // Modifie les boutons et les ecouteurs suivant ce que l'on vient de choisir :
        nextButton.setEnabled(false);
        setAloneListener(progressButtons, listener);
        }

        pack();
    }
    
    private void setAloneListener(JButton[] buttons, ActionListener listener) {
		for (int i=0; i<buttons.length; i++) {
			setAloneListener(buttons[i], listener);
		}
	}
    
    /**
     * Old listeners are stripped first because the same two buttons are reused for every step;
     * without this, a click would also reach panels shown earlier.
     */
    private void setAloneListener(JButton button, ActionListener listener) {
		removeAllActionListeners(button);
		button.addActionListener(listener);
	}

    
	private void removeAllActionListeners(JButton button) {
		// Iterates the array returned by getActionListeners, so removing listeners from the button
		// during the loop does not disturb the iteration.
		ActionListener[] al = button.getActionListeners();
		for (int i=0; i<al.length; i++) {
			button.removeActionListener(al[i]);
		}
	}
	
	private void makemenu() {
	}
	
}
