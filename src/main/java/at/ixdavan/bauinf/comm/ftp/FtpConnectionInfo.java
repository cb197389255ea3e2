package at.ixdavan.bauinf.comm.ftp;

import java.net.URI;

/**
 * Where a file lies on an FTP server and how to log in there, read from a download string of the
 * form {@code ftp://user[:password]@server[:port]/path/file}. A string of another form gives an
 * info whose server, file name and user name are all null.
 */
public class FtpConnectionInfo {
    public static final int DEFAULT_PORT = 21;

    private String server;
    private int port = DEFAULT_PORT;
    private String filename;
    private String username;
    private String password;

    static FtpConnectionInfo parse(String downloadString) {
        FtpConnectionInfo info = new FtpConnectionInfo();
        try {
            URI uri = new URI(downloadString.trim());
            if ("ftp".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null) {
                info.server = uri.getHost();
                if (uri.getPort() > 0) {
                    info.port = uri.getPort();
                }
                String path = uri.getPath();
                info.filename = (path == null || path.length() <= 1) ? null : path.substring(1);
                // no user in the URL means an anonymous login (RFC 1738)
                info.username = "anonymous";
                String userInfo = uri.getUserInfo();
                if (userInfo != null) {
                    int colon = userInfo.indexOf(':');
                    info.username = colon < 0 ? userInfo : userInfo.substring(0, colon);
                    info.password = colon < 0 ? null : userInfo.substring(colon + 1);
                }
            }
        } catch (Exception e) {
            // not an FTP URL: nothing is known
        }
        return info;
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    /** The path of the file, relative to the directory the login starts in. */
    public String getFilename() {
        return filename;
    }

    public String getUsername() {
        return username;
    }

    /** Null when the download string gives none. */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
