package be.brarivex.utils;

import java.net.URI;

/** 
 * Class with utilities for URI(s).
 * (instances of this class can be used by many threads at a time)
 */
public class URIUtilities {
	
	/**
	 * Obtain a new relative URI using the supplied base URI. If no relative URI can be created,
	 * the toRelativizeURI is returned back. So this function always works.
	 * 
	 * @param baseURI
	 * 		The base URI for the resulted relative URI.
	 * @param toRelativizeURI
	 * 		The URI to be relativized.
	 * @return
	 * 		The resulted relative uri, if it can be created, otherwhise toRelativizeURI.
	 * 
	 * @throws NullPointerException
	 * 			the toRelativizeURI is null
	 */
	public static URI relativizeURI(URI baseURI, URI toRelativizeURI) throws NullPointerException {		
		// Only a null toRelativizeURI throws. A null base returns the argument unchanged.
		if(toRelativizeURI == null)
			throw new NullPointerException("toRelativizeURI");
		
		if(baseURI == null) {
			Debug.println("UTIUtilities: baseURI null");
			return toRelativizeURI;
		}
		
		// Opaque URIs such as "mailto:x" have no hierarchical path to compare.
		if(baseURI.isOpaque() == true || toRelativizeURI.isOpaque() == true) { 
			Debug.println("UTIUtilities: opaque");
			return toRelativizeURI;
		}
		
		if(baseURI.isAbsolute() == false || toRelativizeURI.isAbsolute() == false) { 
			Debug.println("URIUtilities: not absolute");
			return toRelativizeURI;
		}
		
		{ // check that if we have authority, we have the same one
			// Both URIs must have equal authorities or both have none; the comparison uses
			// String.equals.
			String baseURIAuth = baseURI.getAuthority();
			String toRelURIAth = toRelativizeURI.getAuthority();			
			if(baseURIAuth != null) {
				if(toRelURIAth == null) {
					Debug.println("UTIUtilities: not same authority");
					return toRelativizeURI;
				}
				else if(baseURIAuth.equals(toRelURIAth) == false) {
					Debug.println("UTIUtilities: not same authority");
					return toRelativizeURI;
				}
			}
			else {
				if(toRelURIAth != null) { 
					Debug.println("UTIUtilities: not same authority");
					return toRelativizeURI;
				}
			}
		}
		
		{ // if we have paths, relativize the paths
			// Both paths are parsed with "/" as the separator. A decoded path containing "\"
			// throws PathParserException, so the input URI comes back unchanged.
			if(baseURI.getPath() != null && toRelativizeURI.getPath() != null) {
						
				String baseURIPathString = baseURI.getPath();
				String toRelURIPathString = toRelativizeURI.getPath();
				
				try {
					Path baseURIPath = Path.parse(baseURIPathString);
					Path toRelURIPath = Path.parse(toRelURIPathString);
					
					Path RelativePath = baseURIPath.relativize(toRelURIPath);
					
					return new URI(null, null, RelativePath.toString(), toRelativizeURI.getQuery(), toRelativizeURI.getFragment());
				}
				catch(Exception e) {
					e.printStackTrace();
					return toRelativizeURI;
				}
			}
			else {
				Debug.println("UTIUtilities: path null");
				return toRelativizeURI;
			}
		}
	}
	
	/**
	 * Check if the URI 'uri' is a child of URI baseuri. 
	 * 
	 * @param baseuri URI possible parent
	 * @param uri URI to check if this is a child of baseuri or not.
	 * 
	 * @return true if uri is a child of baseuri, false otherwise.
	 * 
	 * @throws NullPointerException if uri is null
	 */
	public static boolean isChild(URI baseuri, URI uri) throws NullPointerException {
		if(baseuri == null) {
			Debug.println("UTIUtilities: isChild: baseuri is null");
			return false;
		}
		
		if(uri == null)
			throw new NullPointerException("uri");
		if(baseuri.isAbsolute() == false || baseuri.isOpaque() == true) {
			Debug.println("baseuri not absolute or opaque");
			return false;
		}
		
		if(uri.isOpaque() == true) {
			Debug.println("uri opaque");
			return false;
		}
		
		URI relativeURI = relativizeURI(baseuri, uri);
		Debug.println("relative URI :" + relativeURI);
		
		// An absolute result means relativizeURI gave up and returned uri unchanged.
		if(relativeURI.isAbsolute() == true) {  // just checking
			Debug.println("relative URI is absolute");
			return false;
		}
		
		try {
			Path basePath = Path.parse(baseuri.getPath());
			Path relPath = Path.parse(relativeURI.getPath());
			
			return basePath.isChild(relPath);
		} catch (PathParserException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
}
