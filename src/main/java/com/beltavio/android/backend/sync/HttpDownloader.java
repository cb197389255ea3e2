/*
 * Performs HTTP GET downloads into memory or into a file, plus HEAD requests that send
 * If-Modified-Since. Each instance tracks state from the latest request: lastError, a DownloadInfo
 * built from the response headers, and a volatile abort flag. Each request first replaces
 * lastError and downloadInfo, so both always describe the most recent call; fetchData reads
 * lastError right after downloadBytes to build its HttpResult. abort() may come from another
 * thread and is honoured after the next chunk is written. A User-Agent string is built lazily from
 * the app's package name and version code and shared by all instances.
 */
package com.beltavio.android.backend.sync;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import at.ixdavan.bauinf.comm.DownloadProgressListener;
import at.ixdavan.bauinf.comm.HttpGetter;
import at.ixdavan.bauinf.comm.HttpResult;

import com.beltavio.android.backend.AppStrings;
import com.beltavio.android.backend.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader implements HttpGetter {

    private final static String USER_AGENT_BASE = "PATHFINDER";

	static String TAG = HttpDownloader.class.getSimpleName();
	private static String userAgent = null;

	private final boolean enabled = true;
	private final float contentLengthFactor = 1.1f; // allow a 10% larger content lengths

	/**
	 * This flag is written by abort() on another thread and read inside the download loops, which
	 * is why it is volatile.
	 */
	private volatile boolean abortRequested = false;
	private Error lastError = null;
	/**
	 * This placeholder with a null url keeps getDownloadInfo non-null before the first request.
	 */
	private DownloadInfo downloadInfo = new DownloadInfo(null);
	
	public static void setUserAgent(HttpURLConnection connection) {
		// If there is no context or the package lookup fails, userAgent stays null. The bare base
		// name is then sent, and the build is tried again on the next call.
		if (userAgent == null) {
			// use synchronize on HttpDownloader class, because this method is static
			synchronized(HttpDownloader.class) {
				// only generate userAgent once
				if (userAgent == null) {
					final Context context = AppUtils.getContext();
					if (context != null) {
						// now add package info to User-Agent
						try {
                            final String packageName = context.getPackageName();
							userAgent = (USER_AGENT_BASE + '/'
										 + packageName
										 + '/'
										 + context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
						}
						catch(Exception e) {
							Log.e(TAG, "could not create User-Agent string", e);
						}
					}
				}
			}
		}
		connection.setRequestProperty("User-Agent", (userAgent != null) ? userAgent : USER_AGENT_BASE);
	}

	// private implementation

	private byte[] downloadBytes(URL url) {
		byte[] data = null;
		
		lastError = null; // reset error state
		abortRequested = false; // an abort before this download is not for it
		// A fresh DownloadInfo keeps header values from an earlier request from leaking into this
		// one.
		downloadInfo = new DownloadInfo(url);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			setUserAgent(connection);
			connection.setRequestMethod("GET");

			// check response code
			final int responseCode = connection.getResponseCode();
			// Headers are read before the status is checked, so even error responses fill in
			// DownloadInfo.
			downloadInfo.updateFromConnection(connection);
			if (responseCode == HttpURLConnection.HTTP_OK) {
				byte[] buffer = new byte[65535];
				int len = 0;
				InputStream is = connection.getInputStream();
				while ((len = is.read(buffer, 0, buffer.length)) != -1) { // -1 is the generic returncode if read() returned nothing
					baos.write(buffer, 0, len);

					// The current chunk has already been written when the abort is noticed.
					// Clearing the flag keeps it from cancelling a later download.
					if (abortRequested) {
						Log.d(TAG, "HTTP_GET aborted");
						lastError = Error.DOWNLOAD_ABORTED;
						abortRequested = false;
						break;
					}
				}
			}
			else {
				lastError = Error.UNSPECIFIED;
			}
		}
		catch (IOException e1) { // includes UnknownHostException
			// This covers unknown hosts and failed connects, and also read failures in the middle
			// of a transfer; all of them are reported as NO_ROUTE_TO_HOST.
			Log.e(TAG, "not route to host?", e1);
			lastError = Error.NO_ROUTE_TO_HOST;
		} catch (Exception e) {
			Log.e(TAG, "uncategorized exception", e);
			lastError = Error.UNSPECIFIED;
		}
		finally {
			try {
				// Any error, an abort included, leaves data null and throws away what was
				// buffered. Without an error toByteArray never returns null, so null data means
				// lastError is set.
				if (lastError == null) {
					baos.flush();
					data = baos.toByteArray();
				}
			} catch (IOException e) {
				Log.e(TAG, "exception while flushing FileOutputStream", e);
				lastError = Error.UNSPECIFIED;
			}

			try {
				baos.close();
			} catch (IOException e) {
				Log.e(TAG, "exception while closing FileOutputStream", e);
			}

			if (connection != null) {
				connection.disconnect();
			}
		}

		return data;
	}
	
	private boolean downloadToFile(URL url, File file, DownloadProgressListener progressListener) {
		lastError = null; // reset error state
		abortRequested = false; // an abort before this download is not for it
		downloadInfo = new DownloadInfo(url);

		HttpURLConnection connection = null;
		FileOutputStream fos = null;
		final boolean success;
		
		try {
			// The file is created or truncated before the request is made, so it exists even if
			// the download then fails.
			fos = new FileOutputStream(file);
			connection = (HttpURLConnection) url.openConnection();
			setUserAgent(connection);
			connection.setRequestMethod("GET");

			// check response code
			final int responseCode = connection.getResponseCode();
			downloadInfo.updateFromConnection(connection);
			if (responseCode == HttpURLConnection.HTTP_OK) {

				// -- check for HTTP content type for normal downloads --
				
				final String contentType = connection.getContentType();
				// A response whose content type contains text/html, in any letter case, fails with
				// UNSPECIFIED and writes nothing.
				if (contentType != null && contentType.toLowerCase().contains("text/html")) {
					Log.e(TAG, "Aborting download " + " from " + url.toString() + ": " + contentType + " is not a valid HTTP content type for files (text/html not allowed with this method)");
					lastError = Error.UNSPECIFIED;
				}
				else {
					
					// -- start downloading --

					InputStream is = connection.getInputStream();

					// expected content length with a 10% margin
					final long contentLength = (long) (connection.getContentLength() * contentLengthFactor);

					// check for free available space of internal memory
					final long freeSpaceMissing = contentLength - (long)(file.getFreeSpace() * 0.7);						

					// The expected length, with its 10% margin, must be below 70% of the free
					// space on the file's partition. For example, 100 MB becomes 110 MB; with 200
					// MB free the usable space is 140, so the value is -30 and the download
					// proceeds; with 150 MB free it is 105, so the value is 5 and the download
					// fails. An unknown length of -1 always passes.
					if (freeSpaceMissing < 0) {
						byte[] buffer = new byte[65535];
						int len = 0;
						long totalLenRead = 0;
						int lastProgress = 0;
						while ((len = is.read(buffer, 0, buffer.length)) != -1) { // -1 is the generic returncode if read() returned nothing
							fos.write(buffer, 0, len);

							if (abortRequested) {
								Log.d(TAG, "HTTP_GET aborted");
								lastError = Error.DOWNLOAD_ABORTED;
								abortRequested = false;
								break;
							}

							if (progressListener != null) {
								totalLenRead += len;
								// For example, 32768 bytes read of 65536 gives 50. The listener
								// fires only when the whole percentage rises, so it is called at
								// most about 100 times. With an unknown length the percentage is
								// negative and never rises.
								final int progress = (int)((totalLenRead * 100d) / connection.getContentLength());
								if (progress > lastProgress) {
									lastProgress = progress;
									progressListener.onProgress(totalLenRead, connection.getContentLength(), progress, 1, 1);
								}
							}
						}
					}
					else {
						lastError = Error.UNSPECIFIED;
						// Integer division means a shortfall under 1 MB is shown as 0.
						Log.e(TAG, "Not enough internal disk space. " + (freeSpaceMissing/1024/1024) + " MB more needed to install!");
						AppUtils.showLongToast(AppUtils.getStringRes(AppStrings.not_enough_internal_disk_space) + "\n" + (freeSpaceMissing/1024/1024) + " " + AppUtils.getStringRes(AppStrings.mb_more_needed_to_start));
					}
				}
			}
			else {
				Log.e(TAG, "aborted with HttpStatus: " + responseCode);
				lastError = Error.UNSPECIFIED;
			}
		}
		catch(IOException e) { // includes UnknownHostException
			Log.e(TAG, "not route to host?", e);
			lastError = Error.NO_ROUTE_TO_HOST;
		} catch (Exception e) {
			Log.e(TAG, "uncategorized exception", e);
			lastError = Error.UNSPECIFIED;
		}
		finally {
			try {
				// fos is null only when its constructor threw, and that sets lastError, so flush
				// is never called on null.
				if (lastError == null) {
					fos.flush();
				}
			} catch (IOException e) {
				Log.e(TAG, "exception while flushing FileOutputStream", e);
				lastError = Error.UNSPECIFIED;
			}

			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "exception while closing FileOutputStream", e);
			}
			
			if (connection != null) {
				connection.disconnect();
			}
			
			// success is computed after the flush, so a flush failure also counts as failure.
			success = (lastError == null);

			if (progressListener != null) {
				// 0 = success, 1 = aborted, 2 = no route to host, 7 = other error
				int state = 0;
				if (lastError == Error.DOWNLOAD_ABORTED) {
					state = 1;
				} else if (lastError == Error.NO_ROUTE_TO_HOST) {
					state = 2;
				} else if (lastError != null) {
					state = 7;
				}
				// onFinished is reached on every outcome, exceptions included, whenever a listener
				// is given.
				progressListener.onFinished(success, state);
			}
		}

		return success;
	}

	// public methods

	@Override
	public HttpResult fetchData(URL url) {
		Log.d(TAG, "Receiving data from url " + url);

        byte[] data = downloadBytes(url);
        HttpResult result = new HttpResult(data, lastError);

        Log.d(TAG, "Received data size " + (data != null ? data.length : 0) + "B");
        return result;
    }

	public boolean fetchToFile(URL url, File file, DownloadProgressListener progressListener) {
		Log.d(TAG, "Receiving file from url " + url);
		boolean success = downloadToFile(url, file, progressListener);
		// This logs whatever is on disk, which after a failure may be an empty or partial file.
		Log.d(TAG, "Received data size " + file.length() + "B for file " + file.getAbsolutePath());
		return success;
	}

	public boolean isModified(@NonNull URL url, @NonNull String ifModifiedSince) {
        lastError = null; // reset error state
        downloadInfo = new DownloadInfo(url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            setUserAgent(connection);
            connection.setRequestMethod("HEAD");
	        connection.setRequestProperty("If-Modified-Since", ifModifiedSince);
            final int responseCode = connection.getResponseCode();
            downloadInfo.updateFromConnection(connection);

            // Only 200 means modified, and a HEAD request transfers no body. A 304 returns false
            // with lastError null; other statuses and exceptions also return false but set
            // UNSPECIFIED, so callers can tell the cases apart.
            boolean modified = (responseCode == HttpURLConnection.HTTP_OK);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "resource modified: " + url);
            }
            else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log.d(TAG, "resource NOT modified: " + url);
            }
            else {
                Log.e(TAG, "unexpected HttpStatus: " + responseCode);
                lastError = Error.UNSPECIFIED;
            }

            return modified;
        }
        catch (Exception e) {
            Log.e(TAG, "uncategorized exception", e);
            lastError = Error.UNSPECIFIED;
            return false; // on error NOT modified
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
	}
	
	@Override
	public void abort() {
		Log.d(TAG, "Received HTTP_GET abort command");
		abortRequested = true;
	}
	
	/**
	 * This is never null: before any request it is the placeholder whose url is null.
	 */
	public @NonNull DownloadInfo getDownloadInfo() {
		return downloadInfo;
	}

}
