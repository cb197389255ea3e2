/*
 * Runnable that calls stopPositioning on the given activity, so the call can be posted or run
 * later.
 */
package com.beltavio.android.backend;

class StopPositioningTask
        implements Runnable
{
  final BasePositioningActivity activity;

  StopPositioningTask(BasePositioningActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    activity.stopPositioning();
  }
}
