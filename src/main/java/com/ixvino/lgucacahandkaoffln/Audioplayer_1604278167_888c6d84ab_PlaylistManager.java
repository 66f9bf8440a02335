/*
 * Runs playlist loading, expanding and saving as queued background work for the audio player,
 * driven by action intents and answered with local broadcasts. LOAD reads a stored playlist,
 * checks its age and keeps it in the static loadedPlaylist; EXPAND builds a larger playlist from
 * that one out of string-array resources and may save it; SAVE writes loadedPlaylist to a file, so
 * a LOAD or setLoadedPlaylist must come before either. Each step records a PlaylistStatus both in
 * a field and in shared preferences, so other components can poll progress through the static
 * status helpers. A CANCEL intent is acted on in onStartCommand on the main thread, flagging the
 * job on the worker thread through volatile fields.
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

public class Audioplayer_1604278167_888c6d84ab_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate; every reply goes through it, so listeners must register with
	 * LocalBroadcastManager in the same process.
	 */
	private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix() {
		return "com.ixvino.lgucacahandkaoffln.Audioplayer_1604278167_888c6d84ab.PlaylistManager.";
	}

	/**
	 * Static so it outlives each service instance and can be read by other components through
	 * getLoadedPlaylist; EXPAND and SAVE work only on this value.
	 */
	private static Playlist loadedPlaylist = null;

	private static final String
	LOAD_ACTION = getActionPrefix() + "action.LOAD",
	EXPAND_ACTION = getActionPrefix() + "action.EXPAND",
	SAVE_ACTION = getActionPrefix() + "action.SAVE",
	CANCEL_ACTION = getActionPrefix() + "action.CANCEL";

	static final String
	PLAYLIST_LOADED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
	PLAYLIST_NOT_LOADED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
	PLAYLIST_EXPANDED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
	PLAYLIST_SAVED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
	ERROR_BROADCAST_ACTION = getActionPrefix() + "broadcast.ERROR";

	private static final String
	FILENAME_EXTRA = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.FILENAME",
	MAX_AGE_MILLISECS_EXTRA = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
	FILES_RES_ID_EXTRA = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.FILES_RES_ID",
	TITLES_RES_ID_EXTRA = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.TITLES_RES_ID",
	DESCRIPTIONS_RES_ID_EXTRA = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	TRACK_TYPES_RES_ID_EXTRA = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	SAVE_AFTER_EXPANDING_EXTRA = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	PLAYLIST_ID_EXTRA = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.PLAYLIST_ID",
	STATUS_EXTRA = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.STATUS";


	public Audioplayer_1604278167_888c6d84ab_PlaylistManager() {
		super("Audioplayer_1604278167_888c6d84ab_PlaylistManager");
	}

	/**
	 * These volatile fields are written on the worker thread that runs onHandleIntent and read or
	 * changed on the main thread by onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistStore playlistStore;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Never reset, so any LOAD or EXPAND this instance handles after a cancel ends with a
	 * cancelled status.
	 */
	private volatile boolean cancelled;

	/**
	 * Reads the persisted status rather than the field, so callers need no service instance and
	 * get the last value even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The returned intent is meant for startService; a load queued this way never treats the
	 * stored file as stale.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, ctx, Audioplayer_1604278167_888c6d84ab_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L); // 0 = no expiration (max age)
		return intent;
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet; uses the same preference file and key that
	 * persistStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.ixvino.lgucacahandkaoffln.Audioplayer_1604278167_888c6d84ab.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns null for a stale, missing or unreadable file, or when the store reports a cancel or
	 * error; in that last case the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// The time is taken before open, so time spent opening does not count toward the
				// age.
				long ts = System.currentTimeMillis();
				playlistStore.open(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasError()) {

					// Example: now 10,000 and stored timestamp 4,000 give age 6,000, which is
					// STALE with a max of 5,000 but read with a max of 0. A negative age counts as
					// stale unless the max is 0.
					long age = ts - playlistStore.timestamp;
					
					// No expiration if max age is 0
					if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService receives the playlist here, before onHandleIntent stores it
						// in loadedPlaylist.
						AudioService.playlistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING; the error broadcast carries
	 * the filename only when it is not null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can see it; onDestroy does not cancel the store while
			// the status is SAVING.
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is set first because every broadcast reads status from it; the preference copy
	 * serves readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks the store for cancellation only when the status is not SAVING and the store is
		// running or pending, so a save in progress is let finish.
		if (!(status == PlaylistStatus.SAVING || playlistStore == null || !playlistStore.isRunning() && !playlistStore.isPending())) {
			playlistStore.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// All three cancel signals are checked; the expander can be left over from an
					// earlier EXPAND in this instance.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (expander == null || !expander.isCancelled())) {

						if (playlist == null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(STATUS_EXTRA, status.name());
							broadcastIntent.putExtra(FILENAME_EXTRA, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {

							if (playlist != null) {

								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before the broadcast so receivers calling
								// getLoadedPlaylist see the new playlist.
								loadedPlaylist = playlist;

								broadcastIntent.putExtra(FILENAME_EXTRA, filename);
								broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = loadedPlaylist;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {

					String playlistId = playlist.id;

					// The IDs default to 0, which is not a resource ID, so getStringArray would
					// throw Resources.NotFoundException; senders must supply all four.
					int resId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes the empty check, so with the flag set savePlaylist
					// reports ERROR_SAVING; an empty filename skips saving.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

					Playlist expandedPlaylist = null;

					// A cancel that arrived before this point ends the job before any expander is
					// built; the return skips the code below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {

						Resources resources = getResources();

						if (resources != null) {

							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (expander != null) {

								String[] files = resources.getStringArray(resId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copies the source playlist's settings so the added tracks use
								// the same folder, URL prefix, extension and default track type.
								expander.folder = playlist.folder;
								expander.urlPrefix = playlist.urlPrefix;
								expander.fileExtension = playlist.fileExtension;
								expander.defaultTrackType = playlist.defaultTrackType;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel from onStartCommand while tracks were being added shows up here and
					// turns the result into CANCELLED_EXPANDING.
					if (expander == null || !expander.isCancelled()) {

						if (expandedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.playlistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null) {

								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Replaces the loaded playlist, so a later SAVE or EXPAND works on
								// the expanded one.
								loadedPlaylist = expandedPlaylist;

								broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// Runs after the EXPANDED broadcast; the status then moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}

			} else if (SAVE_ACTION.equals(action)) {
				// savePlaylist sets SAVING again or reports ERROR_SAVING when no playlist has been
				// loaded.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = loadedPlaylist;
				
				String filename = intent.getStringExtra(FILENAME_EXTRA);

				savePlaylist(playlist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Stopping leads to onDestroy, which also cancels a running store or expander.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The status is read when the broadcast is built, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes right away, so a readStatus call made after setStatus returns sees the new
	 * value.
	 */
	private void persistStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ixvino.lgucacahandkaoffln.Audioplayer_1604278167_888c6d84ab.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(statusKey, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	
	/**
	 * Lets another component supply the playlist that EXPAND and SAVE act on without a LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
}
