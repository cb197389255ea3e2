/*
 * The long-click side of the launcher grid: the ImageRequest at the pressed position invokes its
 * callback with a GridItemLongClickCallback, which is built from this listener and so reaches the
 * launcher and items.
 */
package com.beltavio.android.lbs.activities;

import android.view.View;
import android.widget.AdapterView;

import com.beltavio.android.backend.utils.imageloader.ImageRequest;

import java.util.List;

class GridItemLongClickListener implements AdapterView.OnItemLongClickListener {
  final BELTAVIOLbsAppLauncher launcher;
  final List items;

  GridItemLongClickListener(BELTAVIOLbsAppLauncher outerClass, List content) {
    this.launcher = outerClass;
    this.items = content;
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    // position indexes straight into items, which must follow the adapter's order and hold only
    // ImageRequests.
    ImageRequest function
            = (ImageRequest) items.get(position);
    function.invokeCallbackWith(new GridItemLongClickCallback(this));
    // Returning true consumes the long press, so no ordinary click follows.
    return true;
  }
}
