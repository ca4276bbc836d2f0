/*
 * Signs the UTF-8 bytes of "abc" with MD5withRSA using the private key under alias "Signature"
 * from the "SunPKCS11-belpic" provider's key store. It then verifies the result with that
 * certificate's public key through a default provider and prints the Base64 signature and whether
 * it checks out.
 */
package test;

import be.brarivex.utils.Base64Utils;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;

/**
 *  sign an string with an reader
 */
public class signMD5andSHA {

    public static void main(String[] args) {
        try {
            // Lists installed providers first, so the output shows whether the PKCS#11 provider is
            // registered.
            viewProvider.main(null);
            Provider prov = Security.getProvider("SunPKCS11-belpic");

            String alg =
            "MD5withRSA";
            Signature sig = Signature.getInstance(alg, prov);
            KeyStore ks = KeyStore.getInstance("pkcs11", prov);
            ks.load(null, null);
            PrivateKey pvk = (PrivateKey) ks.getKey("Signature", null);  //null == not password needed
            PublicKey pbk = ks.getCertificate("Signature").getPublicKey();
            sig.initSign(pvk);
            sig.update("abc".getBytes("UTF-8"));
            byte[] result = sig.sign();  //this option do a finish
            System.out.println(Base64Utils.base64Encode(result));
            // No provider is named, so verification uses the most preferred installed provider
            // offering this algorithm.
            Signature sigVerif = Signature.getInstance(alg);
            System.out.println("verify provider:" + sigVerif.getProvider().getName());
            sigVerif.initVerify(pbk);
            sigVerif.update("abc".getBytes("UTF-8"));
            boolean sigOK = sigVerif.verify(result);
            System.out.println("sig ok: " + sigOK);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
