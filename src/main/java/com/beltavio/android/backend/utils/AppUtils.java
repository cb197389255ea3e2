/*
 * Gathers app-wide helpers around one Activity held by a lazily created singleton. setContext, or
 * initialize, which also stores the names, the public key and the two expansion file descriptors,
 * must run first; helpers check hasContext and otherwise return a fallback such as null, an empty
 * string or -1. Bitmaps are decoded in two passes, bounds first and then a sampled decode, and are
 * scaled by computeSampleSize and computeTargetSize, with file and database images kept in a disk
 * cache under keys from buildCacheKey. Toast texts go through a shared list guarded by a fair lock
 * and are posted to the UI thread by small Runnable classes, while permission dialogs are wired
 * from listener classes in the same package. Static state also holds two lazily created thread
 * pools, the update checker, the speech engine and registered temp files, which shutdownExecutors
 * releases.
 */
package com.beltavio.android.backend.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.poi.PoiFile;
import at.ixdavan.bauinf.utils.SettingsManager;

import com.beltavio.android.backend.AppStrings;
import com.beltavio.android.backend.DrawableRes;
import com.beltavio.android.backend.backendAccess.BackendAccess;
import com.beltavio.android.backend.sync.DbUpdateChecker;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class AppUtils {

    /**
     * shutdownExecutors cancels the notification with this id whenever a notification manager is
     * set.
     */
    private static final int BELTAVIO_ID = 0x00000001;	// used for notifications

    /**
     * Edge length in pixels of cached database app icons; loadCachedIcon also stores a 256 pixel
     * version, and the placeholder icon is decoded at this size.
     */
    public static final int ICON_SIZE = 512;

    /**
     * Upper bound for keys from buildCacheKey, size suffix included; longer keys lose characters
     * from their start.
     */
    public static final int MAX_CACHE_KEY_LENGTH = 120;

    /**
     * getDbFileName strips and re-adds this suffix so a name ends with it exactly once, and
     * hasExpansionFile looks for files ending with it.
     */
    public static final String DB_FILE_SUFFIX = ".h2.db";

    /**
     * Appended to a database file name or a UUID string to name its cached metadata and icon file;
     * parseMetaDataUuid strips it again.
     */
    private static final String DB_APP_META_DATA_CACHE_SUFFIX = "_DbAppMetaData";
    /** 250MB **/
    private static final int SD_BITMAP_DISK_CACHE_SIZE = 1024 * 1024 * 250;


    /**
     * Log tag for these helpers; it takes the simple name of BackendAccess, so the logs appear
     * under that name.
     */
    private static final String TAG = BackendAccess.class.getSimpleName();

    // the request code that can be used to identify the activity result from device settings
    public static final int APP_SETTINGS_REQUEST_CODE = AppUtils.nextRequestCode();

    /**
     * Created by the first setContext call with a non-null activity; it only carries the current
     * activity, and hasContext tests it before the helpers use it.
     */
    static AppUtils instance = null;

    /**
     * Built by setContext with the no-argument constructor, so it binds to the looper of the
     * thread that first calls setContext.
     */
    private static Handler uiHandler = null;
    /**
     * Pending toast texts, added by queueToast and drained by flushUiMessages, each access made
     * while holding uiToastLock.
     */
    private static List<String> msgsForUI = null;
    /**
     * Fair, so waiting threads get it in arrival order, and reentrant, which lets queueToast call
     * flushUiMessages while holding it; null until setContext runs, and queueToast then drops
     * messages.
     */
    private static ReentrantLock uiToastLock = null;

    /**
     * Created by the first executeUnimportant call with 10 threads; shutdownExecutors leaves this
     * pool running.
     */
    private static ExecutorService unimportantTaskThreadPool = null;
    /**
     * Created by the first executeTask call with 20 threads; shutdownExecutors stops it and sets
     * it to null so the next call builds a new one.
     */
    private static ExecutorService taskThreadPool = null;
    /**
     * Created by getDbUpdateChecker and discarded by stopDbUpdateChecker, both synchronized on the
     * class.
     */
    private static DbUpdateChecker httpDbUpdateChecker = null;

    /**
     * Read by shutdownExecutors, which cancels BELTAVIO_ID when this is set.
     */
    private static NotificationManager notificationManager = null;
    /**
     * Package-visible so TtsInitListener can speak on it; speak replaces it after shutting down
     * the previous engine.
     */
    static TextToSpeech textToSpeechEngine = null;
    /**
     * Files handed out by createTempFile, created on first use, then deleted and cleared by
     * shutdownExecutors.
     */
    private static List<File> tempFilesToDeleteOnExit = null;

    /**
     * Fourteen date and time digits followed by a numeric zone offset such as +0100; shared by
     * parsePublishedDate and formatPublishedDate, and formatting uses the default time zone.
     */
    private static final DateFormat publishedDateFormat = new SimpleDateFormat("yyyyMMddHHmmssZ");


    /**
     * While false, loadResourceBitmapScaled skips the disk cache and decodes the resource on each
     * call.
     */
    private static boolean USE_RESOURCE_CACHING = false;
    /**
     * Enables the disk cache lookup and store in loadFileBitmapCached.
     */
    private static boolean USE_SD_CACHING = true;

    /**
     * Disk cache for decoded bitmaps, rebuilt on each setContext in the activity's cache directory
     * with a 250 MB limit and PNG compression.
     */
    private static BitmapDiskCache sdBitmapCacher;
    /**
     * Default until initialize sets the name; setContext also restores this default if the name is
     * null when the singleton is first created.
     */
    private static String appName = "Wayfinder";

    /**
     * Same default rule as appName, applied by setContext when the singleton is first created.
     */
    private static String appDataFolderName = "Wayfinder";
    /**
     * Cached result of isDebuggable; null means not computed yet.
     */
    private static Boolean isDebuggable = null;

    /**
     * Filled once by getDisplayMetrics and reused afterwards.
     */
    private static DisplayMetrics displayMetrics;

    /**
     * Flushes all pending messages as short toasts when run, so it can be posted to a handler.
     */
    static final Runnable shortToastFlusher = new ShortToastFlushTask();
    /**
     * Flushes all pending messages as long toasts when run.
     */
    static final Runnable longToastFlusher = new LongToastFlushTask();


    /**
     * Main file at index 0 and patch file at index 1, set by initialize; null before that.
     */
    private static ExpansionFile[] xAPKS = null;

    /**
     * Base64 public key passed to initialize and returned by getPublicKey.
     */
    private static String BASE64_PUBLIC_KEY = null;


    /**
     * Current activity; each setContext call with a non-null argument replaces it.
     */
    Activity context = null;
    /**
     * Private so the only instance comes from setContext.
     */
    private AppUtils() {
        super();
    }


    /**
     * Must run before the other helpers: the context is set first and
     * BackendAccess.loadConfigurations runs last. The version and size strings go through
     * Integer.parseInt and Long.parseLong, so non-numeric text throws NumberFormatException before
     * any expansion file is stored.
     */
    public static void initialize(
            Activity context,
            String appName,
            String appDataFolderName,
            String base64PublicKey,
            String mainExpansionVersion,
            String mainExpansionSize,
            String patchExpansionVersion,
            String patchExpansionSize
    ) {
        setContext(context);
        setAppName(appName);
        setAppDataFolderName(appDataFolderName);
        setPublicKey(base64PublicKey);
        // Main first and patch second, the order getMainExpansionFile and getPatchExpansionFile
        // read from.
        setExpansionFiles(
                new ExpansionFile(true, Integer.parseInt(mainExpansionVersion), Long.parseLong(mainExpansionSize)),
                new ExpansionFile(false, Integer.parseInt(patchExpansionVersion), Long.parseLong(patchExpansionSize)));
        BackendAccess.loadConfigurations(false);
    }

    private static void setAppName(String name) {
        appName = name;
    }

    public static String getAppName() {
        return appName;
    }

    private static void setAppDataFolderName(String folderName) {
        appDataFolderName = folderName;
    }

    public static String getAppDataFolderName() {
        return appDataFolderName;
    }

    /**
     * Null without context.
     */
    public static File getFilesDirectory() {
        return hasContext() ? instance.context.getFilesDir() : null;
    }

    /**
     * A null activity is ignored. The first non-null call builds the singleton, the UI handler,
     * the message list and the lock; every call then swaps in the activity and builds a new disk
     * bitmap cache.
     */
    public static void setContext(Activity context) {
        if (context != null) {
            if (instance == null) {
                instance = new AppUtils();
                uiHandler = new Handler();
                msgsForUI = new ArrayList<String>();
                uiToastLock = new ReentrantLock(true);

                if (appName == null) {
                    appName = "Wayfinder";
                }

                if (appDataFolderName == null) {
                    appDataFolderName = "Wayfinder";
                }

            }

            instance.context = context;

            // Rebuilt on each call, so the cache follows the latest activity's cache directory.
            sdBitmapCacher = new BitmapDiskCache(
                    context,
                    context.getCacheDir().getPath(),
                    SD_BITMAP_DISK_CACHE_SIZE,
                    Bitmap.CompressFormat.PNG,
                    50);

        }
    }

    /**
     * Null before setContext; otherwise the current activity.
     */
    public static Context getContext() {
        Context context = null;
        if (instance != null) context = instance.context;
        return context;
    }



    /**
     * Opens this app's page in the system app settings; the result returns to the activity under
     * APP_SETTINGS_REQUEST_CODE, and FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps that screen out of
     * the recent apps list.
     */
    public static void openAppSettings(final Activity context) {
        Uri packageUri = Uri.fromParts("package", context.getPackageName(), null);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivityForResult(intent, APP_SETTINGS_REQUEST_CODE);
    }

    /**
     * Below API 23 permissions are granted at install time, so true is returned without a check.
     */
    public static boolean hasPermission(final Activity context, final String permission) {
        boolean result = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        if (!result) {
            result = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return result;
    }

    /**
     * Checks if the permission has been granted (API < 23 behave as if granted)
     * and if not, requests it or, if it may not be requested anymore and showRationaleIfDenied is set,
     * shows a dialog on how to enable it in the app settings.
     * @param showRationaleIfDenied whether to show the settings hint instead of a request that is not possible anymore
     * @return true if the permission has been granted, false otherwise
     */
    public static boolean ensurePermissionWithRationale(final Activity ctx, final String permission, final int requestCode, final boolean showRationaleIfDenied) {
        // The return value is the state before any request; the outcome of a new request arrives
        // later in the activity's permission callback under requestCode.
        boolean granted = hasPermission(ctx, permission);
        if (!granted) {
            // True on API 23 and later when the system would show no rationale for this
            // permission.
            boolean neverAskAgain = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !ctx.shouldShowRequestPermissionRationale(permission);

            // bring up the permission dialog
            // or show hint on how to enable permissions in system settings (if requested)
            if (!neverAskAgain || !showRationaleIfDenied) {
                createPermissionRequestRunnable(null, null, ctx, permission, requestCode).run();
            } else {
                // Reveal where the user can enable permissions
                buildPermissionDeniedDialog(ctx, permission, requestCode).run();
            }

        }

        return granted;
    }

    /**
     * Never shows the settings dialog, so a missing permission is requested again on each call.
     */
    public static boolean ensurePermission(final Activity ctx, final String permission, final int requestCode) {
        return ensurePermissionWithRationale(ctx, permission, requestCode, false);
    }


    /**
     * Builds the dialog without showing it; the caller runs the returned Runnable on the UI
     * thread. The message resource is filled with the permission label and parsed as HTML, the
     * positive button opens the app settings and the negative one requests the permission again.
     */
    @NonNull
    private static Runnable buildPermissionDeniedDialog(final @NonNull Activity ctx, final @NonNull String permission, final int requestCode) {
        final String permLabel = getPermissionLabel(permission, ctx);

        String infoText = AppUtils.getFormattedStringRes(AppStrings.permission_request_not_possible_message, permLabel);

        AlertDialog.Builder builder = createAlertDialogBuilder(ctx);
        builder.setTitle(AppStrings.permission_request_not_possible_title);
        builder.setMessage(Html.fromHtml(infoText));
        builder.setPositiveButton(AppUtils.getStringRes(AppStrings.open_app_settings),
                new OpenSettingsListener(ctx));
        builder.setNegativeButton(AppUtils.getStringRes(AppStrings.cancel),
                new PermissionRetryListener(ctx, permission, requestCode));

        return new ShowDialogRunnable(builder);
    }

    /**
     * Returns the permission's label from the package manager, or the raw permission string when
     * the permission is unknown or no context exists; a null context falls back to the stored
     * activity.
     */
    @NonNull
    private static String getPermissionLabel(final @NonNull String permission, Context context) {
        if (context == null) context = instance.context;
        String permLabel = permission;

        if (context != null) {
            PackageManager pm = context.getPackageManager();
            try {
                PermissionInfo permInfos = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
                if (permInfos != null) {
                    permLabel = permInfos.loadLabel(pm).toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "could not get info for permission="+permission, e);
            }
        }

        return permLabel;
    }

    /**
     * Package-visible factory also used by PermissionRetryListener; with null title and message
     * the Runnable requests the permission without a dialog.
     */
    static Runnable createPermissionRequestRunnable(final String title, final String message, final Activity ctx, final String permission, final int requestCode) {
        return new PermissionRequestRunnable(title, message, ctx, permission, requestCode);
    }

    /**
     * Registers one module in four parallel collections keyed by its name, using defaultIcon when
     * icon is null. Adding the same name twice appends it again to the list, while the maps keep
     * the last values.
     */
    public static void putItem(Integer defaultIcon, Map<String, Runnable> updateModuleMap,
                               Map<String, Bitmap> updateBitmapMap, Map<String, Integer> updateIconMap,
                               List<String> updateModuleList, String moduleName, Integer icon, Bitmap placeIcon, Runnable updateTask) {
        updateModuleList.add(moduleName);
        updateIconMap.put(moduleName, (icon != null) ? icon : defaultIcon);
        updateBitmapMap.put(moduleName, placeIcon);
        updateModuleMap.put(moduleName, updateTask);
    }


    /**
     * Shown on the UI thread together with any messages still pending.
     */
    public static void showShortToast(String msg) {
        queueToast(msg, false);
    }

    /**
     * Shown on the UI thread together with any messages still pending, all as long toasts.
     */
    public static void showLongToast(String msg) {
        queueToast(msg, true);
    }

    /**
     * Adds the message to the pending ui messages and shows all pending messages as toasts.
     * @param msg
     * @param longToast
     */
    private static void queueToast(final String msg, final boolean longToast) {
        // Before setContext the lock is null and the message is dropped.
        if (uiToastLock != null) {
            uiToastLock.lock();
            try {
                msgsForUI.add(msg);
                // The reentrant lock lets flushUiMessages lock again on this thread; every pending
                // message, older ones too, is shown with this call's duration.
                flushUiMessages(longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            } finally {
                uiToastLock.unlock();
            }
        }
    }


    /**
     * Appends the localized not-implemented text on a new line, so both show in one short toast.
     */
    public static void showNotImplemented(String msg) {
        queueToast(msg + "\n" + AppUtils.getStringRes(AppStrings.not_implemented_yet), false);
    }


    /**
     * Posts one ToastShowRunnable per pending message to the UI thread and then empties the list;
     * without a context nothing is posted and the messages wait for the next flush.
     */
    static void flushUiMessages(int length) {
        if (hasContext()) {
            uiToastLock.lock();
            try {
                if (msgsForUI.size() > 0) {
                    for (final String msg : msgsForUI) {
                        runOnUiThread(new ToastShowRunnable(msg, length));
                    }
                }
                msgsForUI.clear();
            } finally {
                uiToastLock.unlock();
            }
        }
    }

    /**
     * Logs the message at debug level in 2048-character pieces, in order: 5000 characters give
     * pieces 0-2048, 2048-4096 and 4096-5000. An empty message logs nothing.
     */
    public static void logLong(String tag, String msg) {
        int i = 0;
        while (i < msg.length()) {
            Log.d(tag, msg.substring(i, Math.min(msg.length(), i + 2048)));
            i += 2048;
        }
    }

    /**
     * Uses the holo light dialog theme where it is available (>= 3.0).
     */
    public static AlertDialog.Builder createAlertDialogBuilder(Context ctx) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? new AlertDialog.Builder(ctx)
                : new AlertDialog.Builder(ctx, AlertDialog.THEME_HOLO_LIGHT);
    }




    /**
     * @param maps
     * @return If the provided intent can be resolved to an application stored on this device.
     */
    public static boolean canHandleIntent(Intent maps) {
        // Counts activities with MATCH_DEFAULT_ONLY, the filter an implicit startActivity applies;
        // false without context.
        boolean canHandle = false;
        if (hasContext()) {
            canHandle = instance.context.getPackageManager().queryIntentActivities(maps, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
        }
        return canHandle;
    }


    /**
     * Reads db_file_name from the General settings and removes every occurrence of the suffix
     * before appending it once: city and city.h2.db both give city.h2.db, and a missing setting
     * gives DB_NOT_DEFINED.h2.db.
     */
    public static String getDbFileName() {
        return SettingsManager.getSettings("General")
                .getString("db_file_name", "DB_NOT_DEFINED")
                .replace(DB_FILE_SUFFIX, "") + DB_FILE_SUFFIX;
    }

    /**
     * Example: city gives city.h2.db_DbAppMetaData, also the file name of the cached icon in
     * getDbIconsDir.
     */
    public static String getDbMetaDataFileName(String dbName) {
        return dbName.replace(DB_FILE_SUFFIX, "") + DB_FILE_SUFFIX + DB_APP_META_DATA_CACHE_SUFFIX;
    }

    /**
     * The UUID's string form followed by the metadata suffix.
     */
    public static String getMetaDataName(UUID id) {
        return id.toString() + DB_APP_META_DATA_CACHE_SUFFIX;
    }

    /**
     * Inverse of getMetaDataName: cuts off as many characters as the suffix has and parses the
     * rest, so a key that is not a UUID string plus the suffix throws an unchecked exception.
     */
    public static UUID parseMetaDataUuid(String key) {
        return UUID.fromString(key.substring(0, key.length() - DB_APP_META_DATA_CACHE_SUFFIX.length()));
    }

    /**
     * Null or empty input and text not matching the pattern give null; parse errors are only
     * printed.
     */
    public static Date parsePublishedDate(String publishedDate) {
        Date date = null;
        if (publishedDate != null && !publishedDate.isEmpty()) {
            try {
                date = publishedDateFormat.parse(publishedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    /**
     * Uses the shared pattern, so the text parses back with parsePublishedDate.
     */
    public static String formatPublishedDate(Date publishedDate) {
        return publishedDateFormat.format(publishedDate);
    }

    /**
     * Replaces the database's icon with a full-quality PNG in getDbIconsDir, then reloads it with
     * recache set so the disk bitmap cache holds the new 256 and 512 versions instead of the old
     * ones. Write errors are only printed.
     */
    public static void cacheAppIcon(String dbName, Bitmap appIcon) {
        deleteAppIcon(dbName);
        String cacheDirName = getDbMetaDataFileName(dbName);
        File cacheDir = getDbIconsDir();
        File cacheFile = new File(cacheDir, cacheDirName);
        Log.d("Db MetaData", "Caching App Icon ("+appIcon.getByteCount()+"B) for key " + cacheDirName);

        try {
            // Normally already gone after deleteAppIcon; checked again before writing.
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            // written beside it and then renamed, so that the launcher never reads half an icon
            File written = new File(cacheDir, cacheDirName + ".part");
            FileOutputStream fo = new FileOutputStream(written);
            appIcon.compress(Bitmap.CompressFormat.PNG, 100, fo);
            fo.flush();
            fo.close();
            written.renameTo(cacheFile);

            loadCachedIcon(dbName, true);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the 512 pixel icon, from the disk bitmap cache when present; null when no icon file
     * exists.
     */
    public static Bitmap loadAppIcon(String dbName) {
        return loadCachedIcon(dbName, false);
    }

    /**
     * @param dbName
     * @return Null if the icon is not cached on the filesystem.
     */
    public static File getAppIconFile(String dbName) {
        File cacheDir = getDbIconsDir();
        File cachedIcon = new File(cacheDir, getDbMetaDataFileName(dbName));

        return cachedIcon.exists() ? cachedIcon : null;
    }

    /**
     * With recache true both sizes are decoded from the file and stored even if cached. Only the
     * ICON_SIZE bitmap is returned; the 256 one is decoded just for its cache entry.
     */
    private static Bitmap loadCachedIcon(String dbName, boolean recache) {
        Bitmap cachedIcon = null;
        File iconFile = getAppIconFile(dbName);
        if (iconFile != null) {
            if (iconFile.exists()) {
                // load and cache the smaller size first
                loadFileBitmapCached(iconFile, 256, 256, true, recache);
                cachedIcon = loadFileBitmapCached(iconFile, ICON_SIZE, ICON_SIZE, true, recache);
            }
        }
        return cachedIcon;
    }

    /**
     * Stores the bundled placeholder drawable, decoded at ICON_SIZE with its aspect ratio kept, as
     * the database's icon.
     */
    public static void setPlaceholderIcon(String dbName) {
        deleteAppIcon(dbName);
        cacheAppIcon(dbName, loadResourceBitmap(DrawableRes.db_icon_loaded, ICON_SIZE, ICON_SIZE));
    }

    /**
     * Removes only the icon file; entries in the disk bitmap cache stay until cacheAppIcon reloads
     * with recache.
     */
    public static void deleteAppIcon(String dbName) {
        File iconFile = getAppIconFile(dbName);
        if (iconFile != null) {
            if (iconFile.exists()) {
                iconFile.delete();
            }
        }
    }

    /**
     * Builds a multi-line text with app label, version name and code, plus a marker in debuggable
     * builds. When showUserInfos is false it adds the configured database file name and the
     * APP_NAME text from the database, or <not set> when there is none; the result is also logged
     * at info level.
     */
    public static String getAppIdentification(boolean showUserInfos) {
        // show app name, version, db file name and db app name
        String appName = getAppLabel();
        String appVersion = getAppVersionName();
        int appVersionCode = getAppVersionCode();

        String appIdentification = "App: '"+appName+"' " + "\n"
                + "Version: '"+appVersion+"' "+"("+appVersionCode+")"
                + ((AppUtils.isDebuggable()) ? " ** FOR INTERNAL USE ONLY **" : "");

        if (!showUserInfos) {
            String dbFileName = getDbFileName();

            AppText dbAppName = AppText.find(AppTextFunction.TYPE.APP_NAME);
            appIdentification += "', \n" + "Loaded Db-Filename '"+dbFileName+"', \n"
                    + "Db-AppName: '" + (dbAppName != null ? dbAppName.getValue() : "<not set>")+"'";
        }

        Log.i(TAG, "appIdentifiation: " + appIdentification);
        return appIdentification;
    }


    /**
     * Placeholder text without context or when the own package is not found.
     */
    public static String getAppVersionName() {
        String version = "<appVersionName>";

        if (hasContext()) {
            PackageManager pm = instance.context.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(instance.context.getPackageName(), 0);
                version = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return version;
    }

    /**
     * -1 without context or when the own package is not found.
     */
    public static int getAppVersionCode() {
        int version = -1;

        if (hasContext()) {
            PackageManager pm = instance.context.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(instance.context.getPackageName(), 0);
                version = pi.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return version;
    }

    /**
     * Application label from the package manager, or the placeholder without context.
     */
    public static String getAppLabel() {
        String label = "<AppName>";

        if (hasContext()) {
            PackageManager pm = instance.context.getPackageManager();
            try {
                ApplicationInfo ai = pm.getApplicationInfo(instance.context.getPackageName(), 0);
                label = pm.getApplicationLabel(ai).toString();
            } catch (PackageManager.NameNotFoundException e) { }
        }

        return label;
    }

    /**
     * Whether FLAG_DEBUGGABLE is set
     */
    public static boolean isDebuggable() {
        // Computed once, so a call before setContext stores false for the rest of the process.
        if (isDebuggable == null) {
            isDebuggable = false;
            if (hasContext()) {
                PackageManager pm = instance.context.getPackageManager();
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(instance.context.getPackageName(), 0);
                    isDebuggable = (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                } catch (PackageManager.NameNotFoundException e) {
                    // use false
                }
            }
        }
        return isDebuggable;
    }


    /**
     * Icon of any installed package; null if it is not installed or no context exists.
     */
    public static Drawable getApplicationIcon(String pckgName) {
        Drawable ico = null;
        if (hasContext()) {
            PackageManager pckgManager = instance.context.getPackageManager();
            try {
                ico = pckgManager.getApplicationIcon(pckgName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return ico;
    }

    /**
     * Scales without filtering to exactly the given size, ignoring the aspect ratio. An icon that
     * is no bitmap, such as an adaptive or vector one, is drawn at that size.
     */
    public static Bitmap getApplicationIconBitmap(String packageName, int iconWidth, int iconHeight) {
        Bitmap result = null;
        if (hasContext()) {
            PackageManager pckgManager = instance.context.getPackageManager();
            try {
                Drawable ico = pckgManager.getApplicationIcon(packageName);
                if (!(ico instanceof BitmapDrawable)) {
                    result = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
                    ico.setBounds(0, 0, iconWidth, iconHeight);
                    ico.draw(new Canvas(result));
                    return result;
                }
                // A BitmapDrawable without a bitmap gives null here.
                result = ((BitmapDrawable) ico).getBitmap();
                if (result != null) {
                    result = Bitmap.createScaledBitmap(result, iconWidth, iconHeight, false);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * Starts the package's launcher activity; when it has none, is not installed or cannot be
     * started, its store page opens instead and false is returned.
     */
    public static boolean launchApp(String packageName) {
        boolean success = false;

        if (hasContext()) {
            final PackageManager packageManager = instance.context.getPackageManager();
            final Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                try {
                    instance.context.startActivity(launchIntent);
                    success = true;
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!success) {
            openStorePage(packageName);
        }

        return success;
    }


    public static String getOwnPackageName() {
        String name = null;

        if (hasContext()) {
            name = instance.context.getPackageName();
        }

        return name;
    }

    public static void openOwnStorePage() {
        if (hasContext()) {
            openStorePage(instance.context.getPackageName());
        }
    }

    public static void openStorePage(String id) {
        if (hasContext()) {
            // openUrl swallows a missing store app, so the store is looked for first.
            if (canHandleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)))) {
                openUrl("market://details?id=" + id);
            } else {
                openUrl(buildStoreUrl(id));
            }
        }
    }

    /**
     * Web address of the store page, used when no app handles market links.
     */
    public static String buildStoreUrl(String marketId) {
        return "http://play.google.com/store/apps/details?id=" + marketId;
    }

    /**
     * Any failure, including no app for the address, is only printed, so callers get no result. It
     * starts from the stored activity, so no new-task flag is needed.
     */
    public static void openUrl(String url) {
        if (hasContext()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                instance.context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * URL-encodes the term as UTF-8, so a b&c becomes a+b%26c; if encoding fails the raw term is
     * used, and a null term opens nothing.
     */
    public static void openMapsSearch(String searchTerm) {
        if (searchTerm != null) {
            // Encode search term
            try {
                searchTerm = URLEncoder.encode(searchTerm, "UTF-8");
            } catch (Exception e) {
                Log.e("AndroidTaskProvider",
                        "Error encoding searchTerm.", e);
            }

            // build url
            String url = "https://maps.google.de/maps?q=" + searchTerm
                    + "&num=1&t=h&z=15";

            openUrl(url);
        }
    }

    /**
     * Coordinates appear in Java's double text form, so 48.2 and 16.37 give q=48.2,16.37; the rest
     * matches the query in openMapsSearch.
     */
    public static String buildMapsUrl(double latitude, double longitude) {
        return"https://maps.google.de/maps?q=" + latitude + "," + longitude + "&num=1&t=h&z=15";
    }

    public static void openMapsLocation(double latitude, double longitude) {
        openUrl(buildMapsUrl(latitude, longitude));
    }

    /**
     * Writes the view's drawing cache as a full-quality PNG with parent folders created.
     * getDrawingCache returns null while the cache is disabled, so the caller must enable it; any
     * failure deletes the target and returns false.
     */
    public static boolean saveViewAsPng(View v, File target) {
        boolean saved = false;
        try {
            Bitmap screenshot = v.getDrawingCache();

            target.getParentFile().mkdirs();
            target.createNewFile();
            FileOutputStream fos = new FileOutputStream(target);
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            saved = true;

        } catch (Exception e) {
            e.printStackTrace();
            // clean file
            target.delete();
        }

        return saved;
    }

    /**
     * Retrieve string from ressources.
     * @param stringId
     * @return an empty string if no context is available
     */
    @NonNull
    public static String getStringRes(int stringId) {
        String result = "";
        if (hasContext()) result = instance.context.getResources().getString(stringId);
        return result;
    }

    /**
     * Retrieve formatted string from ressources.
     * @param stringId
     * @return an empty string if no context is available
     */
    @NonNull
    public static String getFormattedStringRes(int stringId, Object... args) {
        String result = "";
        if (hasContext()) result = instance.context.getResources().getString(stringId, args);
        return result;
    }

    /**
     * Retrieve string array from ressources.
     * @param stringId
     * @return an empty array if no context is available
     */
    public static String[] getStringArrayRes(int stringId) {
        String[] result = new String[]{};
        if (hasContext()) result = instance.context.getResources().getStringArray(stringId);
        return result;
    }

    /**
     * Null without context, so callers must check before unboxing.
     */
    public static Boolean getBooleanRes(int resId) {
        Boolean result = null;
        if (hasContext()) {
            result = instance.context.getResources().getBoolean(resId);
        }
        return result;
    }

    /**
     * Null without context, so callers must check before unboxing.
     */
    public static Integer getIntegerRes(int resId) {
        Integer result = null;
        if (hasContext()) {
            result = instance.context.getResources().getInteger(resId);
        }
        return result;
    }

    /**
     * Empty string without context; an unknown id throws Resources.NotFoundException.
     */
    public static String getResourceEntryName(int resId) {
        String result = "";
        if (hasContext()) {
            result = instance.context.getResources().getResourceEntryName(resId);
        }
        return result;
    }

    /**
     * Opens a raw resource.
     * @return null if no context was found
     */
    public static InputStream openRawResource(int resId) {
        // The caller must close the returned stream.
        InputStream inStream = null;
        if (hasContext()) {
            inStream = instance.context.getResources().openRawResource( resId );
        }
        return inStream;
    }

    /**
     * boolean return value indicates whether the file exists in the given asset path.
     */
    public static boolean assetExists(@Nullable String basePath, @NonNull String file) {
        // Lists only the direct entries of basePath, the asset root when null, and compares names
        // exactly, so file must be a single name, not a path. Listing errors are logged and give
        // false.
        boolean exists = false;
        if (hasContext()) {
            try {
                String targetPath = basePath == null ? "" : basePath;
                for (String src : instance.context.getAssets().list(targetPath)) {
                    if (src.equals(file)) {
                        exists = true;
                        break;
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "could not list and check assets in subpath '"+basePath+"'", e);
            }
        }
        return exists;
    }


    /**
     * Null without context or when the asset cannot be opened; the caller closes the stream.
     */
    public static InputStream openAsset(String file) {
        InputStream asset = null;
        try {
            if (hasContext()) {
                asset = instance.context.getAssets().open(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return asset;
    }


    /**
     * The list is fixed-size and backed by the array, so adding or removing throws
     * UnsupportedOperationException; it is empty without context or after a listing error.
     */
    @NonNull
    public static List<String> listAssets(@NonNull String path) {
        String[] files = {};
        try {
            if (hasContext()) {
                files = instance.context.getAssets().list(path);
            }
        } catch (IOException e) {
            Log.e(TAG, "could not list assets in path " + path);
        }

        return Arrays.asList(files);
    }


    /**
     * NO_WRAP produces one line without line breaks; trim removes any surrounding whitespace.
     */
    public static String encodeBase64(byte[] input) {
        String string = Base64.encodeToString(input, Base64.NO_WRAP);
        string = string.trim();
        return string;
    }


    /**
     * PNG is lossless, so the quality value 100 has no effect; the result is a single Base64 line.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        return encodeBase64(b);
    }

    /**
     * Base64.DEFAULT decoding accepts line breaks in the input, and invalid Base64 throws
     * IllegalArgumentException; the image keeps its aspect ratio.
     */
    public static Bitmap decodeBase64Bitmap(String data, int targetWidthPx, int targetHeightPx) {
        return decodeBytes(Base64.decode(data, Base64.DEFAULT), targetWidthPx, targetHeightPx, true);
    }

    /**
     * Decodes the data scaled to the target size, keeping the aspect ratio.
     * @param data
     * @return null if data could not be decoded or no context exists.
     */
    public static Bitmap decodeBytesScaled(byte[] data, int targetWidthPx, int targetHeightPx) {
        return decodeBytes(data, targetWidthPx, targetHeightPx, true);
    }

    /**
     * Null without context or when the bytes are no decodable image.
     */
    public static Bitmap decodeBytes(byte[] data, int targetWidthPx, int targetHeightPx, boolean keepAspectRatio) {
        Bitmap resized = null;
        if (hasContext()) {
            resized = decodeByteArrayScaled(data, targetWidthPx, targetHeightPx, keepAspectRatio);
        }
        return resized;
    }

    /**
     * Returns the image of the poi file scaled to the target size.
     *
     * @param poiFile
     * @param targetWidthPx
     * @param targetHeightPx
     * @return null if file has no jpeg or png image data.
     */
    public static Bitmap loadPoiBitmap(PoiFile poiFile, int targetWidthPx, int targetHeightPx) {
        return loadPoiBitmapScaled(poiFile, targetWidthPx, targetHeightPx, true);
    }

    /**
     * Only JPEG and PNG data is decoded; other types and no context give null. The key comes from
     * the stored MD5 sum and the target size, so files with identical content share one cached
     * bitmap per size.
     */
    public static Bitmap loadPoiBitmapScaled(PoiFile poiFile, int targetWidthPx, int targetHeightPx, boolean keepAspectRatio) {
        Bitmap resized = null;

        if (hasContext()) {
            FileStore fileStore = poiFile.getFileStore();
            String key = AppUtils.buildCacheKey("db_" + fileStore.getMd5Sum(), targetWidthPx, targetHeightPx);
            MimeType mimeType = fileStore.getMimeType();
            boolean isSupportedImage = MimeType.TYPE.imageJPEG.getMimeType().equals(mimeType) || MimeType.TYPE.imagePNG.getMimeType().equals(mimeType);
            if (isSupportedImage) {
                boolean doCache = isSupportedImage;

                if (doCache) {
                    resized = sdBitmapCacher.getBitmap(key);
                }

                if (resized == null) {
                    // Decoded from the stored bytes only on a cache miss, and cached when decoding
                    // succeeded.
                    resized = decodeByteArrayScaled(fileStore.getData(), targetWidthPx, targetHeightPx, keepAspectRatio);
                    if (doCache && resized != null) sdBitmapCacher.putBitmap(key, resized);
                }
            }
        }

        return resized;
    }

    public static Bitmap loadResourceBitmap(int resId, int targetWidthPx, int targetHeightPx) {
        return loadResourceBitmapScaled(resId, targetWidthPx, targetHeightPx, true);
    }

    /**
     * Loads the resource scaled to a square of the given size.
     */
    public static Bitmap loadResourceBitmapSquare(int resId, int targetSizePx) {
        return loadResourceBitmapScaled(resId, targetSizePx, targetSizePx, true);
    }

    /**
     * @return null if no context exists.
     */
    public static Bitmap loadResourceBitmapScaled(int resId, int targetWidthPx, int targetHeightPx, boolean keepAspectRatio) {
        Bitmap resized = null;

        if (hasContext()) {
            // Example key: resource id 42 at 512x512 gives res_42512x512.
            String key = AppUtils.buildCacheKey("res_" + resId, targetWidthPx, targetHeightPx);

            if (USE_RESOURCE_CACHING) {
                resized = sdBitmapCacher.getBitmap(key);
            }

            if (resized == null) {
                resized = decodeResourceScaled(resId, targetWidthPx, targetHeightPx, keepAspectRatio);
                if (USE_RESOURCE_CACHING && resized != null) sdBitmapCacher.putBitmap(key, resized);
            }
        }

        return resized;
    }

    public static Bitmap loadFileBitmap(File file, int targetWidthPx,
                                        int targetHeightPx) {

        return loadFileBitmapScaled(file, targetWidthPx, targetHeightPx, true);
    }

    public static Bitmap loadFileBitmapScaled(File file, int targetWidthPx,
                                              int targetHeightPx, boolean keepAspectRatio) {
        return loadFileBitmapCached(file, targetWidthPx, targetHeightPx, keepAspectRatio, false);
    }

    /**
     * forceReload skips the lookup but still stores the fresh bitmap, replacing the old entry;
     * decodeFileScaled also applies the file's EXIF rotation.
     */
    public static Bitmap loadFileBitmapCached(File file, int targetWidthPx, int targetHeightPx,
                                              boolean keepAspectRatio, boolean forceReload) {
        Bitmap resized = null;

        if (hasContext()) {
            // Path separators become dashes, so /data/x/icon.png becomes file_-data-x-icon.png
            // before buildCacheKey lowercases it and turns the dot into an underscore.
            String key = AppUtils.buildCacheKey("file_" + file.getAbsoluteFile().toString().replace(File.separator, "-"), targetWidthPx, targetHeightPx);

            if (USE_SD_CACHING && !forceReload) {
                resized = sdBitmapCacher.getBitmap(key);
            }

            if (resized == null) {
                resized = decodeFileScaled(file, targetWidthPx, targetHeightPx, keepAspectRatio);
                if (USE_SD_CACHING && resized != null) sdBitmapCacher.putBitmap(key, resized);
            }
        }

        return resized;
    }

    /**
     * Cuts the key from the front to leave room for the size suffix, lowercases it, replaces each
     * character outside a-z, 0-9, underscore and dash with an underscore and appends WIDTHxHEIGHT:
     * File_A.PNG at 256x256 gives file_a_png256x256. Keeping the tail keeps file names apart for
     * long paths, and the replacement keeps the length within the bound.
     */
    private static String buildCacheKey(String keyx, int targetWidthPx, int targetHeightPx) {
        String imgSizes = Integer.toString(targetWidthPx) + "x" + Integer.toString(targetHeightPx);

        int maxKeyLength = MAX_CACHE_KEY_LENGTH - imgSizes.length();
        if (keyx.length() > maxKeyLength) {
            keyx = keyx.substring(keyx.length() - maxKeyLength, keyx.length());
        }
        keyx = keyx.toLowerCase();
        keyx = keyx.replaceAll("[^a-z0-9_-]", "_");
        keyx = keyx + imgSizes;

        return keyx;
    }


    /**
     * Returns a copy with the lines drawn in semi-transparent blue in the lower right corner; a
     * null bitmap or no lines returns the input unchanged. The text size is set so the longest
     * line spans a third of the width minus the padding.
     */
    public static Bitmap drawTextWatermark(Bitmap bitmap, String[] text) {
        Bitmap result = bitmap;
        if (bitmap != null && text != null && text.length > 0) {
            Bitmap.Config bitmapConfig = bitmap.getConfig();
            // set default bitmap config if none
            if(bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }
            // resource bitmaps are imutable,
            // so we need to convert it to mutable one
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            result = Bitmap.createBitmap(width, height, bitmapConfig);

            Canvas canvas = new Canvas(result);
            // draw bitmap onto mutable bitmap
            canvas.drawBitmap(bitmap, 0, 0, null);
            // init a new paint
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLUE);
            paint.setAlpha(180);
            paint.setStyle(Paint.Style.FILL);

            // Padding is 10 percent of the shorter side, at most 20 px: a 900x600 bitmap gets 20,
            // a 150x100 one gets 10.
            float usePad = (float) Math.min(0.10 * Math.min(width, height), 20d);
            // width / 3 is integer division; 900 px wide gives 300 - 20 = 280 px for the text.
            float textSpace = width / 3 - usePad;
            paint.setTextSize(50);

            Rect bounds = new Rect();

            String wLine = text[0];
            for (String line : text) {
                // Keeps the longest line; on equal lengths the earlier one wins.
                wLine = (wLine.length() >= line.length()) ? wLine : line;
            }

            paint.getTextBounds(wLine, 0, wLine.length(), bounds);

            float perc = textSpace / bounds.width();
            paint.setTextSize(50 * perc);

            paint.getTextBounds(wLine, 0, wLine.length(), bounds);

            // draw the text watermark
            for (int i = 0; i < text.length; i++) {
                // Each line starts at the x given by the longest line's width, so all share one
                // column; the last line sits on the bottom padding and earlier ones rise by 1.1
                // line heights each.
                canvas.drawText(
                        text[i],
                        width - bounds.width() - usePad,
                        (float)(height - usePad - ((text.length-i-1)*bounds.height()*1.1)),
                        paint);
            }
        }

        return result;
    }



    /**
     * Collects one package-targeted copy per handling app, pick intents first and capture intents
     * after. With several targets the last becomes the chooser's main intent and the others become
     * initial intents; one target is returned directly and none gives null. Image, video and sound
     * actions map to their MediaStore collections, other actions get no pick intent.
     */
    private static Intent buildPickOrCaptureIntent(Boolean tryCaptureFirst, Boolean andPick, String captureAction, Context context, String chooserTitle, File outputFile) {
        List<Intent> intents = new ArrayList<Intent>();
        if (andPick != null && andPick.booleanValue()) {
            Uri target = null;
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(captureAction)) {
                target = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if (MediaStore.ACTION_VIDEO_CAPTURE.equals(captureAction)) {
                target = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if (MediaStore.Audio.Media.RECORD_SOUND_ACTION.equals(captureAction)) {
                target = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }

            if (target != null) {
                intents = addIntentHandlers(context, intents, new Intent(Intent.ACTION_PICK, target));
            }
        }

        if (tryCaptureFirst != null && tryCaptureFirst.booleanValue()) {
            Intent capture = new Intent(captureAction);
            // Checks for a capture app with the stored activity, while handlers are listed with
            // the given context.
            if (canHandleIntent(capture)) {
                if (outputFile != null) {
                    try {
                        // The output file is recreated empty, with its folders, for the capture
                        // app to write into.
                        if (outputFile.exists())
                            outputFile.delete();
                        outputFile.getParentFile().mkdirs();
                        outputFile.createNewFile();

                        Uri targetFileUri;
                        // we play by the rules and handle contentUris on api > 23
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            capture.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The authority is the package name plus .fileProvider and must be
                            // declared in the manifest, otherwise getUriForFile throws and the
                            // capture goes on without an output Uri.
                            targetFileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", outputFile);
                        } else {
                            // otherwise use classic file
                            targetFileUri = Uri.fromFile(outputFile);
                        }

                        capture.putExtra(MediaStore.EXTRA_OUTPUT, targetFileUri);

                    } catch (Exception e) {
                        // Any setup failure only logs, and the capture intent is still added
                        // without EXTRA_OUTPUT.
                        Log.d("getPickOrCaptureIntent", "Using file " + outputFile.getAbsolutePath() + " failed to use for capture intent", e);
                    }
                }

                intents = addIntentHandlers(context, intents, capture);
            }
        }

        Intent pickOrCaptureIntent = null;
        if (intents.size() > 1) {
            // Removing the last entry makes it the chooser's main target so it is not listed
            // twice.
            pickOrCaptureIntent = Intent.createChooser(intents.remove(intents.size()-1), chooserTitle);
            pickOrCaptureIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[]{}));
        } else {
            if (intents.size() == 1) {
                pickOrCaptureIntent = intents.get(0);
            }
        }

        return pickOrCaptureIntent;
    }


    /**
     * Sound recorder and audio picker variant of buildPickOrCaptureIntent.
     */
    public static Intent createSoundRecordIntent(Boolean tryRecordFirst, Boolean andPick,
                                                 Context context, String chooserTitle, File outputFile) {
        return buildPickOrCaptureIntent(tryRecordFirst, andPick, MediaStore.Audio.Media.RECORD_SOUND_ACTION, context, chooserTitle, outputFile);
    }



    public static Intent createImageCaptureIntent(Boolean tryCaptureFirst, Boolean andPick,
                                                  Context context, String chooserTitle, File outputFile) {
        return buildPickOrCaptureIntent(tryCaptureFirst, andPick, MediaStore.ACTION_IMAGE_CAPTURE, context, chooserTitle, outputFile);
    }

    public static Intent createVideoCaptureIntent(Boolean tryCaptureFirst, Boolean andPick,
                                                  Context context, String chooserTitle, File outputFile) {
        return buildPickOrCaptureIntent(tryCaptureFirst, andPick, MediaStore.ACTION_VIDEO_CAPTURE, context, chooserTitle, outputFile);
    }


    /**
     * Adds to the given list a copy of the intent pinned to each resolving app's package and
     * returns that same list, so each app appears as its own entry in the chooser.
     */
    private static List<Intent> addIntentHandlers(Context context, List<Intent> targetedShareIntents, Intent intent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                String packageName = resolveInfo.activityInfo.packageName;

                Intent handleIntent = new Intent(intent);
                handleIntent.setPackage(packageName);
                targetedShareIntents.add(handleIntent);
            }
        }
        return targetedShareIntents;
    }



    /**
     * Deletes any existing file first, so a null string leaves no file; otherwise parent folders
     * are created and the text is written in the platform default charset. Errors are only
     * printed.
     */
    public static void writeTextFile(String stringToSave, File fileToWrite) {
        try {
            if (fileToWrite.exists()) {
                fileToWrite.delete();
            }
            if (stringToSave != null) {
                fileToWrite.getParentFile().mkdirs();
                fileToWrite.createNewFile();
                if (fileToWrite.exists()) {
                    PrintWriter out = new PrintWriter(fileToWrite);
                    out.print(stringToSave);
                    out.close();
                }
            }
        } catch (Exception e) { e.printStackTrace();
        }
    }

    /**
     * The \A delimiter matches only the input start, so the first token is the whole file; a null,
     * missing or empty file gives an empty string.
     */
    public static String readTextFile(File file) {
        String result = "";
        try {
            if (file != null && file.exists()) {
                Scanner scan = new Scanner(file).useDelimiter("\\A");
                while (scan.hasNext())
                    result += scan.next();
                scan.close();
            }
        } catch (Exception e) { e.printStackTrace();
        }
        return result;
    }


    /**
     * Deletes the old file first, so a null bitmap just removes it; otherwise writes a
     * full-quality PNG with parent folders created. Errors are only printed.
     */
    public static void saveBitmapPng(Bitmap bitmap, File file)
    {
        try{
            if (file.exists()) {
                file.delete();
            }

            if (bitmap != null) {
                file.getParentFile().mkdirs();
                file.createNewFile();
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            }
        } catch (Exception e) { e.printStackTrace();
        }
    }

    /**
     * Decodes keeping the aspect ratio and applies EXIF rotation, without the disk cache or a
     * context check; null for a null or missing file.
     */
    public static Bitmap loadExistingFileBitmap(File file, int targetWidthPx, int targetHeightPx) {
        Bitmap image = null;
        if (file != null && file.exists()) {
            image = decodeFileScaled(file, targetWidthPx, targetHeightPx, true);
        }
        return image;
    }

    /**
     * True for every orientation except NORMAL and UNDEFINED, mirrored ones included.
     */
    public static boolean needsRotation(File file) {
        int rotation = AppUtils.getExifOrientation(file);
        return rotation != ExifInterface.ORIENTATION_NORMAL
                && rotation != ExifInterface.ORIENTATION_UNDEFINED;
    }

    /**
     * Returns the EXIF orientation tag, UNDEFINED when the tag is missing and NORMAL when the file
     * cannot be read.
     */
    public static int getExifOrientation(File photo) {
        int rotation = ExifInterface.ORIENTATION_NORMAL;

        try {
            ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
            rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            if (rotation != ExifInterface.ORIENTATION_NORMAL) {
                Log.d("getPictureRotation()", "Found rotation in picture " + photo.getAbsolutePath()+": "+rotation);
            } else {
                Log.d("getPictureRotation()", "Found undefined rotation in picture " + photo.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.d("getPictureOrientation", "No exif information found in image "
                    + (photo != null ? photo.getAbsolutePath() : " null"));
        }
        return rotation;
    }

    public static int getPictureRotation(File photo) {
        return AppUtils.orientationToDegrees(AppUtils.getExifOrientation(photo));
    }

    /**
     * Mirrored orientations take the angle of their rotation part, ROTATE_270 becomes -90 and any
     * unknown value gives 90.
     */
    public static int orientationToDegrees(int orientation) {
        int rotation = 0;

        switch(orientation) {
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_NORMAL:
                rotation = 0;
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                rotation = 0;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                rotation = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                rotation = 90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = -90;
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                rotation = -90;
                break;

            default:
                rotation = 90;
                break;
        }

        return rotation;
    }


    /**
     * Returns the input for NORMAL, UNDEFINED and unknown values. The others create a new bitmap
     * through the matrix, which is finally set to the rotation from orientationToDegrees;
     * OutOfMemoryError gives null, so callers must accept null, and the input bitmap is not
     * recycled.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Log.d("AndroidTaskProvider", "Orienting picture by " + orientation);
        Matrix rotationMatrix = new Matrix();

        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return bitmap;
            case ExifInterface.ORIENTATION_UNDEFINED:
                return bitmap;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                rotationMatrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                rotationMatrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                rotationMatrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                rotationMatrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                break;
            default:
                return bitmap;
        }

        try
        {
            rotationMatrix.setRotate(orientationToDegrees(orientation));

            // The filter flag smooths the rotated pixels.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotationMatrix, true);
            return bitmap;
        }
        catch (OutOfMemoryError oom)
        {
            bitmap = null;
            oom.printStackTrace();
            return bitmap;
        }
    }

    /**
     * Rewrites the photo in place as JPEG at quality 90, decoded at half width and height, then
     * rotated. Bitmap.compress writes no EXIF data, so the new file has no orientation tag and is
     * not rotated again. Errors are logged and the file is returned either way.
     */
    public static File rotatePictureFile(File photo) {
        if (AppUtils.needsRotation(photo)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            try {
                Bitmap output = BitmapFactory.decodeStream( new FileInputStream(photo), null, options);
                int orientation = AppUtils.getExifOrientation(photo);
                output = AppUtils.rotateBitmap(output, orientation);
                FileOutputStream fo = new FileOutputStream(photo);
                output.compress(Bitmap.CompressFormat.JPEG, 90, fo);
                fo.flush();
                fo.close();
            } catch (Exception e) {
                Log.d("AndroidTaskProvider", "Error rotating picture " + photo.getAbsolutePath(), e);
            }
        }

        return photo;
    }

    /**
     * Two passes: the bounds pass fills outWidth and outHeight without pixels, these give the
     * sample size and the exact target size, then the sampled decode is scaled with filtering.
     * Example: 4000x3000 to 512x512 gives inSampleSize 6, which the decoder may round down to 4,
     * and a final 682x512.
     */
    private static Bitmap decodeByteArrayScaled(byte[] data, int targetWidthPx, int targetHeightPx, boolean keepAspectRatio) {
        Bitmap resized = null;

        // Dekodiere nur bounds.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // Berechnet option.inSampleSize auf Grund der Bildabmessungen.
        options.inSampleSize = computeSampleSize(options, targetWidthPx, targetHeightPx);

        int[] sizes = computeTargetSize(options, targetWidthPx, targetHeightPx, keepAspectRatio);

        // Dekodiert das echte Bild, beachte die inSampleSize.
        options.inJustDecodeBounds = false;
        resized = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // Bild auf die Zielgröße skalieren.
        if (resized != null) {
            resized = Bitmap.createScaledBitmap(resized, sizes[0], sizes[1], true);
        }

        return resized;
    }

    /**
     * Same two passes on a resource of the stored activity; it needs a context, which its caller
     * checks.
     */
    private static Bitmap decodeResourceScaled(int resId, int targetWidthPx, int targetHeightPx, boolean keepAspectRatio) {
        Bitmap resized = null;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(instance.context.getResources(), resId, options);

        options.inSampleSize = computeSampleSize(options, targetWidthPx, targetHeightPx);

        int[] sizes = computeTargetSize(options, targetWidthPx, targetHeightPx, keepAspectRatio);

        // Dekodiere mittels option.inSampleSize reduzierte Bitmap in den Speicher.
        options.inJustDecodeBounds = false;
        resized = BitmapFactory.decodeResource(instance.context.getResources(), resId, options);

        if (resized != null) {
            resized = Bitmap.createScaledBitmap(resized, sizes[0], sizes[1], true);
        }

        return resized;
    }

    /**
     * Same two passes on a file, then the EXIF rotation is applied after scaling, so a photo
     * rotated by 90 degrees comes back with width and height swapped against the target. Public
     * and without a context check; null if the file cannot be decoded.
     */
    public static Bitmap decodeFileScaled(File file, int targetWidthPx, int targetHeightPx,
                                          boolean keepAspectRatio) {
        Bitmap resized = null;

        // dekodiere nur bounds
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.toString(), options);

        // bestimme skalierung
        options.inSampleSize = computeSampleSize(options, targetWidthPx, targetHeightPx);

        int[] sizes = computeTargetSize(options, targetWidthPx, targetHeightPx, keepAspectRatio);

        // Dekodiert das echte Bild, beachte die inSampleSize.
        options.inJustDecodeBounds = false;
        resized = BitmapFactory.decodeFile(file.toString(), options);

        if (resized != null) {
            resized = Bitmap.createScaledBitmap(resized, sizes[0], sizes[1], true);
            resized = rotateBitmap(resized, getExifOrientation(file));
        }

        return resized;
    }

    /**
     * Null without context; the caller keeps the stream and closes it.
     */
    public static Bitmap loadStreamBitmap(InputStream stream, int targetWidthPx, int targetHeightPx, boolean keepAspectRatio) {
        Bitmap resized = null;
        if (hasContext()) {
            resized = decodeStreamScaled(stream, targetWidthPx, targetHeightPx, keepAspectRatio);
        }
        return resized;
    }

    /**
     * Same two passes on a stream. If reset fails the error is printed and the second decode goes
     * on from where the first stopped; the wrapping stream is not closed here.
     */
    private static Bitmap decodeStreamScaled(InputStream stream, int targetWidthPx, int targetHeightPx,
                                             boolean keepAspectRatio) {
        Bitmap resized = null;

        // Dekodiere nur bounds.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // marked, so that the real decode below reads the stream again from its start
        stream = new BufferedInputStream(stream);
        stream.mark(Integer.MAX_VALUE);
        BitmapFactory.decodeStream(stream, new Rect(), options);

        // Berechnet option.inSampleSize auf Grund der Bildabmessungen.
        options.inSampleSize = computeSampleSize(options, targetWidthPx, targetHeightPx);

        int[] sizes = computeTargetSize(options, targetWidthPx, targetHeightPx, keepAspectRatio);

        // Dekodiert das echte Bild, beachte die inSampleSize.
        options.inJustDecodeBounds = false;
        try {
            stream.reset();
        } catch (IOException e) {
            e.printStackTrace();
        }
        resized = BitmapFactory.decodeStream(stream, new Rect(), options);

        // Bild auf die Zielgröße skalieren.
        if (resized != null) {
            resized = Bitmap.createScaledBitmap(resized, sizes[0],
                    sizes[1], true);
        }

        return resized;
    }

    /**
     * Uses the original sizes from the bounds pass, which the sample size does not change. With
     * keepAspectRatio one factor scales both sides: when both targets are smaller, or both larger,
     * the larger ratio wins so the result covers the target, and 2000x1000 to 512x512 gives 0.512
     * and 1024x512. If only one side grows its ratio is used; other cases, such as equal sizes,
     * keep factor 1. Without keepAspectRatio each side is scaled to its own target.
     */
    private static int[] computeTargetSize(BitmapFactory.Options options, int targetWidthPx, int targetHeightPx, boolean keepAspectRatio) {
        // Modifiziere Parameter targetWidthPx und targetHeightPx entsprechend dem Seitenverhältnis des Originalbildes
        final int imageHeight = options.outHeight;
        final int imageWidth = options.outWidth;
        final float heightStretchRatio = (float) targetHeightPx / (float) imageHeight;
        final float widthStrechRatio = (float) targetWidthPx / (float) imageWidth;
        float newStretchingFactor = 1;

        if (keepAspectRatio) {

            if (targetWidthPx == imageWidth && targetHeightPx > imageHeight) { // Höhe verwenden
                newStretchingFactor = heightStretchRatio;
            } else if (targetHeightPx == imageHeight && targetWidthPx > imageWidth) { // Breite verwenden
                newStretchingFactor = widthStrechRatio;
            } else if (targetWidthPx < imageWidth && targetHeightPx < imageHeight) {
                newStretchingFactor = (widthStrechRatio > heightStretchRatio) ? widthStrechRatio : heightStretchRatio;
            } else  if (targetWidthPx > imageWidth && targetHeightPx > imageHeight) {
                newStretchingFactor = (widthStrechRatio > heightStretchRatio) ? widthStrechRatio : heightStretchRatio;
            } else if (targetWidthPx > imageWidth && targetHeightPx < imageHeight) { // Breite wird vergrößert
                newStretchingFactor = widthStrechRatio;
            } else if (targetWidthPx < imageWidth && targetHeightPx > imageHeight) { // Höhe wird vergrößert
                newStretchingFactor = heightStretchRatio;
            }
        }

        int targetWidthPxNew = (int)((keepAspectRatio ? newStretchingFactor : (widthStrechRatio > 0) ? widthStrechRatio : 1) * imageWidth);
        int targetHeightPxNew = (int)((keepAspectRatio ? newStretchingFactor : (heightStretchRatio > 0) ? heightStretchRatio : 1) * imageHeight);

        return new int[]{ targetWidthPxNew, targetHeightPxNew };
    }

    /**
     * When a side exceeds its target the smaller rounded ratio is used, so neither side falls much
     * below its target: 2000x1000 to 512x512 gives min(4, 2) = 2. When both sides are smaller the
     * larger rounded ratio is used, which is 0 for 100x100 to 512x512, and BitmapFactory treats
     * values below 1 as 1; other cases keep 1.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int targetWidthPx, int targetHeightPx) {
        // Calculate image size
        final int imageHeight = options.outHeight;
        final int imageWidth = options.outWidth;
        int inSampleSize = 1;

        if (imageHeight <= targetHeightPx && imageWidth <= targetWidthPx) {
            if (imageHeight < targetHeightPx && imageWidth < targetWidthPx) {
                // both dimensions are smaller than requested: use the larger rounded ratio
                int heightSample = Math.round((float) imageHeight / (float) targetHeightPx);
                int widthSample = Math.round((float) imageWidth / (float) targetWidthPx);
                inSampleSize = (heightSample <= widthSample) ? widthSample : heightSample;
            }
        } else {
            // use the smaller rounded ratio,
            // this guarantees that it gets not downscaled more than needed
            int heightSample = Math.round((float) imageHeight / (float) targetHeightPx);
            int widthSample = Math.round((float) imageWidth / (float) targetWidthPx);
            inSampleSize = (heightSample >= widthSample) ? widthSample : heightSample;
        }
        return inSampleSize;
    }

    /**
     * Meters are truncated, kilometers truncated to one decimal: 999.9 gives 999 m, 1234.5 gives
     * 1.2 km and 1999 gives 1.9 km.
     */
    public static String formatDistance(double meters) {
        // below 1000 in meters, otherwise in kilometers rounded to 100s of meters
        return (meters >= 1000) ? (((int) (meters / 100))*1d/10) + " km" : ((int) meters) + " m";
    }


    /**
     * True once setContext has stored an activity; the helpers check it before touching the
     * context.
     */
    public static synchronized boolean hasContext() {
        return instance != null && instance.context != null;
    }

    /**
     * Same lookup as getStringRes through the context's getString; empty without context.
     */
    public static String getStringById(int id) {
        String str = "";
        if (hasContext()) {
            str = instance.context.getString(id);
        }
        return str;
    }

    /**
     * -1 without context, which as a color is opaque white.
     */
    public static int getColorRes(int color_h) {
        int resultColor = -1;
        if (hasContext()) {
            resultColor = instance.context.getResources().getColor(color_h);
        }
        return resultColor;
    }

    /**
     * -1 without context; otherwise the dimension in pixels for the current display.
     */
    public static float getDimensionRes(int res_id) {
        float dimensionSize = -1;
        if (hasContext()) {
            dimensionSize = instance.context.getResources().getDimension(res_id);
        }
        return dimensionSize;
    }


    /**
     * Null without context.
     */
    public static Drawable getDrawableRes(int res_id) {
        Drawable drawable = null;
        if (hasContext()) {
            drawable = instance.context.getResources().getDrawable(res_id);
        }
        return drawable;
    }

    /**
     * Null until setContext first runs.
     */
    public static Handler getUiHandler() {
        return uiHandler;
    }

    /**
     * Dropped without context; Activity.runOnUiThread runs the task at once when already on the UI
     * thread and posts it otherwise.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (hasContext()) {
            instance.context.runOnUiThread(runnable);
        }
    }

    /**
     * Tasks beyond the 10 busy threads wait in the pool's unbounded queue.
     */
    public static void executeUnimportant(Runnable task) {
        // 10 threads for unimportant tasks
        if (unimportantTaskThreadPool == null) {
            unimportantTaskThreadPool = Executors.newFixedThreadPool(10);
        }

        unimportantTaskThreadPool.execute(task);
    }

    /**
     * Queues like executeUnimportant; after shutdownExecutors the next call creates a new pool
     * here.
     */
    public static void executeTask(Runnable task) {
        // max 20
        if (taskThreadPool == null) {
            taskThreadPool = Executors.newFixedThreadPool(20);
        }

        taskThreadPool.execute(task);
    }


    /**
     * Synchronized so concurrent callers get the same checker until stopDbUpdateChecker discards
     * it.
     */
    public synchronized static DbUpdateChecker getDbUpdateChecker() {
        if (httpDbUpdateChecker == null) {
            httpDbUpdateChecker = new DbUpdateChecker();
        }
        return httpDbUpdateChecker;
    }

    /**
     * Shuts the checker down and drops it, so the next getDbUpdateChecker creates a fresh one.
     */
    public synchronized static void stopDbUpdateChecker() {
        if (httpDbUpdateChecker != null) {
            httpDbUpdateChecker.shutdown();
            httpDbUpdateChecker = null;
        }
    }

    /**
     * Besides the task pool, cancels the BELTAVIO_ID notification, shuts down the speech engine and
     * deletes files registered by createTempFile. shutdownNow interrupts running tasks and drops
     * queued ones.
     */
    public synchronized static void shutdownExecutors() {
        if (taskThreadPool != null) {
            taskThreadPool.shutdownNow();
            taskThreadPool = null;
        }

        if (notificationManager != null) {
            notificationManager.cancel(BELTAVIO_ID);
        }

        if (textToSpeechEngine != null) {
            textToSpeechEngine.shutdown();
        }

        // The list is cleared, so files registered later are deleted on the next call.
        if (tempFilesToDeleteOnExit != null) {
            for (File file : tempFilesToDeleteOnExit) {
                file.delete();
            }
            tempFilesToDeleteOnExit.clear();
        }
    }

    /**
     * Request codes and unique ids share counter A with APP_SETTINGS_REQUEST_CODE, so none of
     * them equals another.
     */
    public static int nextRequestCode() {
        return IdGenerator.nextIdA();
    }

    public static int generateRequestCode() {
        return IdGenerator.nextIdA();
    }

    public static int nextUniqueId() {
        return IdGenerator.nextIdA();
    }

    /**
     * Menu ids come from counter B, like the navigation screen's MENU_* ids.
     */
    public static int nextMenuId() {
        return IdGenerator.nextIdB();
    }

    /**
     * Returns once a shutdown that is running has ended; the pools are created again on their
     * next use.
     */
    public synchronized static void postponeShutdownExecutors() {
    }


    /**
     * Null on a device without Bluetooth.
     */
    public static android.bluetooth.BluetoothAdapter getBluetoothAdapter() {
        return android.bluetooth.BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * True when the adapter is already in the wanted state or the enable or disable call was
     * accepted, the switch itself finishing later; false without an adapter.
     */
    public static boolean setBluetoothEnabled(boolean enabled) {
        boolean success = true;

        int currentState = 0;

        android.bluetooth.BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter != null) {
            boolean present = adapter != null && adapter.isEnabled();
            currentState = present ? 1 : 0;

            if (enabled) {
                if (currentState == 0) {
                    success = adapter.enable();
                }
            } else {
                if (currentState != 0) {
                    success = adapter.disable();
                }
            }
        } else {
            success = false;
        }

        return success;
    }


    /**
     * Groups as (API above JELLY_BEAN_MR2 and a context) ? feature check : false, so the package
     * manager is only asked with a context.
     */
    public static boolean supportsBluetoothLe() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && hasContext()
                ? instance.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) : false;
    }


    /**
     * Logs action and component at debug level and each extra at verbose level, or notes that
     * there are none.
     */
    public static void logIntent(Intent intentParam, String intentTag) {
        Log.d(intentTag, "action: "+intentParam.getAction());
        Log.d(intentTag, "component: "+intentParam.getComponent());
        Bundle extras = intentParam.getExtras();
        if (extras != null) {
            for (String key: extras.keySet())
            {
                Log.v(intentTag, "key ["+key+"]: " + extras.get(key));
            }
        }
        else {
            Log.d(intentTag, "no extras");
        }
    }

    // true only if external storage is mounted writable, otherwise a toast is shown
    public static boolean isExternalStorageAvailable() {
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        boolean storageUsageAvailable = false;

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can write and read
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // Only read
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }

        // A read-only mount counts as unavailable and also shows the toast.
        if (mExternalStorageAvailable && mExternalStorageWriteable) {
            storageUsageAvailable = true;
        }
        else {
            showShortToast(getStringRes(AppStrings.external_storage_not_available));
        }

        return storageUsageAvailable;
    }

    /** Check if external storage is removable (always true before API 9) */
    public static boolean isExternalStorageRemovable() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            result = Environment.isExternalStorageRemovable();
        }

        return result;
    }

    /** Get the external app cache directory. */
    public static File getExternalCacheDir(Context context) {
        // Before FROYO the path under the external storage root is built by hand; later the
        // platform returns the directory, which can be null while external storage is unavailable.
        File result = null;

        if (supportsExternalCacheDir()) {
            result = context.getExternalCacheDir();
        } else {
            final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
            result = new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
        }

        return result;
    }

    public static boolean supportsExternalCacheDir() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * Name of the data store directory from the general settings.
     */
    public static String getDataStoreDir() {
        // Userdata when the setting is missing.
        return SettingsManager.getSettings("General").getString("data_store_dir", "Userdata");
    }

    /**
     * Usable space of the given directory in bytes.
     *
     * @param cacheDir
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static long getUsableSpace(File cacheDir) {
        // Before GINGERBREAD it multiplies available blocks by block size: 1000 blocks of 4096
        // bytes give 4096000.
        long space = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            space = cacheDir.getUsableSpace();
        } else {
            StatFs stats = new StatFs(cacheDir.getPath());
            final long blockSize = stats.getBlockSize();
            final long availableBlocks = stats.getAvailableBlocks();
            space = availableBlocks * blockSize;
        }
        return space;
    }

    /**
     * Only builds the File in the external cache directory; nothing is created on disk. The name
     * is prefix.postfix, so equal arguments give the same file, and each call registers it for
     * deletion by shutdownExecutors; failures are printed and give null.
     */
    public static File createTempFile(String prefix, String postfix) {
        File file = null;
        try {
            File cacheDir = getExternalCacheDir(AppUtils.getContext());
            file = new File( cacheDir, prefix + "." + postfix );

            if (tempFilesToDeleteOnExit == null) tempFilesToDeleteOnExit = new ArrayList<File>();
            tempFilesToDeleteOnExit.add(file);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }


    /**
     * The device's per-app heap limit in megabytes.
     */
    public static int getMemoryClass(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.getMemoryClass();
    }



    /**
     * Only a hint to the runtime; a collection is not guaranteed.
     */
    public static void runGc() {
        System.gc();
    }

    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    /**
     * Measured once from the default display and reused; the first call needs a context.
     */
    private static DisplayMetrics getDisplayMetrics() {
        if (displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);
        }
        return displayMetrics;
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel: 15 dp at density 1.5 gives 22.5 +
     * 0.5, so 23 px.
     */
    public static int dpToPx(int dp) {
        float density = hasContext() ? getDisplayMetrics().density : -1;
        int dpAsPixels = (int) (dp * density + 0.5f);

        return dpAsPixels;
    }

    public static String getCurrentTimestamp() {
        return formatTimestamp(null);
    }

    /**
     * Pattern year, month, day, a dash, then hours, minutes and seconds separated by dashes; null
     * means now. A new formatter per call keeps calls from different threads apart.
     */
    public static String formatTimestamp(Date time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HH-mm-ss");
        time = (time == null) ? Calendar.getInstance().getTime() : time;
        return sdf.format(time);
    }

    /**
     * Inverse of formatTimestamp; text in another form gives null after the error is printed.
     */
    public static Date parseTimestamp(String timestamp) {
        Date result = null;
        try {
            result = new SimpleDateFormat("yyyyMMdd-HH-mm-ss").parse(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Markup counts toward the 100-character limit but visible text is required: <b></b> is 7
     * characters long yet has no visible text, so it gives false.
     */
    public static boolean isShortText(String text) {
        return text.length() < 100 && getHtmlTextLength(text) > 0;
    }

    /**
     * Renders the HTML to text and counts the characters left after trimming whitespace.
     */
    public static int getHtmlTextLength(String text) {
        Spanned spanned = Html.fromHtml(text);
        SpannableStringBuilder strBuilder = (SpannableStringBuilder) spanned;
        return strBuilder.toString().trim().length();
    }

    /**
     * Pattern day.month.year, an @ sign, then hour:minute in the default locale and zone; any
     * formatting error, a null date included, gives an empty string.
     */
    public static String formatLocalTime(Date serverTime) {
        String result = "";
        try {
            SimpleDateFormat localDateFormat = new SimpleDateFormat("dd.MM.yyyy'@'HH:mm", Locale.getDefault());
            result = localDateFormat.format(serverTime);
        } catch (Exception e) {
            Log.e("localFormattedTimeStamp", "Error formatting "+serverTime, e);
        }
        return result;
    }


    /**
     * setContext only accepts activities, so the cast holds; nothing happens when no view has
     * focus.
     */
    public static void hideKeyboardFromFocus() {
        View focus = ((Activity)getContext()).getCurrentFocus();
        if (focus != null) {
            hideKeyboard(focus);
        }
    }

    public static void hideKeyboard(View view) {
        if (hasContext() && view != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            IBinder windowToken = view.getWindowToken();
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public static void showKeyboard(View view) {
        if (hasContext()) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * Keeps at most one engine: the old one is shut down before a new one is built. The engine
     * starts asynchronously and TtsInitListener speaks the text once it is ready; without a
     * context nothing is spoken.
     */
    public static void speak(final String solution) {
        if (textToSpeechEngine != null) {
            textToSpeechEngine.shutdown();
        }
        if (AppUtils.hasContext()) {
            textToSpeechEngine = new TextToSpeech(AppUtils.getContext(), new TtsInitListener(solution));
        }
    }

    /**
     * The view is shown at once and made INVISIBLE 200 ms later by a task posted on the view
     * itself.
     */
    public static void showThenHideView(View view) {
        view.setVisibility(View.VISIBLE);
        view.postDelayed(new HideViewRunnable(view), 200);
    }

    /**
     * Sets the view visible or invisible on the UI thread.
     *
     * @param view
     * @param visible
     */
    public static void setViewVisible(View view, boolean visible) {
        AppUtils.runOnUiThread(new SetVisibilityRunnable(visible, view));
    }

    /**
     * @return Stored preferences for this application.
     */
    public static Preferences getPreferences() {
        // Throws instead of returning null; each call wraps the default shared preferences in a
        // new Preferences object.
        if (!hasContext()) {
            throw new IllegalStateException("no preferences available without context");
        }
        return new Preferences(PreferenceManager.getDefaultSharedPreferences(instance.context));
    }

    // accessing static field (e.g., int MIN_WIDTH)
    private static Object getStaticFieldValue(String className, String fieldName) {
        Object o = null;
        try {
            Field f = Class.forName(className).getDeclaredField(fieldName);
            f.setAccessible(true);
            o = f.get(Class.forName(className));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Writes the named field by reflection; for a static field Field.set ignores its first
     * argument, here the field's current value. Errors are only printed.
     */
    private static void setStaticFieldValue(String className, String fieldName, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(fieldName);
            f.setAccessible(true);
            f.set(f.get(Class.forName(className)), value);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads Settings.Global from API 17 on and Settings.System before; a missing value counts as
     * off.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static boolean isAirplaneModeOn(Context context) {
        boolean result = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            result = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
        else {
            result = Settings.System.getInt(context.getContentResolver(),Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }

        return result;
    }


    /**
     * {@link #isSimReady(android.content.Context)}
     */
    public static boolean hasSimCard(Context context) {
        // Any state other than ABSENT counts, including unknown and locked states; isSimReady is
        // stricter.
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony != null && (telephony.getSimState() != TelephonyManager.SIM_STATE_ABSENT);
    }

    public static boolean isSimReady(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony != null && telephony.getSimState() == TelephonyManager.SIM_STATE_READY);
    }


    /**
     * False without context or location manager.
     */
    public static boolean isGpsEnabled() {
        LocationManager locationManager = getLocationManager();
        return locationManager != null ? locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) : false;
    }



    public static boolean isNetworkLocationEnabled() {
        LocationManager locationManager = getLocationManager();
        return locationManager != null ? locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) : false;
    }


    /**
     * Opens the system location settings from the stored activity; nothing happens without
     * context.
     */
    public static void openLocationSettings() {
        if (AppUtils.hasContext()) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            AppUtils.getContext().startActivity(intent);
        }
    }

    public static LocationManager getLocationManager() {
        return hasContext() ? (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE) : null;
    }


    /**
     * @return whether the required xapks are present on the filesystem.
     */
    public static boolean areExpansionFilesAvailable() {
        // True without context or before initialize. Each entry with positive size and version
        // must exist either at the expansion location with the exact size or as an idb marker with
        // its database; one missing entry makes the result false, yet all entries are checked.
        boolean resultx = true;

        Context context = getContext();
        if (context != null && xAPKS != null) {
            resultx = true;
            // Check that all expansion files are present
            for (ExpansionFile xf : xAPKS) {
                String fileName = Helpers.getExpansionAPKFileName(context, xf.isMain, xf.fileVersion);
                // only files with a size and version are required
                if (xf.fileSize > 0 && xf.fileVersion > 0) {
                    // check the expansion file location first, then the idb dir
                    boolean dbExists = Helpers.doesFileExist(context, fileName, xf.fileSize, false);
                    if (!dbExists) dbExists = hasExpansionFile(context, fileName);

                    if (!dbExists) {
                        resultx = false;
                    }
                }
            }
        }


        return resultx;
    }

    /**
     * A file named fileName in the idb directory counts only when that directory also holds a file
     * whose name starts with fileName and ends with .h2.db, such as N and N_x.h2.db; otherwise the
     * marker is deleted and false is returned.
     */
    private static boolean hasExpansionFile(Context context, String fileName) {
        boolean result = false;
        File dbFile = getIdbFile(fileName);
        if (dbFile.exists()) {
            // look for a db file next to it whose name starts with the file name
            File dbDir = dbFile.getParentFile();
            File[] children = dbDir.listFiles();
            for (File child : children) {
                if (child.getName().startsWith(fileName) && child.getName().endsWith(DB_FILE_SUFFIX)) {
                    result = true;
                    break;
                }
            }

            if (!result) {
                // delete the file if no db file belongs to it
                dbFile.delete();
            }
        }

        return result;
    }

    /**
     * @return null if no context is available.
     */
    public static File getIdbFile(String fileName) {
        return (getContext() != null) ? new File(getIdbDir(), fileName) : null;
    }

    /**
     * @return null if no context is available.
     */
    public static File getIdbDir() {
        Context context = getContext();
        return context != null ? context.getDir("idb", Context.MODE_PRIVATE) : null;
    }

    /**
     * Created on first use in the app's private storage and holding the icons from cacheAppIcon;
     * null without context.
     */
    public static File getDbIconsDir() {
        Context context = getContext();
        return context != null ? context.getDir("db_icons", Context.MODE_PRIVATE) : null;
    }

    /**
     * Index 0 holds the main file and index 1 the patch file.
     */
    private static void setExpansionFiles(ExpansionFile mainFile, ExpansionFile patchFile) {
        xAPKS = new ExpansionFile[] {mainFile, patchFile};
    }

    public static ExpansionFile getMainExpansionFile() {
        return xAPKS != null ? xAPKS[0] : null;
    }

    public static ExpansionFile getPatchExpansionFile() {
        return xAPKS != null ? xAPKS[1] : null;
    }

    /**
     * Draws the overlay centered onto a copy of the base bitmap.
     * @return the overlay itself if there is no base.
     */
    public static Bitmap overlayBitmap(Bitmap base, Bitmap overlay) {
        // Example: a 40x20 overlay on a 100x100 base is drawn at 30,40. Offsets are clamped at 0,
        // so a larger overlay starts at the top left and is cut at the base's edges.
        if (base != null) {
            int baseWidth = base.getWidth();
            int baseHeight = base.getHeight();
            Bitmap result = Bitmap.createBitmap(baseWidth, baseHeight, base.getConfig());

            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(base, new Matrix(), null);

            if (overlay != null) {
                int left = Math.max(baseWidth / 2 - overlay.getWidth() / 2, 0);
                int top = Math.max(baseHeight / 2 - overlay.getHeight() / 2, 0);
                canvas.drawBitmap(overlay, left, top, null);
            }
            overlay = result;
        }
        return overlay;
    }


    /**
     * Get list of expansion files in obb folder.
     */
    @NonNull
    private static List<File> getExpansionFiles(@NonNull Context context, int mainVersion, int patchVersion) {
        // Builds the expected names main.VERSION.PACKAGE.obb and patch.VERSION.PACKAGE.obb for
        // positive versions only; the files are not checked for existence.
        List<File> obbFiles = new ArrayList<File>();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File obbDir = context.getObbDir();
            if (obbDir.exists()) {
                String packageName = context.getPackageName();
                if (mainVersion > 0) {
                    File obb = new File(obbDir, "main." + mainVersion + "." + packageName + ".obb");
                    obbFiles.add(obb);
                }
                if (patchVersion > 0) {
                    File obb = new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb");
                    obbFiles.add(obb);
                }
            }
        }
        return obbFiles;
    }


    /** Get list of the obb files of the app on the external storage.
     *
     * @return an empty list if external storage is not mounted or no obb directory exists.
     */
    public static List<File> getExpansionFileList() {
        // Needs initialize first, since it reads both descriptors and the context.
        ExpansionFile main = getMainExpansionFile();
        ExpansionFile patch = getPatchExpansionFile();
        return getExpansionFiles(getContext(), main.fileVersion, patch.fileVersion);
    }

    public static String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    public static void setPublicKey(String publicKey) {
        BASE64_PUBLIC_KEY = publicKey;
    }
}
