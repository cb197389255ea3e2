/*
 * Negative button of the permission-denied dialog: builds a PermissionRequestRunnable without
 * title or message and runs it at once, so the system request is raised again with the same
 * permission and request code.
 */
package com.beltavio.android.backend.utils;

import android.app.Activity;
import android.content.DialogInterface;

final class PermissionRetryListener implements DialogInterface.OnClickListener {


    final Activity activity;
    final String permission;
    final int requestCode;

    PermissionRetryListener(Activity activity, String permission, int requestCode) {
        super();
        this.activity = activity;
        this.permission = permission;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // retry is just casting a new request
        AppUtils
                .createPermissionRequestRunnable(null, null, activity, permission, requestCode)
                .run();
    }
}
