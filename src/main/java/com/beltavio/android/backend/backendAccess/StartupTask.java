/*
 * Runs the startup sequence: it installs the geometry and filter implementations, waits until
 * startup is marked in progress, then opens the database file named in the General settings. If an
 * asset with terms of use exists for the database's id, the terms screen is launched and finishing
 * is left to its result; otherwise the database is checked and startup finishes. A failure in the
 * id lookup, the terms check or checkDbOpened deletes the file as damaged, and a name equal to
 * ABORT_STARTUP_MESSAGE skips opening and reports an abort.
 */
package com.beltavio.android.backend.backendAccess;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import at.ixdavan.bauinf.i14y.FilterProvider;
import at.ixdavan.bauinf.i14y.Line2DProvider;
import at.ixdavan.bauinf.i14y.PathProvider;
import at.ixdavan.bauinf.i14y.gplviolations.Line2DGPL;
import at.ixdavan.bauinf.model.AppModel;
import at.ixdavan.bauinf.utils.Settings2;
import at.ixdavan.bauinf.utils.SettingsManager;

import com.beltavio.android.backend.AppStrings;
import com.beltavio.android.backend.AppTermsOfUseActivity;
import com.beltavio.android.backend.BasePositioningActivity;
import com.beltavio.android.backend.imu.ImuFilter;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.PolygonPath;

import java.io.File;
import java.util.UUID;

final class StartupTask implements Runnable {

    @Override
    public void run() {
        Line2DProvider.setImplementation(new Line2DGPL.Double());
        PathProvider.setImplementation(new PolygonPath());
        FilterProvider.setImplementation(new ImuFilter());
        // wait releases DB_LOCK while blocked; the loop re-checks the flag after each wakeup and
        // swallows interrupts, so only startupInProgress being true lets it continue.
        synchronized (BackendAccess.DB_LOCK) {
            while (!BackendAccess.startupInProgress) {
                try {
                    BackendAccess.DB_LOCK.wait();
                } catch (InterruptedException ex) { }
            }
        }
        Settings2 s = SettingsManager.getSettings("General");
        String dbName = s.getString("db_file_name", "beltavio");
        String dbDir = s.getString("db_install_dir", "");
        // Example: dir "/data/x" and name "beltavio" give "/data/x/beltavio.h2.db".
        File dbFile = new File(dbDir, dbName + ".h2.db");
        BackendAccess.appModel = new AppModel();
        boolean finishStartup = true;
        if (!dbName.equals(BackendAccess.ABORT_STARTUP_MESSAGE)) {
            BackendAccess.appModel.open(dbFile);
            try {
                // If no id is found, the toString call below throws and the catch treats the
                // database as damaged.
                UUID dbId = BackendAccess.getCurrentDbUuid(null);
                String termsOfUseFilename = AppUtils.getStringRes(AppStrings.db_terms_of_use_asset_filename_prefix) + dbId.toString().toLowerCase() + ".html";
                if (AppUtils.assetExists("db", termsOfUseFilename)) {
                    // finishStartup is skipped here; the terms screen's result goes to the new
                    // BackendAccess given as callback.
                    finishStartup = false;
                    String termsPath = "db/" + termsOfUseFilename;
                    Intent intent = new Intent(AppUtils.getContext(), AppTermsOfUseActivity.class);
                    intent.putExtra("terms_asset_filename_intent_extra_key", termsPath);
                    Activity activity = (Activity) AppUtils.getContext();
                    if (activity instanceof BasePositioningActivity) {
                        ((BasePositioningActivity) activity).startActivityForResultWithCallback(intent, BackendAccess.REQUEST_DB_SETTINGS, new BackendAccess());
                    }
                } else {
                    // no terms of use, start app
                    BackendAccess.checkDbOpened();
                }
            } catch (Exception ex) {
                // Any exception in this block deletes the file as damaged. Startup still finishes
                // unless finishStartup was already cleared.
                Log.e(BackendAccess.TAG, "delete corrupt database: " + dbFile);
                // database damaged, delete file
                dbFile.delete();
            }
        } else {
            // abort process
            BackendAccess.reportStartupAbort();
        }
        // Skipped only once the terms asset was found; every other path, including an abort and a
        // deleted damaged file, finishes startup here.
        if (finishStartup) {
            BackendAccess.finishStartup();
        }
    }

}
