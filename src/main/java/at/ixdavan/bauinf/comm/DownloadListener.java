package at.ixdavan.bauinf.comm;

/**
 * A listener that a downloader of this package tells of a download's progress and end.
 */
public interface DownloadListener extends DownloadProgressListener {
}
