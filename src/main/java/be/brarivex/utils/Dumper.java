package be.brarivex.utils;

import java.io.PrintStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Prints objects in a readable form.
 */
public class Dumper {

	/**
	 * Prints each certificate of the chain: subject, issuer and validity.
	 */
	public static void dumpChain(Certificate[] chain, PrintStream out) {
		for (int i = 0; i < chain.length; i++) {
			out.println("Certificate [" + i + "]:");
			if (chain[i] instanceof X509Certificate) {
				X509Certificate cert = (X509Certificate) chain[i];
				out.println("- Subject = " + cert.getSubjectDN());
				out.println("- Issuer = " + cert.getIssuerDN());
				out.println("- Valid from " + cert.getNotBefore() + " to " + cert.getNotAfter());
			} else {
				out.println("- Type = " + chain[i].getType());
			}
		}
	}
}
