package be.brarivex.sign.applet;

import be.brarivex.sign.WebSignApplication;
import be.brarivex.sign.wizard.WizardFrame;
import be.brarivex.utils.Debug;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * This is the applet part. The normal execution is
 * - to start and initialize WebSignApplication,
 * - read the applet parameters and send them to WebSignApplication.
 */
public class WebSignApplet extends JApplet implements Runnable {

	private JPanel appletPanel;
	private JTextArea appletText;
	private WizardFrame wizardFrame;
	private WebSignApplication application;

	/**
	 * Applet parameter name of the script to execute
	 * with WebSignApplication.
	 */
	private static final String SCRIPT_PARA = "script";

	/**
	 * Applet parameter name of the session ID.
	 */
	private static final String SESSION_ID_PARA = "id";

	/**
	 * Applet parameter name of the session key.
	 */
	private static final String SESSION_KEY_PARA = "key";

	private static final String FILES_NUM_PARA = "numberOfFiles";

	private static final String FILE_PATH_PREFIX = "filePath";

	private static final String FILE_SIZE_PREFIX = "fileSize";

	private static final String FILE_HASH_TYPE_PREFIX = "fileHashType";

	private static final String FILE_HASH_VALUE_PREFIX = "fileHashValue";

	private static final String URL_REFRESH_PAGE = "urlRefreshPage";

	private static final String URL_REFRESH_TARGET = "urlRefreshTarget";

	/**
	 * Create the main panel and add an informative text.
	 * This method is called automatically by the applet
	 * software.
	 */
	@Override
	public void init() {
		Debug.setDebug(true);
		appletPanel = new JPanel();
		appletText = new JTextArea();
		appletText.setFont(new JLabel().getFont());
		appletText.setOpaque(false);
		appletText.setEditable(false);
		appletText.setWrapStyleWord(true);// cut at word boundary
		appletText.setLineWrap(true);
		appletText.setText("A new window will appear...");
		appletPanel.add(appletText);
		getContentPane().add(appletPanel);
	}

	/**
	 * Create a new thread to start WebSignApplication.
	 */
	@Override
	public void start() {
		if (application == null) {
			Thread thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * This method is defined for initialization of WebSignApplication.
	 */
	public void run() {
		application = new WebSignApplication(); // Start the applet program
		application.setApplet(this);

	}

	/**
	 * This method refresh the URL of a frame of the web page calling the applet.
	 */
	public void URLRefresh() throws InvalidAppletArgumentsException {

		String target = getMustExistParameter(URL_REFRESH_TARGET);

		String URLRefreshString = getMustExistParameter(URL_REFRESH_PAGE);

		URL url;

		try {
			url = new URL(URLRefreshString);
		} catch (Exception e) {
			throw new InvalidAppletArgumentsException(e);
		}

		getAppletContext().showDocument(url, target);
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void stop() {
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void destroy() {

	}

	/**
	 * Get the script applet parameter.
	 */
	public String getScript() throws InvalidAppletArgumentsException {
		String script = getMustExistParameter(SCRIPT_PARA);
		return script;
	}

	/**
	 * Get the list of file access parameters not including the session ID and key.
	 */
	public List<FileAppletParameter> getFiles() throws InvalidAppletArgumentsException {
		try {
			String numberOfFilesString = getMustExistParameter(FILES_NUM_PARA);
			int numberOfFiles = Integer.parseInt(numberOfFilesString);

			if (numberOfFiles < 1) {
				throw new InvalidAppletArgumentsException(FILES_NUM_PARA + " parameter must be > 0");
			}

			List<FileAppletParameter> faps = new ArrayList<FileAppletParameter>();

			/*
			 * Parameters are numbered in a dense fashion starting at 1.
			 */
			for (int i = 1; i <= numberOfFiles; i++) {
				String suffix = Integer.toString(i);
				String filePath = getMustExistParameter(FILE_PATH_PREFIX + suffix);

				FileAppletParameter fap = new FileAppletParameter(filePath);

				String fileSizeString = getParameter(FILE_SIZE_PREFIX + suffix);
				if (fileSizeString != null) {
					long fileSize = Long.parseLong(fileSizeString);
					if (fileSize < 0) {
						throw new InvalidAppletArgumentsException(FILE_SIZE_PREFIX + suffix + "may not be negative.");
					}
					fap.setSize(fileSize);
				}

				String fileHashType = getParameter(FILE_HASH_TYPE_PREFIX + suffix);
				if (fileHashType != null) {
					String fileHashValue = getMustExistParameter(FILE_HASH_VALUE_PREFIX + suffix);
					fap.setHash(fileHashType, fileHashValue);
				}

				faps.add(fap);

			}

			return faps;
		} catch (NumberFormatException e) {
			throw new InvalidAppletArgumentsException(e);
		}
	}

	/**
	 * Get the signature session from applet parameters. An exception will be thrown if these parameters don't exist.
	 */
	public SignatureSession getSignatureSession() throws InvalidAppletArgumentsException {
		String sessionID = getMustExistParameter(SESSION_ID_PARA);
		String sessionKey = getMustExistParameter(SESSION_KEY_PARA);
		return new SignatureSession(sessionID, sessionKey);
	}

	/**
	 * Get an applet parameter that must exist otherwise raise an exception.
	 */
	private String getMustExistParameter(String parameterName) throws InvalidAppletArgumentsException {
		String parameterValue = getParameter(parameterName);
		if (parameterValue == null) {
			throw new InvalidAppletArgumentsException(parameterName + " parameter not found");
		}

		return parameterValue;
	}

}
