/*
 * Handles a long press on a selection list row, reaching the task's entries and preferences
 * through the show listener's owner.
 */
package com.beltavio.android.backend.backendAccess;

import android.view.View;
import android.widget.AdapterView;

import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.imageloader.ImageRequest;

class DbSelectionLongClickListener implements AdapterView.OnItemLongClickListener {

    final DbSelectionShowListener owner;

    DbSelectionLongClickListener(DbSelectionShowListener owner) {
        this.owner = owner;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Stores DB_DIR_NAME_MARKER as the last used name and closes the dialog before the entry's
        // callback runs.
        owner.owner.preferences.putString(Preferences.Keys.LAST_USED_DATABASE_NAME, BackendAccess.DB_DIR_NAME_MARKER);
        BackendAccess.alertDialog.dismiss();
        ((ImageRequest) owner.owner.entries.get(pos)).invokeCallback();
        // Returning true consumes the long press, so it is not also treated as a tap.
        return true;
    }

}
