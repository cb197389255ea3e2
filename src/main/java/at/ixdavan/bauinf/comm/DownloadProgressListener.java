package at.ixdavan.bauinf.comm;

/**
 * Told how a download proceeds and how it ends.
 */
public interface DownloadProgressListener {
    void onProgress(long bytes, long totalBytes, int percentage, int fileNumber, int totalFiles);

    /**
     * @param resultCode 0 success, 1 aborted, 2 no route to host, 3 login refused, 6 file not
     *                   found, 7 another error
     */
    void onFinished(boolean success, int resultCode);
}
