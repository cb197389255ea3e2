package standin;

import java.io.File;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

/**
 * Stand-in for the publisher's FTP server of databases, which can't be had: Apache FtpServer on
 * 127.0.0.1 with one user whose home is a folder (read only). For tests and the start command
 * only, not part of the app.
 */
public final class FtpFolderServer {

    private FtpFolderServer() {
    }

    /** Lets the user log in with the password and read the folder at ftp://user@127.0.0.1:port/. */
    public static void start(File folder, String user, String password, int port) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(folder.getAbsolutePath());
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(account);
        factory.createServer().start();
    }
}
