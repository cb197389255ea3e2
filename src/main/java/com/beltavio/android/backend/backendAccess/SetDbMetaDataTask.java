/*
 * Writes identity metadata into a database: its id, app name, app icons at two sizes and a flag
 * marking it as a local user database, then commits. It works on the database CadmsDB reports as
 * current, after opening dbFile when one is given, and only when an id is given or the database is
 * already flagged local. Each successful save also updates the in-memory caches in DbFileNames or
 * AppUtils, keyed by the database file name. Failures are logged, never thrown, and a database
 * opened for the file is closed afterwards.
 */
package com.beltavio.android.backend.backendAccess;

import android.graphics.Bitmap;
import android.util.Log;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.app.AppBinary;
import at.ixdavan.bauinf.db.app.AppBinaryFunction;
import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;

import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.DbFileNames;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * dbFile may be null to use the database that is already open; dbId may be null to keep the stored
 * id, which then requires the database to be flagged local already.
 */
final class SetDbMetaDataTask implements Runnable {

    final File dbFile;
    final UUID dbId;
    final String appName;
    final Bitmap appIcon;

    SetDbMetaDataTask(File dbFile, UUID dbId, String appName, Bitmap appIcon) {
        this.dbFile = dbFile;
        this.dbId = dbId;
        this.appName = appName;
        this.appIcon = appIcon;
    }

    @Override
    public void run() {
        // db is the database the finally block closes; it is only set when a file is given.
        CadmsDB db = null;
        try {
            boolean fileGiven = dbFile != null;
            if (fileGiven) {
                // If this returns null, the block below adopts the current database instead, so it
                // is still closed at the end.
                db = BackendAccess.openDbForMetadata(dbFile);
            }
            try {
                CadmsDB openedDb = CadmsDB.getCurrent();
                if (fileGiven) {
                    if (db == null) {
                        db = openedDb;
                    }
                }
                if (openedDb != null) {
                    // With a file, the task writes only when the database opened for it is the
                    // current one; otherwise it logs and leaves everything unchanged.
                    if (fileGiven && (db == null || !openedDb.equals(db))) {
                        Log.i(BackendAccess.TAG, "This should not happen! Currently opened db " + openedDb.getName() + " is not equal to supposedly opened dbFile " + db.getName());
                    } else {
                        String filename;
                        if (dbFile != null) {
                            filename = dbFile.getName();
                        } else {
                            // Without a file, the name comes from the open database and ends in
                            // exactly one ".h2.db". Both "beltavio" and "beltavio.h2.db" give
                            // "beltavio.h2.db".
                            filename = openedDb.getName().replace(".h2.db", "") + ".h2.db";
                        }

                        // Boolean.parseBoolean is true only for "true" in any letter case, so
                        // other stored values count as not local.
                        AppText isLocalUserDatabase = AppText.find(AppTextFunction.TYPE.LOCAL_USER_DATABASE);
                        boolean isLocalUserDatabasePresent = isLocalUserDatabase != null && !isLocalUserDatabase.getValue().isEmpty();
                        boolean isLocalUserDatabaseBooleanTrue = isLocalUserDatabasePresent && Boolean.parseBoolean(isLocalUserDatabase.getValue());
                        boolean isEditableDatabase = dbId != null;
                        // Example: an unflagged database with dbId null is skipped with a log
                        // line; the same database with an id gets all the metadata below.
                        if (isLocalUserDatabaseBooleanTrue || isEditableDatabase) {

                            if (dbId != null) {
                                AppText dbIdText = AppText.find(AppTextFunction.TYPE.DATABASE_ID);
                                // A stored record with an empty value is handled like a missing
                                // one, and a new AppText is built.
                                if (dbIdText != null && !dbIdText.getValue().isEmpty()) {
                                    dbIdText.setValue(dbId.toString());
                                } else {
                                    dbIdText = new AppText(AppTextFunction.TYPE.DATABASE_ID, dbId.toString());
                                }
                                // The flag decides whether the file name caches change, so they
                                // are updated only after the id was saved.
                                boolean uuidSuccess;
                                try {
                                    dbIdText.save();
                                    uuidSuccess = true;
                                } catch (Exception ex) {
                                    // only SQL errors are reported here, anything else aborts
                                    if (!(ex instanceof SQLException)) {
                                        throw ex;
                                    }
                                    uuidSuccess = false;
                                }
                                if (uuidSuccess) {
                                    DbFileNames.cacheDbFilename(dbId, filename);
                                    DbFileNames.mapDbFilenameToDbId(filename, dbId);
                                    Log.i(BackendAccess.TAG, "Setting db UUID " + dbId + " for database " + filename + " successful");
                                } else {
                                    Log.e(BackendAccess.TAG, "Error setting db UUID " + dbId + " for database " + filename + " successful");
                                }
                            }

                            // The app name is written whenever this branch runs, even when only
                            // the id brought it here, with the same rule for empty values and
                            // failures.
                            AppText appName = AppText.find(AppTextFunction.TYPE.APP_NAME);
                            if (appName != null && !appName.getValue().isEmpty()) {
                                appName.setValue(SetDbMetaDataTask.this.appName);
                            } else {
                                appName = new AppText(AppTextFunction.TYPE.APP_NAME, SetDbMetaDataTask.this.appName);
                            }
                            boolean appNameSuccess;
                            try {
                                appName.save();
                                appNameSuccess = true;
                            } catch (Exception ex) {
                                if (!(ex instanceof SQLException)) {
                                    throw ex;
                                }
                                appNameSuccess = false;
                            }
                            if (appNameSuccess) {
                                // On a failed save the cached app name for this file stays as it
                                // was.
                                DbFileNames.cacheAppName(filename, SetDbMetaDataTask.this.appName);
                                Log.i(BackendAccess.TAG, "Setting db AppName " + SetDbMetaDataTask.this.appName + " for database " + filename + " successful");
                            } else {
                                Log.e(BackendAccess.TAG, "Error setting db AppName " + SetDbMetaDataTask.this.appName + " for database " + filename);
                            }

                            // Each icon slot maps to the length of its longer side in pixels;
                            // HashMap iteration has no fixed order, so either size may come first.
                            Map<AppBinaryFunction.TYPE, Integer> sizeMap = new HashMap<AppBinaryFunction.TYPE, Integer>();
                            sizeMap.put(AppBinaryFunction.TYPE.APP_ICON_1024x1024, 1024);
                            sizeMap.put(AppBinaryFunction.TYPE.APP_ICON_512x512, 512);
                            // The icon must not be null here: a null icon throws, the outer catch
                            // logs it and the remaining steps, including the commit, are skipped.
                            // The float division keeps fractions, e.g. 100 high by 200 wide gives
                            // 0.5.
                            float relativeSize = appIcon.getHeight();
                            relativeSize = relativeSize / (float) appIcon.getWidth();
                            // widthBased is true for an icon at least as wide as it is high.
                            boolean widthBased = relativeSize <= 1;
                            for (AppBinaryFunction.TYPE type : sizeMap.keySet()) {
                                AppBinary binary = AppBinary.find(type);
                                int size = sizeMap.get(type);
                                // A failed delete of the old icon is logged, and the new one is
                                // still saved.
                                if (binary != null) {
                                    try {
                                        binary.delete();
                                    } catch (Exception ex) {
                                        Log.e(BackendAccess.TAG, "Error deleting app icon " + size + " in db " + filename, ex);
                                    }
                                }
                                float scale = (float) size;
                                // Example: size 512 and relativeSize 0.5 give scaledHeight 256
                                // and scaledWidth 512.
                                float scaledHeight = widthBased ? scale * relativeSize : scale;
                                // Tall icons fix the height instead: 100 wide by 200 high gives
                                // relativeSize 2, so size 1024 yields width 512 and height 1024.
                                // The longer side always equals size, and the int cast truncates,
                                // e.g. 512 times 1/3 gives 170.
                                float scaledWidth = widthBased ? scale : scale / relativeSize;
                                // createScaledBitmap takes width, then height. The 200x100 example
                                // therefore becomes 512 wide and 256 high, which keeps its 2:1
                                // shape.
                                Bitmap scaledAppIcon = Bitmap.createScaledBitmap(appIcon, (int) scaledWidth, (int) scaledHeight, false);
                                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                                // For PNG the quality argument is ignored, as the format is
                                // lossless.
                                scaledAppIcon.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                                byte[] scaledAppIconBytes = outputStream.toByteArray();
                                // A fresh AppBinary is built for each slot instead of reusing the
                                // deleted record.
                                binary = new AppBinary(type, scaledAppIconBytes);
                                try {
                                    binary.save();
                                    Log.i(BackendAccess.TAG, "Setting app icon " + size + " in db " + filename + " successful");
                                    // The scaled icon goes to the AppUtils icon cache only when
                                    // the record just saved equals the one now found in the 512
                                    // slot; a failure in this lookup is logged like a failed save.
                                    AppBinary check = AppBinary.find(AppBinaryFunction.TYPE.APP_ICON_512x512);
                                    if (binary.equals(check)) {
                                        AppUtils.cacheAppIcon(filename, scaledAppIcon);
                                    }
                                } catch (Exception ex) {
                                    Log.e(BackendAccess.TAG, "Error setting app icon " + size + " in db " + filename, ex);
                                }
                            }

                            // Once this branch runs and commits, the database is flagged local, so
                            // later runs proceed even without an id.
                            AppText localUserDatabase = AppText.find(AppTextFunction.TYPE.LOCAL_USER_DATABASE);
                            String localUserDatabaseTrueString = Boolean.TRUE.toString();
                            if (localUserDatabase != null && !localUserDatabase.getValue().isEmpty()) {
                                localUserDatabase.setValue(localUserDatabaseTrueString);
                            } else {
                                localUserDatabase = new AppText(
                                        AppTextFunction.TYPE.LOCAL_USER_DATABASE, localUserDatabaseTrueString);
                            }
                            boolean localUserDatabaseSuccess;
                            try {
                                localUserDatabase.save();
                                localUserDatabaseSuccess = true;
                            } catch (Exception ex) {
                                if (!(ex instanceof SQLException)) {
                                    throw ex;
                                }
                                localUserDatabaseSuccess = false;
                            }
                            if (localUserDatabaseSuccess) {
                                Log.i(BackendAccess.TAG, "Setting isLocalUserDb to " + localUserDatabaseTrueString + " for database " + filename + " successful");
                            } else {
                                Log.e(BackendAccess.TAG, "Error setting isLocalUserDb to " + localUserDatabaseTrueString + " for database " + filename);
                            }

                            // Commit runs only when no step above threw a non-SQL exception; the
                            // finally block closes the database either way.
                            openedDb.commit();
                        } else {
                            Log.i(BackendAccess.TAG, "Currently opened db " + openedDb.getName() + " is not a local user database and not editable on smarpthone");
                        }
                    }
                }
            } catch (Exception ex) {
                // Every exception that leaves the steps above ends here and is only logged, so the
                // task never reports a failure to its caller.
                Log.e(BackendAccess.TAG, "setDbAppMetaDataInDb: Database not ready.", ex);
            }
        } finally {
            // Without a file, db stays null, so the database that was already open is neither
            // closed nor reset.
            if (db != null) {
                db.close();
                CadmsDB.reset();
            }
        }
    }

}
