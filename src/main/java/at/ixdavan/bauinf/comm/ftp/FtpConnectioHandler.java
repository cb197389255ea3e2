package at.ixdavan.bauinf.comm.ftp;

import at.ixdavan.bauinf.comm.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

/**
 * Downloads a file from the FTP server of a connection info, on a thread of its own. The listener
 * is told of the progress and of the end, with the result codes of DownloadProgressListener.
 */
public class FtpConnectioHandler {
    private static final Logger LOG = Logger.getLogger(FtpConnectioHandler.class);

    private final FtpConnectionInfo info;
    private final FTPClient client = new FTPClient();
    private volatile boolean aborted = false;

    public FtpConnectioHandler(FtpConnectionInfo info) {
        this.info = info;
    }

    public static FtpConnectionInfo parseConnectionInfo(String downloadString) {
        return FtpConnectionInfo.parse(downloadString);
    }

    /** Starts the download of the remote file into the local file and returns at once. */
    public void download(final String remoteName, final File localFile, final DownloadListener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int result = transfer(remoteName, localFile, listener);
                listener.onFinished(result == 0, result);
            }
        }, "FTP download " + remoteName);
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops a running download; its listener is told of the end with result code 1. */
    public void abort() {
        aborted = true;
    }

    private int transfer(String remoteName, File localFile, DownloadListener listener) {
        try {
            client.connect(info.getServer(), info.getPort());
            if (!client.login(info.getUsername(), info.getPassword() == null ? "" : info.getPassword())) {
                LOG.warn("FTP login refused for " + info.getUsername() + "@" + info.getServer());
                return 3;
            }
            client.enterLocalPassiveMode();
            client.setFileType(FTP.BINARY_FILE_TYPE);
            String size = client.getSize(remoteName);
            long total = size == null ? -1 : Long.parseLong(size.trim());
            InputStream in = client.retrieveFileStream(remoteName);
            if (in == null) {
                LOG.warn("FTP download of " + remoteName + " refused: " + client.getReplyString());
                return client.getReplyCode() == FTPReply.FILE_UNAVAILABLE ? 6 : 7;
            }
            long done = 0;
            int lastPercent = 0;
            try (OutputStream out = new FileOutputStream(localFile)) {
                byte[] buffer = new byte[65536];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    if (aborted) {
                        return 1;
                    }
                    out.write(buffer, 0, len);
                    done += len;
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent > lastPercent) {
                        lastPercent = percent;
                        listener.onProgress(done, total, percent, 1, 1);
                    }
                }
            } finally {
                in.close();
            }
            return client.completePendingCommand() ? 0 : 7;
        } catch (IOException e) {
            LOG.warn("FTP download of " + remoteName + " from " + info.getServer() + " failed", e);
            return aborted ? 1 : 2;
        } finally {
            try {
                if (client.isConnected()) {
                    client.disconnect();
                }
            } catch (IOException e) {
                LOG.debug("FTP disconnect failed", e);
            }
        }
    }
}
