/*
 * The click handler of AddDatabase: the ImageRequest at the clicked position starts its load, and
 * finish follows load() directly, with no callback between them.
 */
package com.beltavio.android.lbs.activities;

import android.view.View;
import android.widget.AdapterView;

import com.beltavio.android.backend.utils.imageloader.ImageRequest;

import java.util.List;

/**
 * Runs the chosen action and then closes the chooser.
 */
class ItemClickListener implements AdapterView.OnItemClickListener {
  final AddDatabase activity;
  final List items;

  ItemClickListener(AddDatabase outerClass, List content) {
    this.activity = outerClass;
    this.items = content;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    ImageRequest function
            = (ImageRequest) items.get(position);
    function.load();
    activity.finish();
  }
}
