/*
 * Unbound service that starts the backend on a worker thread and publishes the database session
 * and sensor access through static getters. onStartCommand loads the database named by the
 * "DbToLoadName" extra, fills the static fields, and then wakes the threads waiting on the current
 * activity's monitor, such as RegisterPositionObserverTask. isStarting and isConnected report
 * progress. shutdown, which onDestroy also runs, stops the session and sensors, closes the comm
 * channel and the DB services, and clears the statics. Further helpers start a network client,
 * close the channel and check for unsent payload entries.
 */
package com.beltavio.android.backend;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import at.ixdavan.bauinf.comm.CommChannel;
import at.ixdavan.bauinf.comm.CommPayload;
import at.ixdavan.bauinf.utils.CommRegistry;

import com.beltavio.android.backend.backendAccess.BELTAVIODatabaseAccess;
import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.backendAccess.BackendAccess;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.ViewState;

import java.util.UUID;

/**
 * All state lives in static fields shared across the app. setActivity must be called before the
 * service is started, or onCreate throws.
 */
public class BackgroundService extends Service {

    private static final String TAG = BackgroundService.class.getSimpleName();
    /**
     * Set by the first startup worker that completes; isConnected needs it to be non-null.
     */
    static volatile BackgroundService instance = null;
    static volatile BELTAVIODatabaseAccess session = null;
    static volatile BELTAVIOSensorAccess sensorAccess = null;
    static volatile BasePositioningActivity activity = null;
    private static ViewState listener = null;

    /**
     * True while a startup worker runs; it is volatile so that other threads read the current
     * value without locking.
     */
    static volatile boolean starting = false;

    /** Set when this service is destroyed; its startup worker then leaves the shared fields alone. */
    private volatile boolean destroyed = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is used only through start commands and offers no
        // binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (activity == null) {
            throw new RuntimeException("Current Activity has to be set before starting the service. use " + BackgroundService.class.getSimpleName() + ".setActivity()");
        }

    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d("BELTAVIOService Start", "Service started");
        new Thread(new Runnable() {
            @Override
            public void run() {
                starting = true;

                // The backend start runs on this worker thread, not on the main thread that calls
                // onStartCommand.
                BackendAccess.startWithDatabase(intent.getStringExtra("DbToLoadName"));
                // If onDestroy ran during startup, shutdown has already cleared the statics, so
                // returning here keeps this worker from filling them again.
                if (destroyed) {
                    starting = false;
                    return;
                }

                session = BELTAVIODatabaseAccess.getInstance();
                session.getSyncHandler().setEnabled(true);
                sensorAccess = BELTAVIOSensorAccess.getInstance();

                // Only the first service object is recorded, so a later start does not replace it.
                if (instance == null) {
                    instance = BackgroundService.this;
                }

                // wake up threads waiting for the service to be ready
                final BasePositioningActivity waiting = activity;
                if (waiting != null) {
                    synchronized (waiting) {
                        waiting.notifyAll();
                    }
                }
                Log.d("BELTAVIOService Create", "Service created");
                starting = false;
            }
        }).start();

        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is set before shutdown, so a startup worker that is still running sees it as
        // soon as its backend start returns.
        destroyed = true;
        shutdown();
        Log.d("BELTAVIOService Destroy", "Service destroyed");
    }

    public static boolean isStarting() {
        return starting;
    }

    public static boolean isConnected() {
        // Both conditions are required: a recorded service instance and a backend that reports its
        // startup as complete.
        return instance != null && BackendAccess.isStartupComplete();
    }

    /**
     * Must be called before startService, because onCreate throws when activity is null; the same
     * activity also becomes AppUtils' context.
     */
    public static void setActivity(BasePositioningActivity act) {
        AppUtils.setContext(act);
        activity = act;
    }

    public static BasePositioningActivity getActivity() {
        return activity;
    }


    public static BELTAVIODatabaseAccess getSession() {
        return session;
    }

    public static BELTAVIOSensorAccess getSensorAccess() {
        return sensorAccess;
    }

    /**
     * Sessions and sensors are stopped before the comm channel and DB services close. Clearing
     * activity means setActivity is needed again before the next start.
     */
    public static void shutdown() {
        if (session != null) {
            session.close();
            session.release();
        }
        if (sensorAccess != null) {
            sensorAccess.stop();
            sensorAccess.release();
        }
        closeCommChannel();

        BackendAccess.shutdownDbServices();

        instance = null;
        session = null;
        sensorAccess = null;
        activity = null;
    }

    /**
     * Returns true at once, before the attempt ends; the real outcome is reported only by a toast
     * from the worker thread.
     */
    public static boolean startNetwork(final String ip) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (BackendAccess.startNetworkClient(ip)) {
                    AppUtils.showShortToast(AppUtils.getStringRes(AppStrings.network_started_successfully));
                } else {
                    AppUtils.showShortToast(AppUtils.getStringRes(AppStrings.network_not_started) + " (IP " + ip + ")");
                }
            }
        }).start();

        return true;
    }

    public static void closeCommChannel() {
        CommChannel c = CommRegistry.getCommChannel();
        if (c != null) {
            c.close();
        }
    }

    public static UUID getUuid() {
        return BackendAccess.getClientUuid();
    }

    /**
     * Returns true only when a comm channel exists and its payload holds at least one entry; a
     * missing channel or payload gives false.
     */
    public static boolean hasPendingData() {
        boolean retVal = false;

        CommChannel c = CommRegistry.getCommChannel();
        if (c != null) {
            CommPayload payload = c.getPayload();
            if (payload != null && !payload.getEntries().isEmpty()) {
                retVal = true;
            }
        }
        return retVal;
    }

    public static void setListener(ViewState l) {
        // The first listener stays in place and later calls are ignored until clearListener resets
        // it to null.
        if (listener == null) {
            listener = l;
        }
    }

    public static ViewState getListener() {
        return listener;
    }

    public static void clearListener() {
        listener = null;
    }

}
