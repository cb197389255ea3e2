/*
 * Builds and shows the database selection dialog from two lists kept in the same order: a row's
 * position in labels picks the entry at that index. The new dialog goes into
 * BackendAccess.alertDialog, replacing one that is showing, and its listeners use this task's
 * entries and preferences: a tap loads the entry, a long press runs its callback, and each
 * dismissal resets the last used database.
 */
package com.beltavio.android.backend.backendAccess;

import android.app.AlertDialog;

import com.beltavio.android.backend.AppLayouts;
import com.beltavio.android.backend.AppStrings;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.imageloader.MenuAdapter;

import java.util.List;

final class ShowDbSelectionTask implements Runnable {

    final List entries;
    final List labels;
    final Preferences preferences;

    ShowDbSelectionTask(List labels, List entries, Preferences preferences) {
        this.labels = labels;
        this.entries = entries;
        this.preferences = preferences;
    }

    @Override
    public void run() {
        MenuAdapter adapter;
        adapter = new MenuAdapter(AppUtils.getContext(),
                AppLayouts.text_icon_menu_row, labels);
        final AlertDialog.Builder dataSourceDialogBuilder = AppUtils.createAlertDialogBuilder(AppUtils.getContext());
        dataSourceDialogBuilder.setTitle(AppStrings.choose_db);
        // -1 leaves no row preselected.
        dataSourceDialogBuilder.setSingleChoiceItems(adapter, -1,
                new DbSelectionClickListener(this));
        // A dialog still on screen is closed before the field is overwritten.
        if (BackendAccess.alertDialog != null && BackendAccess.alertDialog.isShowing()) {
            BackendAccess.alertDialog.dismiss();
        }
        BackendAccess.alertDialog = dataSourceDialogBuilder.create();
        BackendAccess.alertDialog.setOnShowListener(new DbSelectionShowListener(this));
        BackendAccess.alertDialog.setOnDismissListener(new DbSelectionDismissListener(this));
        BackendAccess.alertDialog.show();
    }

}
