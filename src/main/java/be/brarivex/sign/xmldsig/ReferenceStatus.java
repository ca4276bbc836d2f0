package be.brarivex.sign.xmldsig;

import java.util.List;

import javax.xml.crypto.dsig.Transform;

/**
 * The verification result of one reference of a signature.
 */
public class ReferenceStatus {
	public String RefURI;
	public String refType;
	public boolean RefValidDigest;
	public List<Transform> refTranfs;
}
