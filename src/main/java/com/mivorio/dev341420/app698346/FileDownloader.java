/*
 * An IntentService downloads one URI per queued intent to a file path, holding a Wi-Fi lock while
 * DownloadUtils copies the data, and reports each stage as local broadcasts that carry the
 * caller's extras. Downloads run one at a time on the worker thread in onHandleIntent. Cancel
 * intents are inspected at once in onStartCommand on the main thread. The two threads share the
 * volatile fromUri, timestamp, cancelled flag and current ProgressReporter. A cancel sets both
 * flags, and the reporter's flag is what onProgress hands back to DownloadUtils.
 */
package com.mivorio.dev341420.app698346;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Listener for a single download, with its own cancel flag so a cancel reaches the running
	 * transfer through onProgress.
	 */
	private final class ProgressReporter implements DownloadUtils.ProgressListener {

		private String fromUri;
		private Intent originalIntent;
		volatile boolean cancelled;
		/**
		 * Stays 0 until setTotalBytes is called, so the buffer is then the 2 MiB floor.
		 */
		private long totalBytes;

		ProgressReporter (String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize() {
			// Buffer is five percent of the total size, never below 2 MiB nor above 8 MiB; for a
			// 100 MiB file that is 5 MiB.
			return (int) Math.min(Math.max(totalBytes * 0.05, 2 * 1024 * 1024), 8 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress (long progressBytes) {
			// After a cancel no more progress broadcasts go out, and the flag is returned to
			// DownloadUtils on each call.
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes (long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	public static final String EXTRA_FROM_URI =
		"com.mivorio.dev341420.app698346.extra.FROM_URI";
	public static final String EXTRA_TO_PATH =
		"com.mivorio.dev341420.app698346.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE =
		"com.mivorio.dev341420.app698346.extra.OVERWRITE";
	public static final String EXTRA_ACCEPT_HEADER =
		"com.mivorio.dev341420.app698346.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
		"com.mivorio.dev341420.app698346.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_TIMESTAMP =
		"com.mivorio.dev341420.app698346.extra.TIMESTAMP";
	public static final String EXTRA_TOTAL_BYTES =
		"com.mivorio.dev341420.app698346.extra.TOTAL_BYTES";
	public static final String EXTRA_PROGRESS_BYTES =
		"com.mivorio.dev341420.app698346.extra.PROGRESS_BYTES";
	public static final String EXTRA_ERROR_MESSAGE =
		"com.mivorio.dev341420.app698346.extra.ERROR_MESSAGE";
	public static final String ACTION_CANCEL =
		"com.mivorio.dev341420.app698346.FileDownloader.action.CANCEL";
	public static final String ACTION_DOWNLOADING =
		"com.mivorio.dev341420.app698346.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_PROGRESS =
		"com.mivorio.dev341420.app698346.FileDownloader.broadcast.PROGRESS";
	public static final String ACTION_CANCELLED =
		"com.mivorio.dev341420.app698346.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_DOWNLOADED =
		"com.mivorio.dev341420.app698346.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_ERROR =
		"com.mivorio.dev341420.app698346.FileDownloader.broadcast.ERROR";

	/**
	 * Assigned in onCreate; every broadcast helper depends on it being set first.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand reads these on the main thread while onHandleIntent writes
	 * them on the worker thread.
	 */
	private volatile long timestamp;
	private volatile String fromUri;
	private volatile boolean cancelled;
	/**
	 * Replaced for each download so that onStartCommand and onDestroy can flag the transfer now
	 * running.
	 */
	volatile ProgressReporter progressReporter;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the destination file, or null when either argument is null or an IOException
	 * occurred (after an ERROR broadcast).
	 */
	private File downloadFile (String fromUri, String destPath, String acceptHeader,
		Collection<String> unacceptableMimeTypes,
		boolean overwrite, Intent originalIntent)
	{
		if (fromUri != null && destPath != null) {
			File destFile = new File(destPath);
			// For a directory the name is guessed from the URI, e.g. a URI ending in
			// /docs/report.pdf is saved as report.pdf inside it.
			if (destFile.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				destFile = new File(destFile, filename);
			}
			// An existing file counts as done: it is returned with no DOWNLOADING broadcast, and
			// onHandleIntent then reports it as DOWNLOADED.
			if (!overwrite && destFile.exists()) {
				return destFile;
			}
			WifiManager.WifiLock wifiLock =
				((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
					.createWifiLock(WifiManager.WIFI_MODE_FULL, "Acme-FileDownloader");
			try {
				if (wifiLock != null) {
					// With reference counting off, the single release in finally fully drops the
					// lock; a failed acquire is only logged and the download goes on.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}
				String toPath = destFile.getAbsolutePath();
				broadcastDownloading(fromUri, toPath, originalIntent);
				// The reporter gets its own copy of the intent so progress broadcasts carry the
				// caller's extras.
				progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
				DownloadUtils.download(fromUri, destFile, acceptHeader, unacceptableMimeTypes, progressReporter);

				return destFile;
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage(), originalIntent);
				return null;
			} finally {
				// Releasing only a held lock skips the case where acquire failed or no lock was
				// created.
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		return null;
	}

	/**
	 * Each broadcast helper copies every extra of the request, then overwrites FROM_URI and its
	 * own keys so receivers see this download's values.
	 */
	private void broadcastCancelled (String fromUri, Intent extrasIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (extrasIntent != null) {
			intent.putExtras(extrasIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading (String fromUri, String toPath,
		Intent extrasIntent)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (extrasIntent != null) {
			intent.putExtras(extrasIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError (String fromUri, String errorMessage,
		Intent extrasIntent)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (extrasIntent != null) {
			intent.putExtras(extrasIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress (String fromUri, long progressBytes, long totalBytes,
		Intent extrasIntent)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (extrasIntent != null) {
			intent.putExtras(extrasIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stopping the service flags the current transfer so DownloadUtils sees the cancel on its
		// next progress call.
		cancelled = true;
		if (progressReporter != null) {
			progressReporter.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		// A cancel is queued only so the service stops after the downloads queued before it.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// Reset for each request so a cancel aimed at an earlier download does not carry over to
		// this one.
		cancelled = false;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		// Zero when absent; onStartCommand compares it with a cancel's timestamp.
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String destPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes =
			intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Without the extra an existing file is replaced.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri == null || destPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		File downloaded = downloadFile(fromUri, destPath, acceptHeader, unacceptableMimeTypes,
			overwrite, intent);
		// Checked before the result, so a cancelled download reports CANCELLED and never
		// DOWNLOADED, even if a file came back.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		if (downloaded != null) {
			String toPath = downloaded.getAbsolutePath();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_DOWNLOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				broadcastIntent.putExtras(intent.getExtras());
			}
			broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
			broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
				boolean match = true;
				long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A cancel stamped before the running download started is ignored, and zero on
				// either side skips the check: running 2000 with cancel 1000 gives no match, with
				// cancel 3000 a match.
				if (cancelTimestamp != 0 && this.timestamp != 0 && cancelTimestamp < this.timestamp) {
					match = false;
				}
				if (cancelFromUri != null) {
					// A cancel naming a URI acts only if that URI is the one now downloading; an
					// empty URI matches nothing, and a queued download with that URI later resets
					// the flag.
					if (cancelFromUri.length() > 0 && cancelFromUri.equals(this.fromUri) && match) {
						cancelled = true;
						if (progressReporter != null) {
							progressReporter.cancelled = true;
						}
					}
				} else {
					// A cancel request without a URI stops the running download unconditionally.
					cancelled = true;
					if (progressReporter != null) {
						progressReporter.cancelled = true;
					}
				}
			}
		}
		// Every intent is queued for onHandleIntent as usual. The worker reports a cancelled
		// download, and the service stops once the queue is empty.
		return super.onStartCommand(intent, flags, startId);
	}
}
