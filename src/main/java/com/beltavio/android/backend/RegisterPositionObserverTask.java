/*
 * Blocks its thread until BackgroundService reports that it is connected, then registers the
 * activity as a position observer with the sensor access. It waits on the current activity's
 * monitor, which the service's startup worker notifies.
 */
package com.beltavio.android.backend;

import android.util.Log;


class RegisterPositionObserverTask
        implements Runnable
{
  final BasePositioningActivity activity;

  RegisterPositionObserverTask(BasePositioningActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    // wait until the background service is connected
    synchronized (BackgroundService.getActivity())
    {
      // The condition is rechecked after every wake, since other code notifies the same monitor
      // for its own reasons.
      while (!BackgroundService.isConnected())
      {
        try
        {
          BackgroundService.getActivity().wait();
        }
        catch (InterruptedException e)
        {
          // An interrupt is only printed, and the loop goes back to waiting.
          e.printStackTrace();
        }
      }
    }
    BackgroundService.getSensorAccess().registerPositionObserver(activity);
    Log.d(BasePositioningActivity.LOG_TAG, BasePositioningActivity.LOG_TAG + " registered as PositionObserver");
  }
}
