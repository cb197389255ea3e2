/*
 * Handles the cancel button of the dialog from PermissionRequestRunnable: it requests nothing, and
 * the dialog closes as buttons normally do.
 */
package com.beltavio.android.backend.utils;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final PermissionRequestRunnable owner;

    CancelClickListener(PermissionRequestRunnable owner) {
        this.owner = owner;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // do nothing
    }
}
