package com.beltavio.android.backend.utils.expansionFile;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The service that downloads the app's expansion files for ExpansionFileDownloaderActivity.
 */
public class ExpansionFileDownloaderService extends DownloaderService {
}
