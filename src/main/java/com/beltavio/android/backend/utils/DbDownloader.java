/*
 * Runs a one-shot download screen. onCreate reads the intent extras. The first onStart calls
 * dispatchDownloadInfo, which picks the HTTP or FTP handler from the shape of the download string.
 * Both handlers fill in the filename and display name and then call startDownload. startDownload
 * checks that the target path stays inside the folder and asks before replacing an existing
 * database. It then writes the transfer into a timestamped file under a side folder, through a
 * listener that reports back via updateProgress and onDownloadFinished. The shared extras bundle
 * gathers flags and names along the way and is returned unchanged by finishDownload. The
 * startPending and started flags decide whether an ending shows an error dialog or finishes at
 * once.
 */
package com.beltavio.android.backend.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.ixdavan.bauinf.comm.ftp.FtpConnectioHandler;
import at.ixdavan.bauinf.comm.ftp.FtpConnectionInfo;
import at.ixdavan.bauinf.utils.UuidUtils;

import com.beltavio.android.backend.AppStrings;
import com.beltavio.android.backend.Layouts;
import com.beltavio.android.backend.ViewIds;
import com.beltavio.android.backend.sync.HttpDownloader;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.UUID;

/**
 * Activity that downloads a database file over HTTP or FTP into EXTRA_SAVE_FOLDER_PATH. The
 * download string comes from EXTRA_DOWNLOAD_DATA. The intent extras are returned as the result,
 * with RESULT_OK only after a successful download.
 */
public class DbDownloader extends Activity {

	public static final String EXTRA_DOWNLOAD_DATA = "download_data_string";
	public static final String EXTRA_DBID_TO_DOWNLOAD = "dbid_to_download";
	public static final String EXTRA_DOWNLOADED_DB_INFO = "downloaded_dbId_publishDate";
	public static final String EXTRA_SAVE_FOLDER_PATH = "save_folder_path";
	public static final String EXTRA_DOWNLOAD_FILENAME = "download_filename";
	public static final String EXTRA_DOWNLOAD_USER_ABORTED = "download_was_user_aborted";
	public static final String EXTRA_HTTP_LAST_MODIFIED = "download_http_last_modified";
	public static final String EXTRA_CONNECTION_ERROR = "connection_error";
	/**
	 * host and path of the subapp portal download script
	 */
	public static final String SUBAPP_DOWNLOAD_URL = "apps.publisher.example/legacy/simple_publish/public/subapp_download.php";

	public static final String SCHEME_SEPARATOR = "://";

	/**
	 * Subfolder next to the target file where partial downloads are written under a timestamped
	 * name. The listener is given both this file and the final target.
	 */
	private static final String INCOMPLETE_DOWNLOADS_DIR = "incomplete_downloads";

	static final String LOG_TAG = DbDownloader.class.getSimpleName();

	/**
	 * parameters which are passed when requesting data from the http server hosting the database files
	 */
	public enum HttpParamKey {
		/**
		 * the ID of the database
		 */
		DB_ID("dbId"),

		/**
		 * the user's operating system
		 */
		CLIENT_OS("os"),

		/**
		 * the name of the resource (database) being downloaded (only read for subapp portal downloads)
		 */
		SUBAPP_NAME("subappName");

		private final String paramName;

		private HttpParamKey(final String paramName) {
			this.paramName = paramName;
		}

		public final String getParamName() {
			return paramName;
		}

		/**
		 * Returning the parameter name lets a constant be concatenated straight into a query
		 * string.
		 */
		@Override
		public final String toString() {
			return getParamName();
		}
	}

	/**
	 * The intent's bundle, edited in place with the filename, dbId, abort and connection-error
	 * flags. finishDownload returns it as the result.
	 */
	Bundle extras = null;
	/**
	 * Decides RESULT_OK versus RESULT_CANCELED in finishDownload. It is set from
	 * onDownloadFinished and cleared when an FTP start fails.
	 */
	private boolean downloadSucceeded = false;
	/**
	 * When true, a download string that is not a valid http URL shows the settings error instead
	 * of falling back to FTP. The filename is then built from the dbId.
	 */
	private boolean subappPortal = false;

	ProgressBar progressBar;
	TextView progressFraction;
	TextView progressPercentage;
	private TextView statusText;
	private Button cancelButton;

	private FtpConnectioHandler ftpConnection = null;
	HttpDownloader httpFetcher = null;

	String downloadDisplayName = null;

	/**
	 * Stays true until onStart dispatches, and is set true again by finishDownload. A download
	 * that ends while it is true finishes without an error dialog.
	 */
	private boolean startPending = true;
	/**
	 * True between onStart and onStop. It is read by onDownloadFinished and showDownloadError so
	 * no dialog is shown while the screen is stopped.
	 */
	private boolean started = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startPending = true;
		extras = getIntent().getExtras();
		// Callers must start this activity with an extras bundle, because every later step reads
		// and writes it.
		final String downloadData = extras.getString(EXTRA_DOWNLOAD_DATA);
		subappPortal = downloadData != null && downloadData.contains(SUBAPP_DOWNLOAD_URL);
	}

	@Override
	protected void onStart() {
		started = true;
		super.onStart();
		initViews();
		// onStart runs on every return to the foreground. The flag makes dispatch happen once,
		// while initViews still rebuilds the views and resets progress to zero.
		if (startPending) {
			startPending = false;
			dispatchDownloadInfo();
		}
	}

	private void initViews() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOutside(false);
		}

		setContentView(Layouts.expansion_file_downloader);
		progressBar = (ProgressBar) findViewById(ViewIds.progressBar);
		statusText = (TextView) findViewById(ViewIds.statusText);
		// On the first onStart the name is still null. startDownload calls initViews again once a
		// handler has set it.
		statusText.setText("Downloading... \n" + (downloadDisplayName == null ? "" : downloadDisplayName));
		progressFraction = (TextView) findViewById(ViewIds.progressAsFraction);
		progressPercentage = (TextView) findViewById(ViewIds.progressAsPercentage);
		cancelButton = (Button) findViewById(ViewIds.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DbDownloader.this.onBackPressed();
			}
		});

		// hide not implemented download progress infos
		findViewById(ViewIds.progressAverageSpeed).setVisibility(View.GONE);
		findViewById(ViewIds.progressTimeRemaining).setVisibility(View.GONE);
		findViewById(ViewIds.approveCellular).setVisibility(View.GONE);
		findViewById(ViewIds.pauseButton).setVisibility(View.GONE);
		findViewById(ViewIds.wifiSettingsButton).setVisibility(View.GONE);

		// A total of 0 makes the percentage view show the connecting text.
		updateProgress(0, 0, 0, 0, 0);
	}

	/**
	 * 
	 * @param urlParameterDefaultPath the target directory of the download
	 */
	final void startDownload(String urlParameterDefaultPath, @NonNull String filename, FtpConnectionInfo ftpConnInfo, URL httpUrl) {

		// The suffix is added only when missing: "plan" becomes "plan.h2.db", and "plan.h2.db"
		// stays as it is.
		if (!filename.endsWith(".h2.db")) {
			filename += ".h2.db";
		}

		// If the extras dbId maps to a known local file, that file becomes dbToOverride. Its app
		// name is then shown in the replace prompt instead of the new filename.
		final UUID dbIdToDownload = UuidUtils.parseUuid(extras.getString(EXTRA_DBID_TO_DOWNLOAD));

		File dbToOverride = null;
		File targetFile;
		String alreadyHaveDbName = null;
		if (dbIdToDownload != null) {
			final String alreadyHaveFile = DbFileNames.getDbFilename(dbIdToDownload);
			if (alreadyHaveFile != null) {
				dbToOverride = new File(urlParameterDefaultPath, alreadyHaveFile);
				alreadyHaveDbName = DbFileNames.getAppName(alreadyHaveFile);
			}
		}

		targetFile = new File(urlParameterDefaultPath, filename);
		// Names from the download string are resolved against the folder. For example "../x.h2.db"
		// lands outside it, so the settings error is shown and nothing is downloaded.
		if (!isInsideDirectory(urlParameterDefaultPath, targetFile)) {
			Log.e(LOG_TAG, "download filename outside of target directory: " + filename);
			showDownloadSettingsError();
			return;
		}
		// Creates any subfolders a filename with separators points into, inside the base folder.
		targetFile.getParentFile().mkdirs();

		// Rebuilds the views so the status text now shows the display name set by the handler.
		initViews();

		// Asks when either the new name already exists or the file of the same dbId exists,
		// possibly under another name.
		if (targetFile.exists() || (dbToOverride != null && dbToOverride.exists())) {
			// ask the user before overriding an existing database
			final String dbToCheck = alreadyHaveDbName == null ? filename : alreadyHaveDbName;
			final AlertDialog.Builder dialogue = AppUtils.createAlertDialogBuilder(this);
			dialogue.setTitle(getString(AppStrings.database_already_exists));
			dialogue.setMessage(getString(AppStrings.ask_override_existing_database) + ": " + dbToCheck);
			final File dbTemp = dbToOverride;
			dialogue.setPositiveButton(getString(AppStrings.button_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Each caller passes exactly one of ftpConnInfo and httpUrl, so only one
					// branch can run.
					if (ftpConnInfo != null) {
						startFtpDownload(targetFile, ftpConnInfo, dbTemp);
					} else if (httpUrl != null) {
						startHttpDownload(targetFile, httpUrl, dbTemp);
					}
				}
			});
			dialogue.setNegativeButton(getString(AppStrings.button_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// cancel() triggers the cancel listener, which finishes with RESULT_CANCELED,
					// since downloadSucceeded is still false.
					downloadDisplayName = null;
					dialog.cancel();
				}
			});
			final AlertDialog dialog = dialogue.create();
			// A touch outside also cancels, taking the same finishing path as the cancel button.
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finishDownload();
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dlg) {
				}
			});
			dialog.show();
		} else {
			if (ftpConnInfo != null) {
				startFtpDownload(targetFile, ftpConnInfo, dbToOverride);
			} else if (httpUrl != null) {
				startHttpDownload(targetFile, httpUrl, dbToOverride);
			}
		}
	}

	private static boolean isInsideDirectory(String baseDir, File file) {
		try {
			// Resolving "." gives the folder's own canonical path. The trailing separator stops a
			// sibling such as "/data/dbs2" from matching the base "/data/dbs". Any IOException
			// counts as outside.
			final String base = new File(baseDir, ".").getCanonicalPath();
			final String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * starts ftp or http download depending on the download info passed in the extras
	 */
	private void dispatchDownloadInfo() {
		final String targetDir = extras.getString(EXTRA_SAVE_FOLDER_PATH);
		final String downloadInfo = extras.getString(EXTRA_DOWNLOAD_DATA);

		URL httpUrl = null;
		// '://' is taken as indicator for a URL
		if (downloadInfo.contains(SCHEME_SEPARATOR)) {
			try {
				Log.i(LOG_TAG, "Checking if HTTP server download info");
				httpUrl = new URL(downloadInfo);
				if (httpUrl.getProtocol().startsWith("http")) {
					Log.i(LOG_TAG, "HTTP URL found in: " + downloadInfo);
				} else {
					Log.i(LOG_TAG, "non-HTTP URL found: " + httpUrl.getProtocol());
					httpUrl = null;
				}
			} catch (Exception e) {
				Log.d(LOG_TAG, "download info was not a valid URL: " + downloadInfo, e);
			}
		}

		// Cleared before each start. onBackPressed sets it so the caller can tell a user abort
		// from a failure.
		extras.putBoolean(EXTRA_DOWNLOAD_USER_ABORTED, false);
		if (httpUrl != null) {
			// -- direct http download via url
			handleHttpDownloadInfo(httpUrl, targetDir);
		} else if (httpUrl == null && subappPortal) {
			// -- invalid SubAppPortal downloadInfo string
			showDownloadSettingsError();
		} else {
			// -- ftp download
			Log.i(LOG_TAG, "Try to parse FTP download data, no HTTP server download info found");
			handleFtpDownloadInfo(downloadInfo, targetDir);
		}
	}

	/**
	 * supports both SubAppPortal QRcodes and plain http database URLs
	 * 
	 * @param url
	 *            the download URL to parse
	 * @param targetDir
	 *            the download target directory
	 */
	private void handleHttpDownloadInfo(URL url, final String targetDir) {
		try {
			final UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
			sanitizer.setAllowUnregisteredParamaters(true);
			sanitizer.parseUrl(url.toString());
			// The dbId query parameter must match a dbId already in the extras. A mismatch throws
			// and ends in the settings error. A matching or new id is stored in lowercase in the
			// extras.
			String dbIdParamVal = sanitizer.getValue(HttpParamKey.DB_ID.getParamName());
			final UUID dbIdFromUrl = UuidUtils.parseUuid(dbIdParamVal);
			final UUID dbIdToDownload = UuidUtils.parseUuid(extras.getString(EXTRA_DBID_TO_DOWNLOAD));
			if (dbIdFromUrl != null) {
				if (dbIdToDownload != null && !dbIdFromUrl.equals(dbIdToDownload)) {
					throw new IllegalArgumentException("conflicting database IDs: " + dbIdFromUrl + " vs. " + dbIdToDownload);
				}
				extras.putString(EXTRA_DBID_TO_DOWNLOAD, dbIdFromUrl.toString().toLowerCase());
			} else if (dbIdParamVal != null) {
				Log.e(LOG_TAG, "unparseable dbId parameter: '" + dbIdParamVal + "'");
			}

			String dbFilename;
			downloadDisplayName = null;

			if (subappPortal) {
				if (dbIdFromUrl == null)
					throw new IllegalArgumentException("for subapp-portal download the dbId must be set in the URL");

				String subappName = sanitizer.getValue(HttpParamKey.SUBAPP_NAME.getParamName());
				if (subappName != null && subappName.length() > 0) {
					downloadDisplayName = subappName;
				}

				// Portal downloads are always saved as "<dbId>.h2.db", whatever the URL path is.
				dbFilename = dbIdFromUrl + ".h2.db";
			} else {
				String urlPath = url.getPath();
				// if the .h2.db is already part of the URL, skip this
				if (!urlPath.endsWith(".h2.db")) {
					urlPath += ".h2.db";
					// the path and query stay as they are encoded in the URL
					url = new URL(url, urlPath + (url.getQuery() != null ? "?" + url.getQuery() : ""));
				}
				// Decoding gives the saved name readable characters, so "my%20plan.h2.db" becomes
				// "my plan.h2.db". Only the part after the last '/' is kept.
				final String decodedPath = URLDecoder.decode(urlPath, "UTF-8");
				dbFilename = decodedPath.substring(decodedPath.lastIndexOf('/') + 1);
			}

			// The name is chosen in this order: the subapp name, then the app name of the local
			// file for the dbId, then the filename.
			if (downloadDisplayName == null) {
				final UUID dbIdForName = dbIdFromUrl != null ? dbIdFromUrl : dbIdToDownload;
				if (dbIdForName != null && DbFileNames.getDbFilename(dbIdForName) != null) {
					final String nameFromDbName = DbFileNames.getAppName(DbFileNames.getDbFilename(dbIdForName));
					if (nameFromDbName != null) {
						downloadDisplayName = nameFromDbName;
					}
				}
				if (downloadDisplayName == null) {
					downloadDisplayName = dbFilename;
				}
			}
			extras.putString(EXTRA_DOWNLOAD_FILENAME, dbFilename);

			startDownload(targetDir, dbFilename, null, url);
		} catch (Exception e) {
			showDownloadSettingsError();
		}
	}

	/**
	 * show simple incomplete download settings error
	 */
	private void showDownloadSettingsError() {
		// The finish is tied to dismissal, so OK, a touch outside and back all end the activity.
		final AlertDialog.Builder dialogue = AppUtils.createAlertDialogBuilder(this);
		dialogue.setTitle(getString(AppStrings.app_name_downloader));
		dialogue.setMessage(getString(AppStrings.error_downloading) + ": " + getString(AppStrings.incomplete_download_settings));

		dialogue.setPositiveButton(getString(AppStrings.button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		final AlertDialog dialog = dialogue.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dlg) {
				finishDownload();
			}
		});
		dialog.show();
	}

	/**
	 * asks for the FTP password and starts the FTP download (if info is valid)
	 * 
	 * @param ftpDownloadInfo
	 * @param targetDir
	 */
	private void handleFtpDownloadInfo(final String ftpDownloadInfo, final String targetDir) {
		final FtpConnectionInfo info = FtpConnectioHandler.parseConnectionInfo(ftpDownloadInfo);
		final String server = info.getServer();

		Log.i(LOG_TAG, "FTP server (" + server + ") download info found");
		final String filename = info.getFilename();
		downloadDisplayName = filename;
		extras.putString(EXTRA_DOWNLOAD_FILENAME, downloadDisplayName);
		final String username = info.getUsername();
		final String password = info.getPassword();

		// The string is rejected only when server, filename and username are all null. Partial
		// info still reaches the password prompt.
		if (server == null && filename == null && username == null) {
			showDownloadSettingsError();
		} else {
			final AlertDialog.Builder dialogue = AppUtils.createAlertDialogBuilder(this);
			dialogue.setTitle(getString(AppStrings.scan_download_qr_string));
			dialogue.setMessage(getString(AppStrings.appyourpassion_username) + ": " + username + "\n" +
					getString(AppStrings.appyourpassion_password) + ": ");

			final EditText text = new EditText(this);
			text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			text.setSelection(text.getText().length());
			text.setHint(getString(AppStrings.enter_password_here));
			final Preferences pref = AppUtils.getPreferences();
			// The prefill is the stored password when the username matches the saved login,
			// otherwise the password from the string, otherwise empty.
			String cachedPass = password != null ? password : "";
			if (username != null && username.equals(pref.getString(Preferences.Keys.SERVER_LOGIN, null))) {
				cachedPass = pref.getString(Preferences.Keys.SERVER_PASSWORD, "");
			}
			text.setText(cachedPass);
			dialogue.setView(text);

			dialogue.setPositiveButton(getString(AppStrings.button_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String password = text.getText().toString();
					// The typed password is saved with the login and set on the connection info
					// before the FTP download starts.
					pref.putString(Preferences.Keys.SERVER_LOGIN, username);
					pref.putString(Preferences.Keys.SERVER_PASSWORD, password);
					info.setPassword(password);
					startDownload(targetDir, filename, info, null);
				}
			});
			dialogue.setNegativeButton(AppStrings.button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			final AlertDialog dialog = dialogue.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the prompt goes through onBackPressed. That marks the download as
					// user-aborted and shows the abort dialog, which finishes the activity when it
					// is dismissed.
					onBackPressed();
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dlg) {
				}
			});
			dialog.show();
		}
	}

	final void updateProgress(final long downloaded, final long total, final int percent, int fileNumber, int totalFiles) {
		Log.i(LOG_TAG, "New DbDownload progress: " + percent + "% (" + downloaded + " of " + total + " Bytes)");
		// The view updates are posted through AppUtils.runOnUiThread, so progress can be reported
		// from the download's background thread.
		AppUtils.runOnUiThread(new Runnable() {
			public void run() {
				// shift the values down so that they fit into the int range of the ProgressBar
				// Shift both values right until the total fits in 31 bits, which keeps their
				// ratio. A total of 5,000,000,000 has its top bit at 32, giving a shift of 31
				// leading zeros against 33, so 2. The max becomes 1,250,000,000. A total of at
				// most Integer.MAX_VALUE is not shifted.
				int shift = Math.max(0, Long.numberOfLeadingZeros(Integer.MAX_VALUE) - Long.numberOfLeadingZeros(total));

				progressBar.setMax((int) (total >> shift));
				progressBar.setProgress((int) (downloaded >> shift));
				// Before a total is known (0), the connecting text is shown instead of a
				// percentage.
				progressPercentage.setText((total > 0) ? percent + "%" : getString(AppStrings.connecting_to_server) + "...");
				progressFraction.setText(Helpers.getDownloadProgressString(downloaded, total));
			}
		});
	}

	/**
	 * called when a download has ended
	 */
	synchronized void onDownloadFinished(boolean downloadSucceeded, int errorCode) {
		Log.i(LOG_TAG, "Finished DbDownload with success " + downloadSucceeded + " and errorCode " + errorCode);
		this.downloadSucceeded = downloadSucceeded;

		// Finishes at once without a dialog after a success, after finishDownload has already run
		// (startPending), or while the screen is stopped. Otherwise an error dialog is shown. The
		// method shares the instance lock with onStop, so started cannot change during this check.
		if (downloadSucceeded || startPending || !started) {
			finishDownload();
		} else {
			showDownloadError(errorCode);
		}
	}

	/**
	 * starts FTP download of db file
	 * 
	 * @param targetFile
	 *            final db file
	 * @param info
	 *            connection info
	 * @param dbToOverride
	 *            the old db file of same dbId if it exists
	 */
	private void startFtpDownload(File targetFile, FtpConnectionInfo info, @Nullable File dbToOverride) {
		try {
			final File incompleteDir = new File(targetFile.getParent(), INCOMPLETE_DOWNLOADS_DIR);
			incompleteDir.mkdirs();
			// The partial file is named after the target plus the AppUtils timestamp, for example
			// "plan.h2.db" plus the timestamp. It is kept in the side folder next to the target.
			final String incompleteName = targetFile.getName() + AppUtils.getCurrentTimestamp();
			final File incompleteDownloadFile = new File(incompleteDir, incompleteName);
			final DbDownloadListener downloadListener = new DbDownloadListener(this, incompleteDownloadFile, targetFile, dbToOverride);
			incompleteDownloadFile.createNewFile();
			ftpConnection = new FtpConnectioHandler(info);
			ftpConnection.download(info.getFilename(), incompleteDownloadFile, downloadListener);
		} catch (Exception e) {
			e.printStackTrace();
			downloadSucceeded = false;
			finishDownload();
		}
	}

	/** aborts a running FTP download */
	private void cancelFtpDownload() {
		if (ftpConnection != null) {
			ftpConnection.abort();
			// Clearing the field makes the later calls from finishDownload and onDestroy do
			// nothing.
			ftpConnection = null;
		}
	}

	/**
	 * starts http download in the background
	 * 
	 * @param targetFile
	 *            the target db where the downloaded result will be copied to
	 * @param url
	 *            the URL with DB name and other parameters embedded
	 * @param dbToOverride
	 *            the old db file of same dbId if it exists
	 */
	private void startHttpDownload(File targetFile, final URL url, @Nullable File dbToOverride) {
		try {

			final File incompleteDir = new File(targetFile.getParent(), INCOMPLETE_DOWNLOADS_DIR);
			incompleteDir.mkdirs();
			final String incompleteName = targetFile.getName() + AppUtils.getCurrentTimestamp();
			final File incompleteDownloadFile = new File(incompleteDir, incompleteName);
			final HttpDbDownloadListener downloadListener = new HttpDbDownloadListener(this, incompleteDownloadFile, targetFile, dbToOverride);
			incompleteDownloadFile.createNewFile();

			// The fetcher is kept in a field so cancelHttpDownload can abort it while executeTask
			// runs the fetch on another thread.
			httpFetcher = new HttpDownloader();

			AppUtils.executeTask(new Runnable() {
				public void run() {
					httpFetcher.fetchToFile(url, incompleteDownloadFile, downloadListener);
				}
			});
		} catch (Exception e) {
			Log.e(LOG_TAG, "exception while starting http download", e);
			// downloadSucceeded is not changed here, and the activity finishes with whatever
			// result it already holds.
			finishDownload();
		}
	}

	/** aborts a running http download */
	private void cancelHttpDownload() {
		if (httpFetcher != null) {
			httpFetcher.abort();
		}
	}

	private void showDownloadError(final int errorCode) {
		// While the screen is stopped, no dialog is shown and the activity is not finished here.
		if (started)
			AppUtils.runOnUiThread(new Runnable() {
				public void run() {
					final AlertDialog.Builder dialogue = AppUtils.createAlertDialogBuilder(DbDownloader.this);
					dialogue.setTitle(getString(AppStrings.scan_download_qr_string));
					String msg = getString(AppStrings.error_downloading) + ": ";
					// Code 3 reports bad credentials. Code 2 reports no network and also sets
					// EXTRA_CONNECTION_ERROR in the result. Code 6 names the missing file. Any
					// other code, including the 1 from onBackPressed, reports an abort.
					if (errorCode == 3) {
						// authorization failed
						msg += getString(AppStrings.wrong_user_credentials);
					} else if (errorCode == 2) {
						extras.putBoolean(EXTRA_CONNECTION_ERROR, true);
						msg += getString(AppStrings.download_of_external_resources_not_possible_network_unavailable);
					} else if (errorCode == 6) {
						msg += getString(AppStrings.file_not_found_on_server) + " (" + extras.getString(EXTRA_DOWNLOAD_FILENAME) + ")";
					} else {
						// download aborted
						msg += getString(AppStrings.aborted);
					}
					dialogue.setMessage(msg);
					dialogue.setPositiveButton(getString(AppStrings.button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					final AlertDialog dialog = dialogue.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dlg) {
							DbDownloader.this.finishDownload();
						}
					});
					dialog.show();
				}
			});
	}

	final void finishDownload() {
		// Set first, so an onDownloadFinished that arrives after the abort below finishes directly
		// instead of showing another dialog.
		startPending = true;
		final Intent resultData = new Intent();

		// The result carries every extra added during the run, such as the filename, the dbId and
		// the abort and connection flags.
		resultData.putExtras(extras);

		super.setResult(downloadSucceeded ? RESULT_OK : RESULT_CANCELED, resultData);

		// Aborts whichever transfer is running before the activity finishes. Each cancel call does
		// nothing if its download never started.
		cancelFtpDownload();
		cancelHttpDownload();
		Log.i(LOG_TAG, "return to calling activity: " + getCallingActivity());
		super.finish();
	}

	@Override
	protected synchronized void onStop() {
		started = false;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		cancelFtpDownload();
		cancelHttpDownload();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back does not finish at once. It shows the abort dialog, and the transfer is aborted
		// only when that dialog is dismissed.
		extras.putBoolean(EXTRA_DOWNLOAD_USER_ABORTED, true);
		showDownloadError(1);
	}

	/**
	 * The download string of a scanned QR code: the scanned text, with the client's operating
	 * system added to a subapp portal URL.
	 */
	public static String parseScanResult(String scanResult) {
		return addClientOsParameter(scanResult);
	}

	/**
	 * extend url string with the client's current operating system
	 * 
	 * @param urlString a valid URL string
	 * @return the same URL string with added/updated client OS parameter-value pair
	 */
	public static String addClientOsParameter(String urlString) {
		// Only portal URLs are rewritten, and every other string is returned unchanged.
		if (urlString.contains(SUBAPP_DOWNLOAD_URL)) {
			try {
				URL httpUrl = new URL(urlString);
				if (httpUrl.getProtocol().startsWith("http")) {
					final Uri scannedAddress = Uri.parse(urlString);
					final String clientParam = HttpParamKey.CLIENT_OS.getParamName();
					// The query is rebuilt without any existing os value, and os=Android is
					// appended last. For example "?dbId=x&os=iOS" becomes "?dbId=x&os=Android".
					// getQueryParameter returns only the first value, so a repeated parameter
					// keeps a single value.
					final Uri.Builder newUrl = scannedAddress.buildUpon().clearQuery();
					for (final String paramName : scannedAddress.getQueryParameterNames()) {
						if (!paramName.equals(clientParam))
							newUrl.appendQueryParameter(paramName, scannedAddress.getQueryParameter(paramName));
					}
					newUrl.appendQueryParameter(clientParam, "Android");
					urlString = newUrl.build().toString();
				} else {
					Log.e(LOG_TAG, "subapp portal URL not http(s)! " + urlString);
				}
			} catch (Exception e) {
				// A portal string that does not parse, or is not http, is only logged and returned
				// as it was given.
				Log.e(LOG_TAG, "download info was not a valid URL: " + urlString, e);
			}
		}
		return urlString;
	}
}
