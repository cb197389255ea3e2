/*
 * Runs on the UI thread after registration. It marks the downloaded file as the selected database
 * and rebuilds the launcher grids, which scroll to that file's tile.
 */
package com.beltavio.android.lbs.activities;

import java.io.File;

class DownloadFinishedUiRunnable implements Runnable {
  final DownloadFinishedRunnable runnable;
  final File downloadedDbFile;

  DownloadFinishedUiRunnable(DownloadFinishedRunnable outerClass, File downloadedDbFile) {
    this.runnable = outerClass;
    this.downloadedDbFile = downloadedDbFile;
  }

  @Override
  public void run() {
    runnable.launcher.selectedDbPath = downloadedDbFile.getAbsolutePath();
    runnable.launcher.populateAppGrids();
  }
}
