/*
 * Forwards each item click and long click to its own delegate, so one object can serve a grid as
 * both setOnItemClickListener and setOnItemLongClickListener.
 */
package com.beltavio.android.lbs.activities;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

/**
 * The click and the long-click listener of a launcher grid in one: a click runs the item's task,
 * a long click its long task.
 */
class AppGridListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    final GridItemClickListener clickListener;
    final GridItemLongClickListener longClickListener;

    /**
     * Both delegates get the same launcher and list, so a position means the same item for a click
     * and a long click.
     */
    AppGridListener(BELTAVIOLbsAppLauncher launcher, List items) {
        clickListener = new GridItemClickListener(launcher, items);
        longClickListener = new GridItemLongClickListener(launcher, items);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        clickListener.onItemClick(parent, view, position, id);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The long-click delegate's return value decides whether the press is consumed.
        return longClickListener.onItemLongClick(parent, view, position, id);
    }
}
