package be.brarivex.sign.xmldsig.dereferencer;

import com.sun.org.apache.xml.internal.security.signature.XMLSignatureInput;

import javax.xml.crypto.URIReference;

import org.w3c.dom.Document;

/**
 * A resolver that ResourceResolver asks in turn for the data of a reference.
 */
public abstract class ResourceResolverSpi {

	public abstract XMLSignatureInput engineResolve(URIReference uriRef, String BaseURI, Document sigDoc)
			throws ResourceResolverException;

	public abstract boolean engineCanResolve(URIReference uriRef, String BaseURI, Document sigDoc);

	/**
	 * @return the names of the properties this resolver understands: none by default
	 */
	public String[] engineGetPropertyKeys() {
		return new String[0];
	}
}
