/*
 * Completes a successful download. It builds the file from the save folder and the name,
 * invalidates the database list, clears any mapped app name, sets a placeholder icon for that name
 * and registers the file with BackendAccess. It then posts DownloadFinishedUiRunnable to the UI
 * thread.
 */
package com.beltavio.android.lbs.activities;

import com.beltavio.android.backend.backendAccess.BackendAccess;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.DbFileNames;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class DownloadFinishedRunnable implements Runnable {
  final BELTAVIOLbsAppLauncher launcher;
  final String saveFolderPath;
  final String dbName;

  DownloadFinishedRunnable(BELTAVIOLbsAppLauncher activity, String toSavefolderPathReceived,
                           String downloadedFileNameReceived) {
    this.launcher = activity;
    this.saveFolderPath = toSavefolderPathReceived;
    this.dbName = downloadedFileNameReceived;
  }

  @Override
  public void run() {
    File downloadedDbFile = new File(saveFolderPath, dbName);
    List<File> newDatabases = new ArrayList<>();
    newDatabases.add(downloadedDbFile);

    BackendAccess.invalidateDatabases();
    DbFileNames.deleteMappedAppName(dbName);
    AppUtils.setPlaceholderIcon(dbName);
    BackendAccess.registerDbFiles(newDatabases);

    // Grid updates touch the launcher's views, so they run through AppUtils.runOnUiThread instead
    // of inside this runnable.
    AppUtils.runOnUiThread(new DownloadFinishedUiRunnable(this, downloadedDbFile));
  }
}
