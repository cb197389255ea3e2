package com.beltavio.android.lbs.activities;

import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.tasks.FileLauncherItem;
import com.beltavio.android.backend.utils.tasks.LauncherItem;
import com.beltavio.android.backend.utils.tasks.TaskCallback;

/**
 * After a file item's click succeeds, this opens the database named by the last-used preference,
 * not a path taken from the item. Other item types open nothing.
 */
class GridItemClickCallback implements TaskCallback {
  final GridItemClickListener listener;
  final LauncherItem item;

  GridItemClickCallback(GridItemClickListener clickListener, LauncherItem function) {
    this.listener = clickListener;
    this.item = function;
  }

  @Override
  public void onSuccess() {
    if (item instanceof FileLauncherItem) {
      // The default is null, which is then passed on to openDatabase.
      String lastDb = AppUtils.getPreferences()
              .getString(Preferences.Keys.LAST_USED_DATABASE_NAME, (String) null);

      listener.launcher.openDatabase(lastDb);
    }
  }

  @Override
  public void onFailure() {
  }
}
