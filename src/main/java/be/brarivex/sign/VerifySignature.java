/*
 * Command-line verifier for a detached XML signature file. It parses options, has XMLSignerEngine
 * check the signature and its references, then builds and validates a PKIX chain from the signing
 * certificate to a root taken from the Windows "root" certificate store through the CryptoAPI
 * provider. Chain building also uses the certificates carried in the signature as an extra cert
 * store. Validation then runs on the built path, with revocation checking only when -r is given.
 * The verdict is valid only when both the core check and chain validation succeed. Any exception
 * outside the inner blocks prints a stack trace and no verdict.
 */
package be.brarivex.sign;

import be.brarivex.cryptoapi.provider.CryptoAPIProvider;
import be.brarivex.sign.xmldsig.ReferenceStatus;
import be.brarivex.sign.xmldsig.SignatureStatus;
import be.brarivex.sign.xmldsig.XMLSignerEngine;
import be.brarivex.utils.Debug;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.crypto.dsig.Transform;

public class VerifySignature {

    /**
     * Parsed command-line settings. Defaults apply to any option not given, and readOptions always
     * sets sigFilePath before main uses it.
     */
    private static class Options {
        public Options () {
        }
        public boolean debug = false;
        public String sigFilePath;
        /**
         * Null means no base directory is passed to the verifier.
         */
        public String baseDir = null;
        public boolean revocationCheck = false;
    }

    /**
     * Takes the first argument as the signature file and scans the rest left to right. Flags match
     * case-insensitively, so -V equals -v. With no arguments it prints usage and exits with status
     * 0. An unknown flag, or a -b with no value, exits with status 1. A repeated flag just sets
     * its value again, so the last -b wins.
     */
    private static Options readOptions (String[] args) {

        Options options = new Options();

        if (args.length < 1) {
            printUsage();
            System.exit(0);
        }

        options.sigFilePath = args[0];

        int argIndex = 1;

        while (argIndex < args.length) {
            String opt = args[argIndex];
            if (opt.equalsIgnoreCase("-v")) {
                options.debug = true;
                argIndex++;
            }
            else if (opt.equalsIgnoreCase("-b")) {
                // -b needs a value after it
                if (argIndex + 1 == args.length) {
                    printUsage();
                    System.exit(1);
                }
                options.baseDir = args[argIndex+1];
                // Skips both the flag and its value.
                argIndex+=2;
            }
            else if (opt.equalsIgnoreCase("-r")) {
                options.revocationCheck = true;
                argIndex++;
            }
            else {
                System.err.println("Unknown param : "+opt);
                System.exit(1);
            }
        }

        return options;
    }

    public static void printUsage() {
        System.out.println("VerifySignature USAGE:");
        System.out.println(" VerifySignature signatureFile [options]");
        System.out.println("");
        System.out.println("Options:");
        System.out.println("  -v : verbose (debug)");
        System.out.println("  -b : base directory (signed files), relative to sig file");
        System.out.println("  -r : revocation check (disabled by default)");
    }

    public static void main(String[] args) {

        // Set only when PKIX validation of the built path returns without throwing.
        boolean ChainValid = false;

        try {

            Options options = readOptions(args);

            final String SignatureFilename = options.sigFilePath;

            Debug.setDebug(options.debug);

            File signFile = new File(SignatureFilename);

            // Fails early, before any parsing, when the signature file is missing or unreadable;
            // the outer catch prints the trace.
            if (!signFile.canRead()) {
                throw new IOException("cannot read file !");
            }

            File baseDir = null;
            // With -b the directory is resolved against the signature file's URI, not the working
            // directory. Example: a signature at /data/sig.xml with -b docs resolves
            // file:/data/sig.xml against docs to file:/data/docs.
            if (options.baseDir != null) {
                // resolve based on signature file path
                URI baseDirURI = signFile.toURI().resolve(new URI(null, null, options.baseDir, null));
                baseDir = new File(baseDirURI.getPath());
            }

            // Supplies the core result, the signature-value result, per-reference status, the
            // signing certificate and the certificates found in the signature, all used below.
            SignatureStatus ss
                    = XMLSignerEngine.VerifierOneFileXMLSignature(signFile, baseDir);

            System.out.println("+ Core verifification = " + ss.coreValid);
            System.out.println("+ Signature verification = " + ss.signatureValid);
            System.out.println("+ References :");

            Iterator<ReferenceStatus> it = ss.refsStatus.iterator();
            while (it.hasNext()) {
                ReferenceStatus rs = it.next();
                System.out.println("  - Reference URI : " + rs.RefURI);
                System.out.println("    - type : " + rs.refType);
                System.out.println("    - digest validity : " + rs.RefValidDigest);
                System.out.println("    - transformations");
                Iterator<Transform> itTransf
                        = rs.refTranfs.iterator();
                while (itTransf.hasNext()) {
                    final Transform transf = itTransf.next();
                    System.out.println("       - Transformation : " + transf.getAlgorithm());
                }
            }

            System.out.println("+ Using Windows Trusted certificates.");

            // The key stores are obtained from this provider instance directly, so it is not
            // registered with Security.
            final Provider msProvider = new CryptoAPIProvider();

            // the stream content names the Windows certificate store to load
            final KeyStore rootKS = KeyStore.getInstance("CryptoAPI", msProvider);
            rootKS.load(new ByteArrayInputStream("root".getBytes("UTF-8")), null);

            final KeyStore caKS = KeyStore.getInstance("CryptoAPI", msProvider);
            caKS.load(new ByteArrayInputStream("ca".getBytes("UTF-8")), null);

            // The selector matches only the exact signing certificate, making it the end of the
            // path the builder must find.
            X509CertSelector CertSelector = new X509CertSelector();
            CertSelector.setCertificate(ss.signingCertificate);
            Debug.println("End user certificate =" + ss.signingCertificate);

            // Every certificate entry of the root store becomes an anchor without name
            // constraints, and key entries are skipped. If the set ends up empty, the
            // PKIXBuilderParameters constructor throws and the outer catch reports it with no
            // verdict.
            final Set tas = new HashSet();

            final Enumeration<String> aliases = rootKS.aliases();
            while (aliases.hasMoreElements()) {
                final String alias = aliases.nextElement();
                if (!rootKS.isCertificateEntry(alias)) {
                    continue;
                }
                final X509Certificate cert = (X509Certificate) rootKS.getCertificate(alias);
                Debug.println("Trusted alias : " + cert.getSubjectDN());
                final TrustAnchor ta = new TrustAnchor(cert, null);
                tas.add(ta);
            }

            // XXX: does the PKIXBuilderParameter hold or copy the chain !??

            final PKIXBuilderParameters pkixPara = new PKIXBuilderParameters(tas, CertSelector);
            pkixPara.setRevocationEnabled(options.revocationCheck);
            // This JDK property lets the default revocation checker fetch CRLs from a
            // certificate's CRL Distribution Points extension.
            System.setProperty("com.sun.security.enableCRLDP", "true"); // enable CRL Distribution Point

            Iterator<X509Certificate> certIt = ss.certs.iterator();
            while (certIt.hasNext()) {
                Debug.println("CERT:" + certIt.next().toString());
            }

            final CollectionCertStoreParameters ccsp
                    = new CollectionCertStoreParameters(ss.certs);

            // The signature's own certificates are offered to the builder as candidate
            // intermediates, alongside the anchors.
            final CertStore cs = CertStore.getInstance("Collection", ccsp);
            pkixPara.addCertStore(cs);
            // Building therefore runs with revocation off whatever -r says; the option takes
            // effect in the validation step further down.
            pkixPara.setRevocationEnabled(false);

            PKIXCertPathBuilderResult pcpbr = null;

            // A build failure is reported but not rethrown. pcpbr stays null, so validation is
            // skipped and the verdict is NOT VALID.
            try {
                final CertPathBuilder cpb = CertPathBuilder.getInstance("PKIX");
                pcpbr = (PKIXCertPathBuilderResult) cpb.build(pkixPara);
            } catch (Exception buildEx) {
                if (Debug.getEnabled()) {
                    buildEx.printStackTrace();
                }
                System.out.println("Unable to find a chain with trusted root.");
            }

            if (pcpbr != null) {
                final CertPath path = pcpbr.getCertPath();
                final X509Certificate rootCert
                        = pcpbr.getTrustAnchor().getTrustedCert();
                System.out.println("+ Chain (end certificate first):");
                int count = 0;
                for (Iterator pathIt = path.getCertificates().iterator(); pathIt.hasNext();) {
                    final X509Certificate cert = (X509Certificate) pathIt.next();
                    final String subject = cert.getSubjectDN().toString();
                    System.out.println("  [" + count + "] : " + subject);
                    count++;
                }
                // The built CertPath excludes the trust anchor, so the root is printed after it
                // with the next index. For an end certificate plus one intermediate, the output is
                // [0], [1], then the root at [2].
                System.out.println("  [" + count + "] : " + rootCert.getSubjectDN().toString());

                final CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
                // Validation uses the same anchors with plain PKIXParameters and no collection
                // store, since the path is already complete.
                final PKIXParameters params = new PKIXParameters(tas);

                // The ocsp.enable security property lets the default PKIX revocation checker query
                // OCSP responders; it only matters when -r turned revocation on.
                Security.setProperty("ocsp.enable", "true");
                params.setRevocationEnabled(options.revocationCheck);
                System.setProperty("com.sun.security.enableCRLDP", "true"); // enable CRL Distribution Point

                try {
                    final CertPathValidatorResult cpvr = cpv.validate(path, params);
                    // Reached only when validate returns normally. Any validation failure leaves
                    // ChainValid false and prints the trace.
                    ChainValid = true;
                    System.out.println("+ PKIX Cert path validation revocation enabled: " + options.revocationCheck);
                    System.out.println("+ PKIX Cert path validation OK");
                    if (cpvr instanceof PKIXCertPathValidatorResult) {
                        final PKIXCertPathValidatorResult pcpvr = (PKIXCertPathValidatorResult) cpvr;
                        Debug.println("PKIX Cert path validator result:" + pcpvr.toString());
                    }

                } catch (Exception validateEx) {
                    validateEx.printStackTrace();
                }
            }

            // Single & evaluates both booleans, with the same outcome as &&: the signature counts
            // as valid only when both checks passed.
            if (ChainValid & ss.coreValid) {
                System.out.println("===> SIGNATURE VALID");
            } else {
                System.out.println("===> SIGNATURE NOT VALID !");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
