/*
 * Starts a sensor connection at a given position without blocking the UI thread. run shows the
 * position on the UI thread right away and starts a thread that calls SensorConnection.start with
 * a new PositionListener. If no connection is running afterwards, that thread stops updates,
 * clears both positions, shows a toast and refreshes the UI. A second thread joins the first and,
 * when the connection runs, hands the start position to the sensor access.
 */
package com.beltavio.android.backend;

import android.os.Looper;
import android.util.Log;

import at.ixdavan.bauinf.utils.GeoPoint;

import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.positioning.PositionListener;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.SensorConnection;

class StartSensorTask
        implements Runnable
{
  final BasePositioningActivity activity;
  final GeoPoint position;

  StartSensorTask(BasePositioningActivity activity, GeoPoint position)
  {
    this.activity = activity;
    this.position = position;
  }

  @Override
  public void run()
  {
    // Looper.prepare throws if the thread already has a Looper, so each task needs a fresh thread.
    Looper.prepare();
    final Thread connectThread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        // The new listener is stored on the activity before start receives it, so the activity
        // keeps the listener that is in use.
        SensorConnection.start(position, activity.positionListener = new PositionListener(), activity.getPositionModel(), activity);
        if (!SensorConnection.isRunning())
        {
          activity.stopPositionUpdates();
          activity.latestPosition = null;
          activity.startPosition = null;
          AppUtils.showShortToast(AppUtils.getStringRes(AppStrings.could_not_connect_to_sensor));
          activity.updateUi();
        }
      }
    });
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        activity.onPositionChanged(position);
      }
    });
    connectThread.start();
    // once the connection attempt is done, hand the position to the sensor access
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          connectThread.join();
        }
        catch (InterruptedException e) {}
        if (SensorConnection.isRunning())
        {
          BELTAVIOSensorAccess access = BackgroundService.getSensorAccess();
          if (access != null)
          {
            access.setStartPosition(position);
          }
          else
          {
            Log.w(BasePositioningActivity.LOG_TAG, "sensorAccess == null when startSensor(..) is completing");
          }
        }
      }
    }).start();
    // Runs at once, before the connection attempt ends; the failure path refreshes the UI again.
    activity.updateUi();
  }
}
