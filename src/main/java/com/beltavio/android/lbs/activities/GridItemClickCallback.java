/*
 * Links an item's asynchronous load to the launcher. GridItemClickListener passes itself and the
 * clicked item, and onSuccess reaches the launcher through listener.launcher.
 */
package com.beltavio.android.lbs.activities;

import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.imageloader.FileImageRequest;
import com.beltavio.android.backend.utils.imageloader.ImageRequest;
import com.beltavio.android.backend.utils.tasks.TaskCallback;

/**
 * After a file item's click succeeds, this opens the database named by the last-used preference,
 * not a path taken from the item. Other item types open nothing.
 */
class GridItemClickCallback implements TaskCallback {
  final GridItemClickListener listener;
  final ImageRequest item;

  /**
   * The listener is kept only to reach its launcher, and the item's type decides whether anything
   * happens.
   */
  GridItemClickCallback(GridItemClickListener clickListener, ImageRequest function) {
    this.listener = clickListener;
    this.item = function;
  }

  @Override
  public void onSuccess() {
    if (item instanceof FileImageRequest) {
      // The default is null, which is then passed on to openDatabase.
      String lastDb = AppUtils.getPreferences()
              .getString(Preferences.Keys.LAST_USED_DATABASE_NAME, null);

      listener.launcher.openDatabase(lastDb);
    }
  }

  /**
   * A failure is ignored: no message is shown and no database is opened.
   */
  @Override
  public void onFailure() {
  }
}
