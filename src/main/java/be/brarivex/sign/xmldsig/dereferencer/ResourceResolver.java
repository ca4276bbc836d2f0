package be.brarivex.sign.xmldsig.dereferencer;

import be.brarivex.utils.Debug;

import com.sun.org.apache.xml.internal.security.signature.XMLSignatureInput;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.URIReference;

import org.w3c.dom.Document;

/**
 * Registry of the resolvers, asked in the order they were registered.
 */
public class ResourceResolver {

	private static List<ResourceResolverSpi> resolvers;

	public static void init() {
		if (resolvers == null)
			resolvers = new ArrayList<ResourceResolverSpi>();
	}

	/**
	 * Registers an instance of the named ResourceResolverSpi class, once.
	 */
	public static void register(String className) {
		init();
		for (ResourceResolverSpi resolver : resolvers) {
			if (resolver.getClass().getName().equals(className))
				return;
		}
		try {
			resolvers.add((ResourceResolverSpi) Class.forName(className).getDeclaredConstructor().newInstance());
		} catch (Exception e) {
			Debug.println("ResourceResolver: cannot register " + className + ": " + e);
		}
	}

	/**
	 * @throws ResourceResolverException when no registered resolver can resolve the reference
	 */
	public static XMLSignatureInput resolveStatic(URIReference uriRef, String baseURI, Document sigDoc)
			throws ResourceResolverException {
		init();
		for (ResourceResolverSpi resolver : resolvers) {
			if (resolver.engineCanResolve(uriRef, baseURI, sigDoc))
				return resolver.engineResolve(uriRef, baseURI, sigDoc);
		}
		Object[] exArgs = { uriRef.getURI(), baseURI };
		throw new ResourceResolverException("utils.resolver.noClass", exArgs, uriRef, baseURI);
	}
}
