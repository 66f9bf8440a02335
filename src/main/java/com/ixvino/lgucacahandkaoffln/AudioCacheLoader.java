package com.ixvino.lgucacahandkaoffln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService
{
  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  /**
   * A new map holding what the file stores; empty when there is no such file.
   */
  static AudioCacheMap readCache(File file) throws IOException
  {
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
    if (file.exists())
    {
      try (InputStream in = new FileInputStream(file))
      {
        cacheMap.read(in);
      }
    }
    return cacheMap;
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String cacheName = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.FILENAME");
    File file = getFileStreamPath(cacheName);
    String result = "FILE_NOT_FOUND";
    if (file.exists())
    {
      try
      {
        AudioCacheService.registerCache(cacheName, readCache(file));
        result = "LOADED";
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        result = "ERROR";
      }
    }
    Intent broadcast = new Intent("com.ixvino.lgucacahandkaoffln.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
