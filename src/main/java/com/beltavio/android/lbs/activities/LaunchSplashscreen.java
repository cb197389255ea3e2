/*
 * Acts as the entry screen and runs startup as a chain of steps. First it requests storage
 * permission, then it requires the terms of use to be accepted, then it makes sure expansion files
 * are present. Finally it initializes the databases and opens either the subapp launcher or the
 * generic app. Any step that has to wait for the user ends the current pass, and onActivityResult
 * or onRequestPermissionsResult re-enter the chain at the matching step. isFirstPermissionCheck is
 * the only per-instance state: it switches the permission request to the settings fallback after
 * the first attempt.
 */
package com.beltavio.android.lbs.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Window;

import at.ixdavan.bauinf.utils.SettingsManager;

import com.beltavio.android.backend.AppTermsOfUseActivity;
import com.beltavio.android.backend.BasePositioningActivity;
import com.beltavio.android.backend.backendAccess.BackendAccess;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;

public class LaunchSplashscreen extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    public static final String logTag = LaunchSplashscreen.class.getSimpleName();

    /**
     * The code is taken from AppUtils.nextRequestCode when the class loads, and onActivityResult
     * uses it to recognise the terms result.
     */
    public static final int termsOfUseRequestCode = AppUtils.nextRequestCode();
    /**
     * This is the minimum time the splash stays visible, measured from when navigation starts. For
     * example, if setup takes 250 ms the next screen opens 350 ms later; if setup takes 900 ms it
     * opens at once.
     */
    static int splashDelayMillis = 600 ;

    /**
     * Only the very first request is made without opening settings on a denial; every later call
     * passes true.
     */
    private boolean isFirstPermissionCheck = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // isTaskRoot is false when other activities lie below this one in the task.
        if (!isTaskRoot()) {
            // This activity is not the root of the task, so the app is already running.
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                // only skip if we get here from the launcher
                Log.w(logTag, "App already open in some state, so don't start from scratch and use current state.");
                finish();
                return;
            }
            // else continue starting the app from scratch
        }

        setContentView(R.layout.beltavio_appyourpassion_launch_splash);

        // AppUtils is initialized before the permission request, because every later step calls
        // AppUtils.
        AppUtils.initialize(this,
                getString(R.string.spot_app_name), getString(R.string.spot_app_data_folder_name),
                getString(R.string.app_base64_key),
                getString(R.string.app_expansion_file_1_app_version), getString(R.string.app_expansion_file_1_size_bytes),
                getString(R.string.app_expansion_file_2_app_version), getString(R.string.app_expansion_file_2_size_bytes)
        );

        requestStoragePermission();

    }

    void requestStoragePermission() {
        // The first call passes false and sets the flag, so every retry (from the dialog, after a
        // grant, or after returning from settings) passes true.
        boolean openSettingsOnDeny = !isFirstPermissionCheck;
        isFirstPermissionCheck = false;
        boolean isGranted = AppUtils.ensurePermissionWithRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                BasePositioningActivity.REQUEST_CODE_STORAGE_PERMISSION,
                openSettingsOnDeny);
        // otherwise wait until user has granted permission via dialog window or via settings activity
        if (isGranted) {
            // This is the only path into the terms and navigation steps, so nothing proceeds
            // without the permission.
            checkTermsThenProceed();
        }
    }

    private void checkTermsThenProceed() {
        BackendAccess.configureLogging();

        final String termsOfUseAssetFilename = AppUtils.getStringRes(R.string.app_terms_of_use_asset_filename);
        boolean showTermsOfUse = termsOfUseAssetFilename != null && !termsOfUseAssetFilename.isEmpty();
        // The default is false, so on a fresh install the terms are shown whenever an asset is
        // configured.
        boolean termsOfUseAccepted = AppUtils.getPreferences().getBoolean(Preferences.Keys.TERMS_OF_USE_ACCEPTED_BY_USER, false);
        // With no terms asset configured, acceptance is skipped completely.
        if (showTermsOfUse && !termsOfUseAccepted) {
            // enforce FIRST seeing AND ACCEPTING Terms of Use
            Intent i = new Intent(AppUtils.getContext(), AppTermsOfUseActivity.class);
            i.putExtra("terms_asset_filename_intent_extra_key", termsOfUseAssetFilename);
            this.startActivityForResult(i, termsOfUseRequestCode);
            return;
        }

        // Make sure the (late-loading) expansion files are available,
        // before proceeding to the actual app.
        // If they are not, an activity has been started whose result arrives in onActivityResult().
        if (!BackendAccess.ensureExpansionFile()) {
            // A false return means the files are already present and no activity was started, so
            // navigation can begin at once.
            startDelayedNavigation();
        }
    }

    private void startDelayedNavigation() {
        // The start time is taken before the task runs, so the splash delay counts the setup work
        // too.
        final long startTimeMillis = System.currentTimeMillis();
        // The Handler is created on the calling thread and is bound to its looper, so the posted
        // navigation runs back on that thread.
        final Handler handler = new Handler();
        AppUtils.executeTask(new Runnable() {
            @Override
            public void run() {
                BackendAccess.initDatabases();

                // The count is taken after initDatabases, because the list is read from the
                // databases it sets up.
                final int subappCount = BackendAccess.listInternalDbSubapps().size();

                boolean allowInternalDbOnly = SettingsManager.getSettings("General").getBoolean("allow_internal_db_only_app", false);

                // Launch interface once at least splashDelayMillis have passed since the start
                long elapsedMs = System.currentTimeMillis() - startTimeMillis;
                // The delay makes up the difference to splashDelayMillis and never goes below
                // zero. The choice only goes to the launcher when the setting is true and there
                // are at least two subapps; a single subapp always opens the generic app.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (allowInternalDbOnly && subappCount > 1) {
                            // let the user choose one of the subapps
                            startBeltavioLauncher();
                        } else {
                            startGenericApp();
                        }
                    }
                }, elapsedMs >= splashDelayMillis ? 0 : splashDelayMillis - elapsedMs);
            }
        });
    }

    public void startBeltavioLauncher() {
        startActivity(new Intent(getApplicationContext(), BELTAVIOLbsAppLauncher.class));
    }

    final void startGenericApp() {
        Intent intent = new Intent(getApplicationContext(), GenericLbsApp.class);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the result is not OK, or the files are still missing after an OK result, the splash
        // finishes and startup stops.
        if (requestCode == BackendAccess.REQUEST_EXPANSION_FILE) {
            if (resultCode == RESULT_OK && AppUtils.areExpansionFilesAvailable()) {
                startDelayedNavigation();
            } else {
                finish();
            }
        } else if (requestCode == termsOfUseRequestCode) {
            // Any result other than RESULT_OK, including backing out, is stored as false, so the
            // terms are forced again on the next launch.
            boolean accepted = resultCode == RESULT_OK;
            AppUtils.getPreferences().putBoolean(Preferences.Keys.TERMS_OF_USE_ACCEPTED_BY_USER, accepted);
            if (accepted) {
                // launch app now (terms have definitely been read & accepted)
                startDelayedNavigation();
            } else {
                finish();
            }
        } else if (requestCode == AppUtils.APP_SETTINGS_REQUEST_CODE) {
            // returned from App Settings => try check for WRITE_EXTERNAL_STORAGE once more
            // (with openSettingsOnDeny == true)
            requestStoragePermission();
        } else {
            Log.w(logTag, "unknown requestCode in onActivityResult: " + requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty grantResults array, which an interrupted request can produce, is treated the
        // same as a denial.
        if (requestCode == BasePositioningActivity.REQUEST_CODE_STORAGE_PERMISSION) {
            // A grant goes back through requestStoragePermission instead of straight to the terms
            // step, so the check runs again and then continues.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission granted => check again and continue
                requestStoragePermission();
            } else {
                // A denial shows a dialog that offers two choices: retry, which opens settings
                // because the flag is now false, or quit.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.quit_app_without_storage_permission_title);
                builder.setMessage(R.string.quit_app_without_storage_permission_message);

                RequestPerm retryListener = new RequestPerm();
                builder.setPositiveButton(AppUtils.getStringRes(R.string.grant_permission), retryListener);

                AlertDialog.OnClickListener negativeButtonClickListener = new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // finishAffinity closes this activity together with the activities below
                        // it that share its affinity.
                        finishAffinity();
                    }
                };

                builder.setNegativeButton(AppUtils.getStringRes(R.string.quit_app), negativeButtonClickListener);

                AlertDialog dialog = builder.create();
                dialog.show();
            }

        } else {
            Log.w(logTag, "unknown requestCode in onRequestPermissionsResult: " + requestCode);
        }
    }

    /**
     * This listener re-runs the permission request from the dialog's positive button.
     */
    private class RequestPerm implements android.content.DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int which) {
            requestStoragePermission();
        }
    }
}
