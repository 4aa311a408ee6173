/*
 * Downloads one URL per queued intent into a file path on a worker thread, and reports each stage
 * through local broadcasts that carry the request's extras. onStartCommand runs on the main thread
 * as each intent arrives and can cancel the download in progress before the intent is queued.
 * onHandleIntent reads the extras and calls downloadFile, which resolves the target file, holds a
 * Wi-Fi lock and streams the data through FileFetcher with a DownloadProgressListener. The
 * volatile fields fromUri, timestamp, cancelled and progressListener are shared between the two
 * threads, and a cancel is passed back through the return value of onProgress.
 */
package philosophy.quotes.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Action for an intent that asks the running service to stop a download; onStartCommand
     * matches it against the current fromUri and timestamp.
     */
    public static final String ACTION_CANCEL = "philosophy.quotes.dubapps.FileDownloader.action.CANCEL";

    /**
     * Local broadcast actions; each copies the request's extras and then sets EXTRA_FROM_URI, and
     * some also add a path, progress or error extra.
     */
    public static final String BROADCAST_ERROR = "philosophy.quotes.dubapps.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "philosophy.quotes.dubapps.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "philosophy.quotes.dubapps.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "philosophy.quotes.dubapps.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "philosophy.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED";

    public static final String EXTRA_FROM_URI = "philosophy.quotes.dubapps.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "philosophy.quotes.dubapps.extra.TO_PATH";
    /**
     * Lets a cancel be refused when it is older than the download now running; a missing value
     * reads as 0, which disables the check.
     */
    public static final String EXTRA_TIMESTAMP = "philosophy.quotes.dubapps.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = "philosophy.quotes.dubapps.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "philosophy.quotes.dubapps.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Sent only on PROGRESS broadcasts.
     */
    public static final String EXTRA_PROGRESS_BYTES = "philosophy.quotes.dubapps.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "philosophy.quotes.dubapps.extra.TOTAL_BYTES";

    /**
     * Read with a default of true, so an existing file is replaced unless the request passes
     * false.
     */
    public static final String EXTRA_OVERWRITE = "philosophy.quotes.dubapps.extra.OVERWRITE";

    public static final String EXTRA_ERROR_MESSAGE = "philosophy.quotes.dubapps.extra.ERROR_MESSAGE";

    /**
     * Written in onHandleIntent on the worker thread and read in onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    volatile private String fromUri;
    volatile private long timestamp;
    volatile private boolean cancelled;
    volatile DownloadProgressListener progressListener;

    /**
     * Set in onCreate, before any intent is handled.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or when the file exists and overwrite is false; returns
     * null when either argument is null or after an IOException has been broadcast as an error.
     * IllegalArgumentException is not caught here.
     */
    private File downloadFile(
            String fromUri,
            String toPath,
            String acceptHeader,
            Collection<String> unacceptableContentTypes,
            boolean overwrite,
            Intent originalIntent
    ) {

        if (fromUri != null && toPath != null) {
            File outputFile = new File(toPath);

            // A directory target gets a filename guessed from the URL, so a URL ending in
            // /quote.mp3 with toPath /sdcard/x becomes /sdcard/x/quote.mp3.
            if (outputFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    outputFile = new File(outputFile, filename);
                } else {
                    throw new IllegalArgumentException(
                            getString(R.string.unable_to_determine_filename));
                }
            }

            // Returning here skips the DOWNLOADING broadcast, but onHandleIntent still reports the
            // existing file as downloaded.
            if (!overwrite && outputFile.exists()) {
                return outputFile;
            }

            WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    // With reference counting off, the single release in finally frees the lock
                    // however many acquires happened.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException uoe) {
                        uoe.printStackTrace();
                    }
                }

                String filename = outputFile.getAbsolutePath();

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The request's extras go in first, so the EXTRA_FROM_URI and EXTRA_TO_PATH set
                // next replace them; TO_PATH becomes the resolved absolute path.
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }

                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Kept in a field so onStartCommand or onDestroy can set its cancelled flag while
                // the transfer runs; the copied intent gives the listener its own extras.
                progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));

                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }

                // Timeouts are given as 30,000 and 60,000 ms; a null connection skips the transfer
                // but still returns the file.
                HttpURLConnection conn = FileFetcher.openConnection(fromUri, acceptHeader, null, 30 * 1000, 60 * 1000);

                if (conn != null) {
                    // A null exclusion list accepts every content type; a matching type is thrown
                    // as FileNotFoundException, so the IOException handler below broadcasts it as
                    // an error.
                    if (unacceptableContentTypes == null || !FileFetcher.isUnacceptableContentType(conn, unacceptableContentTypes)) {
                        FileFetcher.downloadTo(conn, outputFile, progressListener);
                    } else {
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                }

                return outputFile;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                broadcastError(fromUri, ioe.getMessage(), originalIntent);
            } finally {
                // The isHeld check covers a lock whose acquire threw.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    /**
     * Takes the uri of the running download, not the one in the cancel intent.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // a cancel may come without extras
            broadcastIntent.putExtras(originalIntent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends PROGRESS broadcasts during the transfer and returns the cancel flag to FileFetcher
     * from onProgress.
     */
    final class DownloadProgressListener implements FileFetcher.ProgressCallback {

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * The buffer is 5% of the total but at least 2 MiB: 100 MiB gives 5 MiB, while 10 MiB
         * gives 512 KiB, which is raised to 2 MiB; a total of 0 also gives 2 MiB.
         */
        @Override
        public final int getBufferSize() {
            int size = (int)(totalBytes * 0.05);
            return Math.max(size, 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast, and true is returned so the caller
            // can stop.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks the running download as cancelled so that the worker's progress callbacks stop sending
     * broadcasts.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent originalIntent) {
        File downloadedFile;
        // Stored in fields before the download starts, so that a cancel arriving in onStartCommand
        // can be compared with this request's URI and timestamp.
        fromUri = originalIntent.getStringExtra(EXTRA_FROM_URI);
        timestamp = originalIntent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = originalIntent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = originalIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableContentTypes = originalIntent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = originalIntent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A queued ACTION_CANCEL intent reaches this point too; without a target path it falls to
        // the else branch, where the action check keeps it from being reported as invalid.
        if (fromUri != null && toPath != null) {
            downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableContentTypes, overwrite, originalIntent);

            // Checked before the result, so a cancelled download sends only CANCELLED, even when a
            // file was returned.
            if (cancelled) {
                broadcastCancelled(fromUri, originalIntent);
                return;
            }

            if (downloadedFile != null) {
                String downloadedPath = downloadedFile.getAbsolutePath();

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }

                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, downloadedPath);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (!ACTION_CANCEL.equals(originalIntent.getAction())) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), originalIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // Check to see if we grabbed some commands...
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean timestampOk = true;
                // A cancel is refused only when both timestamps are non-zero and the cancel is
                // older, e.g. a cancel stamped 100 against a download stamped 200.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    timestampOk = false;
                }

                // A cancel with no URI stops whatever is running; an empty URI, or one naming a
                // different download, is ignored.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, cancels included, is still passed to IntentService to be queued.
        return super.onStartCommand(intent, flags, startId);

    }

}
