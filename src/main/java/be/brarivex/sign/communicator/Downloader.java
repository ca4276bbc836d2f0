package be.brarivex.sign.communicator;

import java.util.Iterator;
import java.util.List;

/**
 * Download manager for a list of files. Displaying the progression to a user making computations depends on your
 * application. This code implements only the downloading of a list of files.
 */
public class Downloader
    implements Runnable {

    /**
     * Download states.
     */
    public final int STATUS_NOT_STARTED = 0;
    public final int STATUS_DOWNLOADING = 2;
    public final int STATUS_FINISH = 3;
    public final int STATUS_ERROR = 4;

    private int status;

    /**
     * Currently downloaded downloaderFile.
     */
    private DownloaderFile currentDownloaderFile;

    /**
     * List of downloaded file.
     */
    private List<DownloaderFile> downloaderFileList;

    /**
     * Total bytes downloaded for the finished files.
     */

    private long totalDownloaded=0;

    /**
     * Last exception raised by downloading. May be null of no exception.
     */
    private Exception lastException;

    private Thread downloadThread;

    /**
     * Creates a Downloader for a list of files.
     */
    public Downloader (List<DownloaderFile> downloaderFileList) {
        if (downloaderFileList == null) {
            throw new NullPointerException("downloaderFileList");
        }

        this.downloaderFileList = downloaderFileList;
        setStatus(STATUS_NOT_STARTED);
        totalDownloaded = 0;
    }

    /**
     * Requests the download to finish quickly.
     */
    public void interrupt() {
        if (getStatus() == STATUS_DOWNLOADING) {
            if (currentDownloaderFile != null) {
                currentDownloaderFile.interrupt();
            }

        }
    }

    public synchronized int getStatus() {
        return status;
    }

    private synchronized void setStatus(int status) {
        this.status = status;
    }

    /**
     * Requests the files download and returns immediately. Getter will allow checking the status and providing
     * feedback to the user.
     */
    public void downloadAll() {
        downloadThread = new Thread(this);
        downloadThread.start();
    }

    /**
     * Downloads the files one after the other; stops at the first error.
     */
    public void run() {
        try {
            setStatus(STATUS_DOWNLOADING);

            Iterator<DownloaderFile> it = downloaderFileList.iterator();
            while (it.hasNext()) {
                currentDownloaderFile = it.next();
                currentDownloaderFile.download();
                totalDownloaded += currentDownloaderFile.getDownloadedSize();
            }

            setStatus(STATUS_FINISH);
        } catch (Exception e) {
            setStatus(STATUS_ERROR);
            lastException = e;
        }
    }

    /**
     * @return currently downloaded downloaderFile
     */
    public DownloaderFile getCurrentDownloaderFile() {
        return currentDownloaderFile;
    }

    /**
     * @return the total number of bytes without downloading. Can return -1 if the size of one file size is unknown.
     */
    public long getTotalLength() {

        long count = 0;
        Iterator<DownloaderFile> it = downloaderFileList.iterator();
        while (it.hasNext()) {
            DownloaderFile df = it.next();
            long size = df.getSize();

            if (size == -1) {
                return -1;
            }

            count = count + size;
        }
        return count;
    }

    /**
     * @return the size of the current file, or -1 if there is no current file.
     */
    public long getCurrentFileLength() {
        if (currentDownloaderFile == null) {
            return -1;
        }

        return currentDownloaderFile.getSize();
    }

    /**
     * While downloading, the returned number keeps changing.
     * @return the number of bytes downloaded for the current file, 0 if there is no current file.
     */
    public long getCurrentFileDownloaded() {

        if (currentDownloaderFile == null) {
            return 0;
        }
        return currentDownloaderFile.getDownloadedSize();
    }

    /**
     * @return the total number of bytes downloaded, including the current file if not finished.
     */
    public long getTotalDownloadedFile() {

        /*
         * Once finished, the current file is already counted in totalDownloaded.
         */
        if (status == STATUS_FINISH) {
            return totalDownloaded;
        }

        if (currentDownloaderFile == null) {
            return totalDownloaded;
        }

        return totalDownloaded + currentDownloaderFile.getDownloadedSize();
    }

    public Exception getLastException() {
        return lastException;
    }

}
