/*
 * Once the selection dialog is shown, attaches a DbSelectionLongClickListener to the list of
 * BackendAccess.alertDialog, passing itself so the long press can reach the owning task.
 */
package com.beltavio.android.backend.backendAccess;

import android.content.DialogInterface;

class DbSelectionShowListener implements DialogInterface.OnShowListener {

    final ShowDbSelectionTask owner;

    DbSelectionShowListener(ShowDbSelectionTask owner) {
        this.owner = owner;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        BackendAccess.alertDialog.getListView().setOnItemLongClickListener(new DbSelectionLongClickListener(this));
    }

}
