package com.ixvino.lgucacahandkaoffln;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache (AudioCacheService).
 */
public interface AudioCacheApi
{
  /**
   * Hears every status change of a cached item, keyed by its URL.
   */
  interface StatusListener
  {
    void onStatusChanged(String fileName, CacheItem.ItemStatus status);
  }

  void setStatusListener(StatusListener listener);

  void setItemState(String key, int state, CacheItem.ItemStatus status);

  void setItemStatus(String key, CacheItem.ItemStatus status);

  void setItemProgress(String key, int progress);

  void setItemFlag(String key, boolean enable);

  void setCurrentCache(String cacheName);

  void loadAndMerge(String cacheName);

  boolean isCached(String url);

  boolean hasItem(String url);

  CacheItem getItem(String url);

  boolean deleteCache(String url);

  boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  boolean startDownload(String url);

  void cancelDownload(String url);

  String getPath(String url);

  String getFileName(String url);
}
