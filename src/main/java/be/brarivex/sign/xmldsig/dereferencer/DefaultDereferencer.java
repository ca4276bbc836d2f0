/*
 * Resolves signature reference URIs to their content as a URIDereferencer, with the
 * XMLSignatureFactory's own dereferencer as a fallback. Each constructor calls
 * ResourceResolver.init and can register the local filesystem resolver by class name. It also
 * keeps the signature document and the factory's built-in dereferencer. dereference passes the
 * reference, the context's base URI and that document to ResourceResolver.resolveStatic, and
 * returns the octet stream as OctetStreamData. If resolution throws ResourceResolverException, the
 * call goes to the built-in dereferencer instead.
 */
package be.brarivex.sign.xmldsig.dereferencer;

import be.brarivex.sign.xmldsig.dereferencer.implementations.ResolverLocalFilesystem;
import be.brarivex.utils.Debug;

import com.sun.org.apache.xml.internal.security.signature.XMLSignatureInput;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureFactory;

import org.w3c.dom.Document;

public class DefaultDereferencer implements URIDereferencer { 
		
	/**
	 * Set once in the constructor and passed unchanged to every resolveStatic call.
	 */
	private Document signatureDoc;
	
	/**
	 * Null when the factory offers no dereferencer; resolution failures then end in "Dereferencer
	 * not found".
	 */
	private URIDereferencer builtInDereferencer;
	
	/**
	 * Constructor DefaultDereferencer, registers the local filesystem resolver.
	 */
	public DefaultDereferencer(Document signatureDoc) {
		// Same as passing true: the local filesystem resolver is registered.
		this(signatureDoc,true);
	}
	
	/**
	 * Constructor DefaultDereferencer
	 */
	public DefaultDereferencer(Document signatureDoc, boolean registerDefaultDereferencer) {
		
		// Runs on every construction, before the optional register call.
		ResourceResolver.init();
		if(registerDefaultDereferencer){
			Debug.println("DefaultDereferencer: registering ResolverLocalFilesystem.");
			Debug.println("Canonical name :"+ResolverLocalFilesystem.class.getCanonicalName());
			// The resolver is given to ResourceResolver as a class name string, not as an
			// instance.
			ResourceResolver.register(ResolverLocalFilesystem.class.getCanonicalName());
		}
		this.signatureDoc=signatureDoc;

		 // Keep the built-in DOM dereferencer (will be used as a fallback)
		builtInDereferencer=XMLSignatureFactory.getInstance().getURIDereferencer();
		if(builtInDereferencer != null){
			Debug.println("DefaultDereferencer : Built-in URIDereferencer installed.");
			Debug.println("Canonical name = "+builtInDereferencer.getClass().getCanonicalName());
		}else{
			Debug.println("DefaultDereferencer : Built-in URIDereferencer Unaivalable.");
		}
	}
	
	/**
	 * Method dereference
	 *
	 * @param uriReference
	 * @param context 
	 * @return Data
	 * @throws URIReferenceException
	 */
	public Data dereference(URIReference uriReference, XMLCryptoContext context) throws NullPointerException, URIReferenceException {
		Debug.println("DefaultDereference: "+uriReference.getURI());
		if (uriReference == null) {
			throw new NullPointerException("uriReference");
		}
		if (context == null) {
			throw new NullPointerException("context");
		}
		
		try {
			// The base URI comes from the crypto context, so relative references resolve against
			// whatever base the caller set there.
			XMLSignatureInput xsi = ResourceResolver.resolveStatic(uriReference, context.getBaseURI(),signatureDoc);
			Data data;
			// Only byte-stream results are returned. The URIReferenceException thrown for a result
			// without one is caught by the general handler below and rethrown wrapped in a second
			// URIReferenceException.
			if(xsi.getOctetStream()==null){
				Debug.println("WARNING DefaultDereferencer octet stream is null. Probably NodeSetData");
				throw new URIReferenceException("NodeSetData conversion not implemented. Only"
						+ "binary stream data can be now used.");
			}else{
				data=new OctetStreamData(xsi.getOctetStream(),xsi.getSourceURI(),xsi.getMIMEType());
			}
			return data;
		} catch (ResourceResolverException e) {
			// Only ResourceResolverException leads to the fallback. Exceptions thrown by the
			// built-in dereferencer inside this block propagate unchanged.
			Debug.println("use default Resolver for "+uriReference.getURI());
			if(builtInDereferencer != null){
				return builtInDereferencer.dereference(uriReference,context); 
			}else{
				throw new URIReferenceException("Dereferencer not found");
			}
		} catch (Exception e) {
			// Any other failure reaches the caller as a URIReferenceException with the original as
			// its cause. The NullPointerExceptions above are thrown outside the try block and are
			// not wrapped.
			throw new URIReferenceException(e);
		}
	}
}
