/*
 * Confirm button of the PermissionRequestRunnable dialog: asks the system for the owner's single
 * permission with the owner's request code, so the result reaches that activity's permission
 * callback.
 */
package com.beltavio.android.backend.utils;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

class ConfirmClickListener implements DialogInterface.OnClickListener {

    final PermissionRequestRunnable owner;


    ConfirmClickListener(PermissionRequestRunnable owner) {
        this.owner = owner;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(owner.activity, new String[]{owner.permission}, owner.requestCode);
    }
}
