package be.brarivex.sign.standalone;

import be.brarivex.sign.shared.DialogBox;
import be.brarivex.sign.shared.GUIUtils;
import be.brarivex.sign.shared.KeyStoreEntry;
import be.brarivex.sign.shared.KeyStoreTable;
import be.brarivex.sign.shared.KeyStoreUtils;
import be.brarivex.sign.shared.TreeEntry;
import be.brarivex.utils.Debug;
import be.brarivex.utils.OperatingSystem;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.security.KeyStore;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

/**
 * KeyPanel is a JPanel for selection the key : JKS, MSCrypto, PKCS11, PKCS12....
 * 
 */
public class KeyPanel extends JPanel implements TreeSelectionListener, ActionListener {

    /**
     * Used as the dialog owner and to read the shared navigation buttons, so actionPerformed needs
     * it to be non-null.
     */
    private XMLSignerGUI parentFrame;
    private JTree providerTree;
    private Box providerRightPanel;
    private KeyStoreTable keyStoreTable;

    private static final String MS_CRYPTO_ID = "mscrypto";
    private static final String JKS_ID = "jks";
    private static final String PKCS12_ID = "pkcs12";
    private static final String PKCS11_ID = "pkcs11";

    public KeyPanel(XMLSignerGUI parentFrame) {
        this.parentFrame = parentFrame;
        if (parentFrame == null) {
            Debug.println("WARNING : KeyPanel: parentFrame=null");
        }
        // Children are stacked top to bottom, and each is left-aligned so the label and split pane
        // share one left edge.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // create the tree panel
        JLabel selectKeyLabel = new JLabel("Select your private key.");
        selectKeyLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        JTree providerTree = providerTree();
        this.providerTree = providerTree;
        GUIUtils.setMaxSizeUnfinite(providerTree);
        JScrollPane providerScroll = new JScrollPane(providerTree);
        // create the provider panel
        providerRightPanel = Box.createVerticalBox();
        providerRightPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
       
        // put it all together 
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, providerScroll, providerRightPanel);
        // The preferred size sets the initial size of the split pane. The max-size call below lets
        // it grow with the window.
        splitPane.setPreferredSize(new Dimension(700, 400));
        splitPane.setBorder(BorderFactory.createTitledBorder("Private Key"));
        splitPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        GUIUtils.setMaxSizeUnfinite(splitPane);
        add(selectKeyLabel);
        add(splitPane);
        setAlignmentX(Component.LEFT_ALIGNMENT);
        // Starts with the placeholder on the right, because no provider is selected yet.
        displayRootPanel();
    }

    /**
     * Builds a tree with a "root" node and one child per key source. Each child carries the id
     * constant that valueChanged dispatches on.
     */
    private JTree providerTree() {

        // Create the top level nodes
        // ********************************
        DefaultMutableTreeNode top = new DefaultMutableTreeNode(new TreeEntry("Providers", "root"));

        // Create provider nodes
        // ********************************

        // MSCrypto (windows)
        if (OperatingSystem.isWindows()) {
            // The Windows store is offered only on Windows, so on other systems the tree has three
            // provider children.
            top.add(new DefaultMutableTreeNode(new TreeEntry("Windows store", MS_CRYPTO_ID)));
        }
        // JKS
        top.add(new DefaultMutableTreeNode(new TreeEntry("Java key store", JKS_ID)));

        // PKCS#12
        top.add(new DefaultMutableTreeNode(new TreeEntry("PKCS#12 File", PKCS12_ID)));
        // PKCS#11
        top.add(new DefaultMutableTreeNode(new TreeEntry("PKCS#11 DLL library", PKCS11_ID)));

        // Create a tree that allows one selection at a time.
        JTree provTree = new JTree(top);
        // With single selection, getLastSelectedPathComponent in valueChanged is the only selected
        // node.
        provTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Listen for when the selection changes.
        provTree.addTreeSelectionListener(this);

        return provTree;
    }

    public void valueChanged(TreeSelectionEvent e) {
        Debug.println("KeyPanel : valueChanged (TreeSelectionEvent)");
        // This is null when the selection is cleared, which is handled just below.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) providerTree.getLastSelectedPathComponent();

        // Nothing is selected.
        if (node == null) return;

        if (node.getUserObject() instanceof TreeEntry) {
            Debug.println("KeyPanel : valueChanged, clic on TreeEntry");
            // Reinit the entry key store 
            keyStoreTable = null;
            TreeEntry treeEntry = (TreeEntry) node.getUserObject();
            String id = treeEntry.id;
            if (id == "root") {
                displayRootPanel();
                return;
            }
            if (id == MS_CRYPTO_ID) {
                displayMSCryptoPanel();
                return;
            }
            if (id == JKS_ID || id == PKCS11_ID || id == PKCS12_ID) {
                displayJKSPanel(id);
                return;
            }

        } // end if node.getUserObject instanceOf TreeEntry

    }

    /**
     * Listens to the shared Next and Previous buttons of the parent frame and acts only on those
     * two sources.
     */
    public void actionPerformed(ActionEvent e) {
        Debug.println("KeyPanel : action performed !");
        Object source = e.getSource();
        // Next advances only when a store is loaded and one entry in it is selected. Otherwise it
        // shows a warning and stays on this panel.
        if (source == parentFrame.nextButton) {
            // retrieve the selected private key
            if (keyStoreTable != null) {
                KeyStoreEntry kse = keyStoreTable.getSelectedEntry();
                if (kse != null) {
                    // The chosen entry is handed to the signer before moving on, so later panels
                    // see it.
                    parentFrame.getXMLSigner().setSigningKeyStoreEntry(kse);
                    // Go to the next panel
                    parentFrame.showNextPanel();
                    return;
                }
            }
            // else
            DialogBox.showWarningBox(parentFrame, "Please select a private key.");
        } else if (source == parentFrame.previousButton) {
            parentFrame.showPreviousPanel();
        }

    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Methods for creating the right panel for each provider
    //
    ////////////////////////////////////////////////////////////////////////////

    private void displayRootPanel() {
        // The right box is emptied and refilled. Revalidate and repaint are needed because its
        // children change after it is already shown.
        JTextArea descr = GUIUtils.newTextAreaNote(this, "Select a provider.");
        providerRightPanel.removeAll();
        providerRightPanel.add(descr);
        providerRightPanel.revalidate();
        providerRightPanel.repaint();
    }

    /**
     * Loads the Windows store into a table. Any failure is shown to the user and replaced by a
     * text label in the right box.
     */
    private void displayMSCryptoPanel() {
        Debug.println("KeyPanel: displayMSCryptoPanel");
        try {
            JLabel description = new JLabel("Content of 'My' store.");
            description.setAlignmentX(Component.LEFT_ALIGNMENT);

            KeyStore keystore = XMLSigner.getMSKeyStore();

            // store key store table as an attribute
            KeyStoreTable keyStoreTable = new KeyStoreTable(keystore);
            // Stored in the field that actionPerformed reads when Next is pressed.
            this.keyStoreTable = keyStoreTable;
            JScrollPane scroll = new JScrollPane(keyStoreTable);
            scroll.setAlignmentX(Component.LEFT_ALIGNMENT);
            providerRightPanel.removeAll();
            providerRightPanel.add(description);
            providerRightPanel.add(scroll);
            revalidateAndRepaint(providerRightPanel);
        } catch (Exception e) {
            DialogBox.showExceptionBox(parentFrame, e);
            providerRightPanel.removeAll();
            providerRightPanel.add(new JLabel("Unable to access the keyStore."));
            revalidateAndRepaint(providerRightPanel);
        }
    }

    /**
     * A new JKSPanel is built on each selection, so no file choice carries over from an earlier
     * visit. The PKCS#12 and PKCS#11 nodes share it, each with its own loader.
     */
    private void displayJKSPanel(String storeId) {
        JKSPanel jksPanel = new JKSPanel(storeId);
        providerRightPanel.removeAll();
        providerRightPanel.add(jksPanel);
        revalidateAndRepaint(providerRightPanel);
    }

    /**
     * JKS Panel, also for a PKCS#12 file or a PKCS#11 library (storeId)
     */
    @SuppressWarnings("synthetic-access")
    class JKSPanel extends JPanel implements ActionListener {

        private JButton defaultFileButton;
        private JButton selectFileButton;
        private JLabel filePath;
        private KeyStoreTable ksTable;
        private Box ksBox;
        private String storeId;
        private String storeName;

        public JKSPanel(String storeId) {
            Debug.println("KeyPanel: displayJKSPanel " + storeId);
            this.storeId = storeId;
            storeName = storeId == PKCS12_ID ? "PKCS#12 File" : storeId == PKCS11_ID ? "PKCS#11 library" : "JKS File";

            defaultFileButton = new JButton("Default JKS");
            defaultFileButton.addActionListener(this);
            selectFileButton = new JButton("Select " + storeName + "...");
            selectFileButton.addActionListener(this);

            // create the inner panel
            Box buttonsBox = Box.createHorizontalBox();
            if (storeId == JKS_ID) buttonsBox.add(defaultFileButton);
            buttonsBox.add(selectFileButton);
            buttonsBox.add(Box.createHorizontalGlue());

            filePath = new JLabel("No file selected.");
            Box fileBox = Box.createHorizontalBox();
            fileBox.add(filePath);
            fileBox.add(Box.createHorizontalGlue());
            // create the keystore box
            ksBox = Box.createHorizontalBox();

            // put all together
            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
            add(buttonsBox);
            add(fileBox);
            add(ksBox);
        }

        //
        // Manage JKS Actions
        //

        public void actionPerformed(ActionEvent e) {
            // A null default file and a signer exception each end with a dialog, and nothing is
            // loaded.
            if (e.getSource() == defaultFileButton) {
                try {
                    File JKSFile = XMLSigner.getDefaultJKSKeyStore();
                    if (JKSFile == null) {
                        DialogBox.showWarningBox(parentFrame, "Unable to determines the default Java KeyStore");
                        return;
                    }
                    openJKSFileStore(JKSFile);
                } catch (XMLSignerException ex) {
                    DialogBox.showExceptionBox(parentFrame, ex);
                    return;
                }
            }
            if (e.getSource() == selectFileButton) {
                File JKSFile = JKSfileChooser();
                // The chooser returns null on cancel, and in that case nothing changes.
                if (JKSFile == null) return;
                openJKSFileStore(JKSFile);
            }
        }

        /**
         * Open a JFileChooser and return the selected JKS file.
         */
        public File JKSfileChooser() {
            // Create a file JFileChooser
            JFileChooser jfc = new JFileChooser();
            jfc.setDialogTitle("Select a " + storeName);
            jfc.setDialogType(JFileChooser.OPEN_DIALOG);
            jfc.setMultiSelectionEnabled(false);
            // Show open file dialog
            int status = jfc.showDialog(parentFrame, "Open " + storeName);

            // If the user did select something
            if (status == JFileChooser.APPROVE_OPTION) {
                return jfc.getSelectedFile();
                // that file will be tested later
            }
            return null;
        }

        /**
         * By given a JKS file, try to open the JKS and retrieve all its informations (number of keys, description...)
         */
        public void openJKSFileStore(File JKSFile) {
            // Any exception during loading is shown in a dialog, and the table area is replaced
            // with a text label.
            try {
                // test the file
                if (JKSFile == null) {
                    Debug.println("KeyPane: openJKSFileStore: JKSfile is null");
                    return;
                }
                // retrieving the keysStore from the JKS
                // Tries first without a password. A null result means a password is needed.
                KeyStore ks = getStore(JKSFile, null);

                // if the pass pass is null, ask the password
                // until right password or until "cancel" button is press
                //
                if (ks == null) {
                    Debug.println("KeyPanel: wrong pass 1");
                    char[] pass;
                    boolean firstAsk = true;

                    // Prompts repeatedly until the store opens or the user cancels. firstAsk is
                    // true only for the first prompt.
                    while (ks == null) {
                        pass = DialogBox.askPassword(parentFrame,
                                storeId == PKCS11_ID ? "Enter the token PIN." : "Enter the keystore password.", firstAsk);
                        // Check the keyStore password
                        // If "cancel" return, exit
                        if (pass == null) { return; }
                        firstAsk = false;
                        ks = getStore(JKSFile, pass);

                    }
                }

                if (ks == null) {
                    Debug.println("keystore : null pointer");
                    return;
                }

                KeyStoreTable ksTable = new KeyStoreTable(ks);
                // store key store table as an attribute
                keyStoreTable = ksTable;
                ksBox.removeAll();
                ksBox.add(new JScrollPane(ksTable));
                filePath.setText("File: " + JKSFile.getAbsolutePath());
                ksBox.revalidate();
                ksBox.repaint();

            } catch (Exception xmlEx) {
                DialogBox.showExceptionBox(parentFrame, xmlEx);
                // the earlier store's table is no longer the one shown
                keyStoreTable = null;
                ksBox.removeAll();
                ksBox.add(new JLabel("Unable to access the JKS keyStore."));
                revalidateAndRepaint(ksBox);

            }

        }

        /**
         * Opens the store with the loader of the node. Null means a password is needed or wrong:
         * a PKCS#12 file or a PKCS#11 token always needs one.
         */
        private KeyStore getStore(File file, char[] pass) throws Exception {
            if (storeId == JKS_ID) return XMLSigner.getJKSStore(file, pass);
            if (pass == null) return null;
            if (storeId == PKCS12_ID) return KeyStoreUtils.getPKCS12Store(file, pass);
            return KeyStoreUtils.getPKCS11Store(file, pass, "XMLSignerToken");
        }

    }

    // Utilities methods

    private void revalidateAndRepaint(JComponent comp) {
        comp.revalidate();
        comp.repaint();
    }

}
