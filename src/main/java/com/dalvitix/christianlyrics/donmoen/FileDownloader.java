/*
 * Downloads one URL per queued request to a local file on the IntentService worker thread and
 * reports each stage through local broadcasts. A request names a source URI and a target path,
 * which may be a directory. onHandleIntent calls downloadFile, which holds a Wi-Fi lock, opens the
 * connection and streams to disk through a ProgressListener. onStartCommand runs on the main
 * thread while a download may be in progress, so cancellation is passed through volatile flags on
 * the service and on the current listener. Together with onDestroy, it stops the transfer this
 * way.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}
	
	/**
	 * Cancel requests arrive as intents with this action; those sent as broadcasts carry the
	 * request's extras so receivers can match them to what they asked for.
	 */
	public static final String ACTION_CANCEL = "com.examplesoft.christianlyrics.donmoen.FileDownloader.action.CANCEL";
	public static final String BROADCAST_CANCELLED = "com.examplesoft.christianlyrics.donmoen.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_DOWNLOADED = "com.examplesoft.christianlyrics.donmoen.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.examplesoft.christianlyrics.donmoen.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.examplesoft.christianlyrics.donmoen.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_ERROR = "com.examplesoft.christianlyrics.donmoen.FileDownloader.broadcast.ERROR";
	
	@SuppressWarnings("WeakerAccess")
	public static final String EXTRA_FROM_URI = "com.examplesoft.christianlyrics.donmoen.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.examplesoft.christianlyrics.donmoen.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.examplesoft.christianlyrics.donmoen.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.examplesoft.christianlyrics.donmoen.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.examplesoft.christianlyrics.donmoen.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.examplesoft.christianlyrics.donmoen.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.examplesoft.christianlyrics.donmoen.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.examplesoft.christianlyrics.donmoen.extra.ERROR_MESSAGE";
	private static final String EXTRA_TIMESTAMP = "com.examplesoft.christianlyrics.donmoen.extra.TIMESTAMP";
	LocalBroadcastManager broadcastManager;

	/**
	 * Written on the main thread (cancel, destroy) and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile String fromUri;
	/**
	 * Start time of the current request, read from EXTRA_TIMESTAMP; 0 means unknown and disables
	 * the age check.
	 */
	private volatile long timestamp;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Also flag the live listener so a transfer still running stops at its next progress
		// callback.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				final String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
				// A missing timestamp defaults to 0, which makes the request valid regardless of
				// age.
				final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// a cancel request issued before the current download started is ignored
				boolean valid = (cancelTimestamp == 0) || (timestamp == 0) || (cancelTimestamp >= timestamp);
				// A null URI cancels whatever is running, while an empty one never matches.
				// Otherwise both the URI and the age must match, e.g. download stamped 500 and
				// cancel stamped 400 is ignored, stamped 600 is honoured.
				if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && valid)) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					// Reported right away from the main thread; onHandleIntent reports it again
					// when the worker notices the flag.
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		// Cancel intents are also passed on to super, so they get queued like any other request;
		// onHandleIntent skips them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Queued cancel intents have already been handled in onStartCommand.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked before the result so an interrupted transfer is reported as cancelled, not
		// downloaded.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		// A null file means an error was already broadcast.
		if (file != null) {
			broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
		}
	}

	/**
	 * Replaced for every download; kept as a field so cancellation from other threads can reach
	 * the current transfer.
	 */
	ProgressListener progressListener;
	private File downloadFile(String fromUri, String toPath, String acceptHeader,
			Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		File toFile = null;

		if (fromUri == null || toPath == null) {
			return toFile;
		}

		toFile = new File(toPath);
		
		// For a directory target the file name is guessed from the URL and the file is placed
		// inside it.
		if (toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, filename);
		}

		// An existing file is returned untouched, so the caller reports it as downloaded with no
		// network access.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}

		final WifiManager wifiManager =
				(WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		final WifiManager.WifiLock wifiLock = wifiManager
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wifiLock != null) {
				// Without reference counting, the single release in finally drops the lock however
				// it was acquired.
				wifiLock.setReferenceCounted(false);
				try {
					// If acquiring fails, the download continues without the lock.
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			broadcastDownloading(fromUri, toFile.getAbsolutePath(), originalIntent);

			// The listener gets its own copy of the request intent for attaching extras to
			// progress broadcasts.
			progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			// Timeouts of 30000 and 60000 ms are passed to the connection.
			HttpURLConnection connection = UrlDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				if (unacceptableMimeTypes != null
						&& UrlDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					// Raised as an IOException so it goes through the same error broadcast below.
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				UrlDownloader.downloadToFile(connection, toFile, progressListener);
			}
			return toFile;
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), originalIntent);
		} finally {
			// Runs on every exit path, including exceptions that are not caught here.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return null;
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Request extras are copied first, so the URI put after them overrides any value they
		// carried.
		if (originalIntent != null && originalIntent.getExtras() != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String message, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null && originalIntent.getExtras() != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Bridges UrlDownloader progress to PROGRESS broadcasts and reports cancellation back through
	 * onProgress's return value.
	 */
	private final class ProgressListener implements UrlDownloader.ProgressCallback {
		private String fromUri;
		private Intent originalIntent;
		volatile boolean cancelled;
		private long totalBytes;

		ProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getProgressStep() {
			// Step is 5% of the total but at least 2 MiB: 100,000,000 bytes gives 5,000,000,
			// 10,000,000 gives 2,097,152, and an unknown total of 0 gives 2,097,152.
			return Math.max((int) (totalBytes * 0.05), 2048 * 1024);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// No progress is broadcast once cancelled; the true return value is what the
			// downloader sees.
			if (!cancelled) {
				FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
			}
			return cancelled;
		}
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(intent);
	}
}
