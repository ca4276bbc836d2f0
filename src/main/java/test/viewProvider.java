/*
 * Prints how many security providers are installed, then each one's name, numbered from zero in
 * preference order.
 */
package test;

import java.security.Provider;
import java.security.Security;

public class viewProvider {
    public static void main(String[] args) {
        Provider[] prov = Security.getProviders();
        System.out.format("number of provider : %d\n", prov.length);
        for(int i = 0; i < prov.length; i++) {
            System.out.format("Provider %d = %s\n", i, prov[i].getName());
        }
    }
}
