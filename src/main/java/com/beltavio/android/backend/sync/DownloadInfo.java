package com.beltavio.android.backend.sync;

import android.support.annotation.Nullable;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Response details of one request. The fields stay at their defaults (0 or null) until
 * updateFromConnection runs.
 */
public class DownloadInfo {
	
	public final URL url;
	private int responseCode;
	private String lastModified;
	private String fileName; // for example: sample-2010.11.5.map.xz, sample.gpx, sample-odt.tgz
	private int contentLength;
	
	protected DownloadInfo(@Nullable URL url) {
		this.url = url;
	}
	
	/**
	 * If an IOException is thrown, or the file name has a bad escape, any fields not yet read keep
	 * their earlier values.
	 */
	protected void updateFromConnection(HttpURLConnection connection) {
		try {
			this.responseCode = connection.getResponseCode();
			// This is -1 when the server gives no length.
			this.contentLength = connection.getContentLength();
			
			readLastModified(connection);
			readFileName(connection);
		}
		catch (IOException | IllegalArgumentException e) {
			Log.e(HttpDownloader.TAG, "exception while updating DownloadInfo", e);
		}
	}

	private void readLastModified(HttpURLConnection connection) {
		String lmHeader = connection.getHeaderField("last-modified");
		if (lmHeader != null) {
			this.lastModified = lmHeader;
		}
	}

	/**
	 * Handles only the quoted form. For example, 'attachment; filename="a%20b.gpx"' gives "a
	 * b.gpx". URLDecoder also turns '+' into a space.
	 */
	private void readFileName(HttpURLConnection connection) throws UnsupportedEncodingException {
		// filename from http header
		String contDispoHeader = connection.getHeaderField("Content-Disposition");

		if (contDispoHeader != null) {
			String fileKey = "filename=\"";
			int idx1 = contDispoHeader.indexOf(fileKey);

			// found filename
			if (idx1 > 0) {
				// start of the filename
				int start = idx1 + fileKey.length();

				// filename ends at the last "
				int idx2 = contDispoHeader.lastIndexOf('"');
				if (idx2 > start) {
					this.fileName = URLDecoder.decode(contDispoHeader.substring(start, idx2), "UTF-8"); // remember file name
				}
				else {
					Log.e(HttpDownloader.TAG, "could not find ending \" in " + contDispoHeader);
				}
			}
		}
	}

	@Nullable
	public String getLastModified() {
		return lastModified;
	}
	
	@Nullable
	public String getFileName() {
		return fileName;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
