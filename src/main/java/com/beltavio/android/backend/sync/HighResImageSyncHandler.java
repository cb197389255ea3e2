/*
 * Runs a background download of high-resolution images by wrapping an ImageSync task from the
 * database and running it on its own thread. initSync creates the task and registers the handler
 * for connectivity broadcasts, and stopSync stops the task, drops it and unregisters. A non-null
 * syncTask is what counts as running, so the pending-count queries create a short-lived task and
 * discard it when none existed. onReceive compares each broadcast with the remembered connection
 * flags and may stop the sync and post a dialog to the UI thread.
 */
package com.beltavio.android.backend.sync;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.db.sync.ImageSync;
import at.ixdavan.bauinf.db.sync.ImageSyncListener;
import at.ixdavan.bauinf.utils.CommRegistry;

import com.beltavio.android.backend.AppStrings;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.ConnectivityChecker;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.Preferences.Keys;

import java.text.DecimalFormat;

public class HighResImageSyncHandler extends BroadcastReceiver
		implements ImageSyncListener {
	
	static final String TAG = HighResImageSyncHandler.class.getSimpleName();

	/**
	 * A non-null value makes isSyncRunning report true, even before a thread has been started for
	 * it.
	 */
	private ImageSync syncTask = null;
	/** The thread running syncTask, if one was started for it. */
	private Thread syncThread = null;
	private ConnectivityChecker networkStatus = new ConnectivityChecker();

	/**
	 * onReceive treats a non-null value as an open dialog that should be refreshed or replaced
	 * when connectivity changes.
	 */
	AlertDialog askDialog = null;

	private String askMessage = null;
	private String statusMessage = null;
	
	/**
	 * Last seen connection state, set in initSync and onReceive, so that onReceive acts only on
	 * real transitions.
	 */
	private boolean wasConnected = false;
	private boolean wasOnWifi = false;

	/**
	 * Set by the background service once the back end has started; until then startSync does
	 * nothing.
	 */
	private volatile boolean enabled = false;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Returns with syncTask still null when there is no database, so every caller checks syncTask
	 * again afterwards.
	 */
	private synchronized void initSync() {
		final CadmsDB cadmsDb = CommRegistry.getDatabase();
		if (cadmsDb == null)
			return;
		
		Log.i(TAG, "Initializing HighResImageSync");

		// stopSync also unregisters the receiver, so the registration below does not stack a
		// second one.
		if (syncTask != null)
			stopSync();

		syncTask = new ImageSync(cadmsDb, new HttpDownloader());
		syncTask.addListener(this);
		
		// Taking a snapshot before registering means that only later changes count as transitions
		// in onReceive.
		wasConnected = networkStatus.isConnected();
		wasOnWifi = networkStatus.isWifiConnected();
		
		//Register receiver for WiFi listeners etc.
		IntentFilter intentFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		AppUtils.getContext().registerReceiver(this, intentFilter);
	}
	
	/**
	 * With askUser false the sync starts at once. Otherwise a dialog is shown, chosen by the
	 * current connectivity. Does nothing while disabled or when no images are pending.
	 */
	public void startSync(boolean askUser) {
		if (!enabled)
			return;
		// hasPendingImages may itself create and discard a temporary task to count images.
		if (hasPendingImages()) {	
			if (!askUser) {
				// When no task exists yet, each of these two queries creates and stops its own
				// temporary task before startSyncThread creates the real one.
				Log.d(TAG, "Starting HighResImageSync for "
						+ getPendingImageCount() + " images (size: "
						+ getPendingBytes() / 1024 + "kB)");
				
				startSyncThread();
			
			} else {
				if(networkStatus.isConnected()){
					showAskDownloadDialog();
				} else {
					showNoConnectionDialog();
				}
			}
		} else {
			Log.d(TAG, "All HighResImages already in Db");
		}
	}

	/**
	 * Runs as a low-priority daemon thread, so it never keeps the process alive. While a thread
	 * still runs the current task, no second one is started.
	 */
	final synchronized void startSyncThread(){

		if (syncTask == null) {
			initSync();
		}
		// With no database the task stays null, and a live thread for the current task blocks a
		// second start.
		if (syncTask == null || (syncThread != null && syncThread.isAlive()))
			return;

		Thread thread = syncThread = new Thread(syncTask);
		thread.setName("HiResImage Sync Thread");
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
		
		// onReceive reads this flag to stop a sync that began on Wi-Fi once the device moves to
		// another network.
		AppUtils.getPreferences().putBoolean(
				Keys.HIGH_RES_IMAGE_SYNC_WAS_WIFI_WHEN_STARTED,
				networkStatus.isWifiConnected());
			
		Log.i(TAG, "HighResImageSync started");
	}

	public synchronized void stopSync() {
		try {
			if (syncTask == null)
				return;
			Log.d(TAG, "ImageSync about to stop");
			// The thread is not joined here; only the references are dropped after stop returns.
			syncTask.stop();
			Log.d(TAG, "ImageSync stopped");

			syncTask.removeListener(this);
			syncTask = null;
			syncThread = null;

			Log.i(TAG, "HighResImageSync stopped");

			AppUtils.getContext().unregisterReceiver(this);
			
		} catch (Exception e) {
			// Any failure is logged and ignored, including unregisterReceiver on a receiver that
			// is not registered, so calling this twice is harmless.
			Log.d(TAG, "Seems to be closed already", e);
		}
	}
	
	public void stopSyncQuietly() {
		stopSync();
	}

	/**
	 * Returns -1 when no task can be created. When idle it builds a task, reads the count, then
	 * discards it; when running it reads the live task.
	 */
	public synchronized int getPendingImageCount() {
		int pendingImages = -1;

		final boolean wasRunning = isSyncRunning();

		if (!wasRunning)
			initSync();

		// Checked again because initSync may leave syncTask null.
		if (isSyncRunning()) {
			pendingImages = syncTask.getPendingCount();
			if (!wasRunning)
				stopSync();
		}

		return pendingImages;
	}
	
	public synchronized long getPendingBytes() {
		long pendingBytes = -1;

		final boolean wasRunning = isSyncRunning();

		if (!wasRunning)
			initSync();

		if (syncTask != null) {
			pendingBytes = syncTask.getPendingBytes();
			if (!wasRunning)
				stopSync();
		}

		return pendingBytes;
	}

	/**
	 * May create a task only to attach the listener; that task then counts as running and keeps
	 * the receiver registered.
	 */
	public void addListener(ImageSyncListener listener) {
		if (syncTask == null) {
			initSync();
		}
		if (syncTask != null) {
			syncTask.addListener(listener);
		}
	}

	/**
	 * Listeners live on the task, so they are lost when stopSync discards it.
	 */
	public void removeListener(ImageSyncListener listener) {
		if (syncTask != null) {
			syncTask.removeListener(listener);
		}
	}

	private void showAskDownloadDialog() {
		AppUtils.runOnUiThread(new AskDownloadDialogTask(this));
	}
	
	private void showNoConnectionDialog(){
		AppUtils.runOnUiThread(new NoConnectionDialogTask(this));
	}

	void addStartupCheckbox(AlertDialog.Builder builder) {
		final Context context = AppUtils.getContext();
		final Preferences preferences = AppUtils.getPreferences();
		
		LinearLayout checkBoxLayout = new LinearLayout(context);
		checkBoxLayout.setOrientation(LinearLayout.HORIZONTAL);
		checkBoxLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin10 = AppUtils.dpToPx(10);
        layoutParams.setMargins(margin10,margin10,margin10,margin10);
        
        final boolean checked = preferences.getBoolean(
				Keys.ASK_FOR_HIGH_RES_IMAGE_SYNC_ONLY_AT_STARTUP, false);
		
        CheckBox newCheckBox = new CheckBox(context);
        newCheckBox.setText(
				AppUtils.getStringRes(AppStrings.only_show_on_startup));
        newCheckBox.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Small);
        newCheckBox.setChecked(checked);

        newCheckBox.setOnCheckedChangeListener(new OnlyAtStartupCheckboxListener(this, preferences));
        
        // The same layoutParams instance is later given to the layout, so both views share one
        // params object.
        layoutParams.setMargins(margin10,margin10,0,margin10/2);
        newCheckBox.setLayoutParams(layoutParams);
        newCheckBox.setGravity(Gravity.CENTER_VERTICAL);
        checkBoxLayout.addView(newCheckBox);

        layoutParams.setMargins(margin10,margin10,margin10,margin10);
        checkBoxLayout.setLayoutParams(layoutParams);
        builder.setView(checkBoxLayout);
	}
	
	void updateAskDialogMessage(AlertDialog dialog) {
		askMessage = AppUtils.getStringRes(AppStrings.ask_do_high_res_image_download);

		int decimalPlaces = 1;
		int mPow = (int) Math.pow(10, decimalPlaces);
		// Example: 1572864 pending bytes give 1572864 / 1024 / 1024 = 1.5, which "#.#" formats as
		// "1.5".
		double pendingMB = 1d * getPendingBytes() / 1024 / 1024;
		DecimalFormat mbFormat = new DecimalFormat("#.#");
		
		// Builds three status lines: the connection type (with a roaming note on cellular only),
		// the image count and size, and whether a download is running.
		statusMessage = "\n\n"
					+ AppUtils.getStringRes(AppStrings.status)
					+ ":"
					+ "\n"
					+ (!networkStatus.isConnected() ?
					AppUtils.getStringRes(
							AppStrings.download_of_external_resources_not_possible_network_unavailable)
					:
					((networkStatus.isWifiConnected() ? 
						AppUtils.getStringRes(AppStrings.wifi_data) 
						: 
						(AppUtils.getStringRes(AppStrings.cellular_data) 
								+ (networkStatus.isRoaming() ? " (Roaming!)" : "")))
					+ " " + AppUtils.getStringRes(AppStrings.active)))
					+ "\n" + getPendingImageCount() + " "
					+ AppUtils.getStringRes(AppStrings.images) 
					+ " / " + mbFormat.format(pendingMB) + " MB"
					+ (isSyncRunning() ? 
							("\n" + AppUtils.getStringRes(
									AppStrings.currently_downloading))
							: 
						("\n" + AppUtils.getStringRes(
								AppStrings.currently_not_downloading)));
		askMessage += statusMessage;
		dialog.setMessage(askMessage);
	}

	public boolean hasPendingImages() {
		// A running sync counts as pending without counting images, which avoids creating a
		// temporary task.
		return isSyncRunning() || getPendingImageCount() > 0;
	}
	
	public synchronized boolean isSyncRunning() {
		return syncTask != null;
	}

	@Override
	public void onImageDownloaded(FileStore f) {
		Log.d(HighResImageSyncHandler.TAG,
				"High resolution version of image " + f.getLabel()
						+ " downloaded.");

		// Posted to the UI thread because the listener may be called from the sync thread.
		AppUtils.runOnUiThread(new ImageDownloadedTask(this));
	}

	@Override
	public void onReceive(Context context, final Intent intent) {
		AppUtils.logIntent(intent, TAG);
		
		try{
			boolean isConnected = networkStatus.isConnected();
			boolean isWifiConnected = networkStatus.isWifiConnected();
			// Broadcasts that change neither flag are ignored.
			if (isConnected != wasConnected || isWifiConnected != wasOnWifi) {
				wasConnected = isConnected;
				wasOnWifi = isWifiConnected;
				
				if(networkStatus.isConnected()){
					boolean wifiWhenSyncStarted = AppUtils.getPreferences().getBoolean(
							Keys.HIGH_RES_IMAGE_SYNC_WAS_WIFI_WHEN_STARTED, false);
					// Example: a sync started on Wi-Fi, and the device is now on cellular. It is
					// stopped and the user is asked again.
					if(isSyncRunning() && wifiWhenSyncStarted && !isWifiConnected) {
						stopSync();
						Log.d(TAG, "Stopping high resolution image sync on leaving wifi");
						showAskDownloadDialog();
					} else {
						// Only an existing dialog is refreshed; no new dialog is shown when none
						// is open.
						if(askDialog != null) {
							showAskDownloadDialog();
						}
					}
				} else {
					// With no connection, a running sync or an open dialog gives way to the
					// no-connection dialog.
					if(isSyncRunning() || askDialog != null) {
						stopSync();
						showNoConnectionDialog();
					}
				}
			}
		} catch(Exception e) {
			Log.d(TAG, "Error on received connection action", e);
		}
	}
	
	public boolean isOnWifi(){
		return networkStatus.isWifiConnected();
	}
}
