/*
 * Runs the expansion-file download screen: onCreate checks whether the files are present and
 * either finishes at once or asks the user in a dialog, starts the downloader service and shows
 * its progress. The library's client stub binds to the service between onStart and onStop.
 * onServiceConnected then supplies downloaderService, which every pause, resume and cellular
 * action needs and which is null until then. Service callbacks drive the UI through
 * onDownloadStateChanged and onDownloadProgress, and a completed download ends the activity with
 * RESULT_OK. A two-second timer started in onCreate decides whether a service that connects starts
 * out paused.
 */
package com.beltavio.android.backend.utils.expansionFile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beltavio.android.backend.AppStrings;
import com.beltavio.android.backend.LayoutRes;
import com.beltavio.android.backend.ViewIds;
import com.beltavio.android.backend.utils.AppUtils;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;

/**
 * Activity that downloads the expansion files and shows the download progress,
 * letting the user pause, resume or cancel the download.
 */
public class ExpansionFileDownloaderActivity extends Activity implements IDownloaderClient {
    private static final String TAG = "LVLDownloader";
    private static final float PROGRESS_EPSILON = 0.005f;
    private ProgressBar progressBar;
    private TextView statusText;
    private TextView progressAsFraction;
    private TextView progressAsPercentage;
    private TextView progressAverageSpeed;
    private TextView progressTimeRemaining;
    private View downloaderDashboard;
    View approveCellularView;
    private Button pauseButton;
    private Button cancelButton;
    private Button wifiSettingsButton;
    /**
     * Mirrors the pause button label: true means the button reads resume and a click asks the
     * service to continue.
     */
    boolean paused;
    /**
     * Last state whose text was put in statusText, so a repeated state does not reset the text.
     */
    private int downloadState;
    /**
     * Proxy to the download service; stays null until onServiceConnected, so every user action
     * checks it first and does nothing without it.
     */
    IDownloaderService downloaderService;
    /**
     * Library stub that binds this activity to ExpansionFileDownloaderService; connected in
     * onStart and disconnected in onStop.
     */
    private IStub clientStub;
    private boolean destroyed;

    /**
     * Three-valued: null from onCreate until the timer thread sets it true about two seconds
     * later. It is volatile because that thread writes it and onServiceConnected reads it.
     */
    volatile Boolean connectionPending = null;

    private void setDownloadState(int newState) {
        if( downloadState != newState) {
            downloadState = newState;
            // The library maps each downloader state to a string resource, so the status line
            // follows the service's state.
            statusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        }
    }
    private void setPausedState(boolean newState) {
        paused = newState;
        // The label shows the action a click will take, so a paused download shows resume.
        int stringResourceId = newState ? AppStrings.text_button_resume : AppStrings.text_button_pause;
        pauseButton.setText(stringResourceId);
    }

    /**
     *  Set up the download progress views and their listeners
     */
    private void initViews() {
        // The stub is created before any view exists; onStart connects it, which leads to
        // onServiceConnected.
        clientStub = DownloaderClientMarshaller.CreateStub(this, ExpansionFileDownloaderService.class);
        setContentView(LayoutRes.expansion_file_downloader);
        progressBar = (ProgressBar) findViewById(ViewIds.progressBar);
        statusText = (TextView) findViewById(ViewIds.statusText);
        progressAsFraction = (TextView) findViewById(ViewIds.progressAsFraction);
        progressAsPercentage = (TextView) findViewById(ViewIds.progressAsPercentage);
        progressAverageSpeed = (TextView) findViewById(ViewIds.progressAverageSpeed);
        progressTimeRemaining = (TextView) findViewById(ViewIds.progressTimeRemaining);
        downloaderDashboard = findViewById(ViewIds.downloaderDashboard);
        approveCellularView = findViewById(ViewIds.approveCellular);
        pauseButton = (Button) findViewById(ViewIds.pauseButton);
        cancelButton = (Button) findViewById(ViewIds.cancelButton);
        wifiSettingsButton = (Button) findViewById(ViewIds.wifiSettingsButton);

        // These listeners use downloaderService, which is set only in onServiceConnected; before
        // that they do nothing.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (downloaderService == null) {
                    return;
                }
                if (paused) {
                    downloaderService.requestContinueDownload();
                } else {
                    downloaderService.requestPauseDownload();
                }
                // The label flips as soon as the request is sent. The next onDownloadStateChanged
                // then sets it from the state the service reports.
                setPausedState(!paused);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showExitDialog();
            }
        });

        wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        Button resumeOnCell = (Button) findViewById(ViewIds.resumeOverCellular);
        resumeOnCell.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        if (downloaderService == null) {
                            return;
                        }
                        // Cellular use must be allowed before continuing, because the service
                        // pauses in the cellular-permission states. The prompt is hidden right
                        // away instead of waiting for the next state change.
                        downloaderService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                        downloaderService.requestContinueDownload();
                        approveCellularView.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Sets up the UI and, if the expansion files are missing, asks the user
     * to download them and starts the download service; otherwise exits.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps a dialog-styled activity from closing when the user touches outside it, so leaving
        // goes through the exit dialog.
        setFinishOnTouchOutside(false);

        // set up UI
        initViews();

        // When the files are already there, no service is started and the activity ends at once
        // with RESULT_OK.
        if (!AppUtils.areExpansionFilesAvailable()) {

            // Resetting the flag here makes a service connection that comes within the next two
            // seconds start out paused until the user answers the dialog.
            connectionPending = null;
            // The requested size is the sum of the main and patch file sizes that AppUtils
            // reports.
            showDownloadDialog(AppUtils.getMainExpansionFile().fileSize + AppUtils.getPatchExpansionFile().fileSize);
            Thread t = new Thread(
                    new Runnable() {
                        public void run() {
                            // An interrupt only ends the wait early; the flag is set either way.
                            try { Thread.sleep(2000); }
                            catch (InterruptedException ex) {}

                            // Only sets the flag if nothing else has; after this a service that
                            // connects is left running.
                            if(connectionPending == null) {
                                connectionPending = true;
                            }
                        }
                    }
            );
            // As a daemon the timer does not keep the process alive if the app exits within the
            // two seconds.
            t.setDaemon(true);
            t.start();
            try {
                Intent launchIntent = getIntent();
                Intent intentToLaunchThisActivityFromNotification = new Intent(this, getClass());
                // NEW_TASK is needed to start from a notification. CLEAR_TOP brings an existing
                // instance forward instead of stacking a new one.
                intentToLaunchThisActivityFromNotification.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Copying the launch action and categories makes the notification's intent match
                // the intent that started this activity.
                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
                if (launchIntent.getCategories() != null) {
                    for (String category : launchIntent.getCategories()) {
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                    }
                }

                // Build PendingIntent used to open this activity from Notification
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0,
                                intentToLaunchThisActivityFromNotification,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                // Request to start the download
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
                        this, pendingIntent,
                        ExpansionFileDownloaderService.class);
                // Any result except NO_DOWNLOAD_REQUIRED means the service has work to do, so the
                // activity stays to show its progress.
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {

                    // Download/verification pending, bind to download service to get callbacks
                    initViews();
                }
            } catch (PackageManager.NameNotFoundException e) {
                // The failure is only logged; the activity stays open without a started download.
                Log.e(TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        } else {
            exitWithResult();
        }
    }

    /*
     * if we no longer need to be here, then exit
     */
    final void exitWithResult() {
        // Pauses first so the service does not keep downloading after the screen is gone; with no
        // service bound there is nothing to pause.
        if (downloaderService != null) {
            downloaderService.requestPauseDownload();
            setPausedState(true);
        }
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    protected void onStart() {
        if (null != clientStub) {
            clientStub.connect(this);
        }
        super.onStart();
    }

    protected void onStop() {
        if (null != clientStub) {
            clientStub.disconnect(this);
        }
        super.onStop();
    }

    protected void onPause() {
        // The result is always RESULT_OK, so the caller gets OK even when the user quits through
        // the exit dialog.
        setResult(Activity.RESULT_OK, getIntent());
        super.onPause();
    }

    public void onServiceConnected(Messenger m) {
        // Wraps the service's messenger in a proxy and registers this client's messenger with it,
        // so progress and state callbacks come back here.
        downloaderService = DownloaderServiceMarshaller.CreateProxy(m);
        downloaderService.onClientUpdated(clientStub.getMessenger());
        // Still null means the service connected within two seconds of onCreate, while the
        // download dialog may still be open. The download is held until the user taps OK.
        if(connectionPending == null) {
            pauseDownload();
        }
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        setDownloadState(newState);
        boolean showDashboard = true;
        boolean showCellMessage = false;
        // This local shadows the field; setPausedState at the end copies it into the field and the
        // button label.
        boolean paused;
        boolean indeterminate;
        switch (newState) {
            // Idle and connecting keep the dashboard and use an indeterminate bar, because no byte
            // counts exist yet.
            case IDownloaderClient.STATE_IDLE:
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                showDashboard = true;
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                paused = false;
                showDashboard = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                // Failure states hide the dashboard and leave the button on resume.
                paused = true;
                showDashboard = false;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                // Both cellular-permission states show the approval view with the
                // resume-over-cellular button instead of the dashboard.
                showCellMessage = true;
                break;
            // Pauses by request, roaming and missing storage keep the dashboard visible with a
            // determinate bar.
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                paused = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_COMPLETED:
                // A finished download pauses the service and closes the screen; no view is updated
                // for this state.
                exitWithResult();
                return;
            default:
                // Unknown states are shown as paused with an indeterminate bar.
                paused = true;
                indeterminate = true;
                break;
        }
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        // Visibility is only set when it changes, which avoids needless layout passes on frequent
        // state callbacks.
        if (downloaderDashboard.getVisibility() != newDashboardVisibility) {
            downloaderDashboard.setVisibility(newDashboardVisibility);
        }
        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if (approveCellularView.getVisibility() != cellMessageVisibility) {
            approveCellularView.setVisibility(cellMessageVisibility);
        }

        progressBar.setIndeterminate(indeterminate);
        setPausedState(paused);
    }
    private void pauseDownload() {
        // Without a bound service this does nothing, and the label keeps its old text.
        if (downloaderService != null) {
            downloaderService.requestPauseDownload();
            setPausedState(true);
        }
    }
    final void resumeDownload() {
        if (downloaderService != null) {
            downloaderService.requestContinueDownload();
            setPausedState(false);
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        progressAverageSpeed.setText(getString(
                AppStrings.kilobytes_per_second,
                Helpers.getSpeedString(progress.mCurrentSpeed)));
        progressTimeRemaining.setText(getString(
                AppStrings.time_remaining,
                Helpers.getTimeRemaining(progress.mTimeRemaining)));

        // Byte counts are longs but ProgressBar takes ints. Shifting right by 8 divides by 256 so
        // large files fit, e.g. 1,048,576 bytes gives a max of 4,096. The int holds up to about
        // 550 GB.
        progressBar.setMax((int) (progress.mOverallTotal >> 8));
        progressBar.setProgress((int) (progress.mOverallProgress >> 8));
        // Integer division rounds down and needs a nonzero total, e.g. 1,536 of 4,096 bytes gives
        // 37%.
        progressAsPercentage.setText(Long.toString(progress.mOverallProgress
                * 100 /
                progress.mOverallTotal) + "%");

        progressAsFraction.setText(Helpers.getDownloadProgressString
                (progress.mOverallProgress,
                        progress.mOverallTotal));
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The back key also asks before leaving, and the download is paused while it asks.
        showExitDialog();
    }

    private void showDownloadDialog(double requiredBytes) {
        // Holds the download while the question is open. OK resumes it and cancel leads to the
        // exit dialog.
        pauseDownload();
        AlertDialog.Builder dialogBuilder = AppUtils.createAlertDialogBuilder(this);
        dialogBuilder.setTitle(getString(AppStrings.the_app_needs_additional_resources));
        long totalSize = 0;
        for(File f : AppUtils.getExpansionFileList()) {
            if(f.isFile()) {
                totalSize += f.length();
            }
        }
        dialogBuilder.setMessage(
                getString(AppStrings.do_you_want_to_download_now));
        dialogBuilder.setPositiveButton(getString(AppStrings.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resumeDownload();
                    }
                });
        dialogBuilder.setNegativeButton(
                getString(AppStrings.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showExitDialog();
                    }
                });
        dialogBuilder.show();
    }

    final void showExitDialog() {
        // The download stays paused while the dialog is open. OK finishes the activity and cancel
        // resumes the download.
        pauseDownload();
        AlertDialog.Builder dialogBuilder = AppUtils.createAlertDialogBuilder(this);
        dialogBuilder.setTitle(getString(AppStrings.exit_app));
        dialogBuilder.setMessage(
                getString(AppStrings.do_you_want_to_quit));
        dialogBuilder.setPositiveButton(getString(AppStrings.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        dialogBuilder.setNegativeButton(
                getString(AppStrings.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resumeDownload();
                    }
                });
        dialogBuilder.show();
    }
}
