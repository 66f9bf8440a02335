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

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String cacheName = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.FILENAME");
    File file = getFileStreamPath(cacheName);
    String result = "FILE_NOT_FOUND";
    if (file.exists())
    {
      try (InputStream in = new FileInputStream(file))
      {
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        cacheMap.read(in);
        AudioCacheService.registerCache(cacheName, cacheMap);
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
