/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a file, with an
 * optional limit on the file's age, expanding the current playlist with tracks taken from resource
 * string arrays, and saving it to a file. Each step records a PlaylistStatus both in a volatile
 * field and in shared preferences, so the static helpers can report progress to other components
 * without a reference to the service. Results go out as local broadcasts carrying the status name,
 * filename or playlist id, while the playlist itself is published through a static field. Cancel
 * intents are acted on at once in onStartCommand on the main thread, setting flags that the worker
 * checks after a load or expansion.
 */
package com.ixvino.lgucacahandkaoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604277853_cfcdb1314a_PlaylistManager extends IntentService {
    /**
     * Name of the shared preferences file where setStatus stores the status under the key
     * "STATUS"; getPreferencesName exposes it to other components.
     */
    private static final String PREFS_NAME = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604277853_cfcdb1314a.PlaylistManager";

    // Actions which this service can perform
    private static final String ACTION_LOAD = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604277853_cfcdb1314a.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604277853_cfcdb1314a.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604277853_cfcdb1314a.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604277853_cfcdb1314a.PlaylistManager.action.CANCEL";

    // Broadcasts which this service can send
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604277853_cfcdb1314a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604277853_cfcdb1314a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604277853_cfcdb1314a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604277853_cfcdb1314a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604277853_cfcdb1314a.PlaylistManager.broadcast.ERROR";

    // Extra data which can be passed with various Intents
    private static final String EXTRA_FILENAME = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // The status is also stored in the shared preferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Currently loaded playlist.
    private static Playlist currentPlaylist;

	/**
	 * Obtained in onCreate; every broadcast this service sends goes through it, so receivers must
	 * register with LocalBroadcastManager rather than with the Context.
	 */
	private LocalBroadcastManager broadcastManager;

    /**
     * Written by handleCancel on the main thread and read by handleLoad and handleExpand on the
     * worker thread, hence volatile. Nothing here resets it, so once set it stays true for this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by every loadPlaylist and savePlaylist call, so it always refers to the most recent
     * store; onDestroy and handleCancel reach it from the main thread.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Set only by handleExpand; onDestroy and handleCancel cancel it from the main thread while an
     * expansion runs.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1604277853_cfcdb1314a_PlaylistManager() {
        super("Audioplayer_1604277853_cfcdb1314a_PlaylistManager");
    }

    @Override
	public void onCreate()
	{
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy()
	{
        // Cancel the loader's work still in progress, unless the playlist
        // is being saved.
        if(status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
        }
        // Cancel an expansion still in progress.
        if(expander != null &&
                (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    // Generate an intent to launch the PlaylistManager to load a playlist
    // from file.
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604277853_cfcdb1314a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file, checks its timestamp against maxAgeMillisecs and reads the playlist only if
     * it is fresh enough; on success the status becomes FRESH and the playlist goes to
     * AudioService. Returns null when the file is missing, stale or unreadable, or when the store
     * reports cancellation or an error after opening; in that last case the status is left as the
     * caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        if((loader = new Playlist.PlaylistStore()) != null) {
            try {
                // Taken before opening, so time spent in open does not add to the file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if(!loader.isCancelled() && !loader.hasError()) {
                    long date = loader.timestamp;
                    // Example: with the one-day default of 86,400,000 ms and a timestamp
                    // 90,000,000 ms before now, the age exceeds the limit and the result is STALE.
                    long age = now - date;
                    // A timestamp later than now gives a negative age, which also counts as stale
                    // unless the limit is zero or negative.
                    if(maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before handleLoad decides
                        // whether to broadcast success or cancellation.
                        AudioService.playlistLoaded(playlist);
                    } else {
                        // Cached file is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new PlaylistStore and needs a non-null playlist and a
     * non-empty filename. Success ends with SAVED and a saved broadcast; a bad argument or a
     * failed write falls through to ERROR_SAVING and an error broadcast, which leaves out the
     * filename extra when filename is null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            // Setting SAVING before the write keeps onDestroy from cancelling the store while
            // writing is in progress.
            setStatus(PlaylistStatus.SAVING);
            if((loader = new Playlist.PlaylistStore(playlist)) != null) {
                try {
                    loader.write(this, filename);
                    // Update the status *after* saving has completed.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles ACTION_LOAD: the status starts at LOADING and loadPlaylist moves it to its result;
     * an absent or empty filename ends at once with ERROR_LOADING.
     */
    private void handleLoad(Intent intent) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Expire the cache after a day by default.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if(filename != null && !"".equals(filename)) {
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            // Any cancellation, whether by the flag, the store or an earlier expander, wins over
            // the result: even a playlist already read is reported as CANCELLED_LOADING.
            if(cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                if(loadedPlaylist != null) {
                    broadcastPlaylistLoaded(loadedPlaylist, filename);
                } else {
                    // The receiver learns the reason from EXTRA_STATUS, for example NOT_FOUND,
                    // STALE or ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        }
    }

    /**
     * Only the filename and id travel in the intent; the playlist is stored in currentPlaylist
     * before sending, so receivers can fetch it with getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the status current at call time; the filename and playlist id extras are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles ACTION_EXPAND: builds a new playlist from the current one's id, name and metadata
     * plus the tracks named by four string-array resource ids in the intent. On success the status
     * becomes EXPANDED, AudioService and receivers are told, and the result may be saved; with no
     * current playlist, a cancellation or no result, an error broadcast follows instead.
     */
    private void handleExpand(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        // Local copy, so a setCurrentPlaylist call from another thread cannot swap the playlist
        // partway through the expansion.
        Playlist currentPlaylistCopy = currentPlaylist;
        String currentPlaylistID = null;
        String filename = null;
        boolean saveAfterExpanding;
        if(currentPlaylistCopy != null) {
            currentPlaylistID = currentPlaylistCopy.id;
            // A missing resource id extra defaults to 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check, but savePlaylist then rejects it and reports
            // ERROR_SAVING.
            saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            // Checked before any resources are read, so a cancel that arrived earlier skips the
            // expansion entirely.
            if(cancelled) {
                expandedPlaylist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistCopy.id);
                return;
            } else {
                if (currentPlaylistCopy != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Build the expanded playlist from the current playlist's
                        // details and the given resource arrays.
                        expander = new Playlist.PlaylistExpander(currentPlaylistCopy.id,
                                currentPlaylistCopy.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the source's description, timestamps and
                            // flags, as well as its id and name.
                            expander.description = currentPlaylistCopy.description;
                            expander.modified = currentPlaylistCopy.modified;
                            expander.created = currentPlaylistCopy.created;
                            expander.flags = currentPlaylistCopy.flags;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            // A cancel that arrives while addTracks or build runs is noticed here, after the work,
            // and any result is discarded.
            if(this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistID);
            } else if(expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // broadcastPlaylistExpanded replaces currentPlaylist, so the save below writes the
                // same playlist the static field now holds.
                AudioService.playlistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                if(saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistID);
            }
        } else {
            // With no current playlist there is nothing to expand; the error carries neither
            // filename nor id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void handleSave(Intent intent) {
        // currentPlaylist may be null, for example before any load, in which case savePlaylist
        // reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }

    private void handleCancel(Intent intent) {
        // Runs on the main thread from onStartCommand while the worker may still be busy, so it
        // only sets flags and cancel requests that the worker checks after its current step.
        cancelled = true;
        if(loader != null) {
            loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
        }
        if(expander != null)
            expander.cancel();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Keeps the field and the preferences in step; the field feeds broadcast extras, the
     * preferences feed readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is persisted before the handler moves
                // on and readStatus in other components sees the new value.
                editor.commit();
            }
        }
    }

    // Cancel requests are handled in onStartCommand.
    private void handleCommand(Intent intent) {
        // Dispatches by action: LOAD, EXPAND and SAVE are handled, and any other action does
        // nothing.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                handleLoad(intent);
                return;
            }
            if(ACTION_EXPAND.equals(action)) {
                handleExpand(intent);
            } else if(ACTION_SAVE.equals(action)) {
                handleSave(intent);
            }
        }
    }

    /**
     * The file name used by readStatus and putStatus.
     */
    public static String getPreferencesName() {
        return PREFS_NAME;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * IntentService calls this on its single worker thread, one queued intent at a time, so load,
     * expand and save never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread instead of waiting in the queue behind the
            // work it must interrupt; stopSelf then ends the service, which runs the cancellation
            // checks in onDestroy.
            if (ACTION_CANCEL.equals(action)) {
                handleCancel(intent);
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, where handleCommand ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
