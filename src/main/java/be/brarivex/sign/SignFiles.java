/*
 * Signs one or more files into a single XML signature, driven from the command line and the
 * console. main first parses the arguments into an Options holder, then asks the user for a
 * private key: selectKey offers the CryptoAPI keystore or a JKS or PKCS#12 file, and every path
 * ends in selectKeyInStore. Each menu prompt goes through KeyboardChoice. The chosen key, its
 * certificate chain, a base URI and the current time are then handed to XMLSignerEngine.Sign2XML,
 * which writes to the signature file.
 */
package be.brarivex.sign;

import be.brarivex.cryptoapi.provider.CryptoAPIProvider;
import be.brarivex.sign.xmldsig.XMLSignerEngine;
import be.brarivex.utils.Debug;
import be.brarivex.utils.Dumper;
import be.brarivex.utils.Keyboard;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

/**
 * Signe le contenu des fichiers donnes.
 */
public class SignFiles {

    /**
     * Exceptions thrown after option parsing are caught and printed, and the program then ends
     * without a failure status. Only the explicit System.exit calls report an error code.
     */
    public static void main(String[] args) {
        try {
            Options options = readOptions(args);
            be.brarivex.utils.Debug.setDebug(options.debug);

            // Arguments that hold only options, for example "-v" alone, get past readOptions with
            // no file names, so they are stopped here with status 1.
            if (options.files2sign.size() < 1) {
                System.err.println("min one file to sign required.");
                System.exit(1);
            }
            File[] files2sign = new File[options.files2sign.size()];
            for (int i = 0; i < options.files2sign.size(); i++) {
                files2sign[i] = new File(options.files2sign.get(i));
                be.brarivex.utils.Debug.println("File to sign = " + files2sign[i].getAbsolutePath());
            }
            String signatureFilename;
            if (options.sigFilePath != null) {
                signatureFilename = options.sigFilePath;
            } else {
                // The default name is built from the first file exactly as typed, so "a/doc.txt"
                // gives "a/doc.txt.sig.xml" in the same directory.
                signatureFilename = options.files2sign.get(0) + ".sig.xml";
            }
            File signatureFile = new File(signatureFilename);
            be.brarivex.utils.Debug.println("Signature output file = " + signatureFile.getAbsolutePath());

            // Key selection runs before the output stream is opened, so cancelling here leaves no
            // signature file created or truncated.
            KeyAndChain keyAndChain = selectKey();
            if (keyAndChain == null) {
                System.out.println("No key selected.");
                return;
            }
            System.out.println("Selected key = " + keyAndChain.getKey());
            System.out.println("chain :");
            Dumper.dumpChain(keyAndChain.getChain(), System.out);

            List<X509Certificate> X509certs = new ArrayList<X509Certificate>();
            Certificate[] chain = keyAndChain.getChain();
            // Each chain entry is cast to X509Certificate; any other certificate type throws
            // ClassCastException, which the catch in main prints.
            for (int i = 0; i < chain.length; i++) {
                X509certs.add((X509Certificate) chain[i]);
            }

            // relative dir
            URI baseURI;
            // A relative base directory is resolved against the signature file's URI, so it counts
            // from that file's directory. For example, /work/out/doc.sig.xml with -b "../in/"
            // gives file:/work/in/. The single-argument URI constructor quotes characters such as
            // spaces.
            if (options.baseDir == null) {
                baseURI = signatureFile.toURI();
            } else {
                baseURI = signatureFile.toURI().resolve(new URI(null, null, options.baseDir, null));
            }
            // The signature file is created or truncated here; Sign2XML receives this stream
            // together with the writer held in the engine's static field.
            OutputStream os = new BufferedOutputStream(new FileOutputStream(signatureFile));
            Writer writer = XMLSignerEngine.StandardOutputWriter;
            // Calendar.getInstance() supplies the current time in the default time zone.
            XMLSignerEngine.Sign2XML(files2sign, baseURI, keyAndChain.getKey(), X509certs, Calendar.getInstance(), os, writer);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class Options {

        public Options() {
            files2sign = new ArrayList<String>();
        }

        public boolean debug = false;
        public String file2sign;
        public String sigFilePath = null;
        public List<String> files2sign;
        public String baseDir = null;
    }

    public static void printUsage() {
        System.out.println("SignOnFile USAGE:");
        System.out.println(" SignOnFile [options] file1 [file2 ...]  ");
        System.out.println("");
        System.out.println("Options:");
        System.out.println("  -v : verbose (debug)");
        System.out.println("  -s file : signature file");
        System.out.println("  -b : base directory (signed files)");
    }

    /**
     * Arguments are read left to right, with options and file names mixed in any order, and option
     * letters are case-insensitive. For example, "-V -s out.xml a.txt b.txt" sets debug and
     * sigFilePath=out.xml and adds a.txt and b.txt. Repeating -s or -b keeps the last value.
     */
    private static Options readOptions(String[] args) {
        Options options = new Options();
        if (args.length < 1) {
            printUsage();
            System.exit(0);
        }
        int c = 0;
        String opt;
        while (c < args.length) {
            opt = args[c];
            // -s and -b need a value after them
            if ((opt.equalsIgnoreCase("-s") || opt.equalsIgnoreCase("-b")) && c + 1 == args.length) {
                printUsage();
                System.exit(1);
            }
            if (opt.equalsIgnoreCase("-v")) {
                options.debug = true;
                c++;
            } else if (opt.equalsIgnoreCase("-s")) {
                options.sigFilePath = args[c + 1];
                c += 2;
            } else if (opt.equalsIgnoreCase("-b")) {
                options.baseDir = args[c + 1];
                c += 2;
            } else if (opt.substring(0, 1).equals("-")) {
                // unknown option
                System.err.println("Unknown option: " + opt);
                System.exit(1);
            } else {
                // should be a file
                options.files2sign.add(opt);
                c++;
            }
        }
        return options;
    }

    /**
     * Holds the key and the chain array as given; the getters return that same array.
     */
    public static class KeyAndChain {

        PrivateKey key;
        Certificate[] chain;

        public KeyAndChain(PrivateKey key, Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }

        public PrivateKey getKey() {
            return key;
        }

        public Certificate[] getChain() {
            return chain;
        }
    }

    // key selection, return the private key +  his certification chain...
    public static KeyAndChain selectKey() {
        String menu
                = "Private key selection menu.\n"
                + "[1] Microsoft KeyStore\n"
                + "[2] JKS file\n"
                + "[3] PKCS#12 file\n";
        // KeyboardChoice returns only 1 to 3 here, or -1 on empty input, so the default branch
        // below is not reached.
        int menuChoice = KeyboardChoice(menu, 1, 3, true);
        switch (menuChoice) {
            case -1:
                return null;
            case 1:
                return selectMSKey();
            case 2:
                return selectFileKey("JKS");
            case 3:
                return selectFileKey("PKCS12");
            default:
                System.err.println("BUG : should not come here !");
                return null;
        }
    }

    // select Key in the MS CryptoAPI
    // asks for Alias then password
    public static KeyAndChain selectMSKey() {
        // insert right provider
        Security.insertProviderAt(new CryptoAPIProvider(), 1);

        // The provider was inserted at the top of the preference list just before this lookup, so
        // getInstance("CryptoAPI") can find it. If a provider with that name is already installed,
        // insertProviderAt leaves the list unchanged.
        KeyStore msStore;
        try {
            msStore = KeyStore.getInstance("CryptoAPI");
            // Instead of a keystore file, load receives the UTF-8 bytes of "my" as its stream with
            // a null password; the CryptoAPI provider decides what that input means.
            byte[] namebyte = "my".getBytes("UTF-8");
            InputStream is = new ByteArrayInputStream(namebyte);
            msStore.load(is, null);
            return selectKeyInStore(msStore);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return null;
        }
    }

    // selection de la cl´ dans un fichier (type JKS ou PKCS12)
    // ask for file then password then alias then password
    public static KeyAndChain selectFileKey(String keyStoreType) {
        // An unsupported store type returns null, which main treats the same as a cancelled
        // selection.
        KeyStore ksStore;
        try {
            ksStore = KeyStore.getInstance(keyStoreType);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return null;
        }
        String kspass;
        // The outer loop asks for a file name until one can be opened or the input is empty
        // (abort). The inner loop repeats the password prompt until load succeeds.
        while (true) {
            try {
                String storeFileName;
                storeFileName = Keyboard.input("KeyStore filename (or enter to abort):");
                if (storeFileName.length() == 0) {
                    return null;
                }
                // fails if the file cannot be opened, then asks again for the filename
                new FileInputStream(storeFileName).close();
                while (true) {
                    try {
                        kspass = Keyboard.input("KeyStore Password:");
                        // The file is reopened on every attempt, so each load reads from the start
                        // of a fresh stream.
                        try (InputStream in = new FileInputStream(storeFileName)) {
                            ksStore.load(in, kspass.toCharArray());
                        }
                        break;
                    } catch (Exception e) {
                        e.printStackTrace(System.out);
                    }
                }
                // Reached only after a successful load, which leaves the outer filename loop.
                break;
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
        return selectKeyInStore(ksStore);
    }

    // ask which key (alias) in the KeyStore
    // return null if no key / or cancel
    public static KeyAndChain selectKeyInStore(KeyStore store) {
        // Only key entries are listed, numbered from 0 in enumeration order. For example, aliases
        // "ca" (certificate only), "me" and "old" give the menu [0] me and [1] old, so max is 2
        // and valid choices are 0..1. Menu numbers equal positions in keyList, so the choice
        // indexes it directly.
        try {
            String menu;
            menu = "Private key selection :\n";
            List<String> keyList = new ArrayList<String>();
            String alias;
            Enumeration<String> it;
            it = store.aliases();
            int index = 0;
            while (it.hasMoreElements()) {
                alias = it.nextElement();
                if (store.isKeyEntry(alias)) {
                    menu += "[" + index + "] " + alias + "\n";
                    keyList.add(alias);
                    index++;
                } else {
                    Debug.println("not key entry : " + alias);
                }
            }
            int max = index;
            if (max == 0) {
                // no key ...
                System.out.println("no key.");
                return null;
            }
            int choice = KeyboardChoice(menu, 0, max - 1, true);
            if (choice == -1) {
                return null;
            }
            String selectAlias = keyList.get(choice);
            String password;
            PrivateKey mykey;
            // A wrong password makes getKey throw; the exception is printed and the prompt repeats
            // until the key is recovered.
            while (true) {
                try {
                    password = Keyboard.input("Password:");
                    mykey = (PrivateKey) (store.getKey(selectAlias, password.toCharArray()));
                    // getKey returns a Key , here it is a PrivateKey
                    break;
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
            // The chain is read for the same alias as the key, so KeyAndChain pairs a key with its
            // own certificates.
            Certificate[] chain = store.getCertificateChain(selectAlias);
            return new KeyAndChain(mykey, chain);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return null;
        }
    }

    // user must choose in a menu
    // menu = message to display
    // min and max = return value must be between min and max
    // mayCancel = if true, user can input empty string to cancel choose (returns -1)
    public static int KeyboardChoice(String menu,
            int min,
            int max,
            boolean mayCancel) {
        // Loops until the input decodes to a number within min..max, or an empty line cancels when
        // mayCancel is set. Integer.decode also accepts forms such as "0x2", "#2" and "+2"; a
        // leading zero means octal, so "010" is 8. With min 1 and max 3, "3" returns 3, while "4"
        // or "abc" prints "Incorrect choice" and asks again. When mayCancel is false, an empty
        // line fails to decode and is asked again, but a failing Keyboard.input still returns -1.
        boolean CorrectChoice = false;
        Integer inputInt = 0;
        String input;
        while (!CorrectChoice) {
            System.out.println(menu);
            try {
                input = Keyboard.input("Your choice (or enter to cancel)");
            } catch (Exception e) {
                e.printStackTrace(System.out);
                return -1;
            }
            try {
                if (input.length() == 0 & mayCancel) {
                    // cancel
                    return -1;
                } else {
                    inputInt = Integer.decode(input);
                    if (inputInt < min | inputInt > max) {
                        throw new Exception("not in valid range.");
                    }
                    CorrectChoice = true;
                }
            } catch (Exception e) {
                System.out.println("Incorrect choice. Try again.");
            }
        }
        return inputInt;
    }
}
