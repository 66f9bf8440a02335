/*
 * Keeps one CacheItem per URL in an access-ordered LinkedHashMap, so each get or put of a key
 * moves it to the newest end, and adding a new key past capacity evicts the least recently touched
 * entry. The setters create an item the first time a key is used, and the two status setters also
 * tell statusListener. write and read share one binary layout: MAGIC, a count, then for each item
 * its key, path, cached flag, state, progress and status name. The synchronized methods lock the
 * map itself; merge holds the other map's lock and then this one's, never both at once.
 */
package com.ixvino.lgucacahandkaoffln;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URL to CacheItem, holding at most capacity items. Past that the least recently used item is
 * dropped and its cached file deleted. The map writes itself to a stream and reads itself back.
 */
public class AudioCacheMap
{
  public interface MapDeleteListener
  {
    void onFileDeleted(String key, String path, boolean deleted);
  }

  /**
   * With capacity 0, each item added is evicted at once, so EMPTY never holds an entry.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /**
   * write puts this first and read checks it, so a stream that starts with any other int is
   * rejected before any item is read.
   */
  private static final int MAGIC = 0x41434d31;

  /**
   * Called from changeStatus while the caller still holds this map's lock.
   */
  public AudioCacheApi.StatusListener statusListener;
  public MapDeleteListener deleteListener;
  private final Map<String, CacheItem> items;

  public AudioCacheMap(final int capacity, MapDeleteListener deleteListener)
  {
    this.deleteListener = deleteListener;
    // The true flag selects access order: get and put reorder keys, but containsKey in hasItem
    // does not; 16 and 0.75 only size the hash table.
    items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
      {
        // With capacity 2, adding a third key makes size 3, which exceeds 2, so the eldest entry
        // goes.
        if (size() <= capacity)
        {
          return false;
        }
        CacheItem item = eldest.getValue();
        // The entry is removed whether or not the delete works; the listener receives that result.
        if (item.cached && item.path.length() > 0)
        {
          boolean deleted = new File(item.path).delete();
          if (null != AudioCacheMap.this.deleteListener)
          {
            AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), item.path, deleted);
          }
        }
        return true;
      }
    };
  }

  /**
   * Returns the item of the URL, adding a new one when there is none.
   */
  private CacheItem item(String url)
  {
    // The get counts as an access, and a put of a new key can evict another item and delete its
    // file.
    CacheItem item = items.get(url);
    if (null == item)
    {
      item = new CacheItem();
      items.put(url, item);
    }
    return item;
  }

  private void changeStatus(String key, CacheItem item, CacheItem.ItemStatus status)
  {
    item.status = status;
    if (null != statusListener)
    {
      statusListener.onStatusChanged(key, status);
    }
  }

  public synchronized void setItemState(String key, int state, CacheItem.ItemStatus status)
  {
    CacheItem item = item(key);
    item.state = state;
    changeStatus(key, item, status);
  }

  public synchronized void setItemStatus(String key, CacheItem.ItemStatus status)
  {
    changeStatus(key, item(key), status);
  }

  public synchronized void setItemProgress(String key, int progress)
  {
    item(key).progress = progress;
  }

  public synchronized void setCached(String key, boolean cached)
  {
    item(key).cached = cached;
  }

  public synchronized void setPath(String key, String path)
  {
    item(key).path = path;
  }

  /**
   * Because this uses get, asking refreshes the item's recency; hasItem leaves the order as it is.
   */
  public synchronized boolean isCached(String url)
  {
    CacheItem item = items.get(url);
    return null != item && item.cached;
  }

  public synchronized boolean hasItem(String url)
  {
    return items.containsKey(url);
  }

  public synchronized CacheItem getItem(String url)
  {
    CacheItem item = items.get(url);
    // Unknown URLs get CacheItem.empty() and are not added; a known URL returns the stored object
    // itself, so changes made to it reach the map.
    return null != item ? item : CacheItem.empty();
  }

  public synchronized CacheItem.ItemStatus getStatus(String url)
  {
    CacheItem item = items.get(url);
    return null != item ? item.status : null;
  }

  public synchronized String getPath(String url)
  {
    CacheItem item = items.get(url);
    return null != item ? item.path : "";
  }

  /**
   * Takes the last part of the stored path, so a path ending in AudioCache/x.mp3 gives x.mp3.
   */
  public String getFileName(String url)
  {
    return new File(getPath(url)).getName();
  }

  /**
   * Copies the other map's items in, replacing those with the same key.
   */
  public void merge(AudioCacheMap other)
  {
    ArrayList<Map.Entry<String, CacheItem>> entries;
    // Taking a snapshot and releasing the other lock before taking this one means that two maps
    // merging into each other never wait on each other's locks; the CacheItem objects end up
    // shared between the two maps.
    synchronized (other)
    {
      entries = new ArrayList<>(other.items.entrySet());
    }
    synchronized (this)
    {
      for (Map.Entry<String, CacheItem> entry : entries)
      {
        // A new key can evict this map's eldest item and delete its file.
        items.put(entry.getKey(), entry.getValue());
      }
    }
  }

  public String getCacheDirectory()
  {
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
        "AudioCache").getPath();
  }

  /**
   * A fresh path in the cache directory at each call, keeping the URL's file extension.
   */
  public String createPath(String url)
  {
    // A URL whose path ends in /a/song.mp3 gives dot 4 and extension .mp3; with no last segment or
    // no dot, the name gets no extension.
    String name = Uri.parse(url).getLastPathSegment();
    int dot = null != name ? name.lastIndexOf('.') : -1;
    String extension = dot >= 0 ? name.substring(dot) : "";
    return new File(getCacheDirectory(), java.util.UUID.randomUUID() + extension).getPath();
  }

  public synchronized void write(OutputStream stream) throws IOException
  {
    DataOutputStream out = new DataOutputStream(stream);
    out.writeInt(MAGIC);
    out.writeInt(items.size());
    // Iteration runs from oldest to newest access without reordering, so read's puts rebuild the
    // same order; item.status.name() needs a non-null status.
    for (Map.Entry<String, CacheItem> entry : items.entrySet())
    {
      CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      out.writeUTF(item.path);
      out.writeBoolean(item.cached);
      out.writeInt(item.state);
      out.writeInt(item.progress);
      out.writeUTF(item.status.name());
    }
    // The stream is flushed but not closed; the caller owns it.
    out.flush();
  }

  /**
   * Adds the items that write stored; anything else in the stream is an IOException.
   */
  public synchronized void read(InputStream stream) throws IOException
  {
    DataInputStream in = new DataInputStream(stream);
    if (in.readInt() != MAGIC)
    {
      throw new IOException("Not an audio cache");
    }
    // A count of zero or less reads no items.
    for (int count = in.readInt(); count > 0; count--)
    {
      String key = in.readUTF();
      CacheItem item = new CacheItem();
      item.path = in.readUTF();
      item.cached = in.readBoolean();
      item.state = in.readInt();
      item.progress = in.readInt();
      try
      {
        item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
      }
      catch (IllegalArgumentException ex)
      {
        // An unknown status name becomes an IOException, as the contract above requires.
        throw new IOException(ex);
      }
      // Items read before a failure stay in the map, and puts past capacity evict older ones and
      // delete their cached files.
      items.put(key, item);
    }
  }
}
