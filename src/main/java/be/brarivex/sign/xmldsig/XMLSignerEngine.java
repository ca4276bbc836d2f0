/*
 * Signs local files into a standalone XML signature document and verifies such documents. Sign2XML
 * builds one SHA-256 reference per file, with a URI relative to baseURI, plus a reference to an
 * Object element inside the signature that holds a SigningTime property. It then signs with a
 * method chosen from the key's algorithm and writes the DOM to the stream.
 * VerifierOneFileXMLSignature parses a signature file, takes the key from the first KeyInfo
 * certificate through X509KeySelector, and records the overall, signature-value and per-reference
 * results in a SignatureStatus. Both paths fetch reference data through a DefaultDereferencer on
 * their document.
 */
package be.brarivex.sign.xmldsig;

import be.brarivex.sign.xmldsig.dereferencer.DefaultDereferencer;
import be.brarivex.utils.Debug;
import be.brarivex.utils.URIUtilities;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Makes and verifies detached XML signatures of local files.
 */
public class XMLSignerEngine {

	/** Namespace of the signing time element. */
	private static final String SIGNING_TIME_NS = "http://uri.etsi.org/01903/v1.3.2#";

	/** A writer on the standard output, for the progress lines. */
	public static final Writer StandardOutputWriter = new OutputStreamWriter(System.out);

	/**
	 * Writes to os a signature with one reference per file, relative to baseURI, and a signed
	 * signing time. The stream is closed at the end.
	 */
	public static void Sign2XML(File[] files, URI baseURI, PrivateKey key, List<X509Certificate> chain,
			Calendar date, OutputStream os, Writer log) throws Exception {
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		// The document starts empty, and the Signature element is added to it as its root when
		// signing.
		Document doc = newDocumentBuilderFactory().newDocumentBuilder().newDocument();
		DigestMethod digestMethod = fac.newDigestMethod(DigestMethod.SHA256, null);

		List<Reference> references = new ArrayList<Reference>();
		for (int i = 0; i < files.length; i++) {
			// The URI is made relative through URIUtilities; the sign context gets the same
			// baseURI below, so references resolve against the base they were made from.
			URI fileURI = URIUtilities.relativizeURI(baseURI, files[i].getAbsoluteFile().toURI());
			log(log, "Reference: " + fileURI);
			// These file references carry only a URI and a digest, with no transforms and no type.
			references.add(fac.newReference(fileURI.toString(), digestMethod));
		}

		// the signing time, signed through a reference to its object
		Element signingTime = doc.createElementNS(SIGNING_TIME_NS, "SigningTime");
		// createElementNS sets the element's namespace but adds no declaration attribute to the
		// DOM, so the xmlns attribute is added explicitly.
		signingTime.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", SIGNING_TIME_NS);
		// Instant.toString gives the calendar's moment in ISO-8601 UTC form, ending in Z.
		signingTime.setTextContent(date.toInstant().toString());
		// The target "#Signature" points at the Id "Signature" given to the XMLSignature below.
		SignatureProperty property = fac.newSignatureProperty(
				Collections.singletonList(new DOMStructure(signingTime)), "#Signature", "SigningTime");
		SignatureProperties properties = fac.newSignatureProperties(Collections.singletonList(property), null);
		XMLObject object = fac.newXMLObject(Collections.singletonList(properties), "SignatureProperties", null, null);
		// "#SignatureProperties" points at the Id of the Object built above, so the signing time
		// is covered by the signature as the last reference.
		references.add(fac.newReference("#SignatureProperties", digestMethod, null, SignatureProperties.TYPE, null));

		// Inclusive canonicalization without comments; getSignatureMethod throws here for any key
		// that is not RSA, EC or DSA, before anything is signed.
		SignedInfo signedInfo = fac.newSignedInfo(
				fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(getSignatureMethod(key), null), references);
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		// The whole chain goes into one X509Data in the order given. X509KeySelector uses the
		// first certificate, so chain must start with the signer's certificate.
		KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(chain)));
		XMLSignature signature = fac.newXMLSignature(signedInfo, keyInfo,
				Collections.singletonList(object), "Signature", null);

		// With doc as the parent, the Signature element is appended as the document's root.
		DOMSignContext signContext = new DOMSignContext(key, doc);
		signContext.setBaseURI(baseURI.toString());
		signContext.setURIDereferencer(new DefaultDereferencer(doc));
		log(log, "Signing " + files.length + " file(s) with " + key.getAlgorithm() + " key...");
		signature.sign(signContext);

		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(os));
		} finally {
			// os is closed even when the transform fails, so callers hand the stream over for
			// good.
			os.close();
		}
		log(log, "Signature written.");
	}

	/**
	 * Verifies the signature of the file, its references resolved against baseDir, or against the
	 * signature file's folder when baseDir is null.
	 */
	public static SignatureStatus VerifierOneFileXMLSignature(File signatureFile, File baseDir) throws Exception {
		// The builder is namespace-aware, so getElementsByTagNameNS can find the XMLDSig Signature
		// element.
		Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(signatureFile);
		NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (nl.getLength() == 0) {
			throw new Exception("No Signature element in " + signatureFile);
		}
		if (baseDir == null) {
			// For example, a signature at /x/sig.xml with no baseDir resolves its references in
			// /x.
			baseDir = signatureFile.getAbsoluteFile().getParentFile();
		}

		// Only the first Signature element in the document is validated.
		DOMValidateContext validateContext = new DOMValidateContext(new X509KeySelector(), nl.item(0));
		// File.toURI ends an existing directory's URI with "/", so relative reference URIs resolve
		// inside that directory.
		validateContext.setBaseURI(baseDir.toURI().toString());
		validateContext.setURIDereferencer(new DefaultDereferencer(doc));
		// The signers take any number of files; secure validation would refuse over 30 references.
		validateContext.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(validateContext);

		SignatureStatus status = new SignatureStatus();
		// Certificates are read from the KeyInfo apart from the key selector; with none,
		// signingCertificate stays null.
		status.certs = getCertificates(signature.getKeyInfo());
		if (!status.certs.isEmpty()) {
			status.signingCertificate = status.certs.get(0);
		}
		// coreValid needs the signature value and every reference digest to match, while
		// signatureValid checks the value alone. A signed file changed afterwards gives coreValid
		// false but signatureValid true.
		status.coreValid = signature.validate(validateContext);
		status.signatureValid = signature.getSignatureValue().validate(validateContext);
		Debug.println("XMLSignerEngine: core validity = " + status.coreValid);

		for (Object o : signature.getSignedInfo().getReferences()) {
			Reference reference = (Reference) o;
			ReferenceStatus referenceStatus = new ReferenceStatus();
			referenceStatus.RefURI = reference.getURI();
			referenceStatus.refType = reference.getType();
			// Each reference's own digest result tells which file, or the properties object, no
			// longer matches.
			referenceStatus.RefValidDigest = reference.validate(validateContext);
			referenceStatus.refTranfs = new ArrayList<Transform>();
			for (Object t : reference.getTransforms()) {
				referenceStatus.refTranfs.add((Transform) t);
			}
			status.refsStatus.add(referenceStatus);
		}
		return status;
	}

	/**
	 * The key of the first X.509 certificate of the KeyInfo: the signer's, as Sign2XML writes the
	 * chain end certificate first.
	 */
	private static class X509KeySelector extends KeySelector {
		public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
				XMLCryptoContext context) throws KeySelectorException {
			List<X509Certificate> certs = getCertificates(keyInfo);
			// A KeyInfo without an X.509 certificate makes validation throw instead of returning
			// false.
			if (certs.isEmpty()) {
				throw new KeySelectorException("No X.509 certificate in the KeyInfo.");
			}
			// The purpose and the algorithm are not consulted; the first certificate's public key
			// is always the one returned.
			final Key key = certs.get(0).getPublicKey();
			return new KeySelectorResult() {
				public Key getKey() {
					return key;
				}
			};
		}
	}

	private static List<X509Certificate> getCertificates(KeyInfo keyInfo) {
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		if (keyInfo == null) {
			return certs;
		}
		// Only X509Data content is read, and other KeyInfo kinds are skipped. Certificates keep
		// their document order, which the callers rely on for the first one.
		for (Object content : keyInfo.getContent()) {
			if (content instanceof X509Data) {
				for (Object data : ((X509Data) content).getContent()) {
					if (data instanceof X509Certificate) {
						certs.add((X509Certificate) data);
					}
				}
			}
		}
		return certs;
	}

	/**
	 * The key's algorithm name, compared ignoring case, picks the SHA-256 variant: RSA gives
	 * RSA_SHA256, EC gives ECDSA_SHA256 and DSA gives DSA_SHA256.
	 */
	private static String getSignatureMethod(Key key) throws Exception {
		String algorithm = key.getAlgorithm();
		if (algorithm.equalsIgnoreCase("RSA")) {
			return SignatureMethod.RSA_SHA256;
		}
		if (algorithm.equalsIgnoreCase("EC")) {
			return SignatureMethod.ECDSA_SHA256;
		}
		if (algorithm.equalsIgnoreCase("DSA")) {
			return SignatureMethod.DSA_SHA256;
		}
		throw new Exception("Unsupported key algorithm: " + algorithm);
	}

	private static DocumentBuilderFactory newDocumentBuilderFactory() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// The XMLDSig DOM API works by namespace, so both parsing and building need this setting.
		dbf.setNamespaceAware(true);
		return dbf;
	}

	private static void log(Writer log, String line) throws Exception {
		// Each line is flushed as it is written, so progress shows at once; the line ends with
		// "\n" on every platform.
		log.write(line + "\n");
		log.flush();
	}
}
