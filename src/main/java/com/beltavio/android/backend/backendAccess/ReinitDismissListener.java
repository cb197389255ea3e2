/*
 * Calls BackendAccess.reloadAfterDownload each time the dialog it is attached to is dismissed.
 */
package com.beltavio.android.backend.backendAccess;

import android.content.DialogInterface;

final class ReinitDismissListener implements DialogInterface.OnDismissListener {

    @Override
    public void onDismiss(DialogInterface dialog) {
        BackendAccess.reloadAfterDownload();
    }

}
