/*
 * Dialog click listener that maps the tapped index to a label, and the label to a Runnable in
 * actions, then runs that Runnable on the activity's UI thread and closes the dialog.
 */
package com.beltavio.android.backend;

import android.content.DialogInterface;

import java.util.List;
import java.util.Map;

class PositioningActionClickListener
        implements DialogInterface.OnClickListener
{
  final BasePositioningActivity activity;
  final Map actions;
  final List labels;

  PositioningActionClickListener(BasePositioningActivity activity, Map actions, List labels)
  {
    this.activity = activity;
    this.actions = actions;
    this.labels = labels;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // which is the index of the tapped item, so labels must follow the same order as the dialog's
    // items.
    activity.runOnUiThread((Runnable) actions.get(labels.get(which)));
    dialog.dismiss();
  }
}
