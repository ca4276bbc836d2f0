/*
 * STAND-IN for the web browser that loads the signing applet, which these machines lack. It does
 * only the browser's part: it gives the applet its parameters through an AppletStub and an
 * AppletContext whose showDocument prints the URL and target, shows the applet in a window and
 * calls init() then start().
 *
 * Usage: Browser appletClass [name=value ...]
 */
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;

public class Browser implements AppletStub, AppletContext {

	/** Applet parameter names are not case sensitive, as in an HTML page. */
	private Map<String, String> parameters = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * @param parameters the applet parameters, each as name=value
	 */
	public Browser(String[] parameters) {
		for (String parameter : parameters) {
			int equals = parameter.indexOf('=');
			this.parameters.put(parameter.substring(0, equals), parameter.substring(equals + 1));
		}
	}

	public static void main(String[] args) throws Exception {
		Browser browser = new Browser(Arrays.copyOfRange(args, 1, args.length));
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		applet.setStub(browser);
		JFrame frame = new JFrame("Browser: " + args[0]);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		frame.setSize(400, 150);
		frame.setVisible(true);
		applet.init();
		frame.validate();
		applet.start();
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		try {
			return new File(".").getAbsoluteFile().toURI().toURL();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public URL getCodeBase() {
		return getDocumentBase();
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.emptyEnumeration();
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument: " + url + " target=" + target);
	}

	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
