package be.brarivex.sign.xmldsig;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The verification result of a signature.
 */
public class SignatureStatus {
	/** signature value and every reference valid */
	public boolean coreValid;
	public boolean signatureValid;
	public List<ReferenceStatus> refsStatus = new ArrayList<ReferenceStatus>();
	public X509Certificate signingCertificate;
	/** the certificates of the KeyInfo */
	public List<X509Certificate> certs = new ArrayList<X509Certificate>();
}
