/*
 * Checked XMLSecurityException that also records the URI reference and base URI that failed to
 * resolve. The four constructors follow the superclass's message-ID, argument and cause variants,
 * and each stores both extra values. The setters can replace them afterwards. DefaultDereferencer
 * takes this exception type as its signal to fall back to the built-in dereferencer.
 */
package be.brarivex.sign.xmldsig.dereferencer;

import com.sun.org.apache.xml.internal.security.exceptions.XMLSecurityException;

import javax.xml.crypto.URIReference;

public class ResourceResolverException extends XMLSecurityException{
	

	private static final long serialVersionUID = 1L;
	private URIReference _uriRef;
	String _BaseURI;
	
	public ResourceResolverException(String _msgID, URIReference uriRef, String BaseURI) {
		super(_msgID);
		_uriRef=uriRef;
		_BaseURI=BaseURI;
	}

	public ResourceResolverException(String _msgID, 
						 Object exArgs[], 
						 URIReference uriRef, String BaseURI) {
		super(_msgID, exArgs);
		_uriRef=uriRef;
		_BaseURI=BaseURI;
	}

	public ResourceResolverException(String _msgID, 
						 Exception _originalException, 
						 URIReference uriRef, String BaseURI) {
		super(_msgID, _originalException);
		_uriRef=uriRef;
		_BaseURI=BaseURI;
	}

	public ResourceResolverException(String _msgID, 
						 Object exArgs[], 
						 Exception _originalException, 
						 URIReference uriRef, String BaseURI) {
		super(_msgID, exArgs, _originalException);
		_uriRef=uriRef;
		_BaseURI=BaseURI;
	}
	
	public void setURIReference(URIReference uriRef){
		_uriRef=uriRef;
	}
	public URIReference getURIReference(){
		return _uriRef;
	}
	public void setBaseURI(String BaseURI){
		_BaseURI=BaseURI;
	}
	public String getBaseURI(){
		return _BaseURI;
	}
}
