/*
 * Replaces the shared progress dialog with a new indeterminate, non-cancelable one whose message
 * ends with the startup attempt count, counting a new attempt first when asked.
 */
package com.beltavio.android.backend.backendAccess;

import android.app.ProgressDialog;

import com.beltavio.android.backend.AppStrings;
import com.beltavio.android.backend.utils.AppUtils;

final class ShowProgressRunnable implements Runnable {

    final boolean incrementAttempts;

    ShowProgressRunnable(boolean incrementAttempts) {
        this.incrementAttempts = incrementAttempts;
    }

    @Override
    public void run() {
        if (BackendAccess.progressDialog != null && BackendAccess.progressDialog.isShowing()) {
            // A failure closing the old dialog is ignored so the new one still appears.
            try {
                BackendAccess.progressDialog.dismiss();
            } catch (Exception ex) {
            }
        }
        if (incrementAttempts) {
            // Counting before the message is built makes it show the new number, e.g. 1 becomes 2
            // and the message ends in " 2".
            BackendAccess.startupAttempts++;
        }
        BackendAccess.progressDialog = new ProgressDialog(AppUtils.getContext());
        BackendAccess.progressDialog.setIndeterminate(true);
        BackendAccess.progressDialog.setCancelable(false);
        BackendAccess.progressDialog.setIcon(AppUtils.getApplicationIcon(AppUtils.getOwnPackageName()));
        BackendAccess.progressDialog.setTitle(AppUtils.getStringRes(AppStrings.starting_shortly));
        BackendAccess.progressDialog.setMessage(AppUtils.getStringRes(AppStrings.initializing_data)
                + " " + BackendAccess.startupAttempts);
        BackendAccess.progressDialog.show();
    }

}
