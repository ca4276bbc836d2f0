package be.brarivex.utils;

/**
 * Exception thrown by the path parser when an incorrect path is given.
 *
 * @see Path
 *
 */
public class PathParserException extends Exception {
	/**
	 * Same constructors as Exception. This one leaves the message null.
	 */
	public PathParserException() {
	}
	
	public PathParserException(String msg) {
		super(msg);
	}
	
	public PathParserException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public PathParserException(Throwable cause){
		super(cause);
	}
}
