/*
 * Offers deletion of one installed database in a dialog titled with its app name, and routes every
 * outcome through one wrapper callback. Confirming runs a DeleteDbTask with that wrapper.
 * Cancelling, by button or otherwise, reaches the cancel listener, which is also given the
 * wrapper. After a deletion the wrapper marks the databases stale. Then, on the UI thread, it
 * tells the caller's callback or, without one, reopens the database choice.
 */
package com.beltavio.android.backend.backendAccess;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.beltavio.android.backend.AppStrings;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.taskapi.DbTask;
import com.beltavio.android.backend.utils.taskapi.TaskCallback;

import java.io.File;

/**
 * The options of an installed database, offered on a long click: delete it. The callback is told
 * on the UI thread; without one, a database choice that is still open is shown again.
 */
final class DbOptionsTask implements DbTask {

    final File dbFile;
    final String appName;

    DbOptionsTask(File dbFile, String appName) {
        this.dbFile = dbFile;
        this.appName = appName;
    }

    @Override
    public void execute(final TaskCallback callback) {
        // Both the dialog and the deletion report through this wrapper, so the fallback to
        // resumeDbChoice is decided in one place.
        final TaskCallback done = new TaskCallback() {
            @Override
            public void onCancel() {
                AppUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onCancel();
                        } else {
                            BackendAccess.resumeDbChoice();
                        }
                    }
                });
            }

            @Override
            public void onComplete() {
                // This runs on whatever thread completes the deletion, before the UI work is
                // posted, so the databases are already marked stale when the callback or
                // resumeDbChoice runs.
                BackendAccess.invalidateDatabases();
                AppUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onComplete();
                        } else {
                            BackendAccess.resumeDbChoice();
                        }
                    }
                });
            }
        };
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(AppUtils.getContext());
        builder.setTitle(appName);
        builder.setMessage(AppStrings.delete_database);
        builder.setPositiveButton(AppStrings.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.executeTask(new DeleteDbTask(dbFile, appName, done));
            }
        });
        builder.setNegativeButton(AppStrings.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel(), unlike dismiss(), fires the cancel listener set below, so this button
                // and the back key end the same way.
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(new CancelTaskListener(done));
        builder.show();
    }
}
