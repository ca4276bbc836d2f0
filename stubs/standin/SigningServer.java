/*
 * STAND-IN for the web server script that hands the documents to the signing applet and takes
 * back the signature, which is not part of this project. It listens on 127.0.0.1 only.
 * - GET ?file=PATH&session=ID&key=KEY sends that file of the documents folder with its
 *   Content-Length; a wrong session or key, or a missing file, answers an error status.
 * - POST ?signupload=1&session=ID&key=KEY with the body signature=URL-encoded-Base64 stores the
 *   decoded signature in FOLDER.signature.xml beside the documents folder and answers OK.
 *
 * Usage: SigningServer port documentsFolder sessionId sessionKey
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class SigningServer {

	private File folder;
	private String sessionId;
	private String sessionKey;
	private HttpServer server;

	public SigningServer(int port, File folder, String sessionId, String sessionKey) throws IOException {
		this.folder = folder.getCanonicalFile();
		this.sessionId = sessionId;
		this.sessionKey = sessionKey;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		SigningServer server = new SigningServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
		System.out.println("Signing server on http://127.0.0.1:" + server.getPort() + "/ for " + server.folder);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The file where an uploaded signature is stored. */
	public File getSignatureFile() {
		return new File(folder.getPath() + ".signature.xml");
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
			if (!sessionId.equals(query.get("session")) || !sessionKey.equals(query.get("key"))) {
				answer(exchange, 403, "ERROR: wrong session or key");
			} else if ("POST".equals(exchange.getRequestMethod()) && "1".equals(query.get("signupload"))) {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				String signature = parse(body).get("signature");
				if (signature == null) {
					answer(exchange, 400, "ERROR: no signature");
					return;
				}
				Files.write(getSignatureFile().toPath(), Base64.getDecoder().decode(signature));
				System.out.println("Signature stored in " + getSignatureFile());
				answer(exchange, 200, "OK");
			} else if ("GET".equals(exchange.getRequestMethod()) && query.get("file") != null) {
				File file = new File(folder, query.get("file")).getCanonicalFile();
				if (!file.toPath().startsWith(folder.toPath()) || !file.isFile()) {
					answer(exchange, 404, "ERROR: no such file");
					return;
				}
				System.out.println("Sending " + file);
				exchange.sendResponseHeaders(200, file.length());
				OutputStream os = exchange.getResponseBody();
				Files.copy(file.toPath(), os);
				os.close();
			} else {
				answer(exchange, 400, "ERROR: bad request");
			}
		} finally {
			exchange.close();
		}
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		// no Content-Length: the applet reads an error from the status, or the message itself
		exchange.sendResponseHeaders(status, 0);
		OutputStream os = exchange.getResponseBody();
		os.write((text + "\n").getBytes(StandardCharsets.UTF_8));
		os.close();
	}

	/** The parameters of a query or form body, decoded. */
	private static Map<String, String> parse(String query) {
		Map<String, String> parameters = new HashMap<String, String>();
		if (query == null) {
			return parameters;
		}
		for (String pair : query.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return parameters;
	}
}
