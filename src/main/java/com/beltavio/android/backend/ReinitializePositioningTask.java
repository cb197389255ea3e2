/*
 * Runnable that calls reinitializePositioning on the given activity, so the call can be posted or
 * run later.
 */
package com.beltavio.android.backend;

class ReinitializePositioningTask
        implements Runnable
{
  final BasePositioningActivity activity;

  ReinitializePositioningTask(BasePositioningActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    activity.reinitializePositioning();
  }
}
