/*
 * Abstract Activity that ties a screen's lifecycle to the shared BackgroundService. It starts the
 * service on create and pauses or resumes the high-res image sync according to preferences. It
 * stops observing sensor positions on stop and tears the session, sensors, executors and service
 * down on destroy. Fixes arrive through onPositionChanged and updatePosition, which keep the
 * start, latest, last and pending GeoPoints under the activity's monitor, hand each new start to
 * the subclass on a background thread and refresh the UI. It also maps request codes to result and
 * permission callbacks and builds the positioning options dialog behind the options menu.
 */
package com.beltavio.android.backend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import at.ixdavan.bauinf.model.ips.PositionModel;
import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.utils.CommRegistry;
import at.ixdavan.bauinf.utils.GeoPoint;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.backendAccess.PositionObserver;
import com.beltavio.android.backend.positioning.PositionHandler;
import com.beltavio.android.backend.sync.HighResImageSyncHandler;
import com.beltavio.android.backend.utils.ActivityResultCallback;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.PermissionResultCallback;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.imageloader.MenuAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BasePositioningActivity extends Activity
		implements ActivityCompat.OnRequestPermissionsResultCallback, PositionConsumer, PositionObserver
{
    /**
     * onCreate reads this extra and startBackgroundService copies it unchanged onto the service
     * intent, so the forwarded value is null when the launching intent carried none.
     */
    public static final String EXTRA_DB_TO_LOAD_NAME = "DbToLoadName";

	static final String LOG_TAG = BasePositioningActivity.class.getSimpleName();
	
	//general menu objects
    protected static int POSITIONING_MENU_ID = AppUtils.nextMenuId();
    
    //request codes for callback methods
    public static final int REQUEST_CODE_ACTIVITY = AppUtils.nextRequestCode();
    public static final int REQUEST_CODE_CALLBACK = AppUtils.nextRequestCode();
    /**
     * onRequestPermissionsResult handles this code itself by reinitializing the sensors on a
     * grant, so a callback registered under this code through requestPermissionWithCallback is
     * never invoked.
     */
    public static final int REQUEST_CODE_PERMISSIONS = AppUtils.nextRequestCode();
    /** The storage permission's request, under both names its callers use. */
    public static final int REQUEST_CODE_STORAGE_PERMISSION = AppUtils.nextRequestCode();
    public static final int STORAGE_PERMISSION_REQUEST_CODE = REQUEST_CODE_STORAGE_PERMISSION;
    
    //general menu objects
    protected final Set<Integer> hiddenMenuItems = new HashSet<Integer>();
    
    //to be used for callbacks to registered objects
    private final Map<Integer, ActivityResultCallback> resultCallbacks = new HashMap<Integer, ActivityResultCallback>();
    /**
     * Keyed by request code like resultCallbacks. A new registration under the same code replaces
     * the old one, and nothing in this class removes entries from either map.
     */
    private final Map<Integer, PermissionResultCallback> permissionCallbacks = new HashMap<Integer, PermissionResultCallback>();
    
    //positioning data
    protected GeoPoint startPosition = null;
    /**
     * startPosition stays null until a start fix is taken. latestPosition is the newest fix, and
     * lastPosition keeps the latest fix once stopPositioning runs, which lets getCurrentPosition
     * fall back to it.
     */
    protected GeoPoint latestPosition = null;
    protected GeoPoint lastPosition = null;
    /**
     * Not assigned in this class; forwardPosition and stopPositioning do nothing while it is null.
     */
    PositionHandler positionListener = null;
    
	/**
	 * Set when a start arrives before the sensor access is ready. After that it follows every
	 * later fix until resetPositions clears it, and pausePositioning reloads it with the current
	 * position.
	 */
	protected GeoPoint pendingPosition = null;

    //Lifecycle methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    //start background service
	    BackgroundService.setActivity(this);
	    String dbToLoadName = getIntent().getStringExtra(EXTRA_DB_TO_LOAD_NAME);
	    // The service is only started if it is neither connected nor starting, so recreating the
	    // activity sends no second start intent.
	    startBackgroundService(dbToLoadName);
	} 
	
	@Override
	protected void onStart() {
		super.onStart();
		
        // Runs on its own thread so that onStart returns without waiting for the executors call.
        new Thread(new Runnable() {
            public void run() {
                AppUtils.postponeShutdownExecutors();
            }
        }).start();
        // Registered again here, as onStop unregisters it.
        new Thread(new RegisterPositionObserverTask(this)).start();
	}
	
	@Override
	protected void onPause() {
    	// Everything is skipped while no session exists. The saved flag lets onResume decide
    	// whether to restart the sync. For example, with the startup-only preference false and the
    	// sync running, the flag is stored as true, the sync is stopped and a toast is shown.
    	if(BackgroundService.getSession() != null){
	    	HighResImageSyncHandler syncHandler = BackgroundService.getSession().getSyncHandler();
	    	Preferences prefs = AppUtils.getPreferences();
	    	boolean highResSyncRunning = syncHandler.isSyncRunning();
	    	prefs.putBoolean(Preferences.Keys.HIGH_RES_IMAGE_SYNC_WAS_RUNNING_AT_PAUSE, highResSyncRunning);
	    	if(highResSyncRunning && !prefs.getBoolean(Preferences.Keys.ASK_FOR_HIGH_RES_IMAGE_SYNC_ONLY_AT_STARTUP, false)){
	    		syncHandler.stopSyncQuietly();
	    		AppUtils.showShortToast(AppUtils.getStringRes(AppStrings.high_res_image_sync_paused));
	    	}
    	}
    	
    	super.onPause();
	}
	
	@Override
	protected void onResume() {
    	// Three cases. With the startup-only preference false, the sync always restarts with
    	// asking on. With it true and the sync running at pause, it restarts and asks only if it
    	// began on WiFi and WiFi is gone now. With it true and the sync idle at pause, nothing
    	// happens.
    	if(BackgroundService.getSession() != null){
	    	HighResImageSyncHandler syncHandler = BackgroundService.getSession().getSyncHandler();
	    	Preferences prefs = AppUtils.getPreferences();
	    	if(!prefs.getBoolean(Preferences.Keys.ASK_FOR_HIGH_RES_IMAGE_SYNC_ONLY_AT_STARTUP, false)){
	    		syncHandler.startSync(true);
	    	}
	    	else if(prefs.getBoolean(Preferences.Keys.HIGH_RES_IMAGE_SYNC_WAS_RUNNING_AT_PAUSE, false)){
	    		// ask again only if the sync was started on WiFi and WiFi is no longer available
	    		boolean askUser = prefs.getBoolean(Preferences.Keys.HIGH_RES_IMAGE_SYNC_WAS_WIFI_WHEN_STARTED, false) && !syncHandler.isOnWifi();
	    		syncHandler.startSync(askUser);
	    	}
    	}
    	
        super.onResume();
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    
	    // Unlike onPause, this stops a running sync whatever the startup-only preference says.
	    if(BackgroundService.getSession() != null && BackgroundService.getSession().getSyncHandler().isSyncRunning()){
	    	BackgroundService.getSession().getSyncHandler().stopSyncQuietly();
	    	AppUtils.showShortToast(AppUtils.getStringRes(AppStrings.high_res_image_sync_paused));
	    }
	    
	    // Counterpart of the observer registration started in onStart.
	    if(BackgroundService.getSensorAccess() != null){
	    	BackgroundService.getSensorAccess().removeObserver(this);
	        Log.d( LOG_TAG, LOG_TAG + " unregistered as PositionObserver");
	    }
	}
	
	private void startBackgroundService(String dbName){
		BackgroundService.setActivity(this);
		if(!BackgroundService.isConnected() && ! BackgroundService.isStarting()) {
        	Log.d(LOG_TAG, "Starting Service");
            Intent serviceStart = new Intent(this, BackgroundService.class);
            serviceStart.putExtra(EXTRA_DB_TO_LOAD_NAME, dbName);
            startService(serviceStart);
        }
	}

    public void stopBackgroundService() {
        Log.d(LOG_TAG, "Stopping Service");
        BackgroundService.shutdown();
        //final service stop
        Intent serviceStop = new Intent(this, BackgroundService.class);
        stopService(serviceStop);
    }
    
    public void closeActivity() {
        finish();
    }
    
    /**
     * The steps run in order: clear the position, stop the sensors, stop and close the session,
     * shut down the executors, stop the service. An exception skips every later step and is only
     * logged as a message.
     */
    public void finishActivityTasks() {
    	try {
			if(BackgroundService.getSensorAccess() != null){
				BackgroundService.getSensorAccess().setPosition(null);
			}
			if(BackgroundService.getSensorAccess() != null){
				BackgroundService.getSensorAccess().stopSensors();
			}
			if(BackgroundService.getSession() != null){
				BackgroundService.getSession().stopTasks();
				BackgroundService.getSession().close();	
			}
        	AppUtils.shutdownExecutors();
        	stopBackgroundService();
    	}
    	catch(Exception e)
    	{
    		Log.e(LOG_TAG, "Error in finishActivityTasks()");
    	}
    }
	
	@Override
	protected void onDestroy() {
    	// Teardown runs while the activity is still set on the service, and super.onDestroy comes
    	// last.
    	finishActivityTasks();
    	BackgroundService.setActivity(null);
    	super.onDestroy(); // call last
    }
	
	/**
	 * onNewStartPosition therefore runs off the UI thread, so a subclass must post any view
	 * changes itself.
	 */
	private void updateInBackground(final GeoPoint position) {
		new Thread(new Runnable() {
			public void run() {
				onNewStartPosition(position);
			}
		}).start();
	}

	public void forwardPosition(GeoPoint position, GeoPoint startPosition){
		if(positionListener != null){
			positionListener.onPosition(position, startPosition);
		}
	}

    public void stopPositionUpdates() {
        if (positionListener != null) {
            try {
                // Exceptions from stopping the listener are swallowed.
                positionListener.stop();
            }
            catch (Exception e) {
            }
        }
    }

    public void updatePosition(GeoPoint position, boolean closedLoop) {
        // A null position is ignored. A fix becomes the new start when none exists yet or when
        // closedLoop is true. Example: with no start and the sensor access ready, fix P is copied
        // into startPosition, handed to onNewStartPosition, set on the tracker, copied again into
        // latestPosition, and then the UI refreshes.
        synchronized (this) {
            if (position != null) {
                if(startPosition == null || closedLoop) {
                    startPosition = new GeoPoint(position);
                	// Requires BackgroundService.getSensorAccess() to be non-null. When it is not
                	// ready, the start is parked in pendingPosition.
                	if(BackgroundService.getSensorAccess().isReady())	{
                		updateInBackground(startPosition);
                	}
                	else {
                		pendingPosition = startPosition;
                	}
                	BackgroundService.getSensorAccess().getEngine().getTracker().setStartPosition(startPosition);
                    Vector2D localPosition = CommRegistry.getActiveModel().toLocalPosition(startPosition);
                    Log.d(LOG_TAG, "Received new start Position " + startPosition + " (" + localPosition + ")");
                }
                latestPosition = new GeoPoint(position);
                // Once a pending position exists, it is overwritten by each newer fix.
                if(pendingPosition != null) {
                	pendingPosition = latestPosition;
                }
	            if(closedLoop) {
	            	// Re-entering the monitor already held is allowed, and notifyAll wakes every
	            	// thread waiting on this activity.
	            	synchronized (this) {
	            		this.notifyAll();
	            	}
	            }
                updateUi();
            }
        }
    }
    
    /**
     * Unlike updatePosition this is not synchronized, and it empties the sensor access's position
     * list in place.
     */
    public void resetPositions() {
        startPosition = null;
        latestPosition = null;
        lastPosition = null;
        pendingPosition = null;
        getPositions().clear();
        updateUi();
    }
    
    @Override
    public void onPositionChanged(BELTAVIOSensorAccess sensorAccess, GeoPoint currentPosition) {
        // isWaitingForPosition is false only when a start exists and latestPosition is null. In
        // that case the fix is dropped and only the UI refreshes.
        if (isWaitingForPosition()) {
            updatePosition(currentPosition, false);
        }
        else {
        	updateUi();
        }
    }
    
    private boolean isWaitingForPosition() {
        return ((startPosition == null) || (latestPosition != null));
    }

    
    public List<GeoPoint> getPositions(){
    	return BackgroundService.getSensorAccess().getPositions();
    }
    
    public GeoPoint getCurrentPosition(){
    	// After stopPositioning, latestPosition is null, so this returns the final fix saved in
    	// lastPosition.
    	return (latestPosition != null ? latestPosition : lastPosition);
    }

	/**
	 * Clearing startPosition makes the next fix a new start. The stop is reported to whichever
	 * activity is registered on the service, not necessarily this one.
	 */
	public void pausePositioning() {
		pendingPosition = getCurrentPosition();
        startPosition = null;
        BELTAVIOSensorAccess.getInstance().stopSensors();
        BackgroundService.getActivity().onPositioningStopped();
		
	}
	
   protected abstract PositionModel getPositionModel();

    /** Shows the position, e.g. the start given before its sensor positions come. */
    protected abstract void onPositionChanged(GeoPoint position);
    
    protected abstract void onNewStartPosition(GeoPoint startPosition);
    
    public abstract void updateUi();
    
    public abstract void onPositioningStopped();
    
    public abstract void onPositioningReset();
    
    protected void reinitializePositioning(){
		BackgroundService.getSensorAccess().reinitialize();
	}

	/**
	 * The start is captured in a local because the field is cleared before the thread runs.
	 * onPositioningReset runs on the caller's thread. Sensors are stopped only if a start had been
	 * set, and that step and onPositioningStopped run on a new thread only while the engine is
	 * running.
	 */
	public synchronized void stopPositioning() {
        lastPosition = latestPosition;
        latestPosition = null;
        final GeoPoint startPointBeforePositioningStopped = startPosition;
        startPosition = null;
        
        onPositioningReset();
        if (isPositioningRunning()) {
            new Thread(new Runnable() {
            	public void run() {
            		if (startPointBeforePositioningStopped != null) {
                    	BackgroundService.getSensorAccess().stopSensors();
            		}
            		onPositioningStopped();
            	}
            }).start();
        }
	}
        
	/**
	 * With no active model a toast is shown. When no sensor is starting and the engine is idle,
	 * the sensors are reinitialized on the UI thread and no dialog appears. Otherwise the dialog
	 * lists a stop entry, plus a reset entry while no sensor is starting. Each entry's text is the
	 * key in all three maps.
	 */
	public void showPositioningOptions() {
		final Map<String, Runnable> menuFunctions = new HashMap<String, Runnable>();
		Map<String, Bitmap> icons = new HashMap<String, Bitmap>();
		Map<String, Integer> alignedIcon = new HashMap<String, Integer>();
        final List<String> entries = new ArrayList<String>();

        if(CommRegistry.getActiveModel() == null){
        	AppUtils.showLongToast(AppUtils.getStringRes(AppStrings.choose_db));
        } else {
        	boolean sensorStarting = BELTAVIOSensorAccess.getInstance().isStarting();
            if (!sensorStarting && !isPositioningRunning()) {
				AppUtils.runOnUiThread(new Runnable() {
					public void run() {
						BELTAVIOSensorAccess.getInstance().reinitialize();
					}
				});
            } else {
	            	String stopMessage = AppUtils.getStringRes(AppStrings.positioning_stop) + "\n"
	            			+ AppUtils.getPreferences().getString(Preferences.Keys.STARTED_SENSOR_NAME, null);
	            	entries.add(stopMessage);
		        	menuFunctions.put(stopMessage, new Runnable() { public void run() { 
		        		if (isPositioningRunning()) {
		        			stopPositioning();
		        		}
		        	}});
		        	icons.put(stopMessage, AppUtils.loadResourceBitmap(DrawableRes.stop_positioning, 100, 100));
		        	alignedIcon.put(stopMessage, 0);
		            
					// the start point can only be reset while no sensor is starting
					if(!sensorStarting) {
		            	String setStartPointMessage = AppUtils.getStringRes(AppStrings.positioning_reset);
		            	entries.add(setStartPointMessage);
			        	menuFunctions.put(setStartPointMessage, new Runnable() { public void run() {
			        			if (isPositioningRunning()) {
			        				stopPositioning();
			        			}
			        			// Stopping first means reinitializing starts from an engine that
			        			// is no longer running.
			        			reinitializePositioning();
			        		}
		        		});
		            	icons.put(setStartPointMessage, AppUtils.loadResourceBitmap(DrawableRes.finger_sensors, 100, 100));
		            	alignedIcon.put(setStartPointMessage, 0);
					}
					
		            MenuAdapter adapter = 
		            		new MenuAdapter(
		            			AppUtils.getContext(), 
		            			LayoutRes.text_icon_menu_row, 
		            			entries, icons, alignedIcon);
	        		
	        		AlertDialog.Builder menu = new AlertDialog.Builder(AppUtils.getContext());
	       	
	        		// Set the dialog title
	        		menu.setTitle(AppStrings.positioning_options);
	
	        		// Specify the list adapter, no preselected item, and the listener
	        		// through which to receive callbacks when items are selected
	        		menu.setSingleChoiceItems(adapter, -1,
	        				new PositioningActionClickListener(this, menuFunctions, entries));
	                menu.show();
            }
        }
	}
	
	public boolean isPositioningRunning(){
		return BackgroundService.getSensorAccess().getEngine().isRunning();
	}
	
    /**
     * The callback is stored before the activity starts and stays registered, so each later result
     * under this code reaches it again.
     */
    public void startActivityForResultWithCallback(Intent intent, int requestCode, ActivityResultCallback callback) {
        resultCallbacks.put(requestCode, callback);
        super.startActivityForResult(intent, requestCode);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        // Codes with no registered callback get only the default handling from super.
        ActivityResultCallback callback = resultCallbacks.get(requestCode);
        if (callback != null) {
        	callback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * @param		permission: e.g. Manifest.permission.CAMERA or Manifest.permission.WRITE_EXTERNAL_STORAGE
     * @return		true if 'permission' has already been granted, false otherwise
     */
    public boolean requestPermissionWithCallback(String permission, int requestCode, PermissionResultCallback callback) {
    	// Returns true at once when the permission is already granted, without storing the
    	// callback. Otherwise the callback is stored first. If ensurePermission then reports
    	// granted, a warning is logged and true is returned while the callback stays registered.
    	boolean permissionGranted = AppUtils.hasPermission(this, permission);
    	if (!permissionGranted) {
    		permissionCallbacks.put(requestCode, callback);
    		permissionGranted = AppUtils.ensurePermission(this, permission, requestCode);
    		if (permissionGranted) {
    			Log.w(LOG_TAG, "thread synchronization problem when requesting permission: " + permission);
    		}
    	}
    	
    	return permissionGranted;
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == REQUEST_CODE_PERMISSIONS) {
			 // Only the first grant result is checked.
			 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				 BELTAVIOSensorAccess.getInstance().reinitialize();
			 }
		} else {
	        PermissionResultCallback callback = permissionCallbacks.get(requestCode);
	        if (callback != null) {
	        	callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
		}
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	boolean menuAdded = false;
    	
    	// The menu is rebuilt on every call. Returning false when the positioning item is hidden
    	// tells Android not to show the menu.
    	menu.clear();
    	
    	if (isMenuItemVisible(POSITIONING_MENU_ID)) {
        	menu.add(0, POSITIONING_MENU_ID, 0, AppStrings.positioning);
        	menuAdded = true;
    	}

		return menuAdded;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	boolean itemHandled = true;
    	
        if (item.getItemId() == POSITIONING_MENU_ID) {
        	showPositioningOptions();
        } else {
        	// Ids other than the positioning item return false without calling super.
        	itemHandled = false;
        }
        
        return itemHandled;
    }
    

    protected void setMenuItemVisible(int menuItemId, Boolean visible) {
    	// A null value hides the item just like false does. For example,
    	// setMenuItemVisible(POSITIONING_MENU_ID, null) removes it from the next
    	// onPrepareOptionsMenu.
    	if ((visible != null) && visible.booleanValue()) {
        	hiddenMenuItems.remove(menuItemId);
    	} else {
			hiddenMenuItems.add(menuItemId);
    	}
    }
    
    protected boolean isMenuItemVisible(int menuItemId) {
    	return !hiddenMenuItems.contains(menuItemId);
    }
    
}
