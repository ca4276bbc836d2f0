package be.brarivex.sign.shared;

import be.brarivex.utils.Debug;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
* Permet de fournir un avertissement
* ou une exception dans une fenêtre graphique.
*/

public class DialogBox
{
	
	/**
	 * Blocks until the user dismisses the box; a null parent centres it on screen.
	 */
	public static void showWarningBox(JFrame parentFrame, String message)
	{
		JOptionPane.showMessageDialog(
			parentFrame,
    		message,
    		"Warning",
    		JOptionPane.WARNING_MESSAGE);
	}
	
	/**
	* Shows an exception dialog box.
	*
	* @param name used internally for dialog name
	* @param title title of the window
	* @param message error message
	* @param e containing exception
	*/

	public static void showExceptionBox(JFrame parentFrame, String name, String title, String message, Exception e)
	{		
	// The dialog is modal and shows itself in its constructor, so this call returns only after it
	// closes.
	new ExceptionDialog(
		parentFrame,
		name,
		title,
		message,
		e);
	}

	/**
	* Shows an exception dialog box.
	*
	* @param name used internally for dialog name
	* @param title title of the window
	* @param message error message
	*/

	public static void showExceptionBox(JFrame parentFrame, String name, String title, String message)
	{
		new ExceptionDialog(
			parentFrame,
			name,
			title,
			message,
			null);
	}

	/**
	* Shows an exception dialog box.
	*
	* @param title title of the window
	* @param e object containing exception
	*/

	public static void showExceptionBox(JFrame parentFrame, String title, Exception e)
	{
		// The message may be null for exceptions built without one.
		String message = e.getMessage();
		showExceptionBox(parentFrame, "Exception", title, message, e);
	}

	/**
	* Shows an exception dialog box.
	*
	* @param e object containing exception
	*/

	public static void showExceptionBox(JFrame parentFrame, Exception e)
	{
		// Default title used when the caller supplies none.
		showExceptionBox(parentFrame, "An Exception occurs.", e);
	}

	/**
	* Popup a dialog window asking a password
	* @param firstAsk (if not first Ask, tell invalid password)
	* @return password (null if canceled)
	*/
	public static char[] askPassword(JFrame parentFrame, String message, boolean firstAsk)
	{
		Debug.println("message="+message);		
		// Modal dialog, so setVisible below blocks until OK, cancel or close hides it.
		GUIPasswordDialog frame = new GUIPasswordDialog(parentFrame, message, firstAsk);
		frame.setVisible(true);

		char[] pass = null;
		Debug.println("DialogBox: password continous");
		// chooseOK stays false on ESC, cancel or window close, so the result stays null.
		if (frame.chooseOK)
		{
			Debug.println("DialogBox: getPassword");
			pass = frame.getPassword();
		}
		// Read the password before dispose; until here the dialog is only hidden.
		frame.dispose();
		return(pass);
	}
	
	public static void main(String[] args)
	{
		try {
			// Non-numeric text throws NumberFormatException, which feeds the demo dialogs below.
			Integer.parseInt("it is'nt a good interger !!");
		}catch (Exception e){
		JFrame parentFrame=null;
		showExceptionBox(parentFrame, e);
		showExceptionBox(parentFrame, "Error", "You got an error:", e.getMessage());
		showWarningBox(parentFrame, "You got an warning.");
		char[] pass = DialogBox.askPassword(parentFrame, "password 1", true);
		System.out.println(pass == null ? null : new String(pass));
		char[] pass2 = DialogBox.askPassword(parentFrame, "password 2", false);
		System.out.println(pass2 == null ? null : new String(pass2));
		}
	}
}
