package be.brarivex.sign.xmldsig.dereferencer.implementations;

import be.brarivex.sign.xmldsig.dereferencer.ResourceResolverSpi;

import com.sun.org.apache.xml.internal.security.signature.XMLSignatureInput;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.crypto.URIReference;

import org.w3c.dom.Document;

public class ResolverAnonymous extends ResourceResolverSpi {

	private XMLSignatureInput _input=null;
	
	
	/**
	* Constructor ResolverAnonymous, reading the input from a file.
	*/
	public ResolverAnonymous(String filename) 
			throws FileNotFoundException, IOException {
		_input = new XMLSignatureInput(new FileInputStream(filename));	 
	}

	/**
	* Constructor ResolverAnonymous, reading the input from a stream.
	*/
	public ResolverAnonymous(InputStream is) {  
		_input = new XMLSignatureInput(is); 
	}

	/**
	* Method engineResolve
	*
	* @param uriRef
	* @param BaseURI
	* @param sigDoc 
	* @return XMLSignatureInput
	*/
	@Override
	public XMLSignatureInput engineResolve(URIReference uriRef, String BaseURI,
			Document sigDoc) {
		 return _input; 
	}

	/**
	* Method engineCanResolve
	*
	* @param uriRef
	* @param BaseURI
	* @param SigDoc 
	* @return boolean
	*/
	@Override
	public boolean engineCanResolve(URIReference uriRef, String BaseURI,
			Document SigDoc) {
		if (uriRef == null) {
		return true;
		}
		if (uriRef.getURI() == null) {
		return true;
		}
		return false; 
	}

	/**
	* Method engineGetPropertyKeys
	*
	* @return String[]
	*/
	@Override
	public String[] engineGetPropertyKeys() {
			return new String[0]; 
	}
}
