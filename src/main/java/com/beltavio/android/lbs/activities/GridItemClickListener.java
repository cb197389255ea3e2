/*
 * On a click, takes the item at the clicked position as an ImageRequest and starts its load with a
 * GridItemClickCallback, which acts only after the load succeeds.
 */
package com.beltavio.android.lbs.activities;

import android.view.View;
import android.widget.AdapterView;

import com.beltavio.android.backend.utils.imageloader.ImageRequest;

import java.util.List;

/**
 * items must be the same list, in the same order, as the adapter's, because position indexes
 * straight into it.
 */
class GridItemClickListener implements AdapterView.OnItemClickListener {
  final BELTAVIOLbsAppLauncher launcher;
  final List items;

  GridItemClickListener(BELTAVIOLbsAppLauncher outerClass, List content) {
    this.launcher = outerClass;
    this.items = content;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Every item must be an ImageRequest, since the raw List leaves this cast unchecked.
    ImageRequest function
            = (ImageRequest) items.get(position);
    function.loadWithListener(new GridItemClickCallback(this, function));
  }
}
