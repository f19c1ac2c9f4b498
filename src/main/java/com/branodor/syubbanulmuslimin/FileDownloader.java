/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage as a local broadcast. onHandleIntent reads the source URI and target path and calls
 * downloadFile, which resolves the target file and holds a WifiLock. It then hands the transfer to
 * Downloader with a ProgressListener that turns callbacks into progress broadcasts. Cancels arrive
 * through onStartCommand on the main thread and set the shared volatile cancelled flags in the
 * service and the current listener. The worker reads those flags on each progress callback and
 * again after the transfer returns.
 */
package com.branodor.syubbanulmuslimin;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	public static final String ACTION_CANCEL = "com.branodor.syubbanulmuslimin.FileDownloader.action.CANCEL";


	// queue parameters
	public static final String EXTRA_FROM_URI = "com.branodor.syubbanulmuslimin.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.branodor.syubbanulmuslimin.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.branodor.syubbanulmuslimin.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.branodor.syubbanulmuslimin.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.branodor.syubbanulmuslimin.extra.OVERWRITE";

	// broadcast parameters
	public static final String BROADCAST_ERROR = "com.branodor.syubbanulmuslimin.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_DOWNLOADING = "com.branodor.syubbanulmuslimin.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.branodor.syubbanulmuslimin.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_CANCELLED = "com.branodor.syubbanulmuslimin.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_DOWNLOADED = "com.branodor.syubbanulmuslimin.FileDownloader.broadcast.DOWNLOADED";
	public static final String EXTRA_ERROR_MESSAGE = "com.branodor.syubbanulmuslimin.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.branodor.syubbanulmuslimin.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.branodor.syubbanulmuslimin.extra.TOTAL_BYTES";

	// other
	public static final String EXTRA_TIMESTAMP = "com.branodor.syubbanulmuslimin.extra.TIMESTAMP";

	/**
	 * The listener of the latest download. onStartCommand and onDestroy set its cancelled flag. A
	 * new one is made for each download and it is never cleared.
	 */
	volatile ProgressListener progressListener;

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Written by the worker in onHandleIntent and read on the main thread by onStartCommand to
	 * match a cancel, hence volatile.
	 */
	private volatile String fromUri;
	/**
	 * Set by a matching cancel or by onDestroy and never reset in this class, so it stays true for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile long timestamp;

	@Override
	public void onCreate() {
		super.onCreate();

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags both levels so a transfer still running on the worker sees the stop at its next
		// progress callback.
		this.cancelled = true;

		if (this.progressListener != null) {
			this.progressListener.cancelled = true;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A cancel is handled in onStartCommand; the copy queued by super has nothing to download.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}

		final String toPath;
		final String acceptHeader;
		final Collection<String> unacceptableMimeTypes;
		final boolean overwrite;

		// read intent parameters

		this.fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
		// A missing timestamp reads as 0, which makes any cancel pass the timestamp check in
		// onStartCommand.
		this.timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
		toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
		acceptHeader = intent.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER);
		unacceptableMimeTypes = intent.getStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Without the extra an existing file is replaced. With false, downloadFile returns an
		// existing file untouched.
		overwrite = intent.getBooleanExtra(FileDownloader.EXTRA_OVERWRITE, true);

		// validate parameters and download file

		File downloadedFile = null;

		// Both extras are required. If either is missing, the request ends with an error broadcast
		// and no download.
		if (this.fromUri != null && toPath != null) {
			downloadedFile = this.downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		} else {
			this.broadcastError(this.fromUri, this.getString(R.string.error_invalid_parameters), intent);
			return; // nothing else to do!
		}

		// Checked after the transfer returns, so a cancel during it yields a cancelled broadcast
		// instead of downloaded, even when a file came back.
		if (this.cancelled) {
			this.broadcastCancelled(this.fromUri, intent);
			return; // nothing else to do!
		}

		// Null here means downloadFile already sent an error broadcast, so nothing more is sent.
		if (downloadedFile != null) {
			// send completed broadcast

			FileDownloader.this.broadcastDownloaded(this.fromUri, downloadedFile.getAbsolutePath(), intent);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (action != null && action.equals(ACTION_CANCEL)) {
				final long cancelTimestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
				// A cancel older than the current request is ignored, and 0 on either side skips
				// the check. With the request at 1000, a cancel at 900 is rejected, while 1000,
				// 1200 or 0 pass.
				final boolean isValidTimestamp = cancelTimestamp == 0 || this.timestamp == 0 || cancelTimestamp >= this.timestamp;

				// check if uri matches

				final String cancelUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);

				// A cancel with no URI extra stops whatever is running. An empty URI never
				// matches. Otherwise the URI must equal the current one and the timestamp must
				// pass.
				if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(this.fromUri) && isValidTimestamp)) {
					this.cancelled = true;

					if (this.progressListener != null) {
						this.progressListener.cancelled = true;
					}

					// send cancelled broadcast

					this.broadcastCancelled(this.fromUri, intent);

					// The cancel intent is still passed to super below and queued, where
					// onHandleIntent returns at once for it.
					this.stopSelf();
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		// toPath can be a directory or a full file path/name
		// if it is a directory, try to guess filename

		File downloadTo = new File(toPath);

		// Only an existing directory gets a name guessed from the URI. Any other path, present or
		// not, is used as the file itself.
		if (downloadTo.isDirectory()) {
			// get filename

			final String guessedFileName = URLUtil.guessFileName(fromUri, null, null);

			// This is thrown rather than returned, so it leaves onHandleIntent with no broadcast.
			if (guessedFileName == null) {
				throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
			}

			// file name is guaranteed to not be null

			downloadTo = new File(downloadTo, guessedFileName);
		}

		// if no overwrite and file exists, return it

		if (!overwrite && downloadTo.exists()) {
			// The existing file counts as the result and is reported as downloaded, with no
			// downloading broadcast first.
			return downloadTo;
		}

		// download file while holding a WifiLock

		final WifiManager wifiManager = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Created per call, so each download holds its own lock until the finally block.
		final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try {
			if (wifiLock != null) {
				// Without reference counting, the single release below frees the lock however
				// acquire went.
				wifiLock.setReferenceCounted(false);

				try {
					// A failed acquire is only logged, and the download goes on without the lock.
					wifiLock.acquire();
				} catch (final UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			// send broadcast to indicate we are downloading

			final String toPathName = downloadTo.getAbsolutePath();

			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_DOWNLOADING);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			if (originalIntent != null) {
				// Request extras are copied first, so the URI and resolved absolute path set next
				// overwrite those keys. EXTRA_TO_PATH then names the real file even when a
				// directory was requested.
				broadcast.putExtras(originalIntent.getExtras());
			}

			broadcast.putExtra(EXTRA_FROM_URI, fromUri);
			broadcast.putExtra(EXTRA_TO_PATH, toPathName);

			this.localBroadcastManager.sendBroadcast(broadcast);

			// download

			this.progressListener = new ProgressListener(fromUri, new Intent(originalIntent)); // always use a copy

			// Blocks the worker thread. An IOException from it lands in the catch below and
			// becomes an error broadcast with the exception's message.
			Downloader.download(fromUri, downloadTo, acceptHeader, unacceptableMimeTypes, this.progressListener);
		} catch (final IOException e) {
			e.printStackTrace();

			this.broadcastError(fromUri, e.getMessage(), originalIntent);

			return null;
		} finally {
			// isHeld avoids releasing a lock whose acquire failed.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		// Returned whenever Downloader ends without an IOException. onHandleIntent still checks
		// the cancelled flag before reporting it downloaded.
		return downloadTo;
	}

	/**
	 * Request extras go in first, so the URI and message keys set after them win over same-named
	 * extras.
	 */
	private void broadcastError(final String fromUri, final String errorMessage, final Intent originalIntent) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null) {
			broadcast.putExtras(originalIntent.getExtras());
		}

		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

		this.localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null) {
			// putExtras(Intent) also takes a cancel that carries no extras.
			broadcast.putExtras(originalIntent);
		}

		// This is the service's current URI, which is null if this instance has not yet handled a
		// request.
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);

		this.localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Turns Downloader callbacks for one download into progress broadcasts, keeping its URI, the
	 * request copy and the reported total size.
	 */
	private final class ProgressListener implements Downloader.Listener {
		private String fromUri;
		private Intent originalIntent;
		private long totalBytes;
		/**
		 * Written on the main thread by cancel handling and read on the worker in onProgress.
		 */
		volatile boolean cancelled;

		ProgressListener(final String fromUri, final Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		/**
		 * Before setTotalBytes is called the total is 0, giving the 2 MB floor. A 100 MB total
		 * gives 104,857,600 × 0.05 = 5,242,880 bytes. The int cast clamps very large totals to
		 * Integer.MAX_VALUE.
		 */
		@Override
		public int getBufferSize() {
			// return 5% of total bytes or 2MB (whatever is larger)

			return Math.max((int)(totalBytes * 0.05), 1024 * 1024 * 2);
		}

		@Override
		public void setTotalBytes(final long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public boolean onProgress(final long progressBytes) {
			// Progress is broadcast only while not cancelled, and the flag itself goes back to
			// Downloader as this callback's result.
			if (!this.cancelled) {
				FileDownloader.this.broadcastProgress(this.fromUri, progressBytes, this.totalBytes, this.originalIntent);
			}

			return this.cancelled;
		}
	}

	/**
	 * totalBytes is whatever setTotalBytes last set, or 0 if it was never called.
	 */
	private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent originalIntent) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PROGRESS);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null) {
			broadcast.putExtras(originalIntent.getExtras());
		}

		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

		this.localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * toPath is the resolved absolute file path, not the directory the request may have named.
	 */
	private void broadcastDownloaded(final String fromUri, final String toPath, final Intent originalIntent) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null) {
			broadcast.putExtras(originalIntent.getExtras());
		}

		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);

		this.localBroadcastManager.sendBroadcast(broadcast);
	}
}
