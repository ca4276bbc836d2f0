package be.brarivex.sign.wizard;

import static be.brarivex.sign.DialogAnswerer.click;
import static be.brarivex.sign.DialogAnswerer.find;
import static be.brarivex.sign.DialogAnswerer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.brarivex.sign.DialogAnswerer;
import be.brarivex.sign.WebSignApplication;
import be.brarivex.sign.applet.InvalidAppletArgumentsException;
import be.brarivex.sign.applet.WebSignApplet;
import be.brarivex.sign.communicator.DownloaderFile;
import be.brarivex.sign.shared.KeyStoreTable;
import be.brarivex.sign.shared.KeyStoreUtilsTest;
import be.brarivex.sign.xmldsig.XMLSignerEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Browser;
import standin.SigningServer;

/**
 * The applet's wizard, driven through its buttons against the signing server stand-in.
 */
public class WizardTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Created in setUp and stopped in tearDown; its port builds the script and refresh URLs.
	 */
	private SigningServer server;
	private DialogAnswerer answerer;
	/**
	 * Set by application; stays null if no wizard window is showing then.
	 */
	private WizardFrame frame;

	@Before
	public void setUp() throws Exception {
		File docs = tmp.newFolder("docs");
		// annex must exist before its files are written.
		new File(docs, "annex").mkdir();
		Files.writeString(new File(docs, "contract.txt").toPath(), "The contract.\n");
		Files.writeString(new File(docs, "annex/terms.txt").toPath(), "The terms.\n");
		Files.writeString(new File(docs, "annex/prices.txt").toPath(), "The prices.\n");
		// Port 0 picks a free port; S1 and K1 must match the id and key parameters, or the server
		// refuses, as key=K2 shows later.
		server = new SigningServer(0, docs, "S1", "K1");
		answerer = DialogAnswerer.reset();
	}

	@After
	public void tearDown() {
		server.stop();
		if (frame != null)
			frame.dispose();
	}

	/** An applet given the parameters of the three documents, changed by those given. */
	private WebSignApplet applet(String... parameters) {
		// The sizes match the contents: "The contract.\n" is 14 bytes, and "The terms.\n" is 11.
		// The third file gives a hash type and value instead of a size.
		List<String> all = new ArrayList<String>(Arrays.asList(
				"script=http://127.0.0.1:" + server.getPort() + "/sign.php", "id=S1", "key=K1", "numberOfFiles=3",
				"filePath1=contract.txt", "fileSize1=14", "filePath2=annex/terms.txt", "fileSize2=11",
				"filePath3=annex/prices.txt", "fileHashType3=SHA-1", "fileHashValue3=unchecked",
				"urlRefreshPage=http://127.0.0.1:" + server.getPort() + "/done.html", "urlRefreshTarget=_self"));
		// Extra parameters follow the defaults; a repeated name such as fileSize1 must take the
		// later value, as aWrongSizeOrKeyShowsTheDownloadError relies on.
		all.addAll(Arrays.asList(parameters));
		WebSignApplet applet = new WebSignApplet();
		applet.setStub(new Browser(all.toArray(new String[0])));
		return applet;
	}

	/** The application with its wizard on the hello step, as the applet starts it. */
	private WebSignApplication application(String... parameters) {
		WebSignApplication application = new WebSignApplication();
		application.setApplet(applet(parameters));
		// The wizard opens during setApplet and is not returned, so it is found among all windows;
		// if several show, the last found is kept.
		for (java.awt.Window window : java.awt.Window.getWindows())
			if (window instanceof WizardFrame && window.isShowing())
				frame = (WizardFrame) window;
		return application;
	}

	/** From the hello step, Next, the target directory typed, Next. */
	private void toDownload(File target) throws Exception {
		click(frame, "Next");
		// Typed on the event thread and waited for, so the second Next reads the directory.
		SwingUtilities.invokeAndWait(() -> find(frame, JTextField.class).setText(target.getPath()));
		click(frame, "Next");
	}

	@Test
	public void theWizardDownloadsShowsSignsAndUploads() throws Exception {
		WebSignApplication application = application();
		File target = new File(tmp.getRoot(), "target");
		toDownload(target);
		// The target is recorded on Next, but the download runs on, so the test waits for
		// downloadComplete.
		assertEquals(target, application.targetDirectory);
		waitUntil(() -> application.downloadComplete);
		// The nested path annex/terms.txt is recreated under the target.
		assertEquals("The terms.\n", Files.readString(new File(target, "annex/terms.txt").toPath()));

		// view files: the folder annex holds both of its files
		click(frame, "Next");
		JTree tree = find(frame, JTree.class);
		TreeModel model = tree.getModel();
		Object annex = model.getChild(model.getRoot(), 0);
		assertEquals(1, model.getChildCount(model.getRoot()));
		assertEquals(2, find(frame, JTable.class).getRowCount());
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(new TreePath(new Object[] { model.getRoot(), annex })));
		// Selecting annex must still list its two files in the table.
		assertEquals(2, find(frame, JTable.class).getRowCount());

		// key: Next needs a selected entry of the loaded PKCS#12 file
		click(frame, "Next");
		// The chooser takes the p12 file, and its password prompt takes "wrong", then "secret".
		answerer.answer(new File(KeyStoreUtilsTest.KEYS, "user.p12"), "wrong", "secret");
		click(frame, "PKCS#12 file...");
		click(frame, "Next");
		answerer.waitForMessage("Please select a private key.");
		KeyStoreTable table = find(frame, KeyStoreTable.class);
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
		// Queued before Next for the password asked once the entry is chosen.
		answerer.answer("secret");
		click(frame, "Next");
		assertEquals("me", application.signingKeyStoreEntry.getAlias());

		// sign and upload, then Close refreshes the page
		waitUntil(() -> DialogAnswerer.button(frame, "Close") != null);
		// The uploaded signature must verify against the downloaded copies in target.
		assertTrue(XMLSignerEngine.VerifierOneFileXMLSignature(server.getSignatureFile(), target).coreValid);
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The stub prints the applet's showDocument call to System.out, which is captured here to
		// check the refresh URL and target.
		System.setOut(new PrintStream(printed, true));
		try {
			click(frame, "Close");
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().contains("showDocument: http://127.0.0.1:" + server.getPort() + "/done.html target=_self"));
		// Close also disposes the frame.
		assertFalse(frame.isDisplayable());
	}

	@Test
	public void helloRefusesUnsafeParameters() throws Exception {
		WebSignApplication application = application();
		// Each case changes one parameter: a script other than http, a path that climbs out with
		// .., an absolute path, and a path naming a folder.
		String[][] refused = { { "script=https://127.0.0.1/sign.php" }, { "script=ftp://127.0.0.1/sign.php" },
				{ "filePath2=../secret.txt" }, { "filePath2=/etc/passwd" }, { "filePath2=annex/" } };
		for (String[] parameters : refused) {
			application.setApplet(applet(parameters));
			try {
				application.makeDownloaderFileList();
				fail("accepted " + parameters[0]);
			} catch (InvalidAppletArgumentsException e) {
				// refused
			}
		}
	}

	@Test
	public void targetDirectoryMustBeEmpty() throws Exception {
		WebSignApplication application = application();
		// A directory that already holds a file is refused, and no target is recorded.
		File full = tmp.newFolder("full");
		Files.writeString(new File(full, "x.txt").toPath(), "x");
		toDownload(full);
		answerer.waitForMessage("Choose a non existent directory.");
		assertNull(application.targetDirectory);
	}

	@Test
	public void aWrongSizeOrKeyShowsTheDownloadError() throws Exception {
		// A declared 15 bytes against the 14 served fails the size check.
		application("fileSize1=15");
		toDownload(new File(tmp.getRoot(), "t1"));
		answerer.waitForMessage("doesn't match the expected size");
		// Disposed first, so that application finds only the second wizard.
		frame.dispose();

		// K2 differs from the server's K1, so the server answers 403.
		application("key=K2");
		toDownload(new File(tmp.getRoot(), "t2"));
		answerer.waitForMessage("403");
	}

	/** Downloads 10 bytes from a server that sends 5, then closes the connection or resets it. */
	private File brokenDownload(boolean reset) throws Exception {
		File file = new File(tmp.getRoot(), "broken" + reset + ".txt");
		// Port 0 on loopback with a backlog of one, enough for the single download.
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		DownloaderFile download = new DownloaderFile(new URL("http://127.0.0.1:" + listener.getLocalPort() + "/"),
				new File(file.getName()), 10, tmp.getRoot());
		new Thread(() -> {
			try (Socket socket = listener.accept()) {
				// Reads the request before replying, so the reply doesn't come before the client
				// has sent it.
				socket.getInputStream().read(new byte[1000]);
				// Content-Length promises 10 bytes, but only the 5 of hello follow.
				socket.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 10\r\n\r\nhello".getBytes());
				if (reset) {
					// Waits until the client has counted the 5 bytes, so the reset comes after the
					// data.
					waitUntil(() -> download.getDownloadedSize() == 5);
					// A zero linger time makes the close send a TCP reset instead of a normal end
					// of stream.
					socket.setSoLinger(true, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		try {
			download.download();
			fail("a download of 5 bytes out of 10 succeeded");
		} catch (IOException e) {
			// failed
		} finally {
			// Closed in finally, so the port is freed whatever download did.
			listener.close();
		}
		return file;
	}

	@Test
	public void aBrokenDownloadFailsAndClosesItsFile() throws Exception {
		// The first call checks that an early normal close fails; the second call checks a reset
		// and reads back the partial file.
		brokenDownload(false);
		// the file was closed, so the 5 bytes received are written out
		assertEquals("hello", Files.readString(brokenDownload(true).toPath()));
	}

	@Test
	public void cancelAsksThenClosesTheWizard() throws Exception {
		application();
		// Jumps straight to the key step, so Cancel is tried away from the first step.
		SwingUtilities.invokeAndWait(() -> frame.setCurrentPanel(WizardPanelSelectKey.cardName));
		click(frame, "Cancel");
		answerer.waitForMessage("Are you sure you want to quit ?");
		// Once the confirmation is answered, the frame must be disposed.
		assertFalse(frame.isDisplayable());
	}
}
