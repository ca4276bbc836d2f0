/*
 * Opens a PKCS#11 key store through KeyStoreUtils from a module file on disk, then walks its
 * aliases, printing each name. For key entries it also prints the Base64 public key of the
 * certificate and of each chain entry, followed by the key's algorithm. Any exception, including
 * one raised for a null store, ends the run with a stack trace.
 */
package test;

import be.brarivex.sign.shared.KeyStoreUtils;
import be.brarivex.utils.Base64Utils;
import be.brarivex.utils.Debug;

import java.io.File;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

public class NewMain {

    public static void main(String[] args) {
        try {
            Debug.setEnabled(true);

            File f = new File("c:\\WINDOWS\\system32\\Belgium Identity Card PKCS11.dll");

            // A null result is treated as a wrong password or I/O error and turned into an
            // exception, so the alias loop never runs on a missing store.
            KeyStore ks = KeyStoreUtils.getPKCS11Store(f, null, "belpic");
            if (ks == null) {
                throw new Exception("invalid password or io error");
            }
            Enumeration<String> it = ks.aliases();
            while (it.hasMoreElements()) {
                String alias = it.nextElement();
                Debug.println(alias);
                // Only key entries are inspected further, while plain certificate entries are just
                // listed by alias.
                if (ks.isKeyEntry(alias)) {
                    Certificate cert = ks.getCertificate(alias);
                    Certificate[] certs = ks.getCertificateChain(alias);
                    if (cert == null) {
                        System.out.println("cert is null");
                    } else {
                        System.out.println(Base64Utils.base64Encode(cert.getPublicKey().getEncoded()));
                    }
                    if (certs == null) {
                        System.out.println("certs is null");
                    } else {
                        for (int i = 0; i < certs.length; i++) {
                            System.out.println("certs entry" + Base64Utils.base64Encode(certs[i].getPublicKey().getEncoded()));
                        }
                    }



                    Key key = ks.getKey(alias, "PASSWORD_PLACEHOLDER".toCharArray());
                    PrivateKey pkey = (PrivateKey) key;
                    System.out.println(key.getAlgorithm());
                    Debug.println(key.getAlgorithm());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
