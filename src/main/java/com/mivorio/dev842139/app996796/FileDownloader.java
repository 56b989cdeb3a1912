package com.mivorio.dev842139.app996796;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

  /**
   * Handled in onStartCommand on the main thread, so a cancel is seen while the worker thread is
   * still downloading.
   */
  static final String ACTION_CANCEL = "com.mivorio.dev842139.app996796.FileDownloader.action.CANCEL";

  private static final String BROADCAST_CANCELLED = "com.mivorio.dev842139.app996796.FileDownloader.broadcast.CANCELLED";
  private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev842139.app996796.FileDownloader.broadcast.DOWNLOADING";
  private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev842139.app996796.FileDownloader.broadcast.DOWNLOADED";
  private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app996796.FileDownloader.broadcast.ERROR";
  private static final String BROADCAST_PROGRESS = "com.mivorio.dev842139.app996796.FileDownloader.broadcast.PROGRESS";

  private static final String EXTRA_TIMESTAMP = "com.mivorio.dev842139.app996796.extra.TIMESTAMP";
  static final String EXTRA_TO_PATH = "com.mivorio.dev842139.app996796.extra.TO_PATH";
  static final String EXTRA_FROM_URI = "com.mivorio.dev842139.app996796.extra.FROM_URI";
  static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev842139.app996796.extra.ACCEPT_HEADER";
  static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev842139.app996796.extra.UNACCEPTABLE_MIME_TYPES";
  static final String EXTRA_OVERWRITE = "com.mivorio.dev842139.app996796.extra.OVERWRITE";

  static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev842139.app996796.extra.PROGRESS_BYTES";
  static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev842139.app996796.extra.TOTAL_BYTES";
  static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app996796.extra.ERROR_MESSAGE";

  /**
   * These three fields are written on the worker thread and read in onStartCommand on the main
   * thread.
   */
  private volatile String fromUri;
  private volatile long timestamp;
  private volatile boolean cancelled;
  ProgressTracker progressTracker;
  LocalBroadcastManager broadcastManager;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Both flags are raised so a download still running on the worker stops at its next progress
    // callback.
    cancelled = true;
    if (progressTracker != null) progressTracker.cancelled = true;
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (action != null && action.equals(ACTION_CANCEL)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A zero timestamp on either side matches anything. Otherwise a request stamped 1000
        // ignores a cancel stamped 900 but honours 1000 or later.
        boolean timestampMatches = cancelTimestamp == 0 || this.timestamp == 0 || cancelTimestamp >= this.timestamp;
        // A null URI cancels whatever is running. An empty URI never matches.
        if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatches)) {
          cancelled = true;
          if (progressTracker != null) progressTracker.cancelled = true;
          // The broadcast carries the running request's URI, not the one in the cancel intent.
          sendCancelledBroadcast(this.fromUri, intent);
        }
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one {@code Intent} is processed at a time, but the processing happens
   * on a worker thread that runs independently from other application logic.
   * So, if this code takes a long time, it will hold up other requests to
   * the same {@code IntentService}, but it will not hold up anything else.
   * When all requests have been handled, the {@code IntentService} stops itself,
   * so you should not call {@link #stopSelf}.
   *
   * @param intent The value passed to
   *               {@link Context#startService(Intent)}.
   *               This may be null if the service is being restarted after
   *               its process has gone away; see
   *               {@link Service#onStartCommand}
   *               for details.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (ACTION_CANCEL.equals(intent.getAction())) return;
    // A cancel ends only the download it matched, not the requests queued behind it.
    cancelled = false;
    // Kept in fields so cancel requests can be matched against the download in progress.
    fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
    if (fromUri != null && toPath != null) {
      final File file = downloadFile(
          fromUri, toPath, acceptHeader, unacceptableTypes, overwrite, intent);
      // Checked before the result because a cancelled download can still return a file.
      if (cancelled) {
        sendCancelledBroadcast(fromUri, intent);
      } else if (file != null) {
        sendDownloadedBroadcast(fromUri, file, intent);
      }
    } else {
      sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
    }
  }

  private void sendCancelledBroadcast(String fromUri, Intent sourceIntent) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Every request extra is echoed so receivers can tell which request the broadcast belongs to.
    // The URI is then set explicitly.
    if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    broadcastManager.sendBroadcast(intent);
  }

  private void sendDownloadedBroadcast(String fromUri, File downloadedFile, Intent sourceIntent) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, downloadedFile.getAbsolutePath());
    broadcastManager.sendBroadcast(intent);
  }

  private void sendErrorBroadcast(String fromUri, String message, Intent sourceIntent) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    broadcastManager.sendBroadcast(intent);
  }

  private File downloadFile(String fromUri, String toPath, String acceptHeader,
      Collection<String> unacceptableTypes, boolean overwrite, Intent sourceIntent) {
    File result = null;
    if (fromUri != null && toPath != null) {
      File file = new File(toPath);
      // If the destination is a directory, attempt to get a file name.
      if (file.isDirectory()) {
        String fileName = URLUtil.guessFileName(fromUri, null, null);
        if (fileName == null) {
          throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        } else {
          file = new File(file, fileName);
        }
      }
      // With overwrite off, an existing file counts as downloaded and a DOWNLOADED broadcast still
      // follows.
      if (!overwrite && file.exists()) {
        result = file;
      } else {
        // Create the WiFi lock to prevent the WiFi chip going to sleep while we're downloading a
        // file.
        final WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
          // Acquire the WiFi lock in an attempt to avoid WiFi sleep while downloading.
          if (wifiLock != null) {
            // A non-counted lock is freed by a single release however many times it was acquired.
            wifiLock.setReferenceCounted(false);
            try {
              wifiLock.acquire();
            } catch (UnsupportedOperationException e) {
              // The WiFi lock didn't get acquired - continue without it.
              e.printStackTrace();
            }
          }
          final String absToPath = file.getAbsolutePath();
          final Intent intent = new Intent();
          intent.setAction(BROADCAST_DOWNLOADING);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
          intent.putExtra(EXTRA_FROM_URI, fromUri);
          intent.putExtra(EXTRA_TO_PATH, absToPath);
          broadcastManager.sendBroadcast(intent);
          // Assigned before the download starts so a cancel arriving on the main thread can reach
          // it.
          progressTracker = new ProgressTracker(fromUri, new Intent(sourceIntent));
          Downloader.download(fromUri, file, acceptHeader, unacceptableTypes, progressTracker);
          result = file;
        } catch (IOException e) {
          e.printStackTrace();
          sendErrorBroadcast(fromUri, e.getMessage(), sourceIntent);
        } finally {
          // The isHeld check covers the case where acquire threw and the lock was never taken.
          if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
      }
    }
    return result;
  }

  /**
   * Sends PROGRESS broadcasts for one download and reports the cancel flag back to the Downloader.
   */
  final class ProgressTracker implements Downloader.ProgressListener {

    volatile boolean cancelled;
    private long totalBytes;
    private String fromUri;
    private Intent originalIntent;

    ProgressTracker(String fromUri, Intent intent) {
      this.fromUri = fromUri;
      this.originalIntent = intent;
    }

    @Override
    public final int getBufferSize() {
      // The value is 5% of the total, with a floor of 2 MiB. For 100 MiB this gives 5 MiB. For 10
      // MiB or an unknown total of 0 it gives 2 MiB.
      return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
    }

    @Override
    public final boolean onProgress(long progressBytes) {
      if (!cancelled) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
      }
      // Once cancelled, no more progress is broadcast and true is returned.
      return cancelled;
    }

    @Override
    public final void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }
  }
}
