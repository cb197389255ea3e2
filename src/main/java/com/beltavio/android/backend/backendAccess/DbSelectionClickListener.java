/*
 * Handles a tap in the database selection dialog: the tapped index picks the ImageRequest at the
 * same position in the owner's entries, loads it and closes the dialog.
 */
package com.beltavio.android.backend.backendAccess;

import android.content.DialogInterface;

import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.imageloader.ImageRequest;

class DbSelectionClickListener implements DialogInterface.OnClickListener {

    final ShowDbSelectionTask owner;

    DbSelectionClickListener(ShowDbSelectionTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ImageRequest entry = (ImageRequest) owner.entries.get(which);
        // Picking the current database again stores DB_DIR_NAME_MARKER as the last used name.
        if (entry.equals(BackendAccess.getCurrentDbItem())) {
            owner.preferences.putString(Preferences.Keys.LAST_USED_DATABASE_NAME, BackendAccess.DB_DIR_NAME_MARKER);
        }
        entry.load();
        dialog.dismiss();
    }

}
