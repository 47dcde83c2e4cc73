/*
 * Downloads a URL to a file on a background thread. Callers set the URL, the target directory and
 * an optional file name, then call startDownload, which checks the URL and queues the transfer on
 * one executor shared by every instance, so downloads run one at a time in the order they are
 * queued. The task copies the response stream into the file in 512-byte chunks, and on any
 * exception it deletes the file it created.
 */
package com.pririvik.app.util;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;

public class PririvikDownloadManager {
	private String url;
	private String downloadPath;
	private String downloadedFileName;

	private static Executor executor = Executors.newSingleThreadExecutor();

	public PririvikDownloadManager() {

	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public void setDownloadedFileName(String downloadedFileName) {
		this.downloadedFileName = downloadedFileName;
	}

	private String getDownloadedFileName() {
		if (Utils.isNotEmpty(downloadedFileName))
			return downloadedFileName;

		// Fallback name is "pririvik_" plus the current time to the second, so two downloads in the
		// same second get the same name.
		return "pririvik_" + DateUtils.formatDateTime(DateTime.now(), "yyyyMMddHHmmss");
	}

	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			Utils.logException(e);
		}
	}

	public void startDownload() {

		if (Utils.isEmpty(url)) {
			Log.d("TDM", "url MUST NOT BE EMPTY/NULL");
			return;
		}

		// The runnable reads url, downloadPath and the file name when it runs, not when it is
		// queued, so setters called before a queued task starts change that download.
		executor.execute(new Runnable(){

			@Override
			public void run() {
				InputStream in = null;
				FileOutputStream fos = null;
				File partialFile = null;
				try {
					Log.d("TDM", url);
					URL urlObject = new URL(url);
					URLConnection ucon = urlObject.openConnection();
					in = ucon.getInputStream();
					File downloadedFile = new File(downloadPath + "/" + getDownloadedFileName());

					// createNewFile returns false when the file already exists; in that case
					// nothing is written or logged, and the finally block closes the input stream.
					if (downloadedFile.createNewFile()) {
						// partialFile is set only for a file this task has just created, so the
						// catch block never deletes a file that existed before.
						partialFile = downloadedFile;
						Log.d("TDM", downloadedFile.getPath() + " downloading");
						fos = new FileOutputStream(downloadedFile);
						byte[] buf = new byte[512];
						while (true) {
							int len = in.read(buf);
							if (len == -1)
								break;
							fos.write(buf, 0, len);
						}
						Log.d("TDM", downloadedFile.getPath() + " finished");
						in.close();
						fos.flush();
						fos.close();
						partialFile = null;
					}

				} catch (Exception e) {
					Utils.logException(e);
					if (partialFile != null) {
						closeQuietly(fos);
						partialFile.delete();
					}
				} finally {
					closeQuietly(in);
					closeQuietly(fos);
				}
			}
		});

	}
}
