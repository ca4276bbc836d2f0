/*
 * Static Swing helpers: a read-only, line-wrapping note area that looks like a label, a black line
 * border, a very large maximum size, and image loading from the classpath that returns null when
 * the resource is missing.
 */
package be.brarivex.sign.shared;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;

public class GUIUtils {
	
	
	public static JTextArea newTextAreaNote(Container parent,String text){
		JTextArea textArea = new JTextArea(text);
		textArea.setLineWrap(true);
		// Uses the default label font so the note looks like plain text rather than editable text.
		textArea.setFont((new JLabel()).getFont());
		textArea.setEditable(false);
		// Matching the parent's background blends the note into the panel, so parent must be
		// non-null.
		textArea.setBackground(parent.getBackground());
		return textArea;
	}

	
	public static void addBorder(JComponent comp){
		comp.setBorder(BorderFactory.createLineBorder(Color.BLACK));
	}
	
	
	/**
	 * Short.MAX_VALUE in both directions acts as "no limit" for layouts such as BoxLayout, which
	 * stretch components up to their maximum size.
	 */
	public static Dimension infiniteDim = new Dimension(Short.MAX_VALUE,Short.MAX_VALUE);
	
	/**
	 * Set maximum size of a component to an infinite size
	 * 
	 * @param comp
	 */
	public static void setMaxSizeUnfinite(JComponent comp){
		comp.setMaximumSize(infiniteDim);
	}
	
	public static ImageIcon getImageIcon(String filename,String description){
		// Resolved through the class loader, so filename is a classpath-relative path with no
		// leading slash.
		URL resource = GUIUtils.class.getClassLoader().getResource(filename);
		if (resource == null) {
			System.err.println("GUIUtils getImage : resource not found:" + filename);
			return null;
		}
		return new ImageIcon(resource,description);
	}
}
