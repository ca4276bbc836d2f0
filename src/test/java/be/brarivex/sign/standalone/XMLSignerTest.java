/*
 * Drives the standalone signing wizard through its Swing buttons, with DialogAnswerer scripting
 * file choosers, password prompts and message dialogs. The first test walks the files, key and
 * signing steps, checking each refusal message and the state reached. The second loads a PKCS#12
 * entry and checks the summary. It then goes back and chooses a missing file, which must leave no
 * key to sign with. The gui field holds the window found by start and is disposed after each test.
 */
package be.brarivex.sign.standalone;

import static be.brarivex.sign.DialogAnswerer.button;
import static be.brarivex.sign.DialogAnswerer.click;
import static be.brarivex.sign.DialogAnswerer.find;
import static be.brarivex.sign.DialogAnswerer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import be.brarivex.sign.DialogAnswerer;
import be.brarivex.sign.shared.KeyStoreTable;
import be.brarivex.sign.shared.KeyStoreUtilsTest;
import be.brarivex.sign.xmldsig.XMLSignerEngine;

import java.awt.Window;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The standalone wizard, driven through its buttons: files, key, sign.
 */
public class XMLSignerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by start and used by every helper; stays null until the wizard window shows.
	 */
	private XMLSignerGUI gui;

	@After
	public void tearDown() {
		// Null when start never found the window, so there is nothing to dispose.
		if (gui != null)
			gui.dispose();
	}

	private void typeOutput(String path) throws Exception {
		// Set on the Swing event thread and waited for, so the text is in place before the next
		// click.
		SwingUtilities.invokeAndWait(() -> find(gui, JTextField.class).setText(path));
	}

	private void start() throws Exception {
		// The new object is not kept; the wizard window is found among all open windows instead.
		new XMLSigner();
		waitUntil(() -> {
			for (Window window : Window.getWindows())
				if (window instanceof XMLSignerGUI && window.isShowing())
					gui = (XMLSignerGUI) window;
			// Waits for the window to show and its first step button to exist, so the clicks that
			// follow don't race its construction.
			return gui != null && button(gui, "Add files...") != null;
		});
	}

	@Test
	public void filesThenKeyThenSign() throws Exception {
		DialogAnswerer answerer = DialogAnswerer.reset();
		File a = tmp.newFile("a.txt");
		Files.writeString(a.toPath(), "first");
		File b = new File(tmp.newFolder("sub"), "b.txt");
		Files.writeString(b.toPath(), "second");
		start();

		// files: Next refuses an empty list, an empty name and an existing file
		click(gui, "Next");
		answerer.waitForMessage("Please add files to sign !");
		// One queued file is consumed by each chooser, so the two clicks add two rows.
		answerer.answer(a, b);
		click(gui, "Add files...");
		click(gui, "Add files...");
		assertEquals(2, find(gui, JTable.class).getRowCount());
		click(gui, "Next");
		answerer.waitForMessage("Please specify the signature output file.");
		// a.txt already exists, so it must be refused as the output.
		typeOutput(a.getPath());
		click(gui, "Next");
		answerer.waitForMessage("Signature output file already exists.");
		File signature = new File(tmp.getRoot(), "signature.xml");
		typeOutput(signature.getPath());
		click(gui, "Next");
		assertEquals(XMLSigner.STATE_SELECT_KEY, gui.getXMLSigner().getState());

		// key: no Windows store off Windows; a PKCS#12 file asks its password until right
		JTree tree = find(gui, JTree.class);
		// The root has three store nodes here.
		assertEquals(3, tree.getModel().getChildCount(tree.getModel().getRoot()));
		// Selecting row 1 brings up the store button clicked next; its chooser takes the path, and
		// its password prompt takes "wrong", then "secret".
		SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(1));
		answerer.answer(new File(KeyStoreUtilsTest.KEYS, "user.p12"), "wrong", "secret");
		click(gui, "Select JKS File...");
		// No table row is selected yet, so Next is refused.
		click(gui, "Next");
		answerer.waitForMessage("Please select a private key.");
		KeyStoreTable table = find(gui, KeyStoreTable.class);
		// The first row is the only key entry listed, and selecting it lets Next reach the signing
		// state.
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
		click(gui, "Next");
		assertEquals(XMLSigner.STATE_SIGNING, gui.getXMLSigner().getState());

		// sign: the key password is asked until right
		answerer.answer("wrong", "secret");
		click(gui, "Sign !");
		answerer.waitForMessage("Signature successfull");
		// Signature and files share the temporary root, so a null base resolves the references
		// from the signature's folder.
		assertTrue(XMLSignerEngine.VerifierOneFileXMLSignature(signature, null).coreValid);
	}

	/**
	 * A dialog left without a queued answer would block; the timeout fails the test after 60
	 * seconds instead.
	 */
	@Test(timeout = 60000)
	public void pkcs12NodeHandsTheSelectedEntryToTheSigner() throws Exception {
		DialogAnswerer answerer = DialogAnswerer.reset();
		start();
		answerer.answer(tmp.newFile("a.txt"));
		click(gui, "Add files...");
		typeOutput(new File(tmp.getRoot(), "signature.xml").getPath());
		click(gui, "Next");

		JTree tree = find(gui, JTree.class);
		// Row 2 is the node whose button is Select PKCS#12 File...
		SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(2));
		// the password dialog's Cancel opens nothing
		answerer.answer(new File(KeyStoreUtilsTest.KEYS, "user.p12"));
		click(gui, "Select PKCS#12 File...");
		assertNull(find(gui, KeyStoreTable.class));
		answerer.answer(new File(KeyStoreUtilsTest.KEYS, "user.p12"), "secret");
		click(gui, "Select PKCS#12 File...");
		KeyStoreTable table = find(gui, KeyStoreTable.class);
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
		click(gui, "Next");
		assertEquals(XMLSigner.STATE_SIGNING, gui.getXMLSigner().getState());
		StringWriter summary = new StringWriter();
		// summary writes out the chosen key's details, and the subject DN shows that the selected
		// row reached the signer.
		gui.getXMLSigner().summary(summary);
		assertTrue(summary.toString(), summary.toString().contains("Subject DN: CN=Alice Signer"));

		// a store that then fails to open leaves no key to sign with
		click(gui, "Previous");
		answerer.answer(new File(tmp.getRoot(), "missing.p12"), "secret");
		click(gui, "Select PKCS#12 File...");
		click(gui, "Next");
		answerer.waitForMessage("Please select a private key.");
		// The store failed to open, so no entry is selected and the wizard stays on key selection.
		assertEquals(XMLSigner.STATE_SELECT_KEY, gui.getXMLSigner().getState());
	}
}
