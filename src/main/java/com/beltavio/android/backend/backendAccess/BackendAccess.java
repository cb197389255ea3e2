package com.beltavio.android.backend.backendAccess;

import android.util.Log;

import at.ixdavan.bauinf.utils.SettingsManager;

import com.beltavio.android.backend.R;
import com.beltavio.android.backend.launchConfiguration.LaunchConfiguration;
import com.beltavio.android.backend.launchConfiguration.LauncherScreen;
import com.beltavio.android.backend.utils.AndroidLogAppender;
import com.beltavio.android.backend.utils.AndroidToastAppender;
import com.beltavio.android.backend.utils.AppUtils;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's access to its configurations and databases: loading the settings and the launcher
 * configuration, logging, and the request codes of the activities it starts.
 */
public class BackendAccess {

    public static final String TAG = BackendAccess.class.getSimpleName();

    /** The database terms of use shown at startup. */
    public static final int REQUEST_DB_SETTINGS = AppUtils.nextRequestCode();
    /** DbDownloader started by the launcher. */
    public static final int DB_DOWNLOADER_REQUEST_CODE = AppUtils.nextRequestCode();
    /**
     * DbDownloader started by a DbDownloadRequest; the same code, so that an activity that gets
     * the result itself handles it as its own download.
     */
    public static final int REQUEST_DB_DOWNLOAD = DB_DOWNLOADER_REQUEST_CODE;
    /** A scanner app reading a QR code. */
    public static final int IMAGE_CODE_READER_REQUEST_CODE = AppUtils.nextRequestCode();
    /** ExpansionFileDownloaderActivity. */
    public static final int REQUEST_EXPANSION_FILE = AppUtils.nextRequestCode();

    /** Events at this level or above are also shown to the user as toasts. */
    static final Level TOAST_LOG_LEVEL = Level.ERROR;

    /** The launcher configuration, null until loadConfigurations has read it. */
    static LauncherScreen launcherScreen = null;

    private static boolean configurationsLoaded = false;

    /**
     * Reads the backend, frontend and override settings into SettingsManager, in that order, so
     * later files override earlier ones, and then the launcher configuration. After the first load
     * nothing is read again unless reload is set, so settings changed at run time stay.
     */
    public static synchronized void loadConfigurations(boolean reload) {
        if (configurationsLoaded && !reload) {
            return;
        }
        for (int rawId : new int[]{R.raw.backend_configuration, R.raw.frontend_configuration, R.raw.override_configuration}) {
            InputStream in = AppUtils.openRawResource2(rawId);
            try {
                SettingsManager.load(in);
            } catch (IOException e) {
                Log.e(TAG, "could not read configuration " + rawId, e);
            } finally {
                closeQuietly(in);
            }
        }
        try {
            File configFile = LaunchConfiguration.getCurrentConfigFile();
            launcherScreen = new Persister(LaunchConfiguration.MATCHER, LaunchConfiguration.FORMAT)
                    .read(LauncherScreen.class, configFile);
        } catch (Exception e) {
            Log.e(TAG, "could not read the launcher configuration", e);
        }
        configurationsLoaded = true;
    }

    /**
     * Sends all log4j logging to the Android log, and events at TOAST_LOG_LEVEL or above to the
     * user as toasts. Done in code, since both appenders take constructor arguments.
     */
    public static void configureLogging() {
        Logger root = Logger.getRootLogger();
        root.removeAllAppenders();
        root.addAppender(new AndroidLogAppender(2));
        root.addAppender(new AndroidToastAppender(TOAST_LOG_LEVEL));
        root.setLevel(Level.DEBUG);
    }

    /**
     * Writes the stream into the file, after skipping the first skipBytes bytes of the stream, and
     * closes the stream.
     *
     * @return the number of bytes written
     */
    public static long copyStreamToFile(InputStream in, int skipBytes, File file) throws IOException {
        long written = 0;
        try {
            long skipped = 0;
            while (skipped < skipBytes) {
                long n = in.skip(skipBytes - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    written += n;
                }
            } finally {
                out.close();
            }
        } finally {
            closeQuietly(in);
        }
        return written;
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Log.w(TAG, "could not close stream", e);
            }
        }
    }

    /** This app's id towards a position receiver; the same for the whole run of the app. */
    private static final java.util.UUID CLIENT_UUID = java.util.UUID.randomUUID();

    /**
     * Connects to the position receiver at the address ip, on the port of General
     * position_receiver_port, and makes it the channel the app's positions go to. False when it
     * cannot be reached.
     */
    public static boolean startNetworkClient(String ip) {
        int port = SettingsManager.getSettings("General").getInt("position_receiver_port", 7711);
        try {
            at.ixdavan.bauinf.utils.CommRegistry.setCommChannel(
                    new at.ixdavan.bauinf.comm.CommChannel(ip, port, CLIENT_UUID));
            return true;
        } catch (IOException e) {
            Log.w(TAG, "no position receiver at " + ip + ":" + port, e);
            return false;
        }
    }

    public static java.util.UUID getClientUuid() {
        return CLIENT_UUID;
    }
}
