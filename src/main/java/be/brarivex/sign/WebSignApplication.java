/*
 * Holds the state of one signing session driven by a web applet and a wizard window. The
 * constructor opens the wizard frame and records itself as the instance getInstance returns. The
 * expected order is setApplet, then makeDownloaderFileList, which turns the applet's file
 * parameters and script URL into download jobs. Once the files are fetched and
 * signingKeyStoreEntry is chosen, sign unlocks the private key and signs the local files into XML
 * held in memory. uploadSignature then sends those bytes back to the script. Public fields carry
 * this shared state between the steps.
 */
package be.brarivex.sign;

import be.brarivex.sign.applet.FileAppletParameter;
import be.brarivex.sign.applet.InvalidAppletArgumentsException;
import be.brarivex.sign.applet.SignatureSession;
import be.brarivex.sign.applet.WebSignApplet;
import be.brarivex.sign.communicator.DownloaderFile;
import be.brarivex.sign.communicator.SignatureUpload;
import be.brarivex.sign.shared.DialogBox;
import be.brarivex.sign.shared.KeyStoreEntry;
import be.brarivex.sign.wizard.WizardFrame;
import be.brarivex.sign.xmldsig.XMLSignerEngine;
import be.brarivex.utils.Debug;
import be.brarivex.utils.Path;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * The application
 *
 */
public class WebSignApplication {

    public static final String version = "06 november 2006 (b)";

    private static final String licenseFile = "license.txt";
    
    /**
     * Overwritten by each constructor call, so the latest instance wins; getInstance throws
     * NullPointerException until one exists.
     */
    private static WebSignApplication _wsa;

    /**
     * Replaced by makeDownloaderFileList only when every file parameter passes its checks; sign
     * walks it in order.
     */
    public List <DownloaderFile> downloaderFileList;

    /**
     * Its absolute URI is passed to the signer as the base URI.
     */
    public File targetDirectory;

    public File targetSignatureFile;

    public KeyStoreEntry signingKeyStoreEntry;

    public PrivateKey signingPrivateKey;

    /**
     * Signature document bytes, written by sign and sent by uploadSignature.
     */
    public byte[] signature;

    private WebSignApplet applet;

    public boolean downloadComplete = false;

    private WizardFrame wizardFrame;

    public int maxDownloadSpeed = 1000000;
    
    public WebSignApplication () {

        _wsa = this;
        
        WizardFrame wizardFrame = new WizardFrame();
        // center frame on screen
        wizardFrame.setLocationRelativeTo(null);
        // show frame
        wizardFrame.setVisible(true);
        // allows termination if necessary
        wizardFrame.setDefaultCloseOperation(WizardFrame.DISPOSE_ON_CLOSE);
        this.wizardFrame = wizardFrame;
    }

    public static WebSignApplication getInstance() {
        if (_wsa == null) {
            throw new NullPointerException("WebSignApplication doe'snt exist.");
        }
        return _wsa;
    }

    /**
     * Constructs the application, which also opens the wizard window, then prints the bundled
     * license text to standard output.
     */
    public static void main(String[] args) {
        Debug.setDebug(true);
        WebSignApplication appl = new WebSignApplication();
        String license = appl.readLicense();
        System.out.println(license);
    }

    public void setApplet(WebSignApplet applet) {
        this.applet = applet;
    }

    /**
     * Requires setApplet first. Any failure comes out wrapped in a new
     * InvalidAppletArgumentsException, including those thrown inside the try, and the previous
     * list is kept.
     */
    public void makeDownloaderFileList() throws InvalidAppletArgumentsException {

        SignatureSession session = applet.getSignatureSession();

        List<DownloaderFile> dfList = new ArrayList<DownloaderFile>();

        List<FileAppletParameter> faps = getFilesFromApplet();
        String scriptString = getScriptFromApplet();

        // A null script is rejected here. An empty string passes this test and is caught just
        // below.
        if (faps == null || faps.size() == 0 || scriptString == null) {
            throw new InvalidAppletArgumentsException("Empty file list or empty script URL");
        }

        if (scriptString.length() == 0) {
            throw new InvalidAppletArgumentsException("Empty script URL");
        }

        try {
            URL scriptURL = new URL(scriptString);

            String protocol = scriptURL.getProtocol();

            if (protocol == null) {
                throw new InvalidAppletArgumentsException("Script protocol unreadable");
            }

            // Together with the next check, only plain http gets through: other schemes are
            // rejected, and https separately with its own message.
            if (!protocol.equalsIgnoreCase("http") && !protocol.equalsIgnoreCase("https")) {
                throw new InvalidAppletArgumentsException("Script Invalid protocol : only http or https supported.");
            }

            if (protocol.equalsIgnoreCase("https")) {
                throw new InvalidAppletArgumentsException("Script Invalid protocol : https currently not implemented.");
            }

            Iterator<FileAppletParameter> i = faps.iterator();
            while (i.hasNext()) {
                FileAppletParameter fap = i.next();

                String relativePathString = fap.getRelativePath();
                Long size = fap.getSize();
                Path path = Path.parse(relativePathString);



                // check if normalized has no .. and if not absolute
                String[] dirs = path.normalize().getDirectoriesArray();

                // The test looks only at the first directory of the normalized path.
                if (dirs.length > 0 && dirs[0].equals("..")) {
                    throw new InvalidAppletArgumentsException
                            ("Prohibited relative path with /../ :" + path.toString());
                }

                // Absolute paths and directories are refused as well, so each job names a single
                // relative file.
                if (path.isAbsolutePath())
                    throw new InvalidAppletArgumentsException
                            ("Prohibited absolute path :" + path.toString());

                if (path.isDirectory()) {
                    throw new InvalidAppletArgumentsException
                            ("Wrong path : may not be a directory :" + path.toString());
                }

                // convert the Path object to a relative file object
                File relativeFile = new File(path.toString());

                // we can't use the encode() function of URLEncode here because it's the
                // file *string* that is GET encoded to a URL not each parameter of the query
                String relativeFileEncoded = new URI(path.toString()).toString();

                URL sourceURL = new URL(scriptURL.toString()
                        + "?file=" + relativeFileEncoded
                        + "&session=" + session.getSessionID()
                        + "&key=" + session.getSessionKey());

                // A null size from the parameter throws NullPointerException here, which is
                // wrapped like the other failures.
                DownloaderFile df = new DownloaderFile(sourceURL, relativeFile, size.longValue());
                df.addDigest("SHA-1", null);
                dfList.add(df);
            }
        } catch (Exception e) {
            throw new InvalidAppletArgumentsException(e);
        }

        this.downloaderFileList = dfList;

    }

    private List<FileAppletParameter> getFilesFromApplet() throws InvalidAppletArgumentsException {
        return applet.getFiles();
    }

    private String getScriptFromApplet() throws InvalidAppletArgumentsException {
        return applet.getScript();
    }

    /**
     * Needs downloaderFileList, targetDirectory and signingKeyStoreEntry set. It unlocks the key
     * first, possibly prompting for a password. signature is replaced only if signing returns
     * without an exception.
     */
    public void sign() throws Exception {

        if (downloaderFileList == null) {
            throw new NullPointerException("downloaderFileList");
        }

        getPrivateKey();

        // insertProviderAt returns -1 and leaves the list unchanged when a provider of the same
        // name is already installed, so repeated calls do not stack copies.
        Security.insertProviderAt(signingKeyStoreEntry.getProvider(), 0);

        File [] files2sign = new File[downloaderFileList.size()];

        int counter = 0;

        // Files are signed in download-list order, each by its local absolute path.
        Iterator<DownloaderFile> it = downloaderFileList.iterator();
        while (it.hasNext()) {
            DownloaderFile df = it.next();
            files2sign[counter] = df.getLocalAbsoluteFile();
            counter++;
        }
        
        URI baseURI = targetDirectory.getAbsoluteFile().toURI();

        // create the chain param

        Certificate [] chainArray
                = signingKeyStoreEntry.getCertificateChain();

        List<X509Certificate> chain = new ArrayList<X509Certificate>();

        // Every chain entry must be an X509Certificate, or the cast throws ClassCastException and
        // signing stops.
        for (int i = 0; i < chainArray.length; i++) {
            chain.add((X509Certificate)chainArray[i]);
        }

        Calendar now = Calendar.getInstance();

        // The whole signature is buffered in memory; 1000 is only the starting capacity and the
        // buffer grows as needed.
        ByteArrayOutputStream os = new ByteArrayOutputStream(1000);
        Writer writer = XMLSignerEngine.StandardOutputWriter;

        XMLSignerEngine.Sign2XML
                (files2sign, baseURI, signingPrivateKey, chain, now, os, writer);

        signature = os.toByteArray();
    }

    public int uploadSignature() throws Exception {

        SignatureSession session = applet.getSignatureSession();
        String script = getScriptFromApplet();

        URI scriptURI = new URI(script);

        // add parameters to GET script

        String query = scriptURI.getQuery();

        String params = "signupload=1&"
                + "session=" + session.getSessionID() + "&"
                + "key=" + session.getSessionKey();

        if (query == null) {
            query = params;
        } else {
            query = query + "&" + params;
        }

        // The five-argument URI constructor quotes characters that are illegal in a query before
        // building the URI.
        URI uploadURI = new URI
                (scriptURI.getScheme(), scriptURI.getAuthority(), scriptURI.getPath(),
                    query, scriptURI.getFragment());
        
        // the query carries the session key, so it is left out of the log
        Debug.println("uploadUR = " + new URI
                (scriptURI.getScheme(), scriptURI.getAuthority(), scriptURI.getPath(),
                    null, scriptURI.getFragment()));


        return SignatureUpload.uploadSignature(uploadURI, this.signature);
    }

    /**
     * Reads the entry's key under its alias from the already loaded key store; a null pass asks
     * for the key with no password.
     */
    private PrivateKey getPrivateKey(char [] pass) throws Exception {

        if (signingKeyStoreEntry == null)
            throw new NullPointerException("signingKeyStoreEntry");

        String alias = signingKeyStoreEntry.getAlias();

        return (PrivateKey) signingKeyStoreEntry.getLoadedKeyStore().getKey(alias, pass);

    }

    /**
     * Tries without a password first. If that throws, it prompts until a password unlocks the key,
     * swallowing each failed attempt. Cancelling the dialog yields null and aborts with "Operation
     * cancelled". firstAsk is true only for the first prompt.
     */
    public void getPrivateKey() throws Exception {

        PrivateKey key = null;

        try {
            key = getPrivateKey(null);
        } catch (Exception e) {
            boolean firstAsk = true;
            while(key == null) {
                char [] pass = DialogBox.askPassword
                    (null, "Enter the private key password.", firstAsk);
                firstAsk = false;
                if (pass == null) {
                    throw new Exception ("Operation cancelled");
                }
                try {
                    key = getPrivateKey(pass);
                } catch (Exception e2) { };
            }
        }

        // Can be null only when the first, password-less call returned null without throwing,
        // since the prompt loop cannot exit with null.
        if (key == null) {
            throw new NullPointerException("key is null !");
        }

        signingPrivateKey = key;
    }

    public void quit () {
        wizardFrame.dispose();
    }
    
    /**
     * Closes the wizard, then asks the applet to reload; a failure in either is shown in a dialog
     * rather than thrown.
     */
    public void refreshPage() {
        try {
            quit();
            applet.URLRefresh();
        } catch (Exception e) {
            DialogBox.showExceptionBox(null, e);
        }
    }

    /**
     * Reads license.txt from the class path line by line, ending each line with a newline and
     * decoding with the platform default charset. If the resource is missing, getResourceAsStream
     * returns null and InputStreamReader throws NullPointerException, so the fallback message is
     * returned.
     */
    public String readLicense() {
        try {
            InputStream in = this.getClass().getClassLoader().getResourceAsStream(licenseFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            String content = new String();
            while ((line = reader.readLine()) != null) {
                content = content + line + "\n";
            }
            reader.close();
            return content;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String("License file not found.");
    }
}
