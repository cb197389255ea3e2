/*
 * Root screen that lists database apps in a public grid and a local grid above an action list, and
 * downloads missing mobile databases one at a time. Each onResume initialises AppUtils and
 * activates the backend. Once the write-storage permission is held, it rescans the databases,
 * fills the grids and may start the next download through DbDownloader. Download results arrive in
 * onActivityResult. There the pending and failed lists are updated, id-based metadata and an HTTP
 * update candidate are recorded, and file registration is handed to DownloadFinishedRunnable,
 * which refreshes the grids on the UI thread. The scroll position is saved in onPause and restored
 * after each refresh.
 */
package com.beltavio.android.lbs.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import at.ixdavan.bauinf.utils.SettingsManager;
import at.ixdavan.bauinf.utils.UuidUtils;

import com.beltavio.android.backend.BasePositioningActivity;
import com.beltavio.android.backend.backendAccess.BackendAccess;
import com.beltavio.android.backend.sync.DbUpdateChecker;
import com.beltavio.android.backend.sync.UpdateCandidate;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.DbDownloader;
import com.beltavio.android.backend.utils.DbFileNames;
import com.beltavio.android.backend.utils.imageloader.FileImageRequest;
import com.beltavio.android.backend.utils.imageloader.ImageRequest;
import com.beltavio.android.backend.utils.imageloader.MenuAdapter;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;
import com.beltavio.android.lbs.views.layers.interaction.ExpandableGridView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The root view/activity of the BELTAVIO LBS Engine.
 *
 * All database apps or selection actions are accessible from here.
 *
 */
public class BELTAVIOLbsAppLauncher extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
    * The tag to mark log messages about this activity with.
    */
    public static final String TAG = BELTAVIOLbsAppLauncher.class.getSimpleName();

    /**
     * True once startNextDownload finds nothing left to fetch, or once a download reports a
     * connection error. It is reset only in onCreate, so after that this instance starts no
     * further automatic downloads.
     */
    private boolean allDbsChecked = false;
    /**
     * Taken from the downloader result. While it is true, refreshLists skips startNextDownload,
     * which is the only place besides onCreate that clears it.
     */
    private boolean userAborted = false;

    /**
     * Items whose download was started by startNextDownload. A result is matched against them by
     * file name and removes them.
     */
    private List<ImageRequest> pendingDownloads = new ArrayList<>();
    /**
     * Mobile databases whose download failed without a user abort. startNextDownload skips them
     * for the rest of this instance's life.
     */
    private List<ImageRequest> failedDownloads = new ArrayList<>();

    /**
     * File apps from the latest populateAppGrids run. This list keeps its old value while the
     * allow_internal_db_only_app setting is on.
     */
    List<FileImageRequest> privateApps = new ArrayList<>();

    /**
     * Absolute path of the database whose tile the local grid should scroll to. It is set by
     * DownloadFinishedUiRunnable or by a DatabaseDetailsInput result.
     */
    String selectedDbPath = null;
    /**
     * Both scroll values stay -1 until the first onPause stores the real scroll position.
     */
    private int scrollX = -1;
    private int scrollY = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to be called before setContentView, or Android rejects it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.beltavio_lbs_app_launcher);
        this.allDbsChecked = false;
        this.userAborted = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the AppUtils context and configuration from string resources
        // are refreshed each time the launcher comes back to the front.
        AppUtils.initialize(this, getString(R.string.spot_app_name),
                                  getString(R.string.spot_app_data_folder_name),
                                  getString(R.string.app_base64_key),
                                  getString(R.string.app_expansion_file_1_app_version),
                                  getString(R.string.app_expansion_file_1_size_bytes),
                                  getString(R.string.app_expansion_file_2_app_version),
                                  getString(R.string.app_expansion_file_2_size_bytes));
        BackendAccess.setActive(true);

        // Android delivers onActivityResult before onResume. So this refresh already sees the
        // download outcome and can chain the next download.
        checkPermissionAndLoad();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stored here and restored by refreshLists through smoothScrollTo, so rebuilding the grids
        // does not jump back to the top.
        ScrollView appGridScrollview = (ScrollView) findViewById(R.id.app_grid_scrollview);
        scrollX = appGridScrollview.getScrollX();
        scrollY = appGridScrollview.getScrollY();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the backend's update checker while the launcher is not visible. A later download
        // result can submit new candidates to it.
        AppUtils.stopDbUpdateChecker();
    }


    private void checkPermissionAndLoad() {
        // Without the permission, the refresh waits for onRequestPermissionsResult, which calls
        // this method again after a grant.
        if (AppUtils.ensurePermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                      BasePositioningActivity.STORAGE_PERMISSION_REQUEST_CODE)) {
            refreshLists();
        }
    }

    /**
     * This method can be modified to show another list of databases and actions.
     *
     * The current implementation simply shows a list of all available databases and actions if any.
     */
    private void refreshLists() {
        // The rescan comes first so the backend lists read by populateAppGrids and
        // startNextDownload are current.
        BackendAccess.rescanDatabases();

        populateAppGrids();

        // Short-circuit evaluation means no new download starts while userAborted is true. The
        // grids are built a second time when no download was started, or after an abort. When a
        // download was just started, the first build stays until the result comes back.
        if (userAborted || startNextDownload()) {
            populateAppGrids();
        }

        ScrollView appGridScrollview = (ScrollView) findViewById(R.id.app_grid_scrollview);
        appGridScrollview.smoothScrollTo(scrollX, scrollY);
    }

    /**
     * Rebuilds the header, the public grid, the local grid and the action list from the current
     * backend state. It is package-private so DownloadFinishedUiRunnable and
     * GridItemLongClickCallback can call it again after changes.
     */
    final void populateAppGrids() {
        boolean allowInternalOnly
                = SettingsManager.getSettings("General").getBoolean("allow_internal_db_only_app", false);
        boolean useCustomTitleBar
                = SettingsManager.getSettings("General").getBoolean("use_custom_launcher_title_logo", false);

        RelativeLayout logoFrame = (RelativeLayout) findViewById(R.id.logoFrame);
        logoFrame.setClickable(true);
        // Clicking the header opens the launcher weblink through HeaderClickListener.
        logoFrame.setOnClickListener(new HeaderClickListener(this));

        // The header layout is chosen by the style name in a string resource. Existing children
        // are removed first, so repeated calls replace the header instead of stacking copies.
        HeaderStyle style = HeaderStyle.fromName(
                AppUtils.getStringRes(R.string.launcher_header_style), true);
        logoFrame.removeAllViews();
        super.getLayoutInflater().inflate(style.layoutResourceId, logoFrame, true);

        // Public databases
        List <ImageRequest> publicApps = BackendAccess.getPublicApps();
        List <ImageRequest> displayApps = new ArrayList <>();
        // The backend list is copied into displayApps, and that copy later serves as the set of
        // public apps to remove from the local list.
        displayApps.addAll(publicApps);
        Integer appLauncherFontColor = AppUtils.getColorRes(R.color.appLauncherContentFontColor);

        View launcherPublicAppSection = findViewById(R.id.public_apps_section);
        // The public section is hidden completely when the backend has no public apps.
        boolean shouldShowPublicApps = displayApps.size() > 0;
        launcherPublicAppSection.setVisibility(shouldShowPublicApps ? View.VISIBLE : View.GONE);
        if (shouldShowPublicApps) {
            ExpandableGridView launcherPublicAppGrid
                    = (ExpandableGridView) findViewById(R.id.predefined_app_grid);
            launcherPublicAppGrid.setExpanded(true);

            for (ImageRequest f : displayApps) {
                f.setTextColor(appLauncherFontColor);
            }

            MenuAdapter predefinedDbMenuAdapter = new MenuAdapter(
                    AppUtils.getContext(),
                    R.layout.icon_text_launcher_gallery_item,
                    displayApps);
            launcherPublicAppGrid.setAdapter(predefinedDbMenuAdapter);
            // One listener object handles both click and long click for the same list.
            AppGridListener clickListener = new AppGridListener(this, displayApps);
            launcherPublicAppGrid.setOnItemClickListener(clickListener);
            launcherPublicAppGrid.setOnItemLongClickListener(clickListener);
        }


        // All other local databases
        List<ImageRequest> scanApps = new ArrayList<>();
        // With allow_internal_db_only_app set, scanApps stays empty, so the local section is
        // hidden.
        if (!allowInternalOnly) {
            scanApps.addAll(BackendAccess.getLocalApps());
            privateApps = BackendAccess.getFileApps();
            scanApps.addAll(privateApps);
            // remove duplicates
            scanApps.removeAll(displayApps);
        }

        boolean shouldShowLocalApps = scanApps.size() > 0;
        findViewById(R.id.private_apps_section)
                .setVisibility(shouldShowLocalApps ? View.VISIBLE : View.GONE);

        if (shouldShowLocalApps) {
            // The last used database, looked up by name among the local entries, is left out of
            // the local grid. Visibility was decided from the count before this removal.
            FileImageRequest lastUsedDb = BackendAccess.findFileApp(
                    BackendAccess.getLastUsedDbName(), scanApps);
            boolean lastUsedDbAvailable = lastUsedDb != null;
            if (lastUsedDbAvailable) {
                scanApps.remove(lastUsedDb);
            }

            ExpandableGridView launcherScanAppGrid
                    = (ExpandableGridView) findViewById(R.id.scanned_app_grid);
            launcherScanAppGrid.setExpanded(true);

            for (ImageRequest f : scanApps) {
                f.setTextColor(appLauncherFontColor);
            }

            MenuAdapter scannedAppMenuAdapter = new MenuAdapter(
                    AppUtils.getContext(),
                    R.layout.icon_text_launcher_gallery_item,
                    scanApps);
            launcherScanAppGrid.setAdapter(scannedAppMenuAdapter);
            AppGridListener clickListener = new AppGridListener(this, scanApps);
            launcherScanAppGrid.setOnItemClickListener(clickListener);
            launcherScanAppGrid.setOnItemLongClickListener(clickListener);

            // This loop casts every remaining entry to FileImageRequest, so local apps must be
            // file items whenever selectedDbPath is set.
            if (selectedDbPath != null) {
                // The index refers to the adapter's list after the last used entry was removed, so
                // it matches the tile position in the grid.
                for (int i = 0; i < scanApps.size(); i++) {
                    FileImageRequest fileApp = (FileImageRequest) scanApps.get(i);
                    if (fileApp.getLocalFile().getAbsolutePath().equals(selectedDbPath)) {
                        launcherScanAppGrid.setNextScrollTargetItem(i);
                        break;
                    }
                }
            }
        }

        // Actions
        ListView launchFunctionListView = (ListView) findViewById(R.id.launchFunctionList);
        List<ImageRequest> homeFunctions = new ArrayList<>();

        // getAddDatabaseItem may return null. In that case the action list is empty and gets
        // hidden.
        ImageRequest addDbApp = BackendAccess.getAddDatabaseItem();
        if (addDbApp != null) {
            homeFunctions.add(addDbApp);
        }

        if (homeFunctions.size() > 0) {
            for (ImageRequest f : homeFunctions) {
                f.setTextColor(appLauncherFontColor);
            }

            MenuAdapter menuAdapter = new MenuAdapter(
                    AppUtils.getContext(),
                    R.layout.centered_text_icon_menu_row,
                    homeFunctions);
            launchFunctionListView.setAdapter(menuAdapter);
            launchFunctionListView.setOnItemClickListener(
                    new GridItemClickListener(this, homeFunctions));

            launchFunctionListView.setOnItemLongClickListener(
                    new GridItemLongClickListener(this, homeFunctions));
        } else {
            launchFunctionListView.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the first mobile database that is neither already mapped nor in failedDownloads,
     * records it as pending and starts its download. It returns true when nothing is left to
     * fetch. Example: mobile [A, B, C], mapped [A], failed [B] gives C at index 2, the address at
     * index 2 is downloaded, and false is returned. Once allDbsChecked is true, it only returns
     * true.
     */
    private boolean startNextDownload() {
        // compare all available mobile databases with the already mapped ones
        if (!allDbsChecked) {
            // Each new scan starts with the abort flag cleared. A later downloader result sets it
            // again if needed.
            this.userAborted = false;

            List<ImageRequest> availableMappedDbs
                    = BackendAccess.getMappedDatabases();
            List<ImageRequest> availableMobileDbs
                    = BackendAccess.getMobileDatabases();

            ImageRequest foundDlContent = null;

            // fetch first file which does not exist
            int avDbIndex;
            for (avDbIndex = 0; avDbIndex < availableMobileDbs.size(); avDbIndex++) {
                ImageRequest candidate = availableMobileDbs.get(avDbIndex);

                if (!failedDownloads.contains(candidate)
                        && !availableMappedDbs.contains(candidate)) {
                    foundDlContent = candidate;
                    break; // we found a yet to download content -> download
                }
            }
            // A null result means every mobile database is mapped or failed, which ends automatic
            // downloading.
            this.allDbsChecked = foundDlContent == null;

            if (!this.allDbsChecked) {
                List<String> availableMobileDbDownloadableAddresses
                        = BackendAccess.getMobileDatabaseAddresses();

                pendingDownloads.add(foundDlContent);
                // The address list is read by the same index, so it must run parallel to
                // getMobileDatabases.
                startDbDownload(availableMobileDbDownloadableAddresses.get(avDbIndex));
            }
        }
        return this.allDbsChecked;
    }

    /**
     * Starts DbDownloader for one source string, with db_install_dir from the General settings as
     * the target folder. The result comes back under DB_DOWNLOADER_REQUEST_CODE.
     */
    private void startDbDownload(String downloadDataString) {
        File saveFolder = SettingsManager.getSettings("General").getFile(
                "db_install_dir",
                "prefs-key \"db_install_dir\" not found");
        Intent downloadIntent = new Intent(this, DbDownloader.class);
        Bundle downloadParams = new Bundle();
        downloadParams.putString("download_data_string", downloadDataString);
        downloadParams.putString("save_folder_path", saveFolder.getAbsolutePath());
        downloadIntent.putExtras(downloadParams);
        this.startActivityForResult(downloadIntent, BackendAccess.DB_DOWNLOADER_REQUEST_CODE);
    }

    /**
     * Launches GenericLbsApp and passes the database path as the DbToLoadName extra.
     */
    final void openDatabase(String databasePath) {
        Intent dbLaunchIntent = new Intent(getApplicationContext(),
                                           GenericLbsApp.class);
        dbLaunchIntent.putExtra("DbToLoadName",
                                databasePath);
        startActivity(dbLaunchIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A scanned code is turned into a download string by DbDownloader.parseScanResult. No
        // pending item is added for it, so its result matches nothing in pendingDownloads.
        if (requestCode == BackendAccess.IMAGE_CODE_READER_REQUEST_CODE) {
            Log.d(TAG, "In OnActivityResult request: IMAGE_CODE_READER_ACTIVITY");
            if (data != null) {
                String dataString = data.getStringExtra("SCAN_RESULT");
                String formatString = data.getStringExtra("SCAN_RESULT_FORMAT");
                String downloadDataString
                        = DbDownloader.parseScanResult(dataString);

                startDbDownload(downloadDataString);
            }
        } else if (requestCode == BackendAccess.DB_DOWNLOADER_REQUEST_CODE) {
            Log.d(TAG, "In OnActivityResult request: DB_DOWNLOADER_ACTIVITY");
            if (data != null) {
                String downloadedFileNameReceived
                        = data.getStringExtra("download_filename");
                String toSavefolderPathReceived
                        = data.getStringExtra("save_folder_path");
                
                String dbIdReceived
                        = data.getStringExtra("dbid_to_download");
                String downloadDataString
                        = data.getStringExtra("download_data_string");

                // The stored published time for this id is deleted for every result whose id
                // parses, whether the download succeeded or not.
                UUID dbId = UuidUtils.parseUuid(dbIdReceived);
                if (dbId != null) {
                    DbFileNames.deleteMappedPublishedTime(dbId);
                }

                if (downloadedFileNameReceived != null) {
                    String downloadedDbName
                            = downloadedFileNameReceived.replace(".h2.db", "");

                    boolean pendingItemMatched = false;
                    List<ImageRequest> completed = new ArrayList<>();
                    ImageRequest dledContent = null;
                    // Every matching pending item is removed. dledContent ends up as the last
                    // match, which is the one recorded as failed.
                    for (ImageRequest content : pendingDownloads) {
                        if (downloadedDbName.equals(content.getFileName()
                                              .replace(".h2.db", ""))) {
                            completed.add(content);
                            pendingItemMatched = true;
                            dledContent = content;
                        }
                    }
                    pendingDownloads.removeAll(completed);

                    if (resultCode == RESULT_OK) {
                        Log.i(TAG, "Download of " + downloadedFileNameReceived
                                + " successful");

                        if (dbId != null) {
                            // known at once, so that the refresh after this result does not fetch
                            // it again before DownloadFinishedRunnable has registered it
                            DbFileNames.cacheDbFilename(dbId, downloadedFileNameReceived);
                            String downloadedDbIdPublishDate
                                    = data.getStringExtra("downloaded_dbId_publishDate");
                            if (downloadedDbIdPublishDate != null) {
                                java.util.Date pubTime
                                        = AppUtils.parsePublishedDate(downloadedDbIdPublishDate);
                                DbFileNames.cacheDbPublishedTime(dbId, pubTime);
                            }
                            String downloadHttpLastModified
                                    = data.getStringExtra(
                                    "download_http_last_modified");

                            // HTTP update tracking is set up only when the downloader reported a
                            // Last-Modified value and the source string starts with http.
                            if ((downloadHttpLastModified != null)
                                    && (downloadDataString != null)
                                    && downloadDataString.startsWith("http")) {
                                try {
                                    DbUpdateChecker updateChecker
                                            = AppUtils.getDbUpdateChecker();
                                    // The old candidate for this id is removed before the new one
                                    // is submitted. This way the checker watches the fresh
                                    // Last-Modified value, with the update flag reset to false.
                                    updateChecker.removeCandidate(dbId);
                                    URL httpSourceUrl = new URL(downloadDataString);
                                    DbFileNames.mapDbIdToHttpSourceUrl(dbId,
                                            httpSourceUrl);
                                    DbFileNames.mapDbIdToHttpLastModified(dbId,
                                                                              downloadHttpLastModified);
                                    DbFileNames.mapDbIdToHttpUpdateAvailable(dbId, false);
                                    UpdateCandidate updateCandidate
                                            = new UpdateCandidate(httpSourceUrl,
                                                                      downloadHttpLastModified,
                                                                      dbId);
                                    updateChecker.submitCandidate(updateCandidate, false);
                                } catch (MalformedURLException e) {
                                    Log.e(TAG, "invalid HTTP url but download successful?!? "
                                                + downloadDataString, e);
                                }
                            }
                            Log.d(TAG, "completed database ID dependent post-download actions");
                        }

                        // finishing to handle download
                        AppUtils.executeUnimportant(new DownloadFinishedRunnable(
                                this, toSavefolderPathReceived, downloadedFileNameReceived));
                    } else {
                        Log.i(TAG, "Download of " + downloadedFileNameReceived + " not successful");

                        // The abort flag defaults to false when the downloader leaves the extra
                        // out.
                        this.userAborted = data.getBooleanExtra(
                                "download_was_user_aborted", false);
                        if (data.getBooleanExtra("connection_error", false)) {
                            // A connection error stops automatic downloads for this instance
                            // instead of trying the next database.
                            allDbsChecked = true;
                        } else if (pendingItemMatched && !this.userAborted) {
                            // Only a non-aborted failure that matched a pending item is recorded,
                            // so startNextDownload moves on to the next database next time.
                            this.failedDownloads.add(dledContent);
                        }

                        AppUtils.showLongToast(
                                AppUtils.getStringRes(R.string.download_not_successful)
                                        + ": " + downloadedFileNameReceived);
                    }
                }
            }
        } else if (requestCode == DatabaseDetailsInput.REQUEST_CODE) {
            Log.d(TAG, "In OnActivityResult request: EDIT_USER_CREATED_DB_REQUEST_CODE");
            if (data != null) {
                // The returned path becomes the scroll target on the next populateAppGrids run.
                selectedDbPath
                        = data.getStringExtra(
                                "db_modify_filepath_key");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if(requestCode == BasePositioningActivity.STORAGE_PERMISSION_REQUEST_CODE) {
            // Without write-storage access the launcher finishes, because refreshLists never runs.
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                checkPermissionAndLoad();
            } else {
                finish();
            }
        }
    }
}
