package be.brarivex.utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper methods for handling xml documents. Mainly everything dealing with debugging.
 *
 */

public class XMLUtils {
		
	/** 
	 * Dumps the XML Document.
	 */
	public static void dumpDocument(Document doc) {
		// Printing starts with the root's children, so the root element's own name is never
		// printed.
		Element docElement = doc.getDocumentElement();
		
		dumpChildNodes(docElement, 0);

	}
	
	/**
	 * Dumps all attributes contained in the NamedNodeMap nnm to standard output.
	 * @param nnm The NamedNodeMap containing Attr nodes.
	 */
	public static void dumpAttributes(NamedNodeMap nnm) {
		// The DOM returns null from getAttributes for nodes that are not elements.
		if(nnm == null) {
			System.out.println("no attributes");
			return;
		}
		
		// a map is similar to a list
		for(int i=0;i<nnm.getLength(); ++i) {
            
			// This header prints once for every attribute, not once in total.
			System.out.println("attributes:");
			Node node = nnm.item(i);
			// Depth -10 sets attributes apart from element output; their child nodes print at
			// depth -9.
			dumpNode(node, -10);
		}
		System.out.println("end of attributes");
		
	}
	
	/** 
	 * Dumps the given Node node to standard output. It will also dump all child nodes of node to standard output.
	 * 
	 * @param node
	 * 			The node that should be dumped.
	 * @param depth the distance from root to node, printed with the node.
	 */
	public static void dumpNode(Node node, int depth) {
		// Only the depth and node name are printed, never values or attributes.
		System.out.println("depth: " + depth);
		if(node.getNodeName() != null)
			System.out.println("node name= " + node.getNodeName());
		else
			System.out.println("node name is null");
		
		// Recursion follows the DOM depth, so a very deeply nested document can overflow the
		// stack.
		dumpChildNodes(node, depth);
	}

	/** 
	 * Dumps all child nodes of the Node node to the standard output. The child node will also print out all their child nodes.
	 * 
	 * @param node
	 * 			Parent node containing the nodes to be printed for
	 * @param depth distance of node in the DOM.
	 */
	public static void dumpChildNodes(Node node, int depth) {
		
		NodeList nl = node.getChildNodes();
		
		for(int c=0; c<nl.getLength(); ++c) {
			Node depthNode = nl.item(c);
			
			dumpNode(depthNode, depth+1);
		}
	}
}
