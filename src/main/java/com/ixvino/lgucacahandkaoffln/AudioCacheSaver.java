/*
 * Runs each intent on the IntentService worker thread: it goes foreground, gets the map registered
 * under FILENAME from AudioCacheService.getCache, and writes it with AudioCacheMap.write into the
 * private file of that name, replacing the file's contents. The result word is appended to the
 * broadcast action, and only FILENAME is copied back. When no map is registered, it reports ERROR
 * and leaves the file untouched.
 */
package com.ixvino.lgucacahandkaoffln;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the registered cache named FILENAME to the app's private file of that name, in the
 * foreground, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
  /**
   * Differs from the updater's id 2, so the two services post separate notifications.
   */
  private static final int FOREGROUND_NOTIFICATION = 1;

  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  /**
   * The notification that the saver and the updater show on AudioCacheService's channel.
   */
  static Notification foregroundNotification(Context context)
  {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(R.string.saving_audio_cache))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setOngoing(true)
        .build();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Going foreground before the write lets the service keep running at foreground priority while
    // it saves.
    startForeground(FOREGROUND_NOTIFICATION, foregroundNotification(this));
    String cacheName = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.FILENAME");
    AudioCacheMap cacheMap = AudioCacheService.getCache(cacheName);
    String result = "ERROR";
    if (null != cacheMap)
    {
      // try-with-resources closes the file even when the write fails; a failure leaves result as
      // ERROR and the file possibly only part written.
      try (OutputStream out = openFileOutput(cacheName, Context.MODE_PRIVATE))
      {
        cacheMap.write(out);
        result = "SAVED";
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
    }
    Intent broadcast = new Intent("com.ixvino.lgucacahandkaoffln.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixvino.lgucacahandkaoffln.extra.FILENAME", cacheName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
