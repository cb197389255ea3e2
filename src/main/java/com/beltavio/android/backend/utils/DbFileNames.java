/*
 * Stores per-database metadata as string entries in the preferences wrapper returned by
 * AppUtils.getPreferences(). The database filename, published time and HTTP fields are keyed by
 * database UUID, while the app name and the database UUID are keyed by filename. Each kind of
 * entry has a store, a read and a delete method that build their key through one shared helper or
 * the same expression, so all three address the same entry. Most reads return null when nothing is
 * stored. getAllHttpSourceDbIds recovers UUIDs by scanning every preference key for the source URL
 * suffix.
 */
package com.beltavio.android.backend.utils;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import at.ixdavan.bauinf.utils.StringConversions;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Mapping between DB Filenames and DB IDs
 */
public class DbFileNames {
    private static final String TAG = DbFileNames.class.getSimpleName();

    private static final String ID_SUFFIX = "_ID";
    /**
     * Suffix for the published-time entry, which is built from the same UUID string as the
     * filename entry, so only this suffix keeps the two keys apart.
     */
    private static final String DOWNLOAD_SUFFIX = "_DbId_Download";

    public static void cacheDbFilename(UUID dbId, String dbFilename) {
        // Only names ending in ".h2.db" are stored; a null dbFilename throws NullPointerException
        // here instead.
        if (!dbFilename.endsWith(".h2.db")) {
            throw new IllegalArgumentException("dbFilename must end with .h2.db");
        }
        String key = dbFilenameKey(dbId);
        Log.d(TAG, "Caching DbFilename " + dbFilename + " for DbId " + dbId + " with key " + key);
        AppUtils.getPreferences().putString(key, dbFilename);
    }

    public static String getDbFilename(UUID dbId) {
        String key = dbFilenameKey(dbId);
        String cached = AppUtils.getPreferences().getString(key, null);
        // An empty stored name counts as missing: the entry is removed and null is returned, so a
        // later call finds no entry and gets null straight from getString.
        if (null != cached && cached.isEmpty()) {
            Log.i(TAG, "delete empty cached DB name for dbId " + dbId + " with key " + key);
            AppUtils.getPreferences().remove(key);
            return null;
        } else {
            return cached;
        }
    }

    public static void deleteMappedDbFilename(UUID dbId) {
        String key = dbFilenameKey(dbId);
        Log.d(TAG, "deleteMappedDbFilename(" + dbId + ") with key " + key);
        AppUtils.getPreferences().remove(key);
    }

    /**
     * Must match the key used by cacheDbFilename, getDbFilename and deleteMappedDbFilename, which
     * all go through here.
     */
    private static String dbFilenameKey(UUID dbId) {
        return AppUtils.getDbMetaDataFileName(dbId.toString()) + ID_SUFFIX;
    }


    public static void cacheDbPublishedTime(UUID dbId, Date publishedTime) {
        String key = publishedTimeKey(dbId);
        Log.d(TAG, "Caching Db published time " + publishedTime + " for DbId " + dbId + " with key " + key);
        // Stored as text through formatPublishedDate, and getDbPublishedTime reads it back with
        // parsePublishedDate, so the two formats must stay matching.
        AppUtils.getPreferences().putString(key, AppUtils.formatPublishedDate(publishedTime));
    }

    public static Date getDbPublishedTime(UUID dbId) {
        String key = publishedTimeKey(dbId);
        // When no entry exists, getString yields null, which is handed to parsePublishedDate as
        // is.
        return AppUtils.parsePublishedDate(AppUtils.getPreferences().getString(key, null));
    }

    public static void deleteMappedPublishedTime(UUID dbId) {
        String key = publishedTimeKey(dbId);
        Log.d(TAG, "deleteMappedPublishedTime(" + dbId + ") with key " + key);
        AppUtils.getPreferences().remove(key);
    }

    private static String publishedTimeKey(UUID dbId) {
        // UUID.toString() already yields lowercase hex, so toLowerCase() leaves the string
        // unchanged and this key differs from dbFilenameKey only by its suffix.
        return AppUtils.getDbMetaDataFileName(dbId.toString().toLowerCase()) + DOWNLOAD_SUFFIX;
    }


    public static String getAppName(String filename) {
        // The app name key is the metadata name of the filename with no suffix, unlike every other
        // entry kept here.
        String key = AppUtils.getDbMetaDataFileName(filename);
        String cached = AppUtils.getPreferences().getString(key, null);
        // Same empty-means-missing rule as getDbFilename.
        if (null != cached && cached.isEmpty()) {
            Log.i(TAG, "delete empty cached app name for filename " + filename + " with key " + key);
            AppUtils.getPreferences().remove(key);
            return null;
        } else {
            return cached;
        }
    }

    public static void cacheAppName(String dbFilename, String appName) {
        // Only the store checks the ".h2.db" ending; getAppName and deleteMappedAppName accept any
        // filename and hit this entry only when given the same string.
        if (!dbFilename.endsWith(".h2.db")) {
            throw new IllegalArgumentException("dbFilename must end with .h2.db");
        }
        String key = AppUtils.getDbMetaDataFileName(dbFilename);
        Log.d(TAG, "Caching App Name " + appName + " for key " + key);
        AppUtils.getPreferences().putString(key, appName);
    }

    public static void deleteMappedAppName(String filename) {
        String key = AppUtils.getDbMetaDataFileName(filename);
        Log.d(TAG, "deleteMappedAppName for key " + key);
        AppUtils.getPreferences().remove(key);
    }


    private static final String FILENAME_SUFFIX = "_FilenameToDbId";

    @NonNull
    private static String filenameKey(@NonNull String filename) {
        // Reverse mapping from a database filename to its UUID, the counterpart of the
        // UUID-to-filename entry under dbFilenameKey.
        return AppUtils.getDbMetaDataFileName(filename) + FILENAME_SUFFIX;
    }

    public static void mapDbFilenameToDbId(@NonNull String dbFilename, @NonNull UUID dbId) {
        if (!dbFilename.endsWith(".h2.db")) {
            throw new IllegalArgumentException("dbFilename must end with .h2.db");
        }
        String key = filenameKey(dbFilename);
        Log.d(TAG, "mapDbFilenameToDbId " + key + " -> " + dbId);
        // Stored in UUID.toString() form so getDbIdForFilename can parse it back with
        // UUID.fromString.
        AppUtils.getPreferences().putString(key, dbId.toString());
    }

    @Nullable
    public static UUID getDbIdForFilename(@NonNull String filename) {
        String key = filenameKey(filename);
        String cached = AppUtils.getPreferences().getString(key, null);
        if (null != cached) {
            // A stored value that is not a UUID string makes fromString throw
            // IllegalArgumentException.
            return UUID.fromString(cached);
        }
        return null;
    }

    public static void deleteMappedDbId(@NonNull String filename) {
        String key = filenameKey(filename);
        Log.d(TAG, "deleteMappedDbId for key " + key);
        AppUtils.getPreferences().remove(key);
    }

    private static final String LAST_MODIFIED_SUFFIX = "_httpLastModifiedField";

    @NonNull
    private static String lastModifiedKey(@NonNull UUID dbId) {
        // The HTTP entries are keyed through getMetaDataName(dbId), a different helper from the
        // getDbMetaDataFileName used by the filename and published-time keys.
        return AppUtils.getMetaDataName(dbId) + LAST_MODIFIED_SUFFIX;
    }

    public static void mapDbIdToHttpLastModified(@NonNull UUID dbId, @NonNull String lastModified) {
        String key = lastModifiedKey(dbId);
        Log.d(TAG, "mapDbIdToHttpLastModifiedField " + key + " -> " + lastModified);
        // The header value is kept verbatim; getHttpLastModified returns it unchanged, or null
        // when none was stored.
        AppUtils.getPreferences().putString(key, lastModified);
    }

    @Nullable
    public static String getHttpLastModified(@NonNull UUID dbId) {
        String key = lastModifiedKey(dbId);
        return AppUtils.getPreferences().getString(key, null);
    }

    public static void deleteMappedHttpLastModified(@NonNull UUID dbId) {
        String key = lastModifiedKey(dbId);
        Log.d(TAG, "deleteMappedHttpLastModifiedField for key " + key);
        AppUtils.getPreferences().remove(key);
    }

    private static final String SOURCE_URL_SUFFIX = "_httpSourceUrl";

    @NonNull
    private static String sourceUrlKey(@NonNull UUID dbId) {
        return AppUtils.getMetaDataName(dbId) + SOURCE_URL_SUFFIX;
    }

    public static void mapDbIdToHttpSourceUrl(@NonNull UUID dbId, @NonNull URL url) {
        String key = sourceUrlKey(dbId);
        Log.d(TAG, "mapDbIdToHttpSourceUrl " + key + " -> " + url);
        // toExternalForm gives the string that getHttpSourceUrl turns back into a URL with new
        // URL(...).
        AppUtils.getPreferences().putString(key, url.toExternalForm());
    }

    @Nullable
    public static URL getHttpSourceUrl(@NonNull UUID dbId) {
        String key = sourceUrlKey(dbId);
        String cached = AppUtils.getPreferences().getString(key, null);
        URL result = null;
        if (null != cached) {
            try {
                // A stored string that cannot be parsed is logged and rethrown unchecked rather
                // than returned as null, so null from this method only means no entry.
                result = new URL(cached);
            } catch (MalformedURLException e) {
                Log.e(TAG, "SHOULD NEVER HAPPEN: Could not parse save URL: '" + cached + "'", e);
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    public static void deleteMappedHttpSourceUrl(@NonNull UUID dbId) {
        String key = sourceUrlKey(dbId);
        Log.d(TAG, "deleteMappedHttpSourceUrl for key " + key);
        AppUtils.getPreferences().remove(key);
    }

    public static List<UUID> getAllHttpSourceDbIds() {
        List<UUID> result = new ArrayList<UUID>();
        // The underlying SharedPreferences is used here because its getAll lists every stored key.
        SharedPreferences preferences = AppUtils.getPreferences().getPreferences();
        // Keys are copied into a list before the loop; ids come out in the key set's iteration
        // order, which is not sorted.
        ArrayList<String> keys = new ArrayList<String>(preferences.getAll().keySet());
        for (String key : keys) {
            // Any key ending in "_httpSourceUrl" is taken as a source URL entry: key M +
            // "_httpSourceUrl" yields parseMetaDataUuid(M), which relies on parseMetaDataUuid
            // undoing getMetaDataName.
            if (key.endsWith(SOURCE_URL_SUFFIX)) {
                result.add(AppUtils.parseMetaDataUuid(key.substring(0, key.length() - SOURCE_URL_SUFFIX.length())));
            }
        }

        return result;
    }

    // HTTP UPDATE AVAILABLE

    private static final String UPDATE_AVAILABLE_SUFFIX = "_httpUpdateAvailableFlag";

    @NonNull
    private static String updateAvailableKey(@NonNull UUID dbId) {
        return AppUtils.getMetaDataName(dbId) + UPDATE_AVAILABLE_SUFFIX;
    }

    public static void mapDbIdToHttpUpdateAvailable(@NonNull UUID dbId, boolean updateAvailable) {
        String key = updateAvailableKey(dbId);
        Log.d(TAG, "mapDbIdToHttpUpdateAvailable " + key + " -> " + updateAvailable);
        // Stored as the text "true" or "false" and read back through StringConversions.toBoolean.
        AppUtils.getPreferences().putString(key, Boolean.toString(updateAvailable));
    }

    @Nullable
    public static Boolean getHttpUpdateAvailable(@NonNull UUID dbId) {
        String key = updateAvailableKey(dbId);
        String cached = AppUtils.getPreferences().getString(key, null);
        // Three outcomes: null when no flag was ever stored or it was deleted, otherwise the
        // parsed boolean.
        return (cached != null) ? StringConversions.toBoolean(cached) : null;
    }

    public static void deleteMappedHttpUpdateAvailable(@NonNull UUID dbId) {
        String key = updateAvailableKey(dbId);
        Log.d(TAG, "deleteMappedHttpUpdateAvailable for key " + key);
        AppUtils.getPreferences().remove(key);
    }
}
