/*
 * Requests one runtime permission for an activity, either at once or after a confirm dialog. With
 * neither title nor message it calls the system request directly; otherwise it shows a dialog
 * whose confirm button makes the same request through ConfirmClickListener and whose cancel button
 * does nothing. Both listeners read the activity, permission and request code from this object.
 */
package com.beltavio.android.backend.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.ActivityCompat;

import com.beltavio.android.backend.AppStrings;

final class PermissionRequestRunnable implements Runnable {


    final String title;
    final String message;
    final Activity activity;
    final String permission;
    final int requestCode;

    PermissionRequestRunnable(String title, String message, Activity activity, String permission, int requestCode) {
        this.title = title;
        this.message = message;
        this.activity = activity;
        this.permission = permission;
        this.requestCode = requestCode;
    }

    @Override
    public void run() {
        // request permission immediately
        if (title == null && message == null) {
            // The outcome arrives in the activity's permission callback under requestCode.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        } else {
            // otherwise show a dialog that can be cancelled
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // One of title and message is enough to take the dialog path; the other may stay null.
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(AppUtils.getStringRes(AppStrings.turn_on), new ConfirmClickListener(this));
            builder.setNegativeButton(AppUtils.getStringRes(AppStrings.cancel), new CancelClickListener(this));
            builder.create().show();
        }
    }
}
