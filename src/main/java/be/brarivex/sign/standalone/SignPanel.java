package be.brarivex.sign.standalone;

import be.brarivex.sign.shared.DialogBox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Writer;
import java.security.PrivateKey;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * SignPanel allows the final signature ! It signs the document and shows a summary and a log window.
 * 
 */

public class SignPanel extends JPanel implements ActionListener {
    
	private XMLSignerGUI xmlSignerGUI;
    private JTextArea summary;
    private JTextArea log;
    private JScrollPane summaryScrollPane;
    private JScrollPane logWindowScrollPane;
    private JButton signButton;
    
    public SignPanel(XMLSignerGUI xmlsignerGUI) {
        this.xmlSignerGUI = xmlsignerGUI;
        ///////////////////////////////////
        // Creates the center panel of mainPannel
        //

        // Create the summary zone and his label
        summary = new JTextArea();
        summary.setBackground(Color.WHITE);
        summary.setEditable(false);
        summary.setOpaque(true);
        // Attach a scroller pane to text area
        summaryScrollPane = new JScrollPane(summary);
        // apply border
        summaryScrollPane.setOpaque(true);

        summaryScrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Summary"),
                BorderFactory.createLoweredBevelBorder()));

        // Prefered Size
        summaryScrollPane.setPreferredSize(new Dimension(600, 300));

        summaryScrollPane.getVerticalScrollBar().setAutoscrolls(false);
        summaryScrollPane.getHorizontalScrollBar().setAutoscrolls(false);

        //
        // Creates the zone between the summary and the lod area :
        // Component: sign button
        //

        signButton = new JButton("Sign !");
        signButton.addActionListener(this);
        // Creates the internal panel

        Box signBox = Box.createHorizontalBox();
        signBox.add(signButton);
        signBox.add(Box.createHorizontalGlue());

        ///////////////////////////////////
        // Creates the bottom window (the logging message window)
        //

        // / Create the log zone, his label
        log = new JTextArea();
        log.setEditable(false);
        log.setOpaque(false);

        // Attach a scroller pane to text area
        logWindowScrollPane = new JScrollPane(log);
        // Prefered Size
        logWindowScrollPane.setPreferredSize(new Dimension(600, 100));
        // apply border
        logWindowScrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Log window"),
                BorderFactory.createLoweredBevelBorder()));

        logWindowScrollPane.getHorizontalScrollBar().setAutoscrolls(false);

        //
        // PUT IT ALL TOGETHER
        //
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        add(summaryScrollPane);
        add(signBox);
        add(logWindowScrollPane);
    }
    
    @Override
    public void setVisible(boolean visible) {
    	// Each time the panel is shown, the summary is rebuilt, so it reflects the choices made on
    	// earlier panels.
    	super.setVisible(visible);
    	if (visible) {
    		// if show then refresh (generate summary)
    		refreshSignPanel();
    	}
    }
    
    /**
     * clear old logs, clear old summary, and generated a new updated summary. reset scrolls of summary panel
     */
    public void refreshSignPanel() {
        // The log is cleared too, so messages from an earlier signing attempt do not remain.
        clearLog();
        clearSummary();
        // Reset the summary zone
        generateSummary();
        // Reset scroll on top left corner
        summaryScrollPane.getHorizontalScrollBar().setValue(summaryScrollPane.getHorizontalScrollBar().getMinimum());
        // Scrolls back to the top left after rebuilding, so a long earlier summary does not leave
        // the view scrolled down.
        summaryScrollPane.getVerticalScrollBar().setValue(summaryScrollPane.getVerticalScrollBar().getMinimum());
    }

    /**
     * Add Summary xml details to display summary window
     */
    public void generateSummary() {
        // The signer writes through this Writer, and each write is appended to the summary area.
        xmlSignerGUI.getXMLSigner().summary(summaryWriter);
    }

    /**
     * Will launch the signature process, writing its messages to the log window.
     * 
     * @throws XMLSignerException
     */
    public void sign() throws XMLSignerException {
        // Signing messages go through logWriter into the log area as they are written.
        xmlSignerGUI.getXMLSigner().sign(logWriter);
    }

    /**
     * clear the summary panel
     */
    public void clearSummary() {
        summary.setText("");
    }

    public void printLineSummary(String text) {
        printSummary(text + "\n");
    }

    public void printSummary(String text) {
        // The whole text is replaced on each call, which appends the new text to the end.
        summary.setText(summary.getText() + text);
    }

    /**
     * clear the log panel
     */
    public void clearLog() {
        log.setText("");
    }

    public void printLineLog(String text) {
        printLog(text + "\n");
    }

    public void printLog(String text) {
        log.setText(log.getText() + text);
        // Scrolls to the bottom after appending, so the newest log line stays visible.
        int max = logWindowScrollPane.getVerticalScrollBar().getMaximum();
        logWindowScrollPane.getVerticalScrollBar().setValue(max);
        logWindowScrollPane.revalidate();
    }

    //
    // private methods
    //

    private PrivateKey getPrivateKey() throws XMLSignerException {
        XMLSigner xmlSigner = xmlSignerGUI.getXMLSigner();
        // Tries first without a password. A null key means a password is required or the one given
        // was wrong.
        PrivateKey key = xmlSigner.getPrivateKey(null);
        char[] password;
        boolean firstAsk = true;
        while (key == null) {
            password = DialogBox.askPassword(xmlSignerGUI, "Enter the key password", firstAsk);
            firstAsk = false;
            // Cancel returns null, and the caller then abandons signing without an error.
            if (password == null) return null;
            key = xmlSigner.getPrivateKey(password);
        }
        return key;

    }

    //
    // Event listener
    //

    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == signButton) {
            try {
                // Attempt to get the private key, in case of wrong password, retry !
                PrivateKey privKey = getPrivateKey();
                // A null key means the user cancelled the password prompt.
                if (privKey == null) { return; }
                xmlSignerGUI.getXMLSigner().setSigningPrivateKey(privKey);
                sign();
                DialogBox.showWarningBox(xmlSignerGUI, "Signature successfull");
                // After a successful signature, both Sign and Previous are disabled, so the
                // document cannot be signed again from this panel or re-edited.
                signButton.setEnabled(false);
                xmlSignerGUI.previousButton.setEnabled(false);
            } catch (XMLSignerException e) {
                e.printStackTrace();
                DialogBox.showExceptionBox(xmlSignerGUI, e);
                // On failure the buttons stay enabled, so the user can retry.
                return;
            }
        } else if (source == xmlSignerGUI.previousButton) {
            xmlSignerGUI.showPreviousPanel();

        }
    }

    /**
     * A Writer adapter over the summary area. close and flush do nothing because every write is
     * appended immediately.
     */
    private Writer summaryWriter = new Writer() {

        public void close() {
        }

        public void flush() {
        }

        public void write(char[] cbuf, int off, int len) {
            // Only the len chars starting at off belong to this write.
            String text = String.copyValueOf(cbuf, off, len);
            printSummary(text);
        }

    };

    /**
     * The same adapter for the log area. Each write also scrolls the log to the bottom through
     * printLog.
     */
    private Writer logWriter = new Writer() {

        public void close() {
        }

        public void flush() {
        }

        public void write(char[] cbuf, int off, int len) {
            String text = String.copyValueOf(cbuf, off, len);
            printLog(text);
        }

    };

}
