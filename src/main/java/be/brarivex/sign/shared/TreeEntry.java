/*
 * Pairs display text with an identifier; toString returns the text for display.
 */
package be.brarivex.sign.shared;

public class TreeEntry {
	public String text;
	public String id;
	
	public String toString() {
		return text;
	}
	
	public TreeEntry(String text, String id){
		this.text = text;
		this.id = id;
	}

}
