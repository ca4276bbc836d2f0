/*
 * Builds a modal password prompt that the caller shows with setVisible(true), which blocks until
 * OK, Cancel, Enter or Escape hides it. The result is left in the public chooseOK flag and the
 * characters typed into the password field. The caller then reads chooseOK, calls getPassword, and
 * disposes of the dialog, as DialogBox.askPassword does. The constructor only builds and places
 * the window and does not show it.
 */
package be.brarivex.sign.shared;

import be.brarivex.utils.Debug;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;

/** 
 * Modal dialog asking the user for a password.
 */
public class GUIPasswordDialog extends JDialog implements ActionListener
{
	private JPasswordField passField;
	private JButton okButton;
	private JButton cancelButton;
	/**
	 * Starts false and is set only by the button, key and action handlers below, so a dialog
	 * closed from the title bar reads as cancelled.
	 */
	public boolean chooseOK; 

	private boolean firstAsk;
	private String message;
	private Frame parentFrame;
	
	/** Return the password (not zeroed) */
	public char[] getPassword()
	{
		// JPasswordField hands back a fresh array on each call, so each caller owns, and should
		// clear, the array it gets.
		return(passField.getPassword());
	}
	
	public GUIPasswordDialog(JFrame parentFrame, String message, boolean firstAsk)
	{
		super(parentFrame, "Password dialog", true);
		
		if (parentFrame == null)
			Debug.println("PasswordDialog: parentFrame=null");
		
		this.parentFrame=parentFrame;
		this.firstAsk=firstAsk;
		this.message=message;
	
		Box box=Box.createVerticalBox();
		box.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		
		String text;
		// On a retry, a wrong-password notice is placed above the caller's message.
		if (firstAsk == true)
			text=message;
		else
			text="Wrong Password or IO error (invalid file format).\n"+message;
			
		JTextArea description = GUIUtils.newTextAreaNote(this, text);

		description.setAlignmentX(0.5f);
		description.setPreferredSize(new Dimension(300, 40));

		passField = new JPasswordField(10);
		passField.setEchoChar('*');
		// Pressing Enter in the field fires an action with command "OK", so it confirms just like
		// the OK button.
		passField.setActionCommand("OK");
		passField.addActionListener(this);
		passField.setAlignmentX(0.5f);
		passField.addKeyListener(keyListener);
		
		okButton=new JButton("OK");
		okButton.setActionCommand("OK");
		okButton.addActionListener(this);
		okButton.addKeyListener(keyListener);
		okButton.setAlignmentX(0.5f);
		
		cancelButton=new JButton("Cancel");
		cancelButton.setActionCommand("CANCEL");
		cancelButton.addActionListener(this);
		cancelButton.addKeyListener(keyListener);
		cancelButton.setAlignmentX(0.5f);

		Box buttons=Box.createHorizontalBox();
		buttons.add(okButton);
		buttons.add(cancelButton);

		box.add(description);
		box.add(passField);
		box.add(buttons);
		
		// The handler does nothing, so the close box falls back to the dialog's default close
		// operation, which hides it and leaves chooseOK unchanged.
		addWindowListener(new WindowAdapter() 
		{
			public void windowClosing(WindowEvent we)
			{ 
			} 
		});	
		addKeyListener(keyListener);

		getContentPane().add(box);

		pack();

		this.setLocationRelativeTo(this.parentFrame);
	}

	/**
	 * This field initializer runs after super() but before the constructor body, so the listener
	 * already exists when the constructor attaches it to the components.
	 */
	KeyListener keyListener = new KeyAdapter() {
	    public void keyPressed(KeyEvent e) {
	    	// ESC, or ENTER on the cancel button, cancels the dialog
	    	if (e.getKeyCode() == KeyEvent.VK_ESCAPE ||
	    		(e.getSource() == cancelButton && e.getKeyCode() == KeyEvent.VK_ENTER)) {
	    		chooseOK=false;
	    		setVisible(false);
	    	}
	    	// Enter on a focused OK button confirms here, while mouse clicks and Space go through
	    	// actionPerformed.
	    	if (e.getSource() == okButton && e.getKeyCode() == KeyEvent.VK_ENTER) {
	    		chooseOK=true;
	    		setVisible(false);
	    	}
	    }
	};
	
	////////////////////////////////////////////////
	// ActionListener
	////////////////////////////////////////////////

	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();

		// Both branches only hide the dialog, which releases the blocked setVisible(true) call in
		// the caller; disposing of the dialog is left to the caller.
		if (cmd.equals("OK")) {
			chooseOK=true;
			this.setVisible(false);
		}
		else if (cmd.equals("CANCEL")) {
			chooseOK=false;
			this.setVisible(false);
		}
	}
}
