/*
 * Closes the shared progress dialog only when one exists and is showing, so extra runs do nothing.
 */
package com.beltavio.android.backend.backendAccess;

final class DismissProgressRunnable implements Runnable {

    @Override
    public void run() {
        if (BackendAccess.progressDialog != null && BackendAccess.progressDialog.isShowing()) {
            BackendAccess.progressDialog.dismiss();
        }
    }

}
