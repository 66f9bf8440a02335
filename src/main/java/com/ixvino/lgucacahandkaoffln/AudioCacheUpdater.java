/*
 * Only the SET_DOWNLOADED action is handled; any other action returns without going foreground or
 * broadcasting. The service uses the registered map or, failing that, a fresh map read from the
 * private file, marks KEY cached with PATH and status DOWNLOADED, and writes the whole map back to
 * that file. A map read from the file is not registered, so the change then exists only in the
 * file.
 */
package com.ixvino.lgucacahandkaoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Records a finished download in the cache it was made for (its registered map, else its file),
 * in the foreground, and saves that cache. Broadcasts SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
  /**
   * Differs from the saver's id 1.
   */
  private static final int FOREGROUND_NOTIFICATION = 2;

  public AudioCacheUpdater()
  {
    super("AudioCacheUpdater");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (!"com.ixvino.lgucacahandkaoffln.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
    {
      return;
    }
    startForeground(FOREGROUND_NOTIFICATION, AudioCacheSaver.foregroundNotification(this));
    String cacheName = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.KEY");
    String result = "SAVED";
    try
    {
      AudioCacheMap cacheMap = AudioCacheService.getCache(cacheName);
      if (null == cacheMap)
      {
        // readCache returns an empty map when the file is missing, so the file is then recreated
        // holding just this item.
        cacheMap = AudioCacheLoader.readCache(getFileStreamPath(cacheName));
      }
      // The path is set before the status, so a status listener that reacts to DOWNLOADED already
      // finds the path.
      cacheMap.setCached(key, true);
      cacheMap.setPath(key, intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.PATH"));
      cacheMap.setItemStatus(key, CacheItem.ItemStatus.DOWNLOADED);
      try (OutputStream out = openFileOutput(cacheName, Context.MODE_PRIVATE))
      {
        cacheMap.write(out);
      }
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
      // A failed write still leaves the item marked in a registered map.
      result = "ERROR";
    }
    Intent broadcast = new Intent("com.ixvino.lgucacahandkaoffln.AudioCacheUpdater.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
