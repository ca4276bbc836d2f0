/*
 * Checked exception thrown by XMLSigner, with constructors for a message, a cause, both, or
 * neither.
 */
package be.brarivex.sign.standalone;

public class XMLSignerException extends Exception {

    public XMLSignerException() {
    	super();
    }
    
    public XMLSignerException(String message) {
    	super(message);
    }
    
    public XMLSignerException(String message, Throwable cause) {
    	super(message, cause);
    }

    public XMLSignerException(Throwable cause) {
    	super(cause);
    }
	
}
