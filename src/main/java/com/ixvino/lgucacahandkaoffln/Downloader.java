/*
 * Starts a FileDownloader request for one item and turns that service's local broadcasts about the
 * file into listener calls: percentages while it runs, then one onDownloadFinished. download sets
 * url and path, which the receiver and finish read. finish or cancel unregisters the receiver.
 */
package com.ixvino.lgucacahandkaoffln;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Downloads an item's URL to a file: FileDownloader does the transfer, and this listens to its
 * broadcasts for that file and tells the listener.
 */
public class Downloader {

    public interface DownloadListener {
        void onDownloadFinished(DownloadResult result);

        /**
         * The code is -1 with an error's message, -3 when the download was cancelled, and otherwise
         * the percentage done, with the file's path.
         */
        void onDownloadStatus(String message, int code);
    }

    private static final String EXTRA = "com.ixvino.lgucacahandkaoffln.extra.";
    private static final String BROADCAST = "com.ixvino.lgucacahandkaoffln.FileDownloader.broadcast.";

    private final Context context;
    private final DownloadListener listener;
    private String url;
    private String path;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // FileDownloader copies every extra of the request into its broadcasts, so TO_PATH
            // separates this download's broadcasts from those of other Downloaders listening at
            // the same time.
            if (!path.equals(intent.getStringExtra(EXTRA + "TO_PATH"))) {
                return;
            }
            String action = intent.getAction();
            if ((BROADCAST + "PROGRESS").equals(action)) {
                long total = intent.getLongExtra(EXTRA + "TOTAL_BYTES", 0);
                // A total of zero or less, as when the server sends no length, gives no progress
                // call. Multiplying first keeps precision: 512 of 2048 bytes gives 51200 / 2048 =
                // 25.
                if (total > 0) {
                    listener.onDownloadStatus(path, (int) (100 * intent.getLongExtra(EXTRA + "PROGRESS_BYTES", 0) / total));
                }
            } else if ((BROADCAST + "DOWNLOADED").equals(action)) {
                finish(true, "");
            } else if ((BROADCAST + "ERROR").equals(action)) {
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                listener.onDownloadStatus(message, -1);
                finish(false, message);
            } else {
                String message = Downloader.this.context.getString(R.string.download_cancelled);
                listener.onDownloadStatus(message, -3);
                finish(false, message);
            }
        }
    };

    public Downloader(Context context, DownloadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private void finish(boolean success, String message) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        listener.onDownloadFinished(new DownloadResult(success, path, message));
    }

    /**
     * Downloads the item to the file, replacing what the file held.
     */
    public void download(AudioItem item, File file) {
        url = item.url;
        path = file.getPath();
        IntentFilter filter = new IntentFilter(BROADCAST + "PROGRESS");
        filter.addAction(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ERROR");
        filter.addAction(BROADCAST + "CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service starts, so no broadcast for this file can come before the
        // receiver listens.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", url);
        intent.putExtra(EXTRA + "TO_PATH", path);
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        // Without this, FileDownloader reports an existing file as downloaded without fetching it.
        intent.putExtra(EXTRA + "OVERWRITE", true);
        // FileDownloader treats this request as cancelled once a cancel for the same URL is
        // stamped at or after this time.
        intent.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        // A response whose content type, without parameters, is text/html ends as ERROR instead of
        // being saved.
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", unacceptable);
        context.startService(intent);
    }

    /**
     * Stops the download and stops listening: the listener hears nothing more.
     */
    public void cancel() {
        // Unregistering first means the listener gets neither the -3 status nor onDownloadFinished
        // for this download. The cancel names only the URL, so every request for that URL stamped
        // at or before now is cancelled, whoever started it.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        Intent intent = new Intent("com.ixvino.lgucacahandkaoffln.FileDownloader.action.CANCEL", null,
                context, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", url);
        intent.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        context.startService(intent);
    }
}
