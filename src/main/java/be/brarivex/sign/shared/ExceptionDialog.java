package be.brarivex.sign.shared;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
* Shows an exception dialog with a description
* of the exception and a detail section.
*/
	class ExceptionDialog extends JDialog implements ActionListener
	{
	private JButton okButton;
	private Icon icon;
	private JLabel titleLabel;
	private JTextArea messageArea;
	private JScrollPane detailsPanel;
	private JTextArea detailsMessage;
	private JDialog dialog = this;

	/**
	* Constructs a new exception dialog.
	*
	* @param parentFrame JFrame parent of dialog
	* @param name name of the dialog
	* @param title title shown above the message
	* @param message error message
	* @param e containing exception; may be null
	*/ 
	
	public ExceptionDialog(JFrame parentFrame, String name, String title, String message, Exception e)
	{
	// Pass the name of the dialog to for use as the title.

	super(parentFrame, name, true);

	// Fetch the icon.

	Icon icon = GUIUtils.getImageIcon("images/exception.gif", "Exception");
	
	// The icon sits at the top of the row, beside the title and message column.
	JLabel iconLabel;
	iconLabel=new JLabel();
	iconLabel.setIcon(icon);
	iconLabel.setAlignmentY(Box.TOP_ALIGNMENT);

	// Make a main message.

	titleLabel=new JLabel(title);
	// A fresh label's font is the base, so the bold and plain variants follow the current look and
	// feel.
	Font defaultFont=new JLabel().getFont();
	titleLabel.setFont(defaultFont.deriveFont(Font.BOLD));
	titleLabel.setAlignmentX(LEFT_ALIGNMENT);
	
	// 5 rows by 30 columns sets the preferred size; word wrap keeps long messages within that
	// width.
	messageArea = new JTextArea(5, 30);
	messageArea.setEditable(false);
	messageArea.setFont(defaultFont.deriveFont(Font.PLAIN));
	// Transparent so the read-only text blends into the panel background.
	messageArea.setOpaque(false);
	messageArea.setLineWrap(true);
	messageArea.setWrapStyleWord(true);
	messageArea.setText(message);
	messageArea.setAlignmentX(LEFT_ALIGNMENT);
	
	// Pack the message and description into a little column.

	JPanel titleAndMessagePanel=new JPanel();
	titleAndMessagePanel.setLayout(new BoxLayout(titleAndMessagePanel, BoxLayout.Y_AXIS));
	titleAndMessagePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	titleAndMessagePanel.add(titleLabel);
	titleAndMessagePanel.add(messageArea);
	titleAndMessagePanel.setAlignmentY(Box.TOP_ALIGNMENT);

	// Make a panel to hold the icon and the message.

	JPanel topPanel=new JPanel();
	topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
	topPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	topPanel.add(iconLabel);
	topPanel.add(titleAndMessagePanel);

	// Set the maximum and preferred sizes.

	topPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 75));
	// Width may stretch but height is capped at 75 pixels, so a long message is clipped rather
	// than growing the row.
	topPanel.setPreferredSize(new Dimension(400, 75));

	// If they passed an exception, give a way to get the stack trace.

	Box detailBox = null;
	// Without an exception, detailBox stays null and grid row 1 is left empty.
	if (e != null)
	{
		// Text of the throwable, its stack frames one per line, and its causes.
		detailsMessage=new JTextArea(getExceptionDetails(e));
		detailsMessage.setEditable(true);
		detailsMessage.setFont(defaultFont.deriveFont(Font.PLAIN));
		detailsMessage.setOpaque(false);
		detailsMessage.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);

		JScrollPane detailsPanel=new JScrollPane(detailsMessage);
		detailsPanel.setBorder(BorderFactory.createTitledBorder("Details"));

		detailBox = Box.createVerticalBox();
		detailBox.add(detailsPanel);
		detailBox.setPreferredSize(new Dimension(500, 120));
		detailBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 100));
	}
	// Throw in an OK button for closing.

	okButton=new JButton("OK");
	okButton.addActionListener(this);

	// Put the main panel in position in the dialog.

	JPanel mainPanel = new JPanel(new GridBagLayout());
	mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	GridBagConstraints c = new GridBagConstraints();
	
	// Rows: 0 message, 1 details (only with an exception), 2 OK button.
	c.gridx = 0;
	c.gridy = 0;
	c.anchor = GridBagConstraints.WEST ;
	c.fill = GridBagConstraints.HORIZONTAL;	
	mainPanel.add(topPanel, c);
	if (e != null)
	{
		c.gridy = 1;
		c.anchor = GridBagConstraints.CENTER ;
		c.fill = GridBagConstraints.NONE;
		mainPanel.add(detailBox, c);
	}
	c.gridy = 2;
	c.anchor = GridBagConstraints.CENTER ;
	c.fill = GridBagConstraints.NONE;
	mainPanel.add(okButton, c);

	getContentPane().add(mainPanel);

	// pack must run before setLocationRelativeTo so the final size is known when centring.
	pack();
	setLocationRelativeTo(parentFrame);
	setResizable(false);

	// Modal: this blocks inside the constructor until OK or the close box disposes the dialog.
	setVisible(true);
	}
	
	/**
	* Handles clicks on the OK button.
	* 
	* @param event event to handle
	*/
	
	public void actionPerformed(ActionEvent event)
	{
	Object source=event.getSource();

	// Only the OK button registers this listener; the check ignores any other source.
	if (source == okButton)
		dispose();
	}
	
	/**
	* Disposes the dialog when its window is closing.
	* 
	* @param e event to handle
	*/

	@Override
	public void processWindowEvent(WindowEvent e)
	{
	// Dispose on the closing event itself so the modal wait ends and window resources are
	// released.
	if(e.getID() == WindowEvent.WINDOW_CLOSING)
		dispose();
	super.processWindowEvent(e);
	}
	
	public String getExceptionDetails(Throwable e)
	{
	// Ask for the stack trace.

	StackTraceElement stack[]=e.getStackTrace();
	String stackString= e.toString() + "\n";

	// With no frames only toString is returned, and any cause is not appended.
	if ((stack == null) || (stack.length == 0))
		return(stackString);

	stackString+="\nStack details:\n";

	for (int i = 0; i < stack.length; i++)
		stackString+=stack[i].toString() + "\n";

	// Causes are appended recursively, each under its own "Cause:" header.
	if (e.getCause() != null)
		stackString += "\n\nCause:\n" +getExceptionDetails(e.getCause());

	return(stackString);
	}
}
