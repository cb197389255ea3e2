/*
 * Keeps the app's start-up state and its database catalogue in static fields, so every caller
 * shares one view of them. loadConfigurations fills SettingsManager and launcherScreen, which the
 * launcher item builders read later. startWithDatabase resolves a database name from the argument,
 * the last used name or a blocking choice dialog. It writes the name into the General settings
 * through selectDb, then runs StartupTask on the calling thread and waits on DB_LOCK until
 * finishStartup marks the start-up complete. The list of installed files is cached in
 * knownDbFiles, dropped by invalidateDatabases and rebuilt lazily on the next lookup, while the
 * metadata read by registerDbFiles goes into the DbFileNames caches that the items use.
 */
package com.beltavio.android.backend.backendAccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.app.AppBinary;
import at.ixdavan.bauinf.db.app.AppBinaryFunction;
import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;
import at.ixdavan.bauinf.model.AppModel;
import at.ixdavan.bauinf.utils.DateUtils;
import at.ixdavan.bauinf.utils.SettingsManager;
import at.ixdavan.bauinf.utils.UuidUtils;

import com.beltavio.android.backend.R;
import com.beltavio.android.backend.AppStrings;
import com.beltavio.android.backend.DrawableRes;
import com.beltavio.android.backend.launchConfiguration.AppActionEntry;
import com.beltavio.android.backend.launchConfiguration.DownloadableDatabase;
import com.beltavio.android.backend.launchConfiguration.ImportedDatabase;
import com.beltavio.android.backend.launchConfiguration.IntegratedDatabase;
import com.beltavio.android.backend.launchConfiguration.LaunchConfiguration;
import com.beltavio.android.backend.launchConfiguration.LauncherScreen;
import com.beltavio.android.backend.launchConfiguration.LocalUserDatabase;
import com.beltavio.android.backend.launchConfiguration.ScreenEntry;
import com.beltavio.android.backend.launchConfiguration.ScreenItem;
import com.beltavio.android.backend.launchConfiguration.Weblink;
import com.beltavio.android.backend.utils.ActivityResultCallback;
import com.beltavio.android.backend.utils.AndroidLogAppender;
import com.beltavio.android.backend.utils.AndroidToastAppender;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.DbDownloader;
import com.beltavio.android.backend.utils.DbFileNames;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.TaskApi;
import com.beltavio.android.backend.utils.expansionFile.ExpansionFileDownloaderActivity;
import com.beltavio.android.backend.utils.imageloader.FileImageRequest;
import com.beltavio.android.backend.utils.imageloader.ImageRequest;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The app's access to its configurations and databases: loading the settings and the launcher
 * configuration, logging, installing, listing, choosing and opening the databases, and the request
 * codes of the activities it starts. An instance receives the results of those activities.
 */
public class BackendAccess implements ActivityResultCallback {

    public static final String TAG = BackendAccess.class.getSimpleName();
    private static final Logger LOG = Logger.getLogger(BackendAccess.class);

    /** Database name that makes StartupTask abort instead of opening a file. */
    static final String ABORT_STARTUP_MESSAGE = "<abort startup>";
    /**
     * Stored as the last used database while the choice dialog closes for the options of an
     * entry or for the database already open; resetLastUsedDb then keeps the choice open.
     */
    static final String DB_DIR_NAME_MARKER = "<db dir>";
    /**
     * Every name handling step keys on this ending: listings keep only files that end with it, and
     * baseName strips it so that "x" and "x.h2.db" name the same database.
     */
    private static final String DB_SUFFIX = ".h2.db";
    /**
     * Edge length in pixels to which database icons, launcher icons and resource bitmaps are
     * decoded, so every launcher tile gets a 256 by 256 image.
     */
    private static final int ICON_SIZE = 256;
    /** The intent action a barcode scanner app answers with SCAN_RESULT. */
    static final String QR_SCAN_ACTION = "com.google.zxing.client.android.SCAN";

    /** Guards the startup flags and the database choice. */
    static final Object DB_LOCK = new Object();
    /**
     * Written only while holding DB_LOCK; volatile so that a thread reading it without the lock
     * still sees the latest value.
     */
    static volatile boolean startupInProgress = false;
    /**
     * Read in the wait loop of waitForDbReady; only finishStartup sets it true, while startup and
     * shutdownDbServices set it false, so waiters block again until the next start-up completes.
     */
    private static boolean startupComplete = false;
    static AppModel appModel = null;
    /**
     * Set back to zero by resetStartupAttempts.
     */
    static int startupAttempts = 0;
    static ProgressDialog progressDialog = null;
    /** The database choice dialog. */
    static AlertDialog alertDialog = null;

    /**
     * True from the moment chooseDatabase starts waiting until resetLastUsedDb clears it, which is
     * the signal that ends that wait.
     */
    private static boolean dbChoicePending = false;
    /**
     * Set under DB_LOCK by saveLastUsedDb; chooseDatabase clears it before showing the dialog and
     * returns it afterwards, so it stays null when the dialog is cancelled.
     */
    private static String chosenDb = null;
    /**
     * Set by checkDbOpened and cleared by shutdownDbServices; resetLastUsedDb restores the last
     * used name from it, and getCurrentDbItem builds the open database's entry from it.
     */
    private static File currentDbFile = null;
    /**
     * Null means the list is stale; getKnownDbFiles then rescans both folders. Every access goes
     * through a synchronized static method, so the class monitor guards it.
     */
    private static List<File> knownDbFiles = null;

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

    /**
     * Only read and written inside the synchronized loadConfigurations, which is why it needs no
     * volatile.
     */
    private static boolean configurationsLoaded = false;

    /**
     * Reads the backend, frontend and override settings into SettingsManager, in that order, so
     * later files override earlier ones, and then the launcher configuration. After the first load
     * nothing is read again unless reload is set, so settings changed at run time stay.
     */
    public static synchronized void loadConfigurations(boolean reload) {
        // Later calls without reload return here, so values put into SettingsManager at run time
        // are not overwritten by the raw files.
        if (configurationsLoaded && !reload) {
            return;
        }
        // The order is significant: override_configuration is loaded last, so its values win over
        // the backend and frontend files.
        for (int rawId : new int[]{R.raw.backend_configuration, R.raw.frontend_configuration, R.raw.override_configuration}) {
            InputStream in = AppUtils.openRawResource(rawId);
            try {
                // A failed file is only logged, and the loop still reads the ones after it;
                // closeQuietly also copes with a null stream.
                SettingsManager.load(in);
            } catch (IOException e) {
                Log.e(TAG, "could not read configuration " + rawId, e);
            } finally {
                closeQuietly(in);
            }
        }
        try {
            // When this read fails, launcherScreen keeps its earlier value, which after a failed
            // first load is null, and getPublicApps then returns no items.
            File configFile = LaunchConfiguration.getCurrentConfigFile();
            launcherScreen = new Persister(LaunchConfiguration.MATCHER, LaunchConfiguration.FORMAT)
                    .read(LauncherScreen.class, configFile);
        } catch (Exception e) {
            Log.e(TAG, "could not read the launcher configuration", e);
        }
        // Set even when some reads failed, so a broken file is not read again until a caller
        // passes reload.
        configurationsLoaded = true;
    }

    /**
     * Sends all log4j logging to the Android log, and events at TOAST_LOG_LEVEL or above to the
     * user as toasts. Done in code, since both appenders take constructor arguments.
     */
    public static void configureLogging() {
        Logger root = Logger.getRootLogger();
        // Clearing the appenders first keeps repeated calls from doubling every log line and
        // toast.
        root.removeAllAppenders();
        root.addAppender(new AndroidLogAppender(2));
        root.addAppender(new AndroidToastAppender(TOAST_LOG_LEVEL));
        // DEBUG on the root logger lets all events through to the appenders; the toast appender is
        // built with its own threshold.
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
            // InputStream.skip may skip fewer bytes than asked, so the loop repeats; for skipBytes
            // 100 with skips of 60 and then 40 it stops at 100. A result of zero or less ends it
            // early, so a stream shorter than skipBytes yields an empty file and no error.
            while (skipped < skipBytes) {
                long n = in.skip(skipBytes - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
            // Opened only after the skip; if the file cannot be created the exception propagates,
            // and the outer finally still closes the input stream.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    // Counts only the bytes actually written, so the skipped prefix is never part
                    // of the result.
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

    // start-up

    /**
     * Opens a database and returns when its start-up has ended. Without a name the last used
     * database is opened, or, if there is none, the one the user chooses.
     */
    public static void startWithDatabase(String dbName) {
        // Runs first so that databases shipped in the assets are installed before any name is
        // looked up.
        initDatabases();
        String name = baseName(dbName);
        if (name == null) {
            // With no name given, the last used one is tried, but it is dropped when findDbFile no
            // longer finds its file, for example after it was deleted.
            name = getLastUsedDbName();
            if (name != null && findDbFile(name) == null) {
                name = null;
            }
        }
        if (name == null) {
            // Blocks this thread until the choice dialog closes; a cancelled dialog gives null.
            name = chooseDatabase();
        }
        if (name == null) {
            // With no database to open, this marker is stored as the file name so that StartupTask
            // aborts instead of opening a file.
            SettingsManager.getSettings("General").putString("db_file_name", ABORT_STARTUP_MESSAGE);
        } else {
            selectDb(name);
        }
        // start runs StartupTask on this same thread; the wait below then lasts until
        // finishStartup, which may come later from onActivityResult when the terms of use are
        // shown.
        start();
        waitForDbReady();
    }

    /**
     * Unlike retryStartup, this runs the start-up on the calling thread and does not count an
     * attempt.
     */
    public static void start() {
        startup(false);
    }

    /** A new attempt, counted in the progress dialog; runs off the calling thread. */
    public static void retryStartup() {
        AppUtils.executeTask(new Runnable() {
            @Override
            public void run() {
                startup(true);
            }
        });
    }

    private static void startup(boolean countAttempt) {
        // Only posted to the UI thread, so the task below may begin before the progress dialog
        // shows.
        AppUtils.runOnUiThread(new ShowProgressRunnable(countAttempt));
        // Clearing startupComplete before the task runs makes any waitForDbReady call from now on
        // block until this attempt ends.
        synchronized (DB_LOCK) {
            startupComplete = false;
            startupInProgress = true;
            DB_LOCK.notifyAll();
        }
        // Runs synchronously here; it does not put the start-up on another thread.
        new StartupTask().run();
    }

    public static void finishStartup() {
        AppUtils.runOnUiThread(new DismissProgressRunnable());
        CadmsDB db = CadmsDB.getCurrent();
        // A current database whose file is missing is released, so that later calls do not see an
        // instance without a file.
        if (db != null && !db.getDatabaseFile().exists()) {
            // StartupTask deleted it as damaged
            CadmsDB.releaseInstance();
            LOG.error("The database " + db.getName() + " was damaged and has been deleted.");
        }
        // The flags change together under the lock, and notifyAll wakes every thread in
        // waitForDbReady at once.
        synchronized (DB_LOCK) {
            startupInProgress = false;
            startupComplete = true;
            DB_LOCK.notifyAll();
        }
        // The update check is queued only after the waiters are released, so it never delays the
        // start-up.
        AppUtils.executeUnimportant(new DbUpdateCheckRunnable());
    }

    public static boolean isStartupComplete() {
        synchronized (DB_LOCK) {
            return startupComplete;
        }
    }

    /**
     * Blocks until the start-up has ended.
     *
     * @return whether a database is open then
     */
    public static boolean waitForDbReady() {
        synchronized (DB_LOCK) {
            // The loop guards against spurious wake-ups, and the flag is checked again after each
            // notify.
            while (!startupComplete) {
                try {
                    DB_LOCK.wait();
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early with false, even when a start-up is still
                    // running.
                    return false;
                }
            }
        }
        // A completed start-up can still end with no database, for example after an abort or
        // declined terms, so the result asks the current instance.
        CadmsDB db = CadmsDB.getCurrent();
        return db != null && db.isOpen();
    }

    static void resetStartupAttempts() {
        startupAttempts = 0;
    }

    /** After StartupTask opened the database: records it as the open and last used one. */
    static void checkDbOpened() {
        CadmsDB db = CadmsDB.getCurrent();
        if (db != null && db.isOpen()) {
            // The open database becomes the current file, and saveLastUsedDb stores its base name,
            // selects it and sets chosenDb.
            currentDbFile = db.getDatabaseFile();
            saveLastUsedDb(baseName(currentDbFile.getName()));
        } else {
            LOG.error("The database could not be opened.");
        }
    }

    static void reportStartupAbort() {
        LOG.error("No database was chosen.");
    }

    /**
     * @param dbFile a database file, or null for the open database
     * @return its id as the database or the cached names give it, or null if it has none
     */
    static UUID getCurrentDbUuid(File dbFile) {
        UUID id = null;
        String fileName;
        if (dbFile == null) {
            // For the open database the id stored inside it wins; when that text is missing or
            // gives no id, the cached mapping by file name below is used.
            AppText idText = AppText.find(AppTextFunction.TYPE.DATABASE_ID);
            id = idText != null ? UuidUtils.parseUuid(idText.getValue()) : null;
            fileName = CadmsDB.getInstance().getName();
        } else {
            fileName = dbFile.getName();
        }
        // For a given file only the cache is consulted; an unknown file name gives whatever
        // DbFileNames returns for it.
        return id != null ? id : DbFileNames.getDbIdForFilename(fileName);
    }

    /** Results of the activities started for a result with this instance as callback. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Either branch ends in finishStartup, so the thread waiting in startWithDatabase is
        // released whether the terms were accepted or not.
        if (requestCode == REQUEST_DB_SETTINGS) {
            // the database's terms of use: accepted, the database is used, else it is closed
            if (resultCode == Activity.RESULT_OK) {
                checkDbOpened();
            } else {
                // Declining the terms closes the database that StartupTask had opened, so
                // waitForDbReady then returns false.
                CadmsDB.releaseInstance();
                reportStartupAbort();
            }
            finishStartup();
        } else if (requestCode == REQUEST_DB_DOWNLOAD) {
            // data is null when the download activity returned without an intent, and the result
            // then counts as a failure.
            String fileName = data != null ? data.getStringExtra(DbDownloader.EXTRA_DOWNLOAD_FILENAME) : null;
            if (resultCode == Activity.RESULT_OK && fileName != null) {
                File dbFile = new File(data.getStringExtra(DbDownloader.EXTRA_SAVE_FOLDER_PATH), fileName);
                // Reads the new file's name, id and icon into the caches and adds it to the known
                // files, if that list is loaded.
                registerDbFiles(Collections.singletonList(dbFile));
                // Passing the file name with its suffix is fine, because saveLastUsedDb strips it
                // before storing and selecting it.
                saveLastUsedDb(fileName);
                AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(AppUtils.getContext());
                builder.setTitle(AppStrings.app_name_downloader);
                builder.setMessage(AppUtils.getStringRes(AppStrings.download_finished) + ": " + fileName);
                builder.setPositiveButton(AppStrings.ok, new NoopClickListener());
                builder.setOnDismissListener(new ReinitDismissListener());
                builder.show();
            } else {
                AppUtils.showLongToast(AppUtils.getStringRes(AppStrings.download_not_successful) + ": " + fileName);
            }
        }
    }

    /** After a download: the database list is read again and the start-up starts over. */
    static void reloadAfterDownload() {
        // The known list is dropped first so the next lookup rescans and sees the downloaded file;
        // the new start-up then runs off the calling thread.
        invalidateDatabases();
        retryStartup();
    }

    static void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "permission result " + requestCode + " for " + Arrays.toString(permissions));
    }

    public static void shutdownDbServices() {
        // Stops the update checker before the database is released.
        AppUtils.stopDbUpdateChecker();
        CadmsDB.releaseInstance();
        currentDbFile = null;
        synchronized (DB_LOCK) {
            // A later waitForDbReady call blocks until a new start-up completes.
            startupComplete = false;
        }
    }

    /**
     * Starts the download of the declared expansion files when they are missing.
     *
     * @return true if that activity was started; its result comes as REQUEST_EXPANSION_FILE
     */
    public static boolean ensureExpansionFile() {
        // When the files are present nothing is started and the caller goes on without waiting for
        // a result.
        if (AppUtils.areExpansionFilesAvailable()) {
            return false;
        }
        // The current context must be an Activity, or this cast throws.
        Activity activity = (Activity) AppUtils.getContext();
        activity.startActivityForResult(new Intent(activity, ExpansionFileDownloaderActivity.class), REQUEST_EXPANSION_FILE);
        return true;
    }

    /** The launcher tells that it is in front; no part of the back end depends on it. */
    public static void setActive(boolean isActive) {
    }

    // installed databases

    /** The app's own folder of installed databases. */
    static File getInternalDbDir() {
        // Context.getDir creates the folder when it is missing, so the result always names an
        // existing private folder.
        return AppUtils.getContext().getDir("db", Context.MODE_PRIVATE);
    }

    /** The folder on the external storage where downloaded and the user's databases lie. */
    public static File getExternalDbDir(boolean create) {
        // The folder is named by the app's data folder name under the external storage root;
        // without create it may not exist, and listDbFiles then yields an empty list.
        File dir = new File(Environment.getExternalStorageDirectory(), AppUtils.getAppDataFolderName());
        if (create) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Installs the databases that ship in the assets folder db/ and are not installed yet, and
     * makes the app's folder the install folder if none is set.
     */
    public static void initDatabases() {
        File dir = getInternalDbDir();
        // An empty setting counts as unset; an install folder chosen earlier is kept.
        if (SettingsManager.getSettings("General").getString("db_install_dir", "").isEmpty()) {
            SettingsManager.getSettings("General").putString("db_install_dir", dir.getAbsolutePath());
        }
        for (String asset : AppUtils.listAssets("db")) {
            // The check is by file name in the app's folder, so a database installed once is never
            // copied over again, even when the asset changes.
            if (asset.endsWith(DB_SUFFIX) && !new File(dir, asset).exists()) {
                // Each install also makes that database the last used one, so when several are
                // new, the last in the asset listing order ends up selected.
                installDbFromAssets(baseName(asset));
            }
        }
    }

    static List<File> listInternalDbFiles() {
        return listDbFiles(getInternalDbDir());
    }

    private static List<File> listDbFiles(File dir) {
        List<File> files = new ArrayList<File>();
        // listFiles gives null for a missing or unreadable folder, which yields an empty list here
        // rather than an exception.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.getName().endsWith(DB_SUFFIX)) {
                    files.add(child);
                }
            }
        }
        // Sorted so the launcher and the choice dialog show the files in a stable order.
        Collections.sort(files, new DbFileNameComparator());
        return files;
    }

    public static Collection<File> listInternalDbSubapps() {
        return listInternalDbFiles();
    }

    static boolean isPredefinedDb(String dbName) {
        // Accepts the name with or without its suffix, since baseName strips it before the suffix
        // is added again.
        return AppUtils.assetExists("db", baseName(dbName) + DB_SUFFIX);
    }

    static boolean isDbFileInstalled(File dbFile) {
        // File.equals compares paths, so only a file given by the same path as in the app's folder
        // counts as installed.
        return listInternalDbFiles().contains(dbFile);
    }

    /** Copies the database from the assets into the app's folder and makes it the last used one. */
    static void installDbFromAssets(String dbName) {
        String name = baseName(dbName);
        // Run directly, so the copy is finished when this method returns and the last used name
        // can be set right after.
        new DbWriteRunnable(new File(getInternalDbDir(), name + DB_SUFFIX),
                AppUtils.openAsset("db/" + name + DB_SUFFIX), null, name, null).run();
        saveLastUsedDb(name);
    }

    /** Names of the databases in the expansion files (zip archives). */
    static Collection<String> listExpansionDbNames() {
        List<String> names = new ArrayList<String>();
        for (File obb : AppUtils.getExpansionFileList()) {
            try {
                ZipFile zip = new ZipFile(obb);
                try {
                    // Entries inside subfolders are reduced to their last path part, so
                    // "data/x.h2.db" lists as "x"; the same name can appear once for each archive.
                    for (ZipEntry entry : Collections.list(zip.entries())) {
                        if (entry.getName().endsWith(DB_SUFFIX)) {
                            names.add(baseName(new File(entry.getName()).getName()));
                        }
                    }
                } finally {
                    zip.close();
                }
            } catch (IOException e) {
                // An unreadable archive is only logged, and the remaining archives are still
                // searched.
                Log.e(TAG, "could not read expansion file " + obb, e);
            }
        }
        return names;
    }

    static void installDbFromExpansionFile(String dbName) {
        for (File obb : AppUtils.getExpansionFileList()) {
            try {
                ZipFile zip = new ZipFile(obb);
                try {
                    for (ZipEntry entry : Collections.list(zip.entries())) {
                        // Matched on the entry's last path part, so the first archive holding the
                        // file wins, whatever folder it sits in.
                        if (new File(entry.getName()).getName().equals(dbName + DB_SUFFIX)) {
                            // The copy runs synchronously, so it reads the entry's stream before
                            // the finally closes the archive, which also happens on the return
                            // below.
                            new DbWriteRunnable(new File(getInternalDbDir(), dbName + DB_SUFFIX),
                                    zip.getInputStream(entry), null, dbName, null).run();
                            saveLastUsedDb(dbName);
                            return;
                        }
                    }
                } finally {
                    zip.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "could not install " + dbName + " from " + obb, e);
            }
        }
    }

    /**
     * Copies the database of that file name from the external folder into dbFile and records its
     * publish date, then tells the callback.
     */
    static void copyDbFile(TaskApi.TaskCallback callback, String publishDate, File dbFile, Context context) {
        // The source is looked up by the same file name in the external folder, so dbFile's own
        // folder does not matter for finding it.
        File source = new File(getExternalDbDir(false), dbFile.getName());
        try {
            copyStreamToFile(new FileInputStream(source), 0, dbFile);
            registerDbFiles(Collections.singletonList(dbFile));
            UUID id = DbFileNames.getDbIdForFilename(dbFile.getName());
            Date published = AppUtils.parsePublishedDate(publishDate);
            // The publish date is cached only when the copied file maps to an id and the date
            // could be parsed.
            if (id != null && published != null) {
                DbFileNames.cacheDbPublishedTime(id, published);
            }
        } catch (IOException e) {
            LOG.error("Could not copy " + source + " to " + dbFile, e);
        }
        // The callback is told even when the copy failed, so the caller always gets onFinished
        // exactly once.
        if (callback != null) {
            callback.onFinished();
        }
    }

    /**
     * Writes a new database of the user's own from the empty template, with a new id, its name and
     * icon, and registers it. Blocks until it is written.
     */
    public static void createUserDb(File dbFile, String appName, Bitmap icon) {
        // Every user database starts from the same template, and the random id keeps two of them
        // with the same name apart in the id caches.
        new DbWriteRunnable(dbFile, AppUtils.openRawResource(R.raw.empty_user_db_template_h2_db),
                UUID.randomUUID(), appName, icon).run();
    }

    /** Writes the metadata into the database file (see SetDbMetaDataTask). */
    static void writeDbMetadata(File dbFile, UUID dbId, String appName, Bitmap icon) {
        // Runs on the calling thread, so the metadata is written when this returns.
        new SetDbMetaDataTask(dbFile, dbId, appName, icon).run();
    }

    static CadmsDB openDbForMetadata(File dbFile) {
        try {
            // Failures of any kind give null, which registerDbFiles treats as a file to skip.
            return CadmsDB.open(dbFile);
        } catch (Exception e) {
            Log.e(TAG, "could not open " + dbFile, e);
            return null;
        }
    }

    /** Reads name, id and icon of each database and caches them; adds the files to the known ones. */
    public static synchronized void registerDbFiles(List<File> dbFiles) {
        for (File dbFile : dbFiles) {
            // A file that cannot be opened is skipped entirely, so it is neither cached nor added
            // to the known files.
            if (openDbForMetadata(dbFile) == null) {
                continue;
            }
            try {
                String fileName = dbFile.getName();
                AppText name = AppText.find(AppTextFunction.TYPE.APP_NAME);
                // An empty name is not cached, and createDbItem then falls back to the base file
                // name.
                if (name != null && !name.getValue().isEmpty()) {
                    DbFileNames.cacheAppName(fileName, name.getValue());
                }
                AppText idText = AppText.find(AppTextFunction.TYPE.DATABASE_ID);
                UUID id = idText != null ? UuidUtils.parseUuid(idText.getValue()) : null;
                // The id is stored in both directions, id to file name and file name to id, which
                // the launcher items and getCurrentDbUuid look up.
                if (id != null) {
                    DbFileNames.cacheDbFilename(id, fileName);
                    DbFileNames.mapDbFilenameToDbId(fileName, id);
                }
                AppBinary icon = AppBinary.find(AppBinaryFunction.TYPE.APP_ICON_512x512);
                Bitmap bitmap = icon != null ? AppUtils.decodeBytesScaled(icon.getData(), ICON_SIZE, ICON_SIZE) : null;
                if (bitmap != null) {
                    AppUtils.cacheAppIcon(fileName, bitmap);
                }
            } catch (Exception e) {
                Log.e(TAG, "could not read the metadata of " + dbFile, e);
            } finally {
                // Released in every case, so no database stays open after registering, even when a
                // metadata read threw.
                CadmsDB.releaseInstance();
            }
            // When the list is not loaded nothing is added, since the next rescan lists both
            // folders anyway.
            if (knownDbFiles != null && !knownDbFiles.contains(dbFile)) {
                knownDbFiles.add(dbFile);
            }
        }
    }

    /**
     * Drops what is cached of a database file that is being deleted: its name, id mapping and
     * icon, and its place among the known databases.
     */
    static synchronized void unregisterDbMetadata(String fileName, UUID dbId) {
        DbFileNames.deleteMappedAppName(fileName);
        DbFileNames.deleteMappedDbId(fileName);
        // All three caches and the icon are dropped before the list is invalidated, so a rescan
        // shows no stale name for the file.
        DbFileNames.deleteMappedDbFilename(dbId);
        AppUtils.deleteAppIcon(fileName);
        invalidateDatabases();
    }

    public static synchronized void rescanDatabases() {
        // The app's folder comes first and the external folder second; each part is sorted on its
        // own, not the whole list.
        knownDbFiles = new ArrayList<File>(listInternalDbFiles());
        knownDbFiles.addAll(listDbFiles(getExternalDbDir(false)));
    }

    public static synchronized void invalidateDatabases() {
        knownDbFiles = null;
    }

    private static synchronized List<File> getKnownDbFiles() {
        if (knownDbFiles == null) {
            rescanDatabases();
        }
        // A copy is returned, so callers can iterate while another thread registers or rescans.
        return new ArrayList<File>(knownDbFiles);
    }

    /** The installed database file of that name, looked for in the install folder first. */
    static File findDbFile(String dbName) {
        String fileName = baseName(dbName) + DB_SUFFIX;
        // The install folder from the settings is tried first, then every known file in list
        // order, where the first equal name wins.
        File installed = new File(SettingsManager.getSettings("General").getString("db_install_dir", ""), fileName);
        if (installed.exists()) {
            return installed;
        }
        for (File file : getKnownDbFiles()) {
            if (file.getName().equals(fileName)) {
                return file;
            }
        }
        return null;
    }

    /** Makes the database the one StartupTask opens. */
    private static void selectDb(String dbName) {
        File file = findDbFile(dbName);
        if (file != null) {
            // The install folder follows the file that was found, so StartupTask opens it from
            // there; for an unknown name only the name is stored.
            SettingsManager.getSettings("General").putString("db_install_dir", file.getParent());
        }
        SettingsManager.getSettings("General").putString("db_file_name", baseName(dbName));
    }

    /** "x.h2.db" and "x" both give "x"; null stays null. */
    static String baseName(String dbName) {
        // String.replace removes every occurrence, not only the ending, so "a.h2.db.h2.db" also
        // gives "a".
        return dbName == null ? null : dbName.replace(DB_SUFFIX, "");
    }

    // last used database and the choice

    /** The name of the last used database, or null if none is known. */
    public static String getLastUsedDbName() {
        String name = AppUtils.getPreferences().getString(Preferences.Keys.LAST_USED_DATABASE_NAME, null);
        // The marker stored while the choice dialog is in its options step reads as no last used
        // database.
        return DB_DIR_NAME_MARKER.equals(name) ? null : name;
    }

    static void saveLastUsedDb(String dbName) {
        String name = baseName(dbName);
        // Storing the name selects it as well and sets chosenDb, so a waiting chooseDatabase
        // returns this name.
        AppUtils.getPreferences().putString(Preferences.Keys.LAST_USED_DATABASE_NAME, name);
        selectDb(name);
        synchronized (DB_LOCK) {
            chosenDb = name;
        }
    }

    /** Shows the choice of the installed databases and waits for it. @return the chosen name or null */
    private static String chooseDatabase() {
        synchronized (DB_LOCK) {
            // Both fields are reset before the dialog exists, so an earlier choice cannot be
            // returned for this one.
            dbChoicePending = true;
            chosenDb = null;
        }
        // The dialog is prepared on another thread while this one blocks below; the wait ends only
        // when resetLastUsedDb clears dbChoicePending.
        AppUtils.executeTask(new InitDatabasesRunnable());
        synchronized (DB_LOCK) {
            while (dbChoicePending) {
                try {
                    DB_LOCK.wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return chosenDb;
        }
    }

    /** The dialog of all installed databases; a click opens one, a long click offers its options. */
    public static void showDbSelection() {
        // The entries and their icons are built on the calling thread; only the dialog itself is
        // shown on the UI thread.
        List<ImageRequest> entries = new ArrayList<ImageRequest>();
        for (File file : getKnownDbFiles()) {
            entries.add(createDbItem(file));
        }
        AppUtils.runOnUiThread(new ShowDbSelectionTask(entries, entries, AppUtils.getPreferences()));
    }

    /** The choice dialog's entry of the open database, or null if none is open. */
    static ImageRequest getCurrentDbItem() {
        // Null after shutdownDbServices or before any database was opened.
        return currentDbFile != null ? createDbItem(currentDbFile) : null;
    }

    /**
     * Called whenever the choice dialog closes. After a choice, or when it was cancelled, the
     * waiting start-up goes on; when it closed for the options of an entry (the marker is stored),
     * the last used database is set back and the choice stays open.
     */
    static void resetLastUsedDb() {
        Preferences preferences = AppUtils.getPreferences();
        // Example: with the marker stored and "plan.h2.db" open, the name becomes "plan" again;
        // with none open it becomes null, and the choice stays pending.
        if (DB_DIR_NAME_MARKER.equals(preferences.getString(Preferences.Keys.LAST_USED_DATABASE_NAME, null))) {
            preferences.putString(Preferences.Keys.LAST_USED_DATABASE_NAME,
                    currentDbFile != null ? baseName(currentDbFile.getName()) : null);
            return;
        }
        synchronized (DB_LOCK) {
            // Any other close ends the choice, and notifyAll wakes the thread in chooseDatabase.
            dbChoicePending = false;
            DB_LOCK.notifyAll();
        }
    }

    /** After the options of an entry closed: the choice is shown again if it is still open. */
    static void resumeDbChoice() {
        synchronized (DB_LOCK) {
            // The check is made under the lock, but the list is rebuilt and the dialog shown
            // outside it, so the showing does not hold DB_LOCK.
            if (!dbChoicePending) {
                return;
            }
        }
        // The list is rescanned first, so a database deleted among the options no longer shows.
        invalidateDatabases();
        showDbSelection();
    }

    // launcher items

    /**
     * An installed database: a click makes it the last used one, a long click offers to delete it.
     */
    static FileImageRequest createDbItem(File dbFile) {
        // Example: for "plan.h2.db" without a cached app name the label is "plan".
        String name = DbFileNames.getAppName(dbFile.getName());
        if (name == null) {
            name = baseName(dbFile.getName());
        }
        return new FileImageRequest(new DbInstallAction(dbFile, baseName(dbFile.getName())),
                new DbOptionsTask(dbFile, name), name, AppUtils.loadAppIcon(dbFile.getName()), null,
                null, dbFile);
    }

    /** The items of the launcher configuration's screen entries available today. */
    public static List<ImageRequest> getPublicApps() {
        List<ImageRequest> items = new ArrayList<ImageRequest>();
        // Empty until loadConfigurations has read a launcher configuration.
        if (launcherScreen == null || launcherScreen.screenEntries == null) {
            return items;
        }
        for (ScreenEntry entry : launcherScreen.screenEntries) {
            // An entry counts only when it is available at this moment and has an item for the
            // default locale; otherwise it is skipped.
            ScreenItem item = entry.isAvailableOn(new Date()) ? entry.findItemForLocale(Locale.getDefault()) : null;
            if (item == null) {
                continue;
            }
            String label = item.label.value;
            Bitmap icon = entry.loadIconBitmap(item, ICON_SIZE, ICON_SIZE);
            if (item instanceof Weblink) {
                items.add(new ImageRequest(new OpenUrlTask(((Weblink) item).url.value), null, label, icon, null));
            } else if (item instanceof AppActionEntry) {
                AppActionEntry action = (AppActionEntry) item;
                items.add(new ImageRequest(new ActivityLaunchTask(action.android.className.value,
                        action.android.actionName), null, label, icon, null));
            } else if (item instanceof DownloadableDatabase || item instanceof ImportedDatabase) {
                items.add(createDownloadItem(item, label, icon));
            } else if (item instanceof IntegratedDatabase || item instanceof LocalUserDatabase) {
                // These items appear only when their id maps to a cached file name, that is, after
                // the database was registered once.
                UUID dbId = item instanceof IntegratedDatabase ? ((IntegratedDatabase) item).dbId.uuid
                        : ((LocalUserDatabase) item).dbId.uuid;
                String fileName = dbId != null ? DbFileNames.getDbFilename(dbId) : null;
                if (fileName != null) {
                    File dbFile = findDbFile(fileName);
                    if (dbFile == null) {
                        // When the mapped file is not found, the item still points into the app's
                        // folder, where that file would be installed.
                        dbFile = new File(getInternalDbDir(), fileName);
                    }
                    items.add(new FileImageRequest(new DbInstallAction(dbFile, baseName(fileName)), null,
                            label, icon, null, null, dbFile));
                }
            }
        }
        return items;
    }

    /**
     * A database to download: once downloaded its file opens like an installed one, else the
     * download starts.
     */
    private static ImageRequest createDownloadItem(ScreenItem item, String label, Bitmap icon) {
        UUID dbId;
        String url;
        String published = null;
        if (item instanceof DownloadableDatabase) {
            DownloadableDatabase db = (DownloadableDatabase) item;
            dbId = db.dbId.uuid;
            url = db.url.value;
            // The publish date is reformatted for DbDownloadRequest; a missing or unparsable date
            // leaves it null.
            Date date = db.published != null ? DateUtils.parseDate(db.published.value) : null;
            published = date != null ? AppUtils.formatPublishedDate(date) : null;
        } else {
            dbId = ((ImportedDatabase) item).dbId.uuid;
            url = ((ImportedDatabase) item).url.value;
        }
        String mapped = dbId != null ? DbFileNames.getDbFilename(dbId) : null;
        File dbFile = mapped != null ? findDbFile(mapped) : null;
        // A database that is already on the device opens like an installed one instead of being
        // downloaded again.
        if (dbFile != null) {
            return new FileImageRequest(new DbInstallAction(dbFile, baseName(mapped)), null, label, icon, null, null, dbFile);
        }
        return downloadItem(url, dbId, published, label, icon);
    }

    /** An item whose task downloads the database; its file name is the last part of the address. */
    private static ImageRequest downloadItem(String url, UUID dbId, String published, String label, Bitmap icon) {
        // Example: an address ending in "/My%20Plan.h2.db" gives the file "My Plan.h2.db" in the
        // external folder.
        String fileName = Uri.decode(Uri.parse(url).getLastPathSegment());
        return new FileImageRequest(new DbDownloadRequest(url, dbId, published), null, label, icon, null, null,
                new File(getExternalDbDir(false), baseName(fileName) + DB_SUFFIX));
    }

    /** The databases of the launcher configuration that are downloaded to the device. */
    private static List<ScreenItem> getDownloadableItems() {
        List<ScreenItem> items = new ArrayList<ScreenItem>();
        if (launcherScreen != null && launcherScreen.screenEntries != null) {
            for (ScreenEntry entry : launcherScreen.screenEntries) {
                ScreenItem item = entry.findItemForLocale(Locale.getDefault());
                // Only downloadable items are kept, and only those available now, in launcher
                // order.
                if (item instanceof DownloadableDatabase && entry.isAvailableOn(new Date())) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /** Every database of the launcher configuration to download, as a download item. */
    public static List<ImageRequest> getMobileDatabases() {
        List<ImageRequest> items = new ArrayList<ImageRequest>();
        for (ScreenItem item : getDownloadableItems()) {
            DownloadableDatabase db = (DownloadableDatabase) item;
            // Unlike the launcher items, these carry no publish date and no icon.
            items.add(downloadItem(db.url.value, db.dbId.uuid, null, item.label.value, null));
        }
        return items;
    }

    /** The download addresses of getMobileDatabases, in the same order. */
    public static List<String> getMobileDatabaseAddresses() {
        List<String> addresses = new ArrayList<String>();
        for (ScreenItem item : getDownloadableItems()) {
            // Built from the same filtered list as getMobileDatabases, so the indexes of both
            // lists line up.
            addresses.add(((DownloadableDatabase) item).url.value);
        }
        return addresses;
    }

    /**
     * Those of getMobileDatabases whose database is on the device already and has no update on the
     * server; the launcher downloads the others.
     */
    public static List<ImageRequest> getMappedDatabases() {
        List<ImageRequest> mapped = new ArrayList<ImageRequest>();
        List<ImageRequest> mobile = getMobileDatabases();
        List<ScreenItem> items = getDownloadableItems();
        // The index i is valid in both lists because each comes from getDownloadableItems in the
        // same order.
        for (int i = 0; i < items.size(); i++) {
            UUID dbId = ((DownloadableDatabase) items.get(i)).dbId.uuid;
            String fileName = dbId != null ? DbFileNames.getDbFilename(dbId) : null;
            // Only an update flag of TRUE excludes a database; an unknown flag counts as no
            // update.
            if (fileName != null && findDbFile(fileName) != null && !Boolean.TRUE.equals(DbFileNames.getHttpUpdateAvailable(dbId))) {
                mapped.add(mobile.get(i));
            }
        }
        return mapped;
    }

    /** The launcher's item that opens the choice of ways to add a database. */
    public static ImageRequest getAddDatabaseItem() {
        // Started through ActivityLaunchTask by its class name; the item's icon is the loaded
        // database icon.
        return new ImageRequest(new ActivityLaunchTask("com.beltavio.android.lbs.activities.AddDatabase", null), null,
                AppUtils.getStringRes(AppStrings.add_database), AppUtils.loadResourceBitmap(DrawableRes.db_icon_loaded, ICON_SIZE, ICON_SIZE), null);
    }

    /**
     * The item that asks a scanner app for a QR code naming a download; the code comes back to the
     * current activity as IMAGE_CODE_READER_REQUEST_CODE.
     */
    public static ImageRequest getQrCodeItem() {
        // Started from the current context, which must be an Activity; the callback is not used,
        // since the result comes through onActivityResult.
        TaskApi.DbTask scan = new TaskApi.DbTask() {
            @Override
            public void execute(TaskApi.TaskCallback callback) {
                ((Activity) AppUtils.getContext()).startActivityForResult(
                        new Intent(QR_SCAN_ACTION), IMAGE_CODE_READER_REQUEST_CODE);
            }
        };
        return new ImageRequest(scan, null, AppUtils.getStringRes(AppStrings.scan_qr_code),
                AppUtils.loadResourceBitmap(R.drawable.scan_qr_code, ICON_SIZE, ICON_SIZE), null);
    }

    /** The databases installed in the app's folder. */
    public static List<FileImageRequest> getLocalApps() {
        List<FileImageRequest> items = new ArrayList<FileImageRequest>();
        for (File file : listInternalDbFiles()) {
            items.add(createDbItem(file));
        }
        return items;
    }

    /** The databases in the external folder. */
    public static List<FileImageRequest> getFileApps() {
        List<FileImageRequest> items = new ArrayList<FileImageRequest>();
        for (File file : listDbFiles(getExternalDbDir(false))) {
            items.add(createDbItem(file));
        }
        return items;
    }

    /** The database item among the items whose file has that name, or null. */
    public static FileImageRequest findFileApp(String dbName, List<ImageRequest> items) {
        if (dbName != null) {
            for (ImageRequest item : items) {
                // Both sides are compared as base names, so "x" finds an item for "x.h2.db"; only
                // FileImageRequest items can match.
                if (item instanceof FileImageRequest && baseName(dbName).equals(baseName(item.getFileName()))) {
                    return (FileImageRequest) item;
                }
            }
        }
        return null;
    }

    private static void closeQuietly(InputStream in) {
        // Null is accepted, and a failing close is only logged, so callers in finally blocks never
        // see an exception from it.
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Log.w(TAG, "could not close stream", e);
            }
        }
    }

    /** This app's id towards a position receiver; the same for the whole run of the app. */
    private static final UUID CLIENT_UUID = UUID.randomUUID();

    /**
     * Connects to the position receiver at the address ip, on the port of General
     * position_receiver_port, and makes it the channel the app's positions go to. False when it
     * cannot be reached.
     */
    public static boolean startNetworkClient(String ip) {
        // When General has no position_receiver_port, port 7711 is used.
        int port = SettingsManager.getSettings("General").getInt("position_receiver_port", 7711);
        try {
            // setCommChannel is reached only when the channel could be built; on an IOException
            // the current channel stays as it was and false is returned.
            at.ixdavan.bauinf.utils.CommRegistry.setCommChannel(
                    new at.ixdavan.bauinf.comm.CommChannel(ip, port, CLIENT_UUID));
            return true;
        } catch (IOException e) {
            Log.w(TAG, "no position receiver at " + ip + ":" + port, e);
            return false;
        }
    }

    public static UUID getClientUuid() {
        return CLIENT_UUID;
    }
}
