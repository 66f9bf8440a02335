/*
 * Loads, expands and saves a playlist on the service's single worker thread, and reports each
 * outcome as a local broadcast. Load, expand and save intents are queued and handled in order by
 * onHandleIntent, while a cancel intent is acted on at once in onStartCommand, which flags the
 * instance, cancels the current store and expander, and stops the service. Every status change is
 * committed to shared preferences, so other components can poll it through readStatus and the is…
 * helpers. The playlist is held in a static field: a successful load or expansion sets it, and
 * expand and save read it, so one must be set before they can succeed.
 */
package com.ixvino.lgucacahandkaoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604278809_1e8f55f22d_PlaylistManager extends
		IntentService {
	// The BroadcastManager for this service
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// The current Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// The PlaylistStore used for loading/saving
	private volatile Playlist.PlaylistStore fileHandler;
	// The PlaylistExpander used for expanding/resolving
	private volatile Playlist.PlaylistExpander expander;
	// Whether cancelled
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * setLoadedPlaylist and getLoadedPlaylist; a successful load or expansion replaces it.
	 */
	private static Playlist loadedPlaylist;

	private static final String ACTION_LOAD = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604278809_1e8f55f22d.PlaylistManager.action.LOAD";

	private static final String ACTION_CANCEL = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604278809_1e8f55f22d.PlaylistManager.action.CANCEL";

	private static final String ACTION_EXPAND = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604278809_1e8f55f22d.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604278809_1e8f55f22d.PlaylistManager.action.SAVE";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604278809_1e8f55f22d.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604278809_1e8f55f22d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_ERROR = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604278809_1e8f55f22d.PlaylistManager.broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604278809_1e8f55f22d.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604278809_1e8f55f22d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** the filename to load */
	private static final String EXTRA_FILENAME = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.FILENAME";

	/**
	 * the max age in milliseconds of the file to load. If it was last modified
	 * earlier, null is returned and status is set to STALE
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Resource ids of string arrays used for expanding
	/** resource id of the file uri array */
	private static final String EXTRA_FILES_RES_ID = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.FILES_RES_ID";

	/** resource id of the titles array */
	private static final String EXTRA_TITLES_RES_ID = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.TITLES_RES_ID";

	/** resource id of the descriptions array */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** resource id of the track types array */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** the playlist id sent with broadcasts */
	private static final String EXTRA_PLAYLIST_ID = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.PLAYLIST_ID";

	/** if set, the expanded playlist is saved to the filename afterwards */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** the status sent with error and not loaded broadcasts */
	private static final String EXTRA_STATUS = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.STATUS";

	/**
	 * Name of the private preferences file that holds the status under PREF_KEY_STATUS;
	 * getPreferencesName returns it.
	 */
	private static final String PREFS_NAME = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604278809_1e8f55f22d.PlaylistManager";

	// the preference key of the stored status
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * creates an intent to load the playlist from the file
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		// Explicit intent, so it starts only this service and is handled as ACTION_LOAD in
		// onHandleIntent.
		final Intent intent = new Intent(
				Audioplayer_1604278809_1e8f55f22d_PlaylistManager.ACTION_LOAD,
				null, context,
				Audioplayer_1604278809_1e8f55f22d_PlaylistManager.class);
		intent.putExtra(
				Audioplayer_1604278809_1e8f55f22d_PlaylistManager.EXTRA_FILENAME,
				filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAgeMS > 0,
		// so the file is read however old it is; without this extra, onHandleIntent would apply
		// its one-day default.
		intent.putExtra(
				Audioplayer_1604278809_1e8f55f22d_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	/**
	 * Try to load the playlist from a file
	 * 
	 * @param filename
	 * @param maxAgeMS
	 * @return the Playlist if loaded else null
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
		Playlist playlist = null;
		// A new store for each load, kept in the field so that onStartCommand and onDestroy can
		// cancel it while it runs.
		fileHandler = new Playlist.PlaylistStore();
		if (fileHandler != null) {
			try {
				// The clock is read before open, so the age is measured from when the load began.
				final long now = System.currentTimeMillis();
				fileHandler.open(this, filename);
				// A cancelled or failed open returns null without a new status, so the status
				// stays LOADING, as set by onHandleIntent.
				if (fileHandler.isCancelled() || fileHandler.hasError()) {
					playlist = null;
				} else {
					// Example: with maxAgeMS 86,400,000 and a timestamp 90,000,000 ms before now,
					// the age of 90,000,000 is over the limit, so the status becomes STALE and
					// null is returned without reading. A timestamp later than now gives a
					// negative age, which is stale as well.
					final long age = now - fileHandler.timestamp;
					if (maxAgeMS > 0
							&& ((age < 0) || (age > maxAgeMS))) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = fileHandler.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent stores
					// it and broadcasts PLAYLIST_LOADED.
					AudioService.playlistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// normal if it doesn't exist so don't print errors
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * saves the playlist to the filename
	 * 
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		// A null playlist, a null filename or an empty filename skips writing and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistStore(playlist);
			if (fileHandler != null) {
				try {
					fileHandler.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error path below, so a successful save sends only
					// PLAYLIST_SAVED.
					return;
				} catch (IOException e) {
					// After an IOException, control falls through to ERROR_SAVING below.
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * broadcasts PLAYLIST_LOADED event
	 * 
	 * @param filename
	 * @param playlistID
	 */
	private void broadcastPlaylistLoaded(final String filename,
			final String playlistID) {
		// Sent through LocalBroadcastManager, so only receivers in this process get it. The
		// category is added so receivers whose filters list CATEGORY_DEFAULT still match.
		final Intent intent = new Intent();
		intent.setAction(
				Audioplayer_1604278809_1e8f55f22d_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				Audioplayer_1604278809_1e8f55f22d_PlaylistManager.EXTRA_FILENAME,
				filename);
		intent.putExtra(
				Audioplayer_1604278809_1e8f55f22d_PlaylistManager.EXTRA_PLAYLIST_ID,
				playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * broadcasts PLAYLIST_SAVED event
	 * 
	 * @param filename
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(
				Audioplayer_1604278809_1e8f55f22d_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				Audioplayer_1604278809_1e8f55f22d_PlaylistManager.EXTRA_FILENAME,
				filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * broadcasts PLAYLIST_EXPANDED event and keeps the expanded playlist
	 * 
	 * @param expandedPlaylist
	 */
	private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
		final Intent intent = new Intent();
		intent.setAction(
				Audioplayer_1604278809_1e8f55f22d_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Storing the expanded playlist as the loaded one means a later ACTION_SAVE or
		// ACTION_EXPAND works on the expanded version.
		setLoadedPlaylist(expandedPlaylist);
		intent.putExtra(
				Audioplayer_1604278809_1e8f55f22d_PlaylistManager.EXTRA_PLAYLIST_ID,
				expandedPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * broadcasts ERROR event
	 * 
	 * @param filename
	 * @param playlistID
	 */
	private void broadcastError(String filename, String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(
				Audioplayer_1604278809_1e8f55f22d_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever the field holds at this point, so each caller sets the
		// status before broadcasting.
		intent.putExtra(
				Audioplayer_1604278809_1e8f55f22d_PlaylistManager.EXTRA_STATUS,
				status.name());
		if (filename != null) {
			intent.putExtra(
					Audioplayer_1604278809_1e8f55f22d_PlaylistManager.EXTRA_FILENAME,
					filename);
		}
		if (playlistID != null) {
			intent.putExtra(
					Audioplayer_1604278809_1e8f55f22d_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * broadcasts PLAYLIST_NOT_LOADED event
	 * 
	 * @param filename
	 */
	private void broadcastNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(
				Audioplayer_1604278809_1e8f55f22d_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				Audioplayer_1604278809_1e8f55f22d_PlaylistManager.EXTRA_STATUS,
				status.name());
		intent.putExtra(
				Audioplayer_1604278809_1e8f55f22d_PlaylistManager.EXTRA_FILENAME,
				filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Constructor
	 */
	public Audioplayer_1604278809_1e8f55f22d_PlaylistManager() {
		super("Audioplayer_1604278809_1e8f55f22d_PlaylistManager");
	}

	/**
	 * Gets the Status from Preferences
	 * 
	 * @param context
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when the key was never written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
				Audioplayer_1604278809_1e8f55f22d_PlaylistManager.PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences
					.contains(Audioplayer_1604278809_1e8f55f22d_PlaylistManager.PREF_KEY_STATUS)) {
				// The stored string is turned back into an enum with valueOf, so it must be a
				// constant name as written by saveStatus.
				status = PlaylistStatus
						.valueOf(preferences
								.getString(
										Audioplayer_1604278809_1e8f55f22d_PlaylistManager.PREF_KEY_STATUS,
										PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Reads the committed status, so it reflects the last setStatus call made by any instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		final PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	static boolean isLoading(ContextWrapper context) {
		boolean loading = false;
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		return loading;
	}
	
	static boolean isSaving(ContextWrapper context) {
		boolean loading = false;
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, so while an expansion runs, isLoading and isSaving are
		// both true.
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		return loading;
	}
	public static String getPreferencesName() {
		// The status is stored under this name.
		return Audioplayer_1604278809_1e8f55f22d_PlaylistManager.PREFS_NAME;
	}

	/**
	 * Saves the Status to Preferences
	 * 
	 * @param prefKey
	 * @param status
	 */
	private void saveStatus(String prefKey, PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(
				Audioplayer_1604278809_1e8f55f22d_PlaylistManager.PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows and is visible to pollers when receivers react.
				editor.commit();
			}
		}
	}

	/**
	 * Sets the current status and saves it to preferences so it can be queried
	 * 
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is volatile because onDestroy and onStartCommand read it on the main thread
		// while this may run on the worker thread.
		status = newStatus;
		saveStatus(
				Audioplayer_1604278809_1e8f55f22d_PlaylistManager.PREF_KEY_STATUS,
				newStatus);
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any intent is handled, so every broadcast method has a manager to send
		// through.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	/*
	 * Cancels a running load and a running expansion; a running save is left
	 * to finish.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if ((fileHandler != null)
					&& (fileHandler.isRunning() || fileHandler
							.isPending())) {

				// Only sets the store's cancel mode; onHandleIntent sees the cancellation
				// afterwards through isCancelled.
				fileHandler.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
			}
		}
		if ((expander != null)
				&& (expander.isRunning() || expander.isPending())) {

			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Each branch sets its in-progress status first, so pollers see LOADING, EXPANDING or
			// SAVING while the work runs.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						Audioplayer_1604278809_1e8f55f22d_PlaylistManager.EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMS = intent
						.getLongExtra(
								Audioplayer_1604278809_1e8f55f22d_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
								86400000L);
				// A null or empty filename is reported as ERROR_LOADING without touching the
				// store.
				if ((filename != null) && !("".equals(filename))) {
					final Playlist playlist = this.loadPlaylist(filename,
							maxAgeMS);
					// check we haven't been cancelled
					if (cancelled
							|| (fileHandler != null && fileHandler
									.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							// The broadcast carries the status left by loadPlaylist: STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING when the store failed or was
							// cancelled during open.
							broadcastNotLoaded(filename);
						} else {
							setLoadedPlaylist(playlist);
							broadcastPlaylistLoaded(filename, playlist.id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist loadedPlaylist = getLoadedPlaylist();
				if (loadedPlaylist != null) {
					// The id is kept for the error broadcasts below, which report the playlist
					// that was to be expanded.
					final String existingPlaylistID = loadedPlaylist.id;
					Playlist expandedPlaylist = null;
					int filesResID = 0;
					int titlesResID = 0;
					int descriptionsResID = 0;
					int trackTypesResID = 0;
					boolean saveAfter = false;
					// A missing resource-id extra becomes 0.
					filesResID = intent
							.getIntExtra(
									Audioplayer_1604278809_1e8f55f22d_PlaylistManager.EXTRA_FILES_RES_ID,
									0);
					titlesResID = intent
							.getIntExtra(
									Audioplayer_1604278809_1e8f55f22d_PlaylistManager.EXTRA_TITLES_RES_ID,
									0);
					descriptionsResID = intent
							.getIntExtra(
									Audioplayer_1604278809_1e8f55f22d_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
									0);
					trackTypesResID = intent.getIntExtra(
							Audioplayer_1604278809_1e8f55f22d_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
							0);
					String filename = intent.getStringExtra(Audioplayer_1604278809_1e8f55f22d_PlaylistManager.EXTRA_FILENAME);
					// A save is done only when the extra is set and the filename is not empty; a
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					saveAfter = !"".equals(filename)
							&& intent.getBooleanExtra(
									Audioplayer_1604278809_1e8f55f22d_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
									false);
					// Once an earlier cancel has set the flag, this instance reports every later
					// expansion as cancelled, because nothing here clears it.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						if (loadedPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(
										loadedPlaylist.id,
										loadedPlaylist.name);
								if (expander != null) {
									final String[] fileUris = resources
											.getStringArray(filesResID);
									final String[] titlesArray = resources
											.getStringArray(titlesResID);
									final String[] descriptionsArray = resources
											.getStringArray(descriptionsResID);
									final String[] trackTypesArray = resources
											.getStringArray(trackTypesResID);
									// Copies the playback index, shuffle mode, repeat mode and
									// position, so the expanded playlist resumes where the loaded
									// one was.
									expander.currentIndex = loadedPlaylist.currentIndex;
									expander.shuffleMode = loadedPlaylist.shuffleMode;
									expander.repeatMode = loadedPlaylist.repeatMode;
									expander.currentPosition = loadedPlaylist.currentPosition;
									// The four arrays are passed together, each looked up from its
									// own resource id.
									expandedPlaylist = expander.addTracks(fileUris,
											titlesArray, descriptionsArray,
											trackTypesArray).build();
								}// end if has expander
							} // end if has resources
						} // end if has loadedPlaylist
					} // end if not cancelled
					// A cancel that arrives while tracks are being added is caught here and
					// reported with the original playlist id.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistID);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast and before any save, and
							// the save runs only after the expansion has been broadcast.
							AudioService
									.playlistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								broadcastPlaylistExpanded(expandedPlaylist);
							}
							if (saveAfter) {
								this.savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, existingPlaylistID);
						}
					}
				} else {
					// With no playlist set, the expansion cannot start and the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} // end if Expand
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently held; if none is held, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist loadedPlaylist = getLoadedPlaylist();
				final String filename = intent.getStringExtra(Audioplayer_1604278809_1e8f55f22d_PlaylistManager.EXTRA_FILENAME);
				this.savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		} // end if has Intent
	}

	/*
	 * Handles a cancel request immediately instead of queueing it behind the
	 * running work.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while a queued or running job is still in progress; the volatile fields
			// make the flag visible to the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander
							.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels a running load or
				// expansion.
				stopSelf();
			}
		}
		// The cancel intent is still passed to the superclass and queued, and onHandleIntent then
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
		}
}
