package be.brarivex.sign.communicator;

import be.brarivex.utils.Base64Utils;
import be.brarivex.utils.Debug;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * This class provide only a static method to upload the signature.
 *
 */
public class SignatureUpload {
	/**
	 * Posts the Base64 encoded signature to the URI.
	 * @return 0 if ok; throws if the server doesn't answer OK.
	 */
	public static int uploadSignature(URI uploadURI, byte[] signature)
	        throws Exception {
		if (signature == null) {
			throw new NullPointerException("signature");
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(signature)));

		String line;
		while ((line = reader.readLine()) != null) {
			Debug.println(line);
		}
		reader.close();

		Debug.println("upload data =" + signature);

		// Construct data
		String signatureBase64 = "signature=" + URLEncoder.encode(Base64Utils.base64Encode(signature), "UTF-8");

		Debug.println("sig base 64: " + signatureBase64);

		// Send data
		URLConnection conn = uploadURI.toURL().openConnection();
		conn.setDoOutput(true);

		// Debug connect
		Debug.println("defaul timeout (ms): " + conn.getConnectTimeout());
		OutputStream os = conn.getOutputStream();
		os.write(signatureBase64.getBytes());
		os.close();

		// Get the response
		BufferedReader responseReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		String result = responseReader.readLine();
		Debug.println("result: " + result);
		String responseLine;
		while ((responseLine = responseReader.readLine()) != null) {
			Debug.println(responseLine);
		}
		responseReader.close();

		if ("OK".equalsIgnoreCase(result)) {
			return 0;
		}
		else {
			throw new Exception("Server returns : " + result);
		}
	}

}
