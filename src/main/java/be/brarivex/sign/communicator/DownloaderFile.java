/*
 * Streams the body of a URL into a local file, counting the bytes and computing any digests
 * registered beforehand. A caller registers algorithms with addDigest while no download runs, then
 * calls download. It creates the parent directories and checks the server's content length against
 * any expected size. It then chains one digest stream per algorithm over a counting stream and
 * copies through buffers. Progress lives in synchronized counter and status fields, so another
 * thread can poll getDownloadedSize or call interrupt, whose flag is checked after each buffer
 * write. Digests are read with getDigest once the status is STATUS_DOWNLOADED.
 */
package be.brarivex.sign.communicator;

import be.brarivex.utils.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Downloads a single file from a URL to a local file, optionally computing digests.
 */
public class DownloaderFile {

	/**
	 * Download states.
	 */
	public static final int STATUS_NOT_DOWNLOADED = 0;
	public static final int STATUS_CONNECTING = 1;
	public static final int STATUS_DOWNLOADING = 2;
	public static final int STATUS_DOWNLOADED = 3;
	/**
	 * STATUS_ERROR is negative, which keeps it apart from the progress states 0 to 3.
	 */
	public static final int STATUS_ERROR = -1;

	/**
	 * Buffer sizes in bytes.
	 */
	private int inputBufferSize = 1000;
	private int outputBufferSize = 100000;
	/**
	 * Size of the chunk read in each loop pass, so progress and the interrupt flag are checked at
	 * most every 10000 bytes.
	 */
	private int internalBufferSize = 10000;

	private URL sourceURL;
	private File relativePath;
	/**
	 * Shared by all instances and used only when an instance's own targetDirectory is null.
	 */
	private static File defaultTargetDirectory;
	private File targetDirectory;
	/**
	 * Expected length in bytes, or -1 when unknown; download replaces it with the server's content
	 * length.
	 */
	private long size;
	/**
	 * Starts at 0, which is STATUS_NOT_DOWNLOADED.
	 */
	private int status;

	/**
	 * Set when an interruption of the download is requested.
	 */
	private boolean interrupt = false;

	/**
	 * Number of bytes downloaded.
	 */
	private long counter = 0;

	/**
	 * Keyed by algorithm name, so registering the same name twice keeps the first MessageDigest.
	 */
	private Map<String, MessageDigest> messageDigestMap = new HashMap<String, MessageDigest>();
	/**
	 * Filled only at the end of a successful download, just before the status becomes
	 * STATUS_DOWNLOADED.
	 */
	private Map<String, byte[]> digestsMap;

	/**
	 * Without a target directory, the static default is used when the local file is resolved.
	 */
	public DownloaderFile(URL sourceURL, File relativePath, long size) {
		this.sourceURL = sourceURL;
		this.relativePath = relativePath;
		this.size = size;
	}

	public DownloaderFile(URL sourceURL, File relativePath,
			long size, File targetDirectory) {
		this.sourceURL = sourceURL;
		this.relativePath = relativePath;
		this.size = size;
		this.targetDirectory = targetDirectory;
	}

	/**
	 * Registers a digest algorithm to compute while downloading.
	 */
	public void addDigest(String alg, Provider prov)
			throws NoSuchAlgorithmException {
		// Digests may be added before the first download or after a failed one, because the digest
		// chain is built when download starts.
		if (status != STATUS_NOT_DOWNLOADED && status != STATUS_ERROR) {
			throw new IllegalArgumentException("Invalid call when downloading.");
		}
		if (!messageDigestMap.containsKey(alg)) {
			MessageDigest md;
			if (prov == null) {
				md = MessageDigest.getInstance(alg);
			}
			else {
				md = MessageDigest.getInstance(alg, prov);
			}
			messageDigestMap.put(alg, md);
		}
	}

	/**
	 * Returns the digest computed for a registered algorithm once the download has ended.
	 */
	public byte[] getDigest(String alg) {
		// Checking the status first means digestsMap is read only after download has filled it.
		if (status != STATUS_DOWNLOADED) {
			throw new IllegalArgumentException("Invalid call if download not ended.");
		}
		else if (!digestsMap.containsKey(alg)) {
			throw new IllegalArgumentException("Algorithm not registered before downloading.");
		}
		else {
			return digestsMap.get(alg);
		}
	}

	public static void setDefaultTargetDirectory(File dir) {
	    defaultTargetDirectory = dir;
	}

	public static File getDefaultTargetDirectory(File dir) {
		return defaultTargetDirectory;
	}

	public void setLocalTargetDirectory(File dir) {
		targetDirectory = dir;
	}

	public URL getSourceURL() {
		return sourceURL;
	}

	/**
	 * @return relative file path
	 */
	public File getRelativePath() {
		return relativePath;
	}

	/**
	 * @return local absolute file path.
	 */
	public File getLocalAbsoluteFile() {
		// The instance directory wins over the shared default; for example, target /tmp/a with
		// relativePath x/y.txt gives /tmp/a/x/y.txt.
		if (targetDirectory == null && defaultTargetDirectory == null) {
			throw new NullPointerException("Call first set(Default)LocalTargetDirectory !");
		}
		if (targetDirectory == null) {
			return new File(defaultTargetDirectory, relativePath.toString());
		}
		else {
			return new File(targetDirectory, relativePath.toString());
		}
	}

	public synchronized int getStatus() {
		return status;
	}

	private synchronized void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @return number of byte downloaded
	 */
	public synchronized long getDownloadedSize() {
		return counter;
	}

	public synchronized void setCounter(long counter) {
		this.counter = counter;
	}

	/**
	 * @return remaining byte to download or -1 if the size of the file is not known.
	 */
	public long getRemainSize() {
		// Example: a size of 5000 with 1200 bytes read gives 3800.
		if (size == -1) {
			return -1;
		}
		return size - getDownloadedSize();
	}

	public long getSize() {
		return size;
	}

	/**
	 * Request file download to be interrupted. Download will fail anyway.
	 */
	public synchronized void interrupt() {

		// Only CONNECTING and DOWNLOADING accept the request; a request made while connecting
		// takes effect after the first buffer is written.
		if (status != STATUS_CONNECTING && status != STATUS_DOWNLOADING) {
			System.err.println("DownloaderFile: Interrupt: not downloading");
			return;
		}

		interrupt = true;
	}

	/**
	 * Requests data to the URL and download them.
	 * 
	 * @exception InterruptedException
	 *                if interrupt was called
	 */
	public void download() throws IOException, InterruptedException {
		// Clears a flag left by an earlier interrupted attempt so that a retry can run.
		interrupt = false;
		// Resolving the path here throws before any connection is opened if no directory has been
		// set.
		File parentDir = getLocalAbsoluteFile().getParentFile();

		if (parentDir != null) {
			if (!parentDir.exists()) {
				// Create or fail
				if (!parentDir.mkdirs()) {
					throw new IOException("DownloaderFile: Unable to create new directory: " + parentDir);
				}
			}
		}

		setStatus(STATUS_CONNECTING);

		URLConnection con = sourceURL.openConnection();

		// A content length of -1 means the server sent none; that case is treated as an error
		// reply, whose first line is logged and put into the exception.
		long sizeFromServer = con.getContentLengthLong();
		Debug.println("DownloaderFile: sizeFromServer=" + sizeFromServer);
		if (sizeFromServer == -1) {
			// read the stream to get the error message returned from server
			BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String message = reader.readLine();
			reader.close();

			System.err.println("Connection error or server didn't return content length: \n" + sourceURL + "\n"
			        + "Message from server = " + message);
			setStatus(STATUS_ERROR);
			throw new IOException("Error from server :" + message + "\n" + "No size returned from server");
		}
		else if (size != -1 && size != sizeFromServer) {
			// Example: an expected 4000 with a server length of 5000 fails here, while an expected
			// -1 accepts any reported length.
			setStatus(STATUS_ERROR);
			throw new IOException("The size returned by the server doesn't match the expected size.");
		}
		else {
			// The server's length becomes the size that the final byte count must match.
			size = sizeFromServer;
		}

		InputStream is = con.getInputStream();
		// The counting stream sits innermost, so it sees the raw bytes before any digest or
		// buffering.
		CounterInputStream cis = new CounterInputStream(is);

		Map<String, DigestInputStream> digestStreams = new HashMap<String, DigestInputStream>();
		InputStream lastInputStream = cis;
		Iterator<Map.Entry<String, MessageDigest>> it = messageDigestMap.entrySet().iterator();

		// chain one digest stream per registered algorithm
		while (it.hasNext()) {
			Map.Entry<String, MessageDigest> entry = it.next();
			String alg = entry.getKey();
			// Each digest stream wraps the previous one, so every algorithm digests the same bytes
			// as they pass through the chain.
			DigestInputStream dis = new DigestInputStream(lastInputStream, entry.getValue());
			digestStreams.put(alg, dis);
			lastInputStream = dis;
		}

		setStatus(STATUS_DOWNLOADING);

		// both streams are closed however the copy ends
		try (InputStream bis = new BufferedInputStream(lastInputStream, inputBufferSize);
		        OutputStream os = new BufferedOutputStream(new FileOutputStream(getLocalAbsoluteFile()), outputBufferSize)) {
			int c;
			byte[] internalBuffer = new byte[internalBufferSize];
			while ((c = bis.read(internalBuffer)) != -1) {
				os.write(internalBuffer, 0, c);
				// Copies the counting stream's total into the synchronized counter, where other
				// threads read progress.
				setCounter(cis.getCounter());
				if (interrupt) {
					throw new InterruptedException("download interrupted.");
				}
			}
		}
		// a connection closed early ends the copy without an error
		if (cis.getCounter() != size) {
			setStatus(STATUS_ERROR);
			throw new IOException("The downloaded size doesn't match the expected size.");
		}

		digestsMap = new HashMap<String, byte[]>();
		Iterator<Map.Entry<String, DigestInputStream>> digestIt = digestStreams.entrySet().iterator();
		while (digestIt.hasNext()) {
			Map.Entry<String, DigestInputStream> entry = digestIt.next();
			String alg = entry.getKey();
			DigestInputStream dis = entry.getValue();
			// digest() also resets each MessageDigest, so the same instances start fresh on a
			// later download.
			byte[] digest = dis.getMessageDigest().digest();
			digestsMap.put(alg, digest);
		}

		// Set only after digestsMap is filled, so getDigest never finds STATUS_DOWNLOADED without
		// digests.
		setStatus(STATUS_DOWNLOADED);

	}

	/**
	 * Input stream counting the number of bytes read.
	 */
	public static class CounterInputStream extends FilterInputStream {
		private long counter = 0;

		public CounterInputStream(InputStream is) {
			super(is); // FilterInputStream constructor
		}

		@Override
		public void close() throws IOException {
			super.close();
		}

		@Override
		public void mark(int readlimit) {
			// not supported
			System.err.println("DownloaderProgressInputStream: mark unsupported.");
		}

		@Override
		public boolean markSupported() {
			// not supported
			return false;
		}

		@Override
		public int read() throws IOException {
			int n = super.read();
			// A result of -1 marks the end of the stream and is not counted.
			if (n >= 0)
				incrementCounter(1);
			return n;
		}

		@Override
		public int read(byte[] b) throws IOException {
			// Reads from the wrapped stream directly, because FilterInputStream.read(byte[])
			// forwards to read(byte[], int, int) here and would count the bytes twice.
			int result = in.read(b);
			if (result >= 0) {
				incrementCounter(result);
			}
			return result;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int result = super.read(b, off, len);
			if (result >= 0) {
				incrementCounter(result);
			}
			return result;
		}

		@Override
		public void reset() {
			System.err.println("DownloaderFileInputStream: Reset unsupported.");
		}

		@Override
		public long skip(long n) throws IOException {
			long result = super.skip(n);
			// Skipped bytes count as consumed, so the total still follows the stream position.
			incrementCounter(result);
			return result;
		}

		public synchronized long getCounter() {
			return counter;
		}

		/**
		 * Synchronized because the copy thread increments the counter while other threads read it
		 * through getCounter.
		 */
		private synchronized void incrementCounter(long increment) {
			counter += increment;
		}
	}
}
