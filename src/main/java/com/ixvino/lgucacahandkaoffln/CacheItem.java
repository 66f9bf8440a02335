package com.ixvino.lgucacahandkaoffln;

/**
 * One URL's entry in an AudioCacheMap: where its file is, whether it is cached, and how far its
 * download has come.
 */
public class CacheItem
{
  public enum ItemStatus
  {
    READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
  }

  public String path = "";
  public boolean cached;
  public int state;
  public int progress;
  public ItemStatus status = ItemStatus.READY;

  public static CacheItem empty()
  {
    return new CacheItem();
  }
}
