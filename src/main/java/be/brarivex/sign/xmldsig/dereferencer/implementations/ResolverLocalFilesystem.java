/*
 * Reads referenced content from local files. engineCanResolve accepts "file:" URIs and relative
 * references against a "file:" base URI. engineResolve resolves the reference against the base,
 * opens the resulting path and wraps the stream with its source URI. Any failure becomes a
 * ResourceResolverException.
 */
package be.brarivex.sign.xmldsig.dereferencer.implementations;

import be.brarivex.sign.xmldsig.dereferencer.ResourceResolverException;
import be.brarivex.sign.xmldsig.dereferencer.ResourceResolverSpi;
import be.brarivex.utils.Debug;

import com.sun.org.apache.xml.internal.security.signature.XMLSignatureInput;

import java.io.FileInputStream;
import java.net.URI;

import javax.xml.crypto.URIReference;

import org.w3c.dom.Document;

public class ResolverLocalFilesystem extends ResourceResolverSpi {

	/**
	 * Method resolve
	 *
	 * @param uriRef
	 * @param BaseURIString
	 * @param sigDoc
	 * @return XMLSignatureInput
	 * @throws ResourceResolverException
	 */
	@Override
	public XMLSignatureInput engineResolve(URIReference uriRef, String BaseURIString, Document sigDoc)
			throws ResourceResolverException { 
		try {
			// For base "file:/data/sig/doc.xml" and reference "part.bin", the resolved URI is
			// "file:/data/sig/part.bin" and the path is "/data/sig/part.bin".
			URI BaseURI = new URI(BaseURIString);
			URI ResolvedURI = BaseURI.resolve(uriRef.getURI());
			// Only the path component is used, so any query or fragment in the resolved URI is
			// dropped.
			String path=ResolvedURI.getPath();
			// The stream is handed to the result and stays open after this method returns.
			FileInputStream inputStream = new FileInputStream(path);
			XMLSignatureInput result = new XMLSignatureInput(inputStream);
			// The resolved absolute URI becomes the source URI that DefaultDereferencer copies
			// into OctetStreamData.
			result.setSourceURI(ResolvedURI.toString());
			return result;
		} catch (Exception e) {
			// A malformed or null base URI and a missing file all end here, with the cause kept.
			throw new ResourceResolverException("generic.EmptyMessage", e, uriRef, BaseURIString);
		}
	} 

	@Override
	public boolean engineCanResolve(URIReference uriRef, String BaseURI,
			Document docSig) {
		if (uriRef == null) {
			return false;
		}
		if (uriRef.getURI() == null) {
			return false;
		}

		// Same-document references are not handled here
		String uriNodeValue = uriRef.getURI();
		// The empty test runs first, so charAt(0) always has a character to read.
		if (uriNodeValue.equals("") || (uriNodeValue.charAt(0) == '#')) {
			return false;
		}

		try {
			// Accept file URIs, given directly or as a relative reference to a file base URI
			Debug.println("I was asked whether I can resolve " + uriNodeValue);
			if (uriNodeValue.startsWith("file:") || (BaseURI.startsWith("file:") && !new URI(uriNodeValue).isAbsolute())) {
				Debug.println("I state that I can resolve " + uriNodeValue);
				return true;
			}
		} catch (Exception e) {
		}
		Debug.println("But I can't");
		return false; 
	}  
}
