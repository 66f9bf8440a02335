/*
 * Keeps an in-memory map of cached audio items for the selected cache name. Loading, saving,
 * downloading and out-of-cache updates are handed to separate services, and their local broadcasts
 * are turned back into this service's own AudioCache broadcasts. The instance state is shared by
 * the service and its four receivers: currentCache and currentCacheName, loadingFile and
 * savingFile for the one load and one save being tracked, and pendingDownloads with
 * foregroundCount for downloads holding the foreground notification. onCreate must register the
 * receivers before any request arrives. Unsaved work is detected by comparing change and save
 * timestamps. A static name-to-map registry, exposed through getCache, outlives each service
 * instance.
 */
package com.ixvino.lgucacahandkaoffln;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.Map;
import java.util.Set;

/**
 * Implements AudioCacheApi mostly by delegating to currentCache. onDestroy sets currentCache to
 * null, so each delegate checks it first.
 */
public class AudioCacheService extends Service implements AudioCacheApi 
{
  /**
   * One notification id serves both startForeground and the progress updates sent through notify,
   * so progress redraws the foreground notification in place.
   */
  private static final int FOREGROUND_NOTIFICATION = R.id.audio_download_notification;
  /**
   * Static, so it outlives any one service instance. It stays null until the first registerCache
   * call and is then created as a ConcurrentHashMap.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Number of foreground starts not yet matched by a finished, cancelled or failed download. Each
   * release clamps it at zero, and reaching zero triggers a save of changes and stopForeground.
   */
  private int foregroundCount;
  /**
   * Set whenever an item status changes or a load or merge alters the map. lastSaveTime moves only
   * on a successful save, and hasUnsavedChanges compares the two.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * Empty means no cache name is selected yet. setCurrentCache then merges the items gathered so
   * far into the first named cache instead of saving them under an empty name.
   */
  private String currentCacheName = "";
  /**
   * Name of the save in progress, or empty or null when none is running. saveCache skips a second
   * save of the same name while this holds it, and each saver result is matched against it.
   */
  private String savingFile;
  /**
   * When the running save started. SAVED records it as the last save time, so changes made while
   * the save runs stay unsaved.
   */
  private long savingTime;
  /**
   * Name of the plain load in progress. Cancel, not-found and error results from the loader are
   * acted on only when they match it. Merge-and-delete loads started by loadAndMerge do not set
   * it.
   */
  private String loadingFile;
  /**
   * External listener, called after the STATUS_CHANGE broadcast for every status change the maps
   * report.
   */
  private AudioCacheApi.StatusListener listener;
  /**
   * URLs whose downloads hold a foreground start. It is set back to null whenever it becomes
   * empty, so a null set and an empty set mean the same thing.
   */
  private Set<String> pendingDownloads;

  /**
   * Capacity given to every AudioCacheMap this service creates.
   */
  static int defaultCapacity() {
    return 1024;
  }

  /**
   * The count rises before startForeground, so each call must be balanced by exactly one decrement
   * from releaseForeground or a download result. Repeated calls re-post the same notification id.
   */
  private void showForegroundNotification(Notification notification)
  {
    foregroundCount++;
    startForeground(FOREGROUND_NOTIFICATION, notification);
  }

  /**
   * Undoes showForegroundNotification for a request that queued no download.
   */
  private void releaseForeground()
  {
    // Example: with one start outstanding, the count drops from 1 to 0, and stopForeground(true)
    // removes the notification. A count that was already 0 is clamped back to 0.
    foregroundCount--;
    if (foregroundCount <= 0)
    {
      foregroundCount = 0;
      stopForeground(true);
    }
  }

  /**
   * A null or empty name is ignored. A null map removes the entry for the name instead of storing
   * null.
   */
  public static void registerCache(String cacheName, AudioCacheMap cacheMap)
  {
    if (null != cacheName && cacheName.length() > 0)
    {
      if (null == cacheMaps)
      {
        // Created lazily, so getCache returns null for every name until something has been
        // registered.
        cacheMaps = new java.util.concurrent.ConcurrentHashMap<>();
      }
      if (null != cacheMaps)
      {
        if (cacheMap != null)
        {
          cacheMaps.put(cacheName, cacheMap);
        }
        else
        {
          cacheMaps.remove(cacheName);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, an unknown name, or before the registry exists.
   */
  public static AudioCacheMap getCache(String cacheName)
  {
    if (null != cacheName && cacheName.length() > 0 && null != cacheMaps)
    {
      return cacheMaps.get(cacheName);
    }
    return null;
  }

  /**
   * Persists a notfound_<name> flag in the private "AudioCacheService" preferences. loadAndMerge
   * reads this flag and never starts a merge load for a marked name. A null or empty name is
   * ignored.
   */
  private static void markNotFound(Context context, String cacheName)
  {
    if (null != cacheName && cacheName.length() > 0)
    {
      // Mark that audio cache file was not found.
      SharedPreferences sp = context.getSharedPreferences("AudioCacheService",
          Context.MODE_PRIVATE);
      if (null != sp)
      {
        SharedPreferences.Editor editor = sp.edit();
        if (null != editor)
        {
          // Mark that the cache was not found so no file lookups occurs.
          editor.putBoolean("notfound_" + cacheName, true);
          // apply writes asynchronously, but later reads through the same SharedPreferences
          // instance already see the new value.
          editor.apply();
        }
      }
    }
  }

  /**
   * Starts AudioCacheSaver as a foreground service for the name. The call is skipped for an empty
   * name, a null map, or a name whose save is still running. Only one save is tracked, so starting
   * a save for another name replaces savingFile.
   */
  private void saveCache(String cacheName, AudioCacheMap cacheMap)
  {
    if (null != cacheName && cacheName.length() > 0 && null != cacheMap &&
        !cacheName.equals(savingFile))
    {
      Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
      // Registering first ensures that getCache(cacheName) returns the map being saved, both while
      // the save runs and afterwards.
      registerCache(cacheName, cacheMap);
      i.putExtra("com.ixvino.lgucacahandkaoffln.extra.FILENAME", cacheName);
      savingFile = cacheName;
      // Captured at the start, so any change made while the saver runs has a later time and still
      // counts as unsaved after SAVED arrives.
      savingTime = System.currentTimeMillis();
      android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
    }
  }

  /**
   * With no registered map for the name, a new map is created, registered and loaded from file;
   * with mergeCache true it first takes the current items.
   * When LOADED arrives for this name, this method runs again with mergeCache true. A registered
   * map gets this service's listeners so its changes and deletions reach the broadcasts here.
   */
  private void switchCacheTo(String cacheName, boolean mergeCache)
  {
    AudioCacheMap cacheMap = getCache(cacheName);
    if (null == cacheMap)
    {
      // The old map is kept so its items can be copied into the fresh map before the file load
      // replaces the registry lookup path.
      AudioCacheMap previousCache = currentCache;
      currentCache = new AudioCacheMap(defaultCapacity(), deleteCallback);
      if (mergeCache && null != previousCache)
      {
        currentCache.merge(previousCache);
      }
      currentCache.statusListener = statusListener;
      registerCache(cacheName, currentCache);
      loadCache(cacheName);
    }
    else
    {
      // A map taken from the registry may have been created elsewhere, so this service's listeners
      // are attached before it becomes current.
      cacheMap.deleteListener = deleteCallback;
      cacheMap.statusListener = statusListener;
      // The identity check avoids merging a map into itself when the registered map already is the
      // current one.
      if (mergeCache && null != currentCache && cacheMap != currentCache)
      {
        cacheMap.merge(currentCache);
      }
      currentCache = cacheMap;
    }
    currentCacheName = cacheName;
  }

  /**
   * Saves under currentCacheName, so it does nothing useful while no name is selected, because
   * saveCache ignores an empty name.
   */
  private void saveIfChanged()
  {
    if (hasUnsavedChanges())
    {
      saveCache(currentCacheName, currentCache);
    }
  }

  /**
   * Built once and reused. Content text and progress set by one build stay on the builder until
   * the next caller overwrites them.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (null == notificationBuilder)
    {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Every broadcast below goes through LocalBroadcastManager, so only receivers in this process
   * see it. CATEGORY_DEFAULT is added to each one, and download results carry the URL as FROM_URI
   * and the file as TO_PATH.
   */
  final void broadcastDeleted(String key, String path) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixvino.lgucacahandkaoffln.AudioCache.broadcast.DELETED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixvino.lgucacahandkaoffln.extra.FROM_URI", key);
    broadcast.putExtra("com.ixvino.lgucacahandkaoffln.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastAlreadyInCache(String key, String path) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixvino.lgucacahandkaoffln.AudioCache.broadcast.ALREADY_IN_CACHE");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixvino.lgucacahandkaoffln.extra.FROM_URI", key);
    broadcast.putExtra("com.ixvino.lgucacahandkaoffln.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Carries an empty FILE and no ERROR_MESSAGE. Load, save and download failures without their own
   * message use this form.
   */
  final void broadcastError() {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixvino.lgucacahandkaoffln.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixvino.lgucacahandkaoffln.extra.FILE", "");
    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastErrorMessage(String filename, String message) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixvino.lgucacahandkaoffln.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixvino.lgucacahandkaoffln.extra.ERROR_MESSAGE", message);
    broadcast.putExtra("com.ixvino.lgucacahandkaoffln.extra.FILE", filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastLoaded(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixvino.lgucacahandkaoffln.AudioCache.broadcast.LOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixvino.lgucacahandkaoffln.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Used for both a cancelled load and a cancelled save. The filename tells listeners which one it
   * was.
   */
  final void broadcastCancelled(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixvino.lgucacahandkaoffln.AudioCache.broadcast.CANCELLED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixvino.lgucacahandkaoffln.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Saves the current map under the given name, which may differ from currentCacheName when
   * SAVE_CACHE names another file.
   */
  private void saveCurrentCache(String cacheName)
  {
    saveCache(cacheName, currentCache);
  }

  private void broadcastSaved(String cacheName) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixvino.lgucacahandkaoffln.AudioCache.broadcast.SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixvino.lgucacahandkaoffln.extra.FILENAME", cacheName);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastDownloading(String key, String path) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixvino.lgucacahandkaoffln.AudioCache.broadcast.DOWNLOADING");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixvino.lgucacahandkaoffln.extra.FROM_URI", key);
    broadcast.putExtra("com.ixvino.lgucacahandkaoffln.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastDownloaded(String key, String path) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixvino.lgucacahandkaoffln.AudioCache.broadcast.DOWNLOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixvino.lgucacahandkaoffln.extra.FROM_URI", key);
    broadcast.putExtra("com.ixvino.lgucacahandkaoffln.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Example: change at 1000 and save started at 1500 gives false after SAVED. A change at 1600
   * during that save gives true.
   */
  private boolean hasUnsavedChanges()
  {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Set in onCreate. Every broadcast sent and every receiver registered goes through it.
   */
  android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * After any save result (saved, cancelled or error), a nonempty name here is loaded and then
   * cleared. loadCache also clears it when it starts that name itself.
   */
  private String pendingLoadName = "";

  public final String getCacheDirectory() {
    return null != currentCache ? currentCache.getCacheDirectory() : "";
  }

  /**
   * The set is created lazily. Adding a URL that is already present leaves a single entry.
   */
  private void addPending(String filename)
  {
    if (null == pendingDownloads)
    {
      pendingDownloads = new android.support.v4.util.ArraySet<>();
    }
    pendingDownloads.add(filename);
  }

  /**
   * False for a null URL or while no downloads are tracked.
   */
  final boolean isPending(String filename)
  {
    return null != pendingDownloads && null != filename && pendingDownloads.contains(filename);
  }

  /**
   * Listener installed on every map this service adopts, so each status change marks the cache
   * dirty, is broadcast, and is then forwarded.
   */
  private class StatusListenerImpl implements AudioCacheApi.StatusListener {
    @Override
    public void onStatusChanged(String fileName, CacheItem.ItemStatus status) {
      // Recording the time first means the next saveIfChanged or release to zero writes this
      // change to file.
      lastChangeTime = System.currentTimeMillis();
      // Broadcast status change
      Intent broadcast = new Intent();
      broadcast.setAction("com.ixvino.lgucacahandkaoffln.AudioCache.broadcast.STATUS_CHANGE");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.ixvino.lgucacahandkaoffln.extra.STATUS", status.name());
      broadcast.putExtra("com.ixvino.lgucacahandkaoffln.extra.FILE", fileName);
      broadcastManager.sendBroadcast(broadcast);
      if (null != listener) {
        listener.onStatusChanged(fileName, status);
      }
    }
  }

  /**
   * Receives the outcome of each deletion a map performs. Success becomes a DELETED broadcast, and
   * failure becomes an ERROR broadcast carrying a formatted message with the path.
   */
  private final AudioCacheMap.MapDeleteListener deleteCallback = new AudioCacheMap.MapDeleteListener() {
    @Override
    public final void onFileDeleted(String key, String path, boolean deleted) {
      if (deleted) {
        broadcastDeleted(key, path);
      }
      else
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    }
  };

  /**
   * Present from construction so that calls made before any cache name is chosen still have a map
   * to use. onCreate replaces it if it is the EMPTY map.
   */
  private AudioCacheMap currentCache = new AudioCacheMap(defaultCapacity(), deleteCallback);

  private StatusListener statusListener = new StatusListenerImpl();

  @Override
  public IBinder onBind(Intent intent) {
    // A new binder is made for each bind, wrapping this service.
    return new ServiceBinder<>(this);
  }

  /**
   * Starts AudioCacheLoader as a plain service for a plain load. A null or empty name, or the name
   * already being loaded, is ignored. The result comes back through AudioCacheLoaderReceiver.
   */
  final void loadCache(String cacheName)
  {
    if (null != cacheName && cacheName.length() > 0 && !cacheName.equals(loadingFile))
    {
      Intent loadIntent = new Intent(this, AudioCacheLoader.class);
      loadIntent.putExtra("com.ixvino.lgucacahandkaoffln.extra.FILENAME", cacheName);
      loadingFile = cacheName;
      startService(loadIntent);
      // A load that was waiting under pendingLoadName is now under way, so it is not started a
      // second time after the next save result.
      if (cacheName.equals(pendingLoadName))
      {
        pendingLoadName = "";
      }
    }
  }

  /**
   * Handles loader results in two modes. Results flagged MERGE_AND_DELETE come from loadAndMerge.
   * All other results are plain loads, matched against loadingFile or currentCacheName.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver 
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixvino.lgucacahandkaoffln.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String cacheName = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.FILENAME");
        if (null != cacheName && cacheName.length() > 0)
        {
          boolean mergeAndDelete = intent.getBooleanExtra("com.ixvino.lgucacahandkaoffln.extra.MERGE_AND_DELETE", false);
          // Example: the current cache is "a" and the loaded cache is "b". The map for "b"
          // receives a's items, becomes current, and is registered as "a". File "b" is deleted,
          // notfound_b is set, "b" leaves the registry, and LOADED is broadcast for "b".
          if (mergeAndDelete)
          {
            // Merge the current cache into the loaded one and delete the loaded cache file.
            String currentCacheName = AudioCacheService.this.currentCacheName;
            if (cacheName.length() > 0 && !cacheName.equals(currentCacheName))
            {
              AudioCacheMap other = getCache(cacheName);
              if (null != other)
              {
                other.deleteListener = deleteCallback;
                other.statusListener = statusListener;
                if (other != currentCache && null != currentCache)
                {
                  // Current items are copied into the loaded map, so the adopted map holds entries
                  // from both.
                  other.merge(currentCache);
                }
                currentCache = other;
                // Re-registering under the current name makes later lookups for that name find the
                // merged map instead of the old one.
                registerCache(currentCacheName, currentCache);
                java.io.File file = AudioCacheService.this.getFileStreamPath(cacheName);
                String path = file.getAbsolutePath();
                if (file.exists())
                {
                  // The delete result is not used; the not-found flag below already stops further
                  // merge loads of this name.
                  final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleteComplete(boolean success)
                    {
                    }
                  });
                  task.execute(path);
                }
                // Marked even when the file was already gone, so loadAndMerge will not request
                // this name again.
                markNotFound(AudioCacheService.this, cacheName);
                if (null != cacheName && cacheName.length() > 0 && null != cacheMaps)
                {
                  cacheMaps.remove(cacheName);
                }
                // Marks the merged map as dirty so that the next saveIfChanged writes it under the
                // current name.
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(cacheName);
              }
            }
          }
          else
          {
            // A plain load counts only when its name is still the current one. A result for a name
            // that was switched away from is dropped.
            if (cacheName.equals(currentCacheName))
            {
              // With the merge flag set, switchCacheTo adopts whatever map is now registered under
              // the name and, if that map is not already current, copies the current items into
              // it.
              switchCacheTo(cacheName, true);
              if (cacheName.equals(pendingLoadName))
              {
                pendingLoadName = "";
              }
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(cacheName);
              // loadingFile is cleared only after the map is adopted, so a repeat request for the
              // same name during the load is ignored by loadCache.
              loadingFile = "";
            }
          }
        }
      }
      else if ("com.ixvino.lgucacahandkaoffln.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String filename = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.FILENAME");
        // Only the load being tracked is reported. A cancel for any other name is dropped.
        if (null != filename && filename.equals(loadingFile))
        {
          broadcastCancelled(filename);
          loadingFile = "";
        }
      }
      else if ("com.ixvino.lgucacahandkaoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        String cacheName = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.FILENAME");
        // A missing file in merge mode is not an error for listeners. The name is only marked so
        // that it is not tried again.
        if (intent.getBooleanExtra("com.ixvino.lgucacahandkaoffln.extra.MERGE_AND_DELETE", false))
        {
          markNotFound(AudioCacheService.this, cacheName);
        }
        else if (null != cacheName && cacheName.equals(loadingFile))
        {
          broadcastError();
          loadingFile = "";
        }
      }
      else if ("com.ixvino.lgucacahandkaoffln.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String cacheName = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.FILENAME");
        // Errors from merge-and-delete loads are ignored entirely. A plain load error is broadcast
        // only for the tracked load.
        if (!intent.getBooleanExtra("com.ixvino.lgucacahandkaoffln.extra.MERGE_AND_DELETE", false))
        {
          if (null != cacheName && cacheName.equals(loadingFile))
          {
            broadcastError();
            loadingFile = "";
          }
        }
      }
    }
  }

  /**
   * Saver results for the tracked save. Each of the three outcomes clears savingFile and starts
   * any waiting load, but only SAVED moves lastSaveTime, so after a cancel or error the changes
   * still count as unsaved.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixvino.lgucacahandkaoffln.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String filename = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.FILENAME");
        if (null != filename && filename.equals(savingFile))
        {
          // Uses the start time of the save rather than the current time, so changes made while
          // the saver ran stay newer than the save.
          lastSaveTime = savingTime;
          broadcastSaved(filename);
          savingFile = "";
          // Attempt to load any pending cache name.
          if (null != pendingLoadName && pendingLoadName.length() > 0)
          {
            // Loading waits for the save to finish, so the file it reads is the one just written.
            loadCache(pendingLoadName);
            pendingLoadName = "";
          }
        }
      }
      else if ("com.ixvino.lgucacahandkaoffln.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String filename = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.FILENAME");
        if (null != filename && filename.equals(savingFile))
        {
          broadcastCancelled(filename);
          savingFile = "";
          // Attempt to load any pending cache name.
          if (null != pendingLoadName && pendingLoadName.length() > 0)
          {
            loadCache(pendingLoadName);
            pendingLoadName = "";
          }
        }
      }
      else if ("com.ixvino.lgucacahandkaoffln.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String filename = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.FILENAME");
        if (null != filename && filename.equals(savingFile))
        {
          broadcastError();
          savingFile = "";
          // Attempt to load any pending cache name.
          if (null != pendingLoadName && pendingLoadName.length() > 0)
          {
            loadCache(pendingLoadName);
            pendingLoadName = "";
          }
        }
      }
    }
  }

  /**
   * Results from AudioCacheUpdater, which this service starts for downloads tagged with a cache
   * other than the current one. The URL arrives here as KEY and the file as PATH, not as FROM_URI
   * and TO_PATH.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixvino.lgucacahandkaoffln.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        String filename = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.KEY");
        if (null != filename && filename.length() > 0)
        {
          String path = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.PATH");
          // The autoplay PendingIntent is fired only when the AUTOPLAY flag is set, and only after
          // the item has been recorded.
          if (intent.getBooleanExtra("com.ixvino.lgucacahandkaoffln.extra.AUTOPLAY", false))
          {
            // Attempt to get extra autoplay intent to dispatch
            PendingIntent pendingIntent =
                intent.getParcelableExtra("com.ixvino.lgucacahandkaoffln.extra.AUTOPLAY_INTENT");
            if (null != pendingIntent)
            {
              try
              {
                // A cancelled PendingIntent only skips playback. The download is still reported as
                // done.
                pendingIntent.send();
              }
              catch (PendingIntent.CanceledException ex)
              {
              }
            }
          }
          // Only a download that holds a foreground start releases one. Any other result only
          // broadcasts DOWNLOADED.
          if (isPending(filename))
          {
            if (null != pendingDownloads)
            {
              pendingDownloads.remove(filename);
              if (pendingDownloads.isEmpty())
              {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(filename, path);
            // The save starts before stopForeground, so changes are written as soon as the last
            // tracked download ends.
            foregroundCount--;
            if (foregroundCount <= 0)
            {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
          else
          {
            broadcastDownloaded(filename, path);
          }
        }
      }
      else if ("com.ixvino.lgucacahandkaoffln.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        String filename = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.KEY");
        if (null != filename && filename.length() > 0)
        {
          if (isPending(filename))
          {
            if (null != pendingDownloads)
            {
              pendingDownloads.remove(filename);
              if (pendingDownloads.isEmpty())
              {
                pendingDownloads = null;
              }
            }
            foregroundCount--;
            if (foregroundCount <= 0)
            {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      else if ("com.ixvino.lgucacahandkaoffln.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        String filename = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.KEY");
        if (null != filename && filename.length() > 0)
        {
          // Not completed, because error.
          if (isPending(filename))
          {
            if (null != pendingDownloads)
            {
              pendingDownloads.remove(filename);
              if (pendingDownloads.isEmpty())
              {
                pendingDownloads = null;
              }
            }
            foregroundCount--;
            if (foregroundCount <= 0)
            {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Sets up the broadcast manager, the notification channel and the current map, then registers
   * the four receivers. Each receiver field is checked first so that a receiver is not registered
   * twice while its field is still set.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      // The channel id matches the one the builder uses. Low importance, a hidden lock-screen
      // view, and no badge, lights or vibration keep download progress quiet. Channels exist only
      // from Android O onward, so older versions skip this step.
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      // Configure the notification channel.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // The EMPTY map and a null map are both replaced with a fresh map, so the listener assignment
    // below always has a map to attach to.
    if (null == currentCache || currentCache == AudioCacheMap.EMPTY)
    {
      currentCache = new AudioCacheMap(defaultCapacity(), deleteCallback);
    }
    currentCache.statusListener = statusListener;

    if (null == downloaderReceiver)
    {
      IntentFilter filter = new IntentFilter("com.ixvino.lgucacahandkaoffln.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.ixvino.lgucacahandkaoffln.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.ixvino.lgucacahandkaoffln.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.ixvino.lgucacahandkaoffln.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.ixvino.lgucacahandkaoffln.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (null != downloaderReceiver)
      {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }

    if (null == saverReceiver)
    {
      IntentFilter filter = new IntentFilter("com.ixvino.lgucacahandkaoffln.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.ixvino.lgucacahandkaoffln.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.ixvino.lgucacahandkaoffln.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if (null != saverReceiver)
      {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // No save can be in progress for a receiver registered just now, so the tracked name
        // starts empty.
        savingFile = "";
      }
    }

    if (null == loaderReceiver)
    {
      IntentFilter filter = new IntentFilter("com.ixvino.lgucacahandkaoffln.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.ixvino.lgucacahandkaoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.ixvino.lgucacahandkaoffln.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.ixvino.lgucacahandkaoffln.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if (null != loaderReceiver)
      {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFile = "";
      }
    }

    if (null == updaterReceiver)
    {
      IntentFilter filter = new IntentFilter("com.ixvino.lgucacahandkaoffln.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.ixvino.lgucacahandkaoffln.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.ixvino.lgucacahandkaoffln.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (null != updaterReceiver)
      {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  /**
   * Unregisters every receiver first so that no loader, saver or downloader result reaches a
   * half-destroyed service. It then saves changes, if any, and detaches the listeners from the
   * map.
   */
  @Override
  public void onDestroy()
  {
    if (null != downloaderReceiver)
    {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (null != saverReceiver)
    {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (null != loaderReceiver)
    {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (null != updaterReceiver)
    {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // saveCache registers the map under its name, so the registry still holds it after
    // currentCache is dropped below.
    saveIfChanged();
    if (null != currentCache)
    {
      currentCache.statusListener = null;
      currentCache.deleteListener = null;
    }
    currentCache = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Precondition: intent and its action are non-null. START_NOT_STICKY means the system does not
    // restart this service with a null intent after killing it.
    String action = intent.getAction();
    if (action.equals("com.ixvino.lgucacahandkaoffln.AudioCache.action.START"))
    {
      // Starting service is enough. No extra step is required here.
    }
    else if (action.equals("com.ixvino.lgucacahandkaoffln.AudioCache.action.SAVE_CACHE"))
    {
      String cacheName = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.FILENAME");
      // An empty or missing name falls back to the current name. If both are empty, the save or
      // load below ignores the request.
      if (null == cacheName || cacheName.length() == 0)
      {
        if (null != currentCacheName && currentCacheName.length() > 0)
        {
          cacheName = currentCacheName;
        }
      }
      // Without ONLY_IF_CHANGED the save is forced. With it, the save runs only when a change is
      // newer than the last save.
      if (!intent.getBooleanExtra("com.ixvino.lgucacahandkaoffln.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
      {
        saveCurrentCache(cacheName);
      }
    }
    else if (action.equals("com.ixvino.lgucacahandkaoffln.AudioCache.action.LOAD_CACHE"))
    {
      String cacheName = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.FILENAME");
      if (null == cacheName || cacheName.length() == 0)
      {
        if (null != currentCacheName && currentCacheName.length() > 0)
        {
          cacheName = currentCacheName;
        }
      }
      loadCache(cacheName);
    }
    else if (action.equals("com.ixvino.lgucacahandkaoffln.AudioCache.action.SET_ITEM"))
    {
      // Nothing to do for this action.
    }
    else if (action.equals("com.ixvino.lgucacahandkaoffln.AudioCache.action.DOWNLOAD"))
    {
      // The boolean result of enqueueDownload is not reported back to the sender of this intent.
      String fromUri = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.ixvino.lgucacahandkaoffln.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.ixvino.lgucacahandkaoffln.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent =
          intent.getParcelableExtra("com.ixvino.lgucacahandkaoffln.extra.AUTOPLAY_INTENT");
      enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
    }
    else if (action.equals("com.ixvino.lgucacahandkaoffln.AudioCache.action.DELETE"))
    {
      String fromUri = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.FROM_URI");
      deleteCache(fromUri);
    }
    // A killed service is not restarted. The in-memory state is lost, and any unsaved changes not
    // written by onDestroy are lost with it.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when a client binds again.
    return true;
  }

  @Override
  public final void setStatusListener(AudioCacheApi.StatusListener listener) {
    this.listener = listener;
  }

  @Override
  public final void setItemState(String key, int state, CacheItem.ItemStatus status) {
    if (null != currentCache) {
      currentCache.setItemState(key, state, status);
    }
  }

  @Override
  public final void setItemStatus(String key, CacheItem.ItemStatus status) {
    if (null != currentCache) {
      currentCache.setItemStatus(key, status);
    }
  }

  @Override
  public final void setItemProgress(String key, int progress) {
    if (null != currentCache) {
      currentCache.setItemProgress(key, progress);
    }
  }

  /**
   * The flag is stored as the map's cached marker for the key.
   */
  @Override
  public final void setItemFlag(String key, boolean enable) {
    if (null != currentCache) {
      currentCache.setCached(key, enable);
    }
  }

  /**
   * Precondition: cacheName is non-null. An empty name is ignored, and the current name is a
   * no-op. With no name selected yet, the gathered items are merged into the new cache. Otherwise
   * the old cache is saved under its own name and the new one is switched to without merging.
   */
  @Override
  public final void setCurrentCache(String cacheName) {
    if (cacheName.length() > 0)
    {
      if (null != currentCache)
      {
        if (cacheName.equals(currentCacheName))
        {
          return;
        }
        if (null == currentCacheName || currentCacheName.length() <= 0)
        {
          switchCacheTo(cacheName, true);
          return;
        }
        // Registering before the save keeps the old map in the registry even when saveCache skips
        // the save, so a later switch back finds it through getCache instead of reloading.
        registerCache(currentCacheName, currentCache);
        saveCurrentCache(currentCacheName);
      }
      switchCacheTo(cacheName, false);
    }
  }

  @Override
  public final void loadAndMerge(String cacheName) {
    // Precondition: cacheName is non-null. Unlike loadCache, this does not set loadingFile, so
    // merge loads run apart from plain-load tracking.
    if (cacheName.length() > 0)
    {
      // Skip caches already marked as not found.
      boolean notFound = false;
      if (cacheName.length() > 0)
      {
        SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (null != sp)
        {
          notFound = sp.getBoolean("notfound_" + cacheName, false);
        }
      }
      // Names flagged not found and the current name are skipped. The result is handled by the
      // merge branch of AudioCacheLoaderReceiver.
      if (!notFound && !cacheName.equals(currentCacheName))
      {
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.ixvino.lgucacahandkaoffln.extra.FILENAME", cacheName);
        loadIntent.putExtra("com.ixvino.lgucacahandkaoffln.extra.MERGE_AND_DELETE", true);
        startService(loadIntent);
      }
    }
  }

  @Override
  public final boolean isCached(String url) {
    return null != currentCache ? currentCache.isCached(url) : false;
  }

  @Override
  public final boolean hasItem(String url) {
    return null != currentCache ? currentCache.hasItem(url) : false;
  }

  @Override
  public final CacheItem getItem(String url) {
    return null != currentCache ? currentCache.getItem(url) : CacheItem.empty();
  }

  /**
   * Returns true only when the network is available and the URL is marked cached, even if nothing
   * was deleted. An existing file is deleted in the background, and the map is updated and DELETED
   * is broadcast only on success. If the file is already gone, the item is reset without any
   * broadcast.
   */
  @Override
  public final boolean deleteCache(final String url)
  {
    if (null != currentCache && null != url && url.length() > 0)
    {
      if (NetworkUtils.isAvailable())
      {
        if (currentCache.isCached(url))
        {
          final String path = currentCache.getPath(url);
          final String key = url;
          if (null != path && path.length() > 0)
          {
            java.io.File file = new java.io.File(path);
            if (file.exists())
            {
              final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onDeleteComplete(boolean success)
                {
                  if (success)
                  {
                    currentCache.setCached(key, false);
                    currentCache.setItemStatus(key, CacheItem.ItemStatus.READY);
                    broadcastDeleted(key, path);
                  }
                  else
                  {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                  }
                }
              });
              task.execute(path);
            }
            else
            {
              currentCache.setCached(key, false);
              currentCache.setItemStatus(key, CacheItem.ItemStatus.READY);
            }
          }
          else
          {
            // Nothing to delete.
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns true without a new notification if the URL is already pending. Foreground starts
   * before any check. On a cache hit with the file present, the item is set READY and
   * ALREADY_IN_CACHE is broadcast with no download. Otherwise, with network, the item is queued,
   * given a fresh path and handed to FileDownloader. Returns false when nothing was started. A
   * request that queues no download releases its foreground start again.
   */
  @Override
  public final boolean enqueueDownload(final String url, boolean overwrite,
      boolean autoplay, PendingIntent autoplayIntent) 
  {
    // A URL that is already tracked gets no second notification or foreground start.
    if (isPending(url))
    {
      return true;
    }
    Notification notification = getNotificationBuilder()
        .setContentText("")
        .build();
    showForegroundNotification(notification);
    // Check if already in cache.
    if (null != currentCache)
    {
      if (null != url && url.length() > 0)
      {
        // With overwrite set, the cache-hit check is skipped and a new download is always queued.
        // A cached entry whose file is missing also falls through to a download.
        if (!overwrite && currentCache.isCached(url))
        {
          String path = currentCache.getPath(url);
          java.io.File file = new java.io.File(path);
          if (file.exists())
          {
            currentCache.setItemStatus(url, CacheItem.ItemStatus.READY);
            broadcastAlreadyInCache(url, path);
            releaseForeground();
            return true;
          }
        }
        if (NetworkUtils.isAvailable())
        {
          currentCache.setItemStatus(url, CacheItem.ItemStatus.QUEUED);
          // The cache directory is created before the file path inside it is produced. The mkdirs
          // result is not checked.
          java.io.File dir = new java.io.File(currentCache.getCacheDirectory());
          dir.mkdirs();
          // A new path is made and stored for every download, and TO_PATH reads it back from the
          // map.
          String path = currentCache.createPath(url);
          currentCache.setPath(url, path);
          final Intent intent = new Intent(this, FileDownloader.class);
          intent.putExtra("com.ixvino.lgucacahandkaoffln.extra.FROM_URI", url);
          intent.putExtra("com.ixvino.lgucacahandkaoffln.extra.TO_PATH", currentCache.getPath(url));
          intent.putExtra("com.ixvino.lgucacahandkaoffln.extra.ACCEPT_HEADER", "audio/*");
          intent.putExtra("com.ixvino.lgucacahandkaoffln.extra.AUTOPLAY", autoplay);
          // Tags the download with the cache it was started for. FileDownloaderReceiver compares
          // this tag with currentCacheName to decide whether a result belongs to the current
          // cache.
          intent.putExtra("com.ixvino.lgucacahandkaoffln.extra.AUDIO_CACHE_FILENAME", currentCacheName);
          intent.putExtra("com.ixvino.lgucacahandkaoffln.extra.TIMESTAMP", System.currentTimeMillis());
          if (null != autoplayIntent)
          {
            intent.putExtra("com.ixvino.lgucacahandkaoffln.extra.AUTOPLAY_INTENT", autoplayIntent);
          }
          intent.putExtra("com.ixvino.lgucacahandkaoffln.extra.OVERWRITE", false);

          java.util.ArrayList<String> list = new java.util.ArrayList<>();
          // Responses of this type are listed to FileDownloader as unacceptable for an audio
          // download.
          list.add("text/html");

          intent.putStringArrayListExtra("com.ixvino.lgucacahandkaoffln.extra.UNACCEPTABLE_MIME_TYPES", list);

          startService(intent);
          // The URL is tracked only once the downloader has been started. Its result later
          // decrements the foreground count that was raised above.
          addPending(url);
          return true;
        }
      }
    }
    releaseForeground();
    return false;
  }

  @Override
  public final boolean startDownload(String url) {
    return enqueueDownload(url, false, false, null);
  }

  @Override
  public final void cancelDownload(String url) {
    // Only queued or running downloads are cancelled.
    if (null != currentCache && null != url && url.length() > 0) {
      // Only items that are queued or still downloading are sent a cancel. Any other status makes
      // this a no-op.
      CacheItem.ItemStatus status = currentCache.getStatus(url);
      if (status == CacheItem.ItemStatus.QUEUED ||
          status == CacheItem.ItemStatus.DOWNLOADING) {
        // The cancel carries the same URI and cache tag as the original download request.
        Intent intent = new Intent("com.ixvino.lgucacahandkaoffln.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.ixvino.lgucacahandkaoffln.extra.FROM_URI", url);
        intent.putExtra("com.ixvino.lgucacahandkaoffln.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.ixvino.lgucacahandkaoffln.extra.AUDIO_CACHE_FILENAME", currentCacheName);
        startService(intent);
      }
    }
  }

  @Override
  public final String getPath(String url) {
    return null != currentCache ? currentCache.getPath(url) : "";
  }

  @Override
  public final String getFileName(String url) {
    return null != currentCache ? currentCache.getFileName(url) : "";
  }

  /**
   * Downloader results. A result is applied to the current map when it is tagged with the current
   * cache name ("ours") or when the current map already holds the URL.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean ours;
      {
        String cacheName = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.AUDIO_CACHE_FILENAME");
        // Computed once per result and compared with currentCacheName as it is at delivery time,
        // not at the time the download started.
        ours = null != cacheName && cacheName.equals(currentCacheName);
      }
      if ("com.ixvino.lgucacahandkaoffln.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String key = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.FROM_URI");
        if (null != key && key.length() > 0 && (ours || currentCache.hasItem(key)))
        {
          // Broadcast downloading
          String path = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.TO_PATH");
          currentCache.setItemStatus(key, CacheItem.ItemStatus.DOWNLOADING);
          // Downloads started from elsewhere for items in this map become tracked here too. Their
          // later result then releases a foreground start.
          addPending(key);
          broadcastDownloading(key, path);
        }
      }
      if ("com.ixvino.lgucacahandkaoffln.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String key = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.FROM_URI");
        if (null != key && key.length() > 0)
        {
          if (ours || currentCache.hasItem(key))
          {
            String path = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.TO_PATH");
            currentCache.setCached(key, true);
            currentCache.setItemStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            if (intent.getBooleanExtra("com.ixvino.lgucacahandkaoffln.extra.AUTOPLAY", false))
            {
              // Attempt to get extra autoplay intent to dispatch
              PendingIntent pendingIntent =
                  intent.getParcelableExtra("com.ixvino.lgucacahandkaoffln.extra.AUTOPLAY_INTENT");
              if (null != pendingIntent)
              {
                try
                {
                  pendingIntent.send();
                }
                catch (PendingIntent.CanceledException ex)
                {
                }
              }
            }
            // Taken before the URL is removed from the pending set, because after removal
            // isPending would return false.
            boolean downloading = ours || isPending(key);
            if (null != pendingDownloads)
            {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
              {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(key, path);
            if (downloading)
            {
              foregroundCount--;
              if (foregroundCount <= 0)
              {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // A result tagged with another cache is also handed to AudioCacheUpdater, even when the
          // current map holds the same URL, so that the other cache records the download too.
          if (!ours)
          {
            // Let the updater record the download in the cache it belongs to.
            String path = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.TO_PATH");
            String cacheName;
            if (null != key && key.length() > 0 &&
                null != path && path.length() > 0 &&
                null != (cacheName = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.AUDIO_CACHE_FILENAME")) &&
                cacheName.length() > 0)
            {
              Intent updateIntent = new Intent("com.ixvino.lgucacahandkaoffln.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                  getApplicationContext(), AudioCacheUpdater.class);
              if (null != intent)
              {
                // All downloader extras are copied, including AUTOPLAY and AUTOPLAY_INTENT, before
                // KEY and PATH are added in the form that AudioCacheUpdaterReceiver reads.
                updateIntent.putExtras(intent.getExtras());
              }
              updateIntent.putExtra("com.ixvino.lgucacahandkaoffln.extra.AUDIO_CACHE_FILENAME", cacheName);
              updateIntent.putExtra("com.ixvino.lgucacahandkaoffln.extra.KEY", key);
              updateIntent.putExtra("com.ixvino.lgucacahandkaoffln.extra.PATH", path);
              // The updater is started as a foreground service, and its outcome comes back through
              // AudioCacheUpdaterReceiver.
              android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
            }
          }
        }
      }
      if ("com.ixvino.lgucacahandkaoffln.FileDownloader.broadcast.PROGRESS".equals(action)) {
        // Update the download notification with the progress.
        String key = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.FROM_URI");
        if (null != key && key.length() > 0 &&
            (ours || currentCache.hasItem(key)))
        {
          long progressBytes = intent.getLongExtra("com.ixvino.lgucacahandkaoffln.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.ixvino.lgucacahandkaoffln.extra.TOTAL_BYTES", 0);
          String path = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.TO_PATH");
          String filename = "";
          if (path != null)
          {
            // Example: "/files/a/song.mp3" gives "song.mp3", "c:\\x\\b.mp3" gives "b.mp3", and a
            // path with neither separator is shown whole. A null path leaves the text empty.
            int sep =
                path.lastIndexOf('/');
            if (sep < 0)
            {
              sep = path.lastIndexOf('\\');
            }
            if (sep >= 0)
            {
              filename = path.substring(sep + 1);
            }
            else
            {
              filename = path;
            }
          }
          Notification notification = getNotificationBuilder()
              .setContentText(filename)
              .setProgress((int)totalBytes, (int)progressBytes, false)
              .build();
          // Reposting under the foreground id updates the running notification rather than adding
          // a second one.
          notificationManager.notify(FOREGROUND_NOTIFICATION,
              notification);
        }
      }
      if ("com.ixvino.lgucacahandkaoffln.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.FROM_URI");
        if (null != key && key.length() > 0 &&
          (ours || currentCache.hasItem(key))) {
          // The item is marked cancelled for any matching result, but a foreground start is
          // released only for results tagged with the current cache or URLs being tracked.
          currentCache.setItemStatus(key, CacheItem.ItemStatus.CANCELLED);
          if (ours || isPending(key))
          {
            if (null != pendingDownloads)
            {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
              {
                pendingDownloads = null;
              }
            }
            foregroundCount--;
            if (foregroundCount <= 0)
            {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      if ("com.ixvino.lgucacahandkaoffln.FileDownloader.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.FROM_URI");
        if (null != key && key.length() > 0 &&
          (ours || currentCache.hasItem(key))) {
          currentCache.setItemStatus(key, CacheItem.ItemStatus.ERROR);
          String errorMessage =
              intent.getStringExtra("com.ixvino.lgucacahandkaoffln.extra.ERROR_MESSAGE");
          // When the downloader supplies a message, it is sent with the URL as FILE. Otherwise the
          // generic error with an empty FILE is sent.
          if (null != errorMessage && errorMessage.length() > 0)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.ixvino.lgucacahandkaoffln.AudioCache.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.ixvino.lgucacahandkaoffln.extra.ERROR_MESSAGE", errorMessage);
            broadcast.putExtra("com.ixvino.lgucacahandkaoffln.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcast);
          }
          else
          {
            broadcastError();
          }
          // Same release as for a finished download. When the last tracked download fails, the
          // changes are saved and the service leaves the foreground.
          if (ours || isPending(key))
          {
            if (null != pendingDownloads)
            {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
              {
                pendingDownloads = null;
              }
            }
            foregroundCount--;
            if (foregroundCount <= 0)
            {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
}
