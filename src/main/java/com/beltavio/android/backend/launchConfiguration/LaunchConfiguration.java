/*
 * Decides which launcher screen configuration file the app uses. getCurrentConfigFile uses
 * parseScreen to read only the root attributes of the bundled default and of the stored file. It
 * then keeps the newer of the two in the files directory via writeConfigFile. If the chosen screen
 * names a currentVersionUrl, it downloads that file on a background task and replaces the stored
 * copy when the download is newer. The caller waits on LOCK until the download callback sets
 * configReady. FORMAT and MATCHER are the settings for mapping the full XML to LauncherScreen
 * objects.
 */
package com.beltavio.android.backend.launchConfiguration;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import at.ixdavan.bauinf.comm.DownloadListener;
import com.beltavio.android.backend.R;
import com.beltavio.android.backend.backendAccess.BackendAccess;
import com.beltavio.android.backend.sync.HttpDownloader;
import com.beltavio.android.backend.utils.AppUtils;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;
import org.xmlpull.v1.XmlPullParser;

public class LaunchConfiguration {

    /**
     * Name of the stored configuration in the files directory; the downloaded copy uses a name
     * built from it.
     */
    private static final String CURRENT_CONFIG_NAME = "currentPredefinedSubAppConfiguration.xml";

    static final String TAG = LaunchConfiguration.class.getSimpleName();

    /**
     * Monitor shared by the download callback, which notifies, and getCurrentConfigFile, which
     * waits.
     */
    static final Object LOCK = new Object();

    /**
     * Set to false before each download and set to true under LOCK when the callback finishes. The
     * wait loop only exits once it is true.
     */
    static boolean configReady = false;

    /**
     * What the items of a screen entry are; the XML attribute holds the constant's name.
     */
    public enum ScreenEntryType implements Transform<ScreenEntryType> {
        WEBLINK, DATABASE, APP_ACTION;

        @Override
        public ScreenEntryType read(String value) {
            // valueOf is case-sensitive and throws IllegalArgumentException for names outside the
            // constants. For example, " WEBLINK " passes after the trim, but "weblink" fails.
            return valueOf(value.trim());
        }

        @Override
        public String write(ScreenEntryType value) {
            return value.name();
        }
    }

    /**
     * Protection of a screen entry; the XML attribute holds the constant's name.
     */
    public enum SecurityModeType implements Transform<SecurityModeType> {
        NONE;

        @Override
        public SecurityModeType read(String value) {
            // Only NONE is accepted; any other text makes valueOf throw.
            return valueOf(value.trim());
        }

        @Override
        public String write(SecurityModeType value) {
            return value.name();
        }
    }

    /**
     * XML declaration the mapper writes at the top of a document. It is used together with
     * MATCHER, so the custom value types are converted.
     */
    public static final Format FORMAT = new Format("<?xml version=\"1.0\" encoding= \"UTF-8\" ?>");
    /**
     * Supplies the converter for each custom attribute type; TransformMatcher lists them.
     */
    public static final Matcher MATCHER = new TransformMatcher();

    /**
     * Synchronized on the class, so two callers cannot compare and rewrite the stored file at the
     * same time. When a currentVersionUrl is present, it blocks the calling thread until the web
     * check has signalled.
     */
    public static synchronized File getCurrentConfigFile() {
        // Parsed outside any try block, so a RuntimeException from a bad bundled default
        // propagates to the caller. Its lastModified is the reference date for the stored copy.
        LauncherScreen defaultScreen = parseScreen(AppUtils.openRawResource(R.raw.default_predefined_subapp_configuration));

        final LauncherScreen launcherScreenObject;
        final boolean useDefaultConfig;

        final LauncherScreen currentScreenObject;

        String confDir = AppUtils.getFilesDirectory().getAbsolutePath();
        final File currentFile = new File(confDir, CURRENT_CONFIG_NAME);

        if (currentFile.exists()) {
            Log.d(TAG, "Current predefined SubApp configuration exists. Extracting date...");
            // Starts as true, so any failure to read or compare the stored file falls back to the
            // default.
            boolean useDefault = true;
            LauncherScreen currentScreen = null;

            try {
                currentScreen = parseScreen(new FileInputStream(currentFile));
                // A stored file without a lastModified attribute leaves lastModified null. The
                // NullPointerException that follows is caught below and keeps useDefault true.
                Date currentDate = currentScreen.lastModified.date;
                Date defaultDate = defaultScreen.lastModified.date;

                if (defaultDate == null || currentDate == null) {
                    // on error use default configuration
                } else {
                    // The stored copy wins when the dates are equal, because before() is false on
                    // equality. For example, two identical timestamps give useDefault false.
                    useDefault = currentDate.before(defaultDate);
                }

                Log.d(TAG, "Current predefined subapp configuration is" + (useDefault ? "" : " not") + " older than default configuration.");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (useDefault) {
                // A stale or unreadable stored file is removed here and rewritten from the default
                // below.
                currentFile.delete();
            }

            useDefaultConfig = useDefault;

            // Stays null when parsing failed. In that case useDefault is true, so this value is
            // never used.
            currentScreenObject = currentScreen;
        } else {
            Log.d(TAG, "Current predefined subapp configuration does not exist yet.");
            useDefaultConfig = true;

            currentScreenObject = null;
        }

        Log.d(TAG, "Using" + (useDefaultConfig ? " default" : " current") + " subapp configuration.");
        if (useDefaultConfig) {
            // Opens a new stream because parseScreen already closed the one used for
            // defaultScreen.
            writeConfigFile(currentFile, AppUtils.openRawResource(R.raw.default_predefined_subapp_configuration));
            launcherScreenObject = defaultScreen;
        } else {
            launcherScreenObject = currentScreenObject;
        }

        // Removes any earlier download, so the comparison in the callback only sees this run's
        // file.
        final File webConfigFile = new File(confDir, "the" + "Web" + CURRENT_CONFIG_NAME);
        if (webConfigFile.exists()) {
            webConfigFile.delete();
        }

        // Without a currentVersionUrl the method returns right away with the local choice.
        final UrlValue url = launcherScreenObject.currentVersionUrl;
        if (url != null) {
            // Cleared before the task starts, so the wait loop cannot pass on a value left by an
            // earlier call.
            configReady = false;
            try {
                webConfigFile.createNewFile();
                final HttpDownloader downloader = new HttpDownloader();
                // The download runs off the calling thread. launcherScreenObject and currentFile
                // are final so the callback can read them.
                AppUtils.executeTask(new Runnable() {

                    @Override
                    public void run() {
                        boolean success = downloader.fetchToFile(url.url, webConfigFile, new DownloadListener() {

                            @Override
                            public void onProgress(long bytes, long totalBytes, int percentage, int fileNumber, int totalFiles) {
                            }

                            @Override
                            public void onFinished(boolean success, int nTotalFailedDownloads) {
                                if (success) {
                                    LauncherScreen webScreen;
                                    try {
                                        webScreen = parseScreen(new FileInputStream(webConfigFile));
                                        // The download replaces the stored file only when it is
                                        // strictly newer. A missing lastModified on either side
                                        // throws here, is caught, and leaves the stored file as it
                                        // is.
                                        boolean useWeb = launcherScreenObject.lastModified.date.before(webScreen.lastModified.date);
                                        Log.d(TAG, "Current predefined subapp configuration is" + (useWeb ? "" : " not") + " older than the current web configuration.");

                                        if (useWeb) {
                                            writeConfigFile(currentFile, new FileInputStream(webConfigFile));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Signals whether or not the download succeeded, so the waiting
                                // caller is released in both cases.
                                synchronized (LOCK) {
                                    configReady = true;
                                    LOCK.notifyAll();
                                }
                            }
                        });

                        // The return value of fetchToFile only drives this log line. Releasing the
                        // waiter happens only in onFinished.
                        if (!success) {
                            Log.e(TAG, "could not download file from '" + url.url + "' to " + webConfigFile.getAbsolutePath());
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            // blocks until the web configuration check has finished
            synchronized (LOCK) {
                // The loop re-checks configReady after every wakeup. An interrupt is only printed,
                // and waiting continues.
                while (!configReady) {
                    try {
                        LOCK.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The file now holds the default, the earlier stored copy, or the newer download.
        return currentFile;
    }

    /**
     * writes the given inputStream to the launcherScreen config file (i.e. the file of the file parameter)
     * 
     * @param file
     * @param inputStream
     *            -- this has to be a valid launcherScreen configuration xml
     */
    static void writeConfigFile(final File file, final InputStream inputStream) {
        if (file.exists()) {
            // Deleted first, so the copy starts from a new empty file rather than overwriting old
            // content in place.
            file.delete();
        }
        try {
            // Creates the directory path if it is missing; any failure in these steps is printed
            // and not rethrown.
            file.getParentFile().mkdirs();
            file.createNewFile();
            BackendAccess.copyStreamToFile(inputStream, 0, file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // parses only the attributes of the launcherScreen root element
    static LauncherScreen parseScreen(InputStream inputStream) {
        // Only schemaVersion, lastModified and currentVersionUrl are filled; screenEntries stays
        // null.
        LauncherScreen screen = new LauncherScreen();
        XmlPullParser xpp = Xml.newPullParser();
        try {
            xpp.setInput(inputStream, "UTF-8");

            int eventType = xpp.getEventType();
            boolean foundLastModified = false;

            // Stops at the first launcherScreen start tag, matched case-insensitively, so nothing
            // after the root tag is read.
            while (eventType != XmlPullParser.END_DOCUMENT && !foundLastModified) {

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (xpp.getName().equalsIgnoreCase("launcherScreen")) {
                            String lastModifiedDateString = xpp.getAttributeValue(null, "lastModified");
                            Log.d(TAG, "Found Date lastModified=" + lastModifiedDateString);
                            // A missing or empty attribute leaves the field null instead of
                            // wrapping an empty string.
                            if (lastModifiedDateString != null && !lastModifiedDateString.isEmpty()) {
                                screen.lastModified = new LastModifiedDate(lastModifiedDateString);
                            }

                            String urlString = xpp.getAttributeValue(null, "currentVersionUrl");
                            Log.d(TAG, "Found Url currentVersionUrl=" + urlString);
                            if (urlString != null && !urlString.isEmpty()) {
                                screen.currentVersionUrl = new UrlValue(urlString);
                            }

                            String schemaVersionString = xpp.getAttributeValue(null, "schemaVersion");
                            Log.d(TAG, "Found Schema-Version schemaVersion=" + schemaVersionString);
                            if (schemaVersionString != null && !schemaVersionString.isEmpty()) {
                                screen.schemaVersion = new SchemaVersion(schemaVersionString);
                            }
                            // Set even when the attributes are absent, because the flag marks that
                            // the root tag was seen.
                            foundLastModified = true;
                            break;
                        }
                }

                eventType = xpp.next();
            }

            return screen;

        } catch (Exception e) {
            // Every parse error surfaces as an unchecked RuntimeException that wraps the original.
            throw new RuntimeException(e);
        } finally {
            try {
                // The stream is always closed here, so reading the same source again needs a new
                // stream.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
