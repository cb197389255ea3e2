package com.beltavio.android.backend;

import android.util.Log;

import at.ixdavan.bauinf.utils.GeoPoint;

import com.beltavio.android.backend.positioning.PositionListener;

class ManualPositionTask
        implements Runnable
{
  final BasePositioningActivity activity;
  final GeoPoint position;

  ManualPositionTask(BasePositioningActivity activity, GeoPoint position)
  {
    this.activity = activity;
    this.position = position;
  }

  @Override
  public void run()
  {
    // wait until a new manual start position has been set
    synchronized (activity)
    {
      // Also keeps waiting while the start position equals the one passed in (null when there
      // was none). Whoever sets startPosition must notifyAll on the activity.
      while (activity.startPosition == null || activity.startPosition.equals(position))
      {
        try
        {
          Log.d(BasePositioningActivity.LOG_TAG, "Waiting for manual sensor position");
          activity.wait();
        }
        catch (InterruptedException e)
        {
          return;
        }
      }
    }
    // Cleared before manual positioning starts with a new listener.
    activity.lastPosition = null;
    final GeoPoint newPosition = new GeoPoint(activity.startPosition);
    BackgroundService.getSensorAccess().startManualPositioning(newPosition, activity.positionListener = new PositionListener());
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        activity.onPositionChanged(newPosition);
      }
    });
  }
}
