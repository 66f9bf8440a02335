/*
 * Runs downloads on the IntentService worker thread, one request after another, while cancels are
 * recorded on the main thread in onStartCommand. The cancelled map is the state the two threads
 * share, which is why it is a ConcurrentHashMap. The worker checks it before connecting, before
 * each read and after copying.
 */
package com.ixvino.lgucacahandkaoffln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with every extra of the request. CANCEL is taken in
 * onStartCommand, so it reaches the running download as well as queued ones.
 */
public class FileDownloader extends IntentService
{
  private static final String EXTRA = "com.ixvino.lgucacahandkaoffln.extra.";
  private static final String BROADCAST = "com.ixvino.lgucacahandkaoffln.FileDownloader.broadcast.";
  private static final String ACTION_CANCEL = "com.ixvino.lgucacahandkaoffln.FileDownloader.action.CANCEL";

  /**
   * URL to the time of its last cancel request. Requests stamped no later than that are cancelled.
   */
  private final Map<String, Long> cancelled = new ConcurrentHashMap<>();
  private LocalBroadcastManager broadcastManager;

  public FileDownloader()
  {
    super("FileDownloader");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (null != intent && ACTION_CANCEL.equals(intent.getAction()))
    {
      String uri = intent.getStringExtra(EXTRA + "FROM_URI");
      if (null != uri)
      {
        // A cancel without a TIMESTAMP is stamped now. A later cancel for the same URL replaces
        // the earlier time.
        cancelled.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
      }
    }
    // super queues every intent for onHandleIntent, cancels included.
    return super.onStartCommand(intent, flags, startId);
  }

  private boolean isCancelled(Intent request, String uri)
  {
    Long cancelTime = cancelled.get(uri);
    // A request without a TIMESTAMP counts as stamped 0, so any recorded cancel for its URL
    // cancels it. With a cancel at 1000, requests stamped 900 or 1000 are cancelled and one
    // stamped 1100 runs.
    return null != cancelTime && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
  }

  private Intent broadcast(String name, Intent request)
  {
    Intent broadcast = new Intent(BROADCAST + name);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Copying all the request's extras lets receivers match a broadcast on TO_PATH or FROM_URI.
    broadcast.putExtras(request);
    return broadcast;
  }

  private void send(String name, Intent request)
  {
    broadcastManager.sendBroadcast(broadcast(name, request));
  }

  @Override
  protected void onHandleIntent(Intent request)
  {
    // CANCEL is queued here by super.onStartCommand as well; it was handled there.
    if (null == request || ACTION_CANCEL.equals(request.getAction()))
    {
      return;
    }
    String uri = request.getStringExtra(EXTRA + "FROM_URI");
    File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
    if (isCancelled(request, uri))
    {
      send("CANCELLED", request);
      return;
    }
    // Without OVERWRITE, an existing file counts as done and no connection is made.
    if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists())
    {
      send("DOWNLOADED", request);
      return;
    }
    send("DOWNLOADING", request);
    String error = null;
    HttpURLConnection http = null;
    try
    {
      http = (HttpURLConnection) new URL(uri).openConnection();
      String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (null != accept)
      {
        http.setRequestProperty("Accept", accept);
      }
      int code = http.getResponseCode();
      // Parameters are dropped, so "text/html; charset=utf-8" becomes "text/html". A missing
      // content type becomes the empty string.
      String type = null != http.getContentType() ? http.getContentType().split(";")[0].trim() : "";
      ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      // An error status is reported without reading the body. The type check applies only to
      // responses below 400.
      if (code >= 400)
      {
        error = getString(R.string.download_http_error, code, http.getResponseMessage());
      }
      else if (null != unacceptable && unacceptable.contains(type))
      {
        error = getString(R.string.download_unacceptable_type, type);
      }
      else
      {
        copy(http, file, request, uri);
      }
    }
    catch (IOException ex)
    {
      // Failures to connect, read or write all end as ERROR with the exception's message.
      error = getString(R.string.download_failed, ex.getMessage());
    }
    finally
    {
      if (null != http)
      {
        http.disconnect();
      }
    }
    // Checked again because copy stops quietly on a cancel and leaves a partial file, which is
    // deleted here. A cancel outranks an error.
    if (isCancelled(request, uri))
    {
      file.delete();
      send("CANCELLED", request);
    }
    else if (null != error)
    {
      file.delete();
      Intent broadcast = broadcast("ERROR", request);
      broadcast.putExtra(EXTRA + "ERROR_MESSAGE", error);
      broadcastManager.sendBroadcast(broadcast);
    }
    else
    {
      send("DOWNLOADED", request);
    }
  }

  /**
   * Writes the response to the file, broadcasting PROGRESS at most every 200 ms, until it ends or
   * the request is cancelled.
   */
  private void copy(HttpURLConnection http, File file, Intent request, String uri) throws IOException
  {
    // This is -1 when the server sends no length, and Downloader then skips the progress call.
    long total = http.getContentLengthLong();
    long done = 0;
    // Starting at 0 makes the first chunk always broadcast progress.
    long lastProgress = 0;
    byte[] buffer = new byte[8192];
    try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(file))
    {
      // read returns -1 at the end of the stream, which ends the loop along with a cancel.
      for (int count; !isCancelled(request, uri) && (count = in.read(buffer)) > 0; )
      {
        out.write(buffer, 0, count);
        done += count;
        long now = System.currentTimeMillis();
        if (now - lastProgress >= 200)
        {
          lastProgress = now;
          Intent progress = broadcast("PROGRESS", request);
          progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
          progress.putExtra(EXTRA + "TOTAL_BYTES", total);
          broadcastManager.sendBroadcast(progress);
        }
      }
    }
  }
}
