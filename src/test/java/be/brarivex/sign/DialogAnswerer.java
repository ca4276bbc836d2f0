package be.brarivex.sign;

import be.brarivex.sign.shared.GUIPasswordDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Answers the program's modal dialogs as a user would: a file chooser takes the next File of the
 * answers, a password dialog the next String (an empty queue clicks its Cancel), any other dialog is
 * read into messages and closed with its OK button.
 */
public class DialogAnswerer extends Thread {

	private static DialogAnswerer shared;

	private final LinkedList<Object> answers = new LinkedList<Object>();
	public final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	private DialogAnswerer() {
		setDaemon(true);
		start();
	}

	/** The one answerer of the test run, with no answer queued and no message read yet. */
	public static synchronized DialogAnswerer reset() {
		if (shared == null)
			shared = new DialogAnswerer();
		synchronized (shared) {
			shared.answers.clear();
			shared.messages.clear();
		}
		return shared;
	}

	public synchronized DialogAnswerer answer(Object... next) {
		Collections.addAll(answers, next);
		return this;
	}

	/** Clicks the showing button with that text on the event thread, as a user does. */
	public static void click(Container container, String text) throws Exception {
		AbstractButton button = button(container, text);
		if (button == null)
			throw new AssertionError("no button " + text);
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/** Waits until the condition holds. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300 && !condition.call(); i++)
			Thread.sleep(50);
		if (!condition.call())
			throw new AssertionError("timed out");
	}

	private synchronized Object nextAnswer() {
		return answers.poll();
	}

	/** Waits until a message holding the text was answered. */
	public String waitForMessage(String text) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			synchronized (messages) {
				for (String message : messages)
					if (message.contains(text))
						return message;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no message '" + text + "' among " + messages);
	}

	@Override
	public void run() {
		try {
			while (true) {
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(() -> {
					for (Window window : Window.getWindows())
						if (window instanceof JDialog && window.isShowing())
							answer((JDialog) window);
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void answer(JDialog dialog) {
		JFileChooser chooser = find(dialog, JFileChooser.class);
		if (chooser != null) {
			chooser.setSelectedFiles(new File[] { (File) nextAnswer() });
			chooser.approveSelection();
			return;
		}
		if (dialog instanceof GUIPasswordDialog) {
			String password = (String) nextAnswer();
			if (password == null) {
				button(dialog, "Cancel").doClick();
				return;
			}
			find(dialog, JPasswordField.class).setText(password);
			button(dialog, "OK").doClick();
			return;
		}
		StringBuilder text = new StringBuilder();
		collectText(dialog, text);
		messages.add(text.toString());
		button(dialog, "OK").doClick();
	}

	private static void collectText(Container container, StringBuilder text) {
		for (Component c : container.getComponents()) {
			if (c instanceof javax.swing.JLabel)
				text.append(((javax.swing.JLabel) c).getText()).append('\n');
			else if (c instanceof JTextComponent)
				text.append(((JTextComponent) c).getText()).append('\n');
			if (c instanceof Container)
				collectText((Container) c, text);
		}
	}

	/** The first component of that type inside the container, or null. */
	public static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The showing button with that text inside the container, or null. */
	public static AbstractButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()) && c.isShowing())
				return (AbstractButton) c;
			if (c instanceof Container) {
				AbstractButton found = button((Container) c, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
