/*
 * The long-click handler of AddDatabase: the ImageRequest at the pressed position runs
 * invokeCallback, and unlike a click, the activity stays open.
 */
package com.beltavio.android.lbs.activities;

import android.view.View;
import android.widget.AdapterView;

import com.beltavio.android.backend.utils.imageloader.ImageRequest;

import java.util.List;

class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
  final AddDatabase activity;
  final List items;

  ItemLongClickListener(AddDatabase outerClass, List content) {
    this.activity = outerClass;
    this.items = content;
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    // position indexes straight into items, so the list must follow the adapter's order.
    ImageRequest function
            = (ImageRequest) items.get(position);
    // Returning true consumes the long press, so no click follows.
    function.invokeCallback();
    return true;
  }
}
