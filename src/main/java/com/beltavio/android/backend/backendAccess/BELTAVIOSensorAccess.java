/*
 * Central, single-instance hub between the foot-IMU sensor or manual input and everything that
 * consumes positions. Samples arrive in onSample, go through the engine, and each resulting
 * position, like each manual one, goes through publish. publish updates the shared track, last
 * position and start position under this instance's lock, then calls observers and listeners
 * outside the lock. Sensor start and stop also go through stopSensors, which swaps the device and
 * run fields out under the lock before stopping them. A run must be started (startTracking or
 * startManualPositioning) for positions to reach a SensorSession.
 */
package com.beltavio.android.backend.backendAccess;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import at.ixdavan.bauinf.i14y.FilterProvider;
import at.ixdavan.bauinf.model.ips.IpsMapping;
import at.ixdavan.bauinf.model.ips.IpsModel;
import at.ixdavan.bauinf.position.IndoorPosition;
import at.ixdavan.bauinf.position.IndoorPositionListener;
import at.ixdavan.bauinf.sensor.SensorSample;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.CommRegistry;
import at.ixdavan.bauinf.utils.GeoPoint;

import com.beltavio.android.backend.AppStrings;
import com.beltavio.android.backend.imu.FootImuDevice;
import com.beltavio.android.backend.imu.ImuFilter;
import com.beltavio.android.backend.positioning.PositionHandler;
import com.beltavio.android.backend.session.SensorSession;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.TrackingState;
import com.beltavio.android.backend.utils.bluetooth.BluetoothConnector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's access to the positioning, one instance (getInstance). It offers the sensor choice
 * and starts the chosen foot IMU, whose samples go to the engine (the ImuFilter in
 * FilterProvider); or manual positioning, where the positions are given. Each position found is
 * added to the recorded track and becomes the last position; the first one of a run becomes its
 * start position unless one was set. While active, or once after requestPosition, each is told
 * to the observers (PositionListener, through SensorStatusDispatcher) and the indoor-position
 * listeners; and always to the run (SensorSession) the positioning was started with.
 */
public class BELTAVIOSensorAccess {

    public enum SensorStatusEvent { POSITION_CHANGED }

    /**
     * Guarded by the class lock: getInstance is static synchronized and release synchronizes on
     * the class.
     */
    private static BELTAVIOSensorAccess instance;

    /**
     * A synchronized list, because publish adds to it while other threads read it through
     * getPositions; per Collections.synchronizedList, iterating it must be done while holding the
     * list's lock.
     */
    private final List<GeoPoint> positions = Collections.synchronizedList(new ArrayList<GeoPoint>());
    /**
     * Copy-on-write lists let publish iterate while observers register or unregister, even from
     * inside a callback.
     */
    private final List<PositionListener> observers = new CopyOnWriteArrayList<PositionListener>();
    private final List<IndoorPositionListener> indoorListeners = new CopyOnWriteArrayList<IndoorPositionListener>();
    private final SensorStatusDispatcher dispatcher = new SensorStatusDispatcher();
    private FootImuDevice device;
    private SensorSession session;
    private GeoPoint startPosition;
    private TimestampedPosition lastPosition;
    /**
     * Starts true, so positions are told to observers and listeners before any setActive call.
     */
    private boolean active = true;
    /**
     * One-shot flag: set by requestPosition, cleared by the next publish.
     */
    private boolean requested;

    public static synchronized BELTAVIOSensorAccess getInstance() {
        if (instance == null) {
            instance = new BELTAVIOSensorAccess();
        }
        return instance;
    }

    public ImuFilter getEngine() {
        return (ImuFilter) FilterProvider.getImplementation();
    }

    /**
     * Ends the positioning, forgets the track and the start position and shows the sensor choice
     * (on the UI thread); the chosen sensor starts. Its last entry opens the scan for Bluetooth
     * sensors (BluetoothConnector).
     */
    public void reinitialize() {
        // stopSensors is called outside the synchronized block; it holds the lock only to swap
        // fields and calls the stop methods without it.
        stopSensors();
        synchronized (this) {
            positions.clear();
            lastPosition = null;
            startPosition = null;
        }
        final ImuFilter.Kind[] kinds = ImuFilter.Kind.values();
        // names has one more slot than kinds for the scan entry. nameIds is matched to kinds by
        // position, so its entries must follow the order of ImuFilter.Kind.values() and number
        // kinds.length + 1, or the loop reads past it.
        final String[] names = new String[kinds.length + 1];
        int[] nameIds = {AppStrings.xsens_foot_imu, AppStrings.yei_foot_imu, AppStrings.lpms_foot_imu, AppStrings.scan_for_sensors};
        for (int i = 0; i < names.length; i++) {
            names[i] = AppUtils.getStringRes(nameIds[i]);
        }
        new AlertDialog.Builder(AppUtils.getContext())
                .setTitle(AppStrings.choose_sensor)
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes names: indices below kinds.length pick a sensor kind, and
                        // the last one opens BluetoothConnector.
                        if (which < kinds.length) {
                            startSensor(kinds[which], names[which]);
                        } else {
                            AppUtils.getContext().startActivity(new Intent(AppUtils.getContext(), BluetoothConnector.class));
                        }
                    }
                })
                .show();
    }

    private void startSensor(ImuFilter.Kind kind, String name) {
        AppUtils.getPreferences().putString(Preferences.Keys.STARTED_SENSOR_NAME, name);
        // The engine is started first; the device is stored and active set before start is called,
        // so that on failure stopSensors finds the device in the field and stops it along with the
        // engine.
        getEngine().start(kind);
        FootImuDevice started = new FootImuDevice(this);
        synchronized (this) {
            active = true;
            device = started;
        }
        // On failure, stopSensors stops the device, the engine and any run, and a short toast
        // reports it.
        if (!started.start()) {
            stopSensors();
            AppUtils.showShortToast(AppUtils.getStringRes(AppStrings.could_not_connect_to_sensor));
        }
    }

    /** One sample of the sensor in use (see SensorSample). */
    public void onSample(SensorSample sample) {
        // One sample may yield no position or several. Each is published with the sample timestamp
        // divided by 1000, so 12500 becomes 12.5, the same scaling as the
        // System.currentTimeMillis() / 1000.0 used for manual positions.
        for (GeoPoint position : getEngine().addSample(sample)) {
            publish(position, sample.timestamp / 1000.0);
        }
    }

    /** A sensor is running but has not yet had its standstill. */
    public boolean isStarting() {
        return getEngine().isRunning() && !getEngine().isCalibrated();
    }

    /** A sensor is running and finds positions. */
    public boolean isReady() {
        return getEngine().isRunning() && getEngine().isCalibrated();
    }

    /** The start position of the run; the sensor's positions are placed from it on. */
    public void setStartPosition(GeoPoint start) {
        // The field is set under the lock, while the tracker call runs outside it.
        synchronized (this) {
            startPosition = start;
        }
        getEngine().getTracker().setStartPosition(start);
    }

    /**
     * Starts a positioning run with the running sensor, from the given start; with no sensor ready
     * the tracking state is set back to not started.
     */
    public void startTracking(TrackingState state, SensorSession run, GeoPoint start, IpsModel ipsModel) {
        // Without a ready sensor, no run is stored, and the state's started flag is reset under
        // the state object's own lock.
        if (!isReady()) {
            synchronized (state) {
                state.started = false;
            }
            return;
        }
        // The run is stored and active set before the start is handed to the tracker, so positions
        // published afterwards reach this run.
        synchronized (this) {
            session = run;
            active = true;
        }
        setStartPosition(start);
    }

    /** Positioning without a sensor, from the given start: the positions are set (setPosition). */
    public void startManualPositioning(GeoPoint start, PositionHandler handler) {
        // Any sensor and earlier run are stopped first; the handler then becomes the run, so the
        // start, published right away, reaches it as its first position.
        stopSensors();
        synchronized (this) {
            session = handler;
            startPosition = start;
            active = true;
        }
        publish(start, System.currentTimeMillis() / 1000.0);
    }

    /** A position given by hand; null forgets the last position. */
    public void setPosition(GeoPoint position) {
        if (position == null) {
            synchronized (this) {
                // Only the last position is dropped; the track and the start position stay.
                lastPosition = null;
            }
        } else {
            publish(position, System.currentTimeMillis() / 1000.0);
        }
    }

    /** Stops the sensor and ends the run. */
    public void stopSensors() {
        FootImuDevice stopped;
        SensorSession ended;
        // Fields are swapped out under the lock and stopped outside it, so a second concurrent
        // call finds them null and only the engine stop repeats.
        synchronized (this) {
            stopped = device;
            ended = session;
            device = null;
            session = null;
        }
        if (stopped != null) {
            stopped.stop();
        }
        // The engine is stopped even when no device was running, for example after manual
        // positioning.
        getEngine().stop();
        if (ended != null) {
            ended.stop();
        }
    }

    public void stop() {
        stopSensors();
    }

    /** Forgets the observers, listeners and track; getInstance then makes a new instance. */
    public void release() {
        observers.clear();
        indoorListeners.clear();
        positions.clear();
        // The static field is cleared only if it still points to this object, so releasing an
        // already replaced instance leaves the current one alone.
        synchronized (BELTAVIOSensorAccess.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /** The recorded track; the list itself, so clearing it forgets the track. */
    public List<GeoPoint> getPositions() {
        return positions;
    }

    public void clearPositions() {
        positions.clear();
    }

    public synchronized boolean hasPosition() {
        return lastPosition != null;
    }

    public synchronized TimestampedPosition getLastPosition() {
        return lastPosition;
    }

    /** Whether each position is told to the observers and listeners. */
    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    /** The next position is told to the observers and listeners, also while not active. */
    public synchronized void requestPosition() {
        requested = true;
    }

    public void registerObserver(PositionListener observer) {
        // Duplicate registrations are ignored, so each observer gets each position once;
        // addPositionListener has no such check, and a listener added twice is called twice.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void registerPositionObserver(PositionObserver observer) {
        // Any PositionObserver is also handled as a PositionListener and shares the same observer
        // list.
        registerObserver(observer);
    }

    public void unregisterObserver(PositionListener observer) {
        observers.remove(observer);
    }

    public void removeObserver(PositionListener observer) {
        unregisterObserver(observer);
    }

    public void addPositionListener(IndoorPositionListener listener) {
        indoorListeners.add(listener);
    }

    public void removePositionListener(IndoorPositionListener listener) {
        indoorListeners.remove(listener);
    }

    private void publish(GeoPoint position, double time) {
        IpsMapping mapping = CommRegistry.getMapping();
        // Without a mapping from CommRegistry the local position is null, and only the geo point
        // is set on it.
        IndoorPosition found = new IndoorPosition(time, mapping != null ? mapping.toLocal(position) : null);
        found.setGeoPoint(position);
        boolean tell;
        SensorSession run;
        GeoPoint start;
        synchronized (this) {
            // After the start has been cleared, the first position published becomes the start.
            if (startPosition == null) {
                startPosition = position;
            }
            positions.add(position);
            lastPosition = found;
            // requested is cleared on every publish, even when active, so it only ever affects the
            // next position.
            tell = active || requested;
            requested = false;
            run = session;
            start = startPosition;
        }
        // Callbacks run after the lock is released, on the thread that called publish, so a
        // listener can call back into this instance without blocking on its lock.
        if (tell) {
            for (PositionListener observer : observers) {
                dispatcher.dispatch(observer, SensorStatusEvent.POSITION_CHANGED, this, position);
            }
            for (IndoorPositionListener listener : indoorListeners) {
                listener.onIndoorPosition(found);
            }
        }
        // The run gets every position whether or not active is set, together with the start in
        // effect at that moment.
        if (run != null) {
            run.onPosition(position, start);
        }
    }
}
