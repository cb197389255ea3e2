/*
 * Runnable that calls pausePositioning on the given activity, so the call can be posted or run
 * later.
 */
package com.beltavio.android.backend;

class PausePositioningTask
        implements Runnable
{
  final BasePositioningActivity activity;

  PausePositioningTask(BasePositioningActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    activity.pausePositioning();
  }
}
