/*
 * Callback for a long-click task. On success it rebuilds the launcher grids through the listener's
 * launcher, and on failure it does nothing.
 */
package com.beltavio.android.lbs.activities;

import com.beltavio.android.backend.utils.tasks.TaskCallback;

class GridItemLongClickCallback implements TaskCallback {
  final GridItemLongClickListener listener;

  GridItemLongClickCallback(GridItemLongClickListener outerClass) {
    this.listener = outerClass;
  }

  @Override
  public void onSuccess() {
    listener.launcher.populateAppGrids();
  }

  @Override
  public void onFailure() {
  }
}
