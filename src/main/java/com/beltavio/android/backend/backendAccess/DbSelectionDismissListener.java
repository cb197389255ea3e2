/*
 * Calls BackendAccess.resetLastUsedDb each time the database selection dialog is dismissed,
 * however it closes; the owner is kept but not read.
 */
package com.beltavio.android.backend.backendAccess;

import android.content.DialogInterface;

class DbSelectionDismissListener implements DialogInterface.OnDismissListener {

    final ShowDbSelectionTask owner;

    DbSelectionDismissListener(ShowDbSelectionTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        BackendAccess.resetLastUsedDb();
    }

}
