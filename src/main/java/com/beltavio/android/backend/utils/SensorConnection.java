/*
 * Starts and stops sensor tracking through the sensor access of BackgroundService, tracking the
 * current connection in the static instance field. The static start method, under LOCK, stops any
 * current connection, builds a new one and calls its run method directly. Tracking therefore
 * starts on the caller's thread, and the following join returns at once because the Thread itself
 * is never started. run unregisters the observers, asks the sensor access to start tracking with a
 * shared TrackingState, and registers the observers only if that state still reads started.
 * stopTracking clears the state, the observers, the running flag and the instance under the
 * state's lock.
 */
package com.beltavio.android.backend.utils;

import android.os.Looper;
import android.util.Log;

import at.ixdavan.bauinf.model.ips.IpsModel;
import at.ixdavan.bauinf.utils.GeoPoint;

import com.beltavio.android.backend.AppStrings;
import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.backendAccess.PositionListener;
import com.beltavio.android.backend.session.SensorSession;

/**
 * Class for starting the sensors and to stop them.
 *
 */
public class SensorConnection extends Thread {
    /**
     * At most one connection exists. start() stops the one before and creates one under LOCK;
     * a connection that is running stays until stopTracking clears it.
     */
    private static Object LOCK = new Object();
    /**
     * Cleared by stopTracking, and by start when a run ends without tracking.
     */
    private static SensorConnection instance = null;
    /**
     * Static, so it reflects the most recent connection; set true only after observers were
     * registered following startTracking.
     */
    private static boolean running = false;

    private PositionListener[] observers = null;
    private SensorSession sensorSession = null;
    private GeoPoint startPosition = null;
    private TrackingState state = null;
    private IpsModel ipsModel = null;

    /**
     * inits a new connection thread without starting it. use
     * start(...) to create and run it
     *
     * @param session Session that provides the sensors
     * @param observers position observers
     */
    private SensorConnection(GeoPoint startPosition, SensorSession session,
            IpsModel ipsModel, PositionListener... observers) {
        // The state starts with started set to true; startTracking receives it, and run reads it
        // afterwards under its lock.
        state = new TrackingState(SensorConnection.this);
        this.observers = observers;
        this.sensorSession = session;
        this.startPosition = startPosition;
        this.ipsModel = ipsModel;

        // Runs on the thread calling the constructor, which is the caller of start(); a thread
        // that already has a Looper keeps it.
        if (Looper.myLooper() == null)
            Looper.prepare();
    }

    @Override
    public void run() {
        // Removes these observers from the sensor access before tracking starts, so they are
        // registered only once startTracking has succeeded.
        registerPositionObservers(false);

        if (!BackgroundService.getSensorAccess().isReady()) {
            AppUtils.showShortToast(AppUtils
                    .getStringRes(AppStrings.sensor_system_not_ready_for_startup));
            // instance is left set here; start clears it after run returns because running is
            // false.
            running = false;

        } else {
            BackgroundService.getSensorAccess().startTracking(state,sensorSession,
                    startPosition, ipsModel);

            // now we must wait
            synchronized (state) {
                // started is still true unless startTracking, or a stopTracking holding the same
                // lock, cleared it.
                if (state.started) {
                    registerPositionObservers(true);
                    running = true;
                } else {
                    // stopTracking also nulls instance, so start then finds running false.
                    stopTracking();
                }
            }
        }
    }

    public void stopTracking() {
        synchronized (state) {
            // Done under the state's lock so run cannot register observers between these steps.
            running = false;
            state.started = false;

            registerPositionObservers(false);

            // This nulls the static field whichever connection calls it.
            instance = null;
        }
    }

    private void registerPositionObservers(boolean register) {
        // With no observers passed, nothing is done; a null sensor access is only logged.
        if (null != observers) {
            BELTAVIOSensorAccess sensorAccess = BackgroundService.getSensorAccess();
            if (null != sensorAccess) {
                for (PositionListener listener : observers) {
                    if (register) {
                        sensorAccess.registerObserver(listener);
                    } else {
                        sensorAccess.unregisterObserver(listener);
                    }
                }
            } else {
                Log.e("StartTrackingThread", "registerPositionObservers(" + register
                        + ") cannot be executed, sensorAccess=null");
            }
        }
    }

    public static void start(GeoPoint startPosition,
                             SensorSession session, IpsModel ipsModel, PositionListener... observers) {
        synchronized (LOCK) {
            // stopTracking nulls instance, so the check below always passes and every call builds
            // a fresh connection.
            if (instance != null)
                instance.stopTracking();
            if (instance == null) {
                instance = new SensorConnection(startPosition, session, ipsModel, observers);
                // run is called directly rather than through Thread.start, so it executes on this
                // thread while LOCK is held.
                instance.run();

                try {
                    // join returns immediately here because this thread was never started.
                    instance.join();
                    // Clears the not-ready case, where run set running false without touching
                    // instance.
                    if (!running)
                        instance = null;
                } catch (Exception e) {
                    // join can throw InterruptedException; the connection is then stopped.
                    if (instance != null)
                        instance.stopTracking();
                }
            }
        }
    }

    public static void stopInstance()
    {
        if (instance != null)
        {
            instance.stopTracking();
        }
    }

    public static void joinInstance()
    {
        if (instance != null)
        {
            try {
                instance.join();
            } catch (InterruptedException e) {
                instance.stopTracking();
            }
        }
    }

    public static boolean isRunning() {
        // Not synchronized; reflects the outcome of the last run or stopTracking.
        return running;
    }
}
