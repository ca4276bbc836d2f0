package be.brarivex.sign.applet;

/**
 * This exception is thrown by WebSignApplet when there is
 * a problem in the parameters supplied by the HTML page. 
 */
public class InvalidAppletArgumentsException extends Exception {

	public InvalidAppletArgumentsException() {
		super();
	}

	public InvalidAppletArgumentsException(String message) {
		super(message);
	}

	public InvalidAppletArgumentsException(Throwable cause) {
		super(cause);
	}

	public InvalidAppletArgumentsException(String message, Throwable cause) {
		super(message, cause);
	}

}
