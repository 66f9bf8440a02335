/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, reporting each
 * outcome as a local broadcast and each step as a status written to shared preferences.
 * onHandleIntent dispatches on the intent action: load reads a stored playlist subject to a
 * maximum age, expand builds a new playlist from the current one plus four string-array resources
 * and may save it, and save writes the current playlist. The result of a load or expand is kept in
 * a static field that other components read through getCurrentPlaylist. Cancel requests arrive
 * through onStartCommand and set a flag and cancel modes that the worker checks after loading or
 * expanding. Static helpers read the persisted status so other components can ask whether work is
 * in progress.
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

public class Audioplayer_1604281886_0b0196d6fe_PlaylistManager extends IntentService {

	/**
	 * Actions handled by onHandleIntent; CANCEL does its work in onStartCommand, and its branch in
	 * onHandleIntent does nothing.
	 */
	public static final String ACTION_CANCEL = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604281886_0b0196d6fe.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604281886_0b0196d6fe.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604281886_0b0196d6fe.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604281886_0b0196d6fe.PlaylistManager.action.SAVE";
	/**
	 * Broadcast actions sent through the local broadcaster; NOT_LOADED and ERROR carry the status
	 * name in EXTRA_STATUS.
	 */
	public static final String PLAYLIST_LOADED = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604281886_0b0196d6fe.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604281886_0b0196d6fe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604281886_0b0196d6fe.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604281886_0b0196d6fe.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604281886_0b0196d6fe.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_PREFIX = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Shared-preferences file that holds the persisted status under the PREF_STATUS key.
	 */
	private static final String PREFERENCES_PREFIX = "com.ixvino.lgucacahandkaoffln.Audioplayer_1604281886_0b0196d6fe.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it is shared by every instance in the process; set after a successful load or
	 * expand and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never cleared, so once true it stays true for the rest of
	 * this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate, which must run before any broadcast is sent.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audioplayer_1604281886_0b0196d6fe_PlaylistManager() {
		super("Audioplayer_1604281886_0b0196d6fe_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so the stored playlist is read however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audioplayer_1604281886_0b0196d6fe_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1604281886_0b0196d6fe_PlaylistManager.class);
    	intent.putExtra(Audioplayer_1604281886_0b0196d6fe_PlaylistManager.EXTRA_FILENAME, filename);
    	intent.putExtra(Audioplayer_1604281886_0b0196d6fe_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}
	
	/**
	 * Returns null unless the stored timestamp passes the age check and the read succeeds; on a
	 * cancel or error reported by the store it returns null and leaves the status as the caller
	 * set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				long currentTimeMillis = System.currentTimeMillis();
				loader.open(this, filename);
				if (!(loader.isCancelled() || loader.hasError())) {
					long age = currentTimeMillis - loader.timestamp;
					// Example: maxAgeMillis 86,400,000 and age 90,000,000 fails, giving STALE and
					// null; a negative age, a timestamp after now, also fails unless maxAgeMillis
					// is zero or less.
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
	        			// Only a fresh playlist is passed to AudioService; a stale one is never
	        			// read.
	        			AudioService.playlistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Gives UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the stored
	 * text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_PREFIX, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Each action and broadcast constant starts with this string.
	 */
	public static String getPrefix() {
		return "com.ixvino.lgucacahandkaoffln.Audioplayer_1604281886_0b0196d6fe.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING plus an
	 * error broadcast, as does an IOException from the write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the field and the preference in step: the field feeds EXTRA_STATUS in broadcasts, the
	 * preference feeds the static readStatus helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before the next step begins.
	 */
	private void persistStatus(String preference, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PREFERENCES_PREFIX, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(preference, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the status field's current name, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * EXPANDING counts as both loading and saving in the helpers below.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;	
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;	
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
		// A store that is writing, status SAVING, is left to finish; otherwise a running or
		// pending store gets its cancel mode set.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
    	super.onDestroy();
    }
        
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            /** 
             * Expected extra: EXTRA_FILENAME
             * Expected extra: EXTRA_MAX_AGE_MILLISECS (optional, default: 24 hours)
             */
            if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Default max age is 24 hours: 1000 * 60 * 60 * 24 = 86,400,000 ms.
        		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
        		if (filename != null && !"".equals(filename)) {
        			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        			// cancelled by request, by the loader or by the expander
        			if (cancelled 
        					|| ((loader != null && loader.isCancelled())
        							|| expander != null && expander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        			} else if (playlist == null) {
        				Intent newIntent = new Intent();
        				newIntent.setAction(PLAYLIST_NOT_LOADED);
        				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				newIntent.putExtra(EXTRA_STATUS, status.name());
        				newIntent.putExtra(EXTRA_FILENAME, filename);
        				broadcaster.sendBroadcast(newIntent);
        			} else {
        				if (playlist != null) {
        					Intent newIntent = new Intent();
        					newIntent.setAction(PLAYLIST_LOADED);
        					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					// Stored before sending so receivers calling getCurrentPlaylist see
        					// the new playlist.
        					currentPlaylist = playlist;
        					newIntent.putExtra(EXTRA_FILENAME, filename);
        					newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(newIntent);       					
        				}
        			}
        		} else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
        		}
            /**
             * Expected extra: EXTRA_FILES_RES_ID
             * Expected extra: EXTRA_TITLES_RES_ID
             * Expected extra: EXTRA_DESCRIPTIONS_RES_ID
             * Expected extra: EXTRA_TRACK_TYPES_RES_ID
             * Expected extra: EXTRA_SAVE_AFTER_EXPANDING (optional, default: false)
             * Expected extra: EXTRA_FILENAME (if explicitly (not empty "") to be overwritten)
             */
            } else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
	        	Playlist playlist = null;
	        	Playlist inputPlaylist = currentPlaylist;	        	
	        	if (inputPlaylist != null) {
	        		String inputPlaylistId = inputPlaylist.id;
	        		// All four extras must be valid string-array ids, because getStringArray
	        		// throws Resources.NotFoundException for an unknown id such as the default 0.
	        		int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// The empty string turns saving off, but a null filename passes this check and
	        		// then makes savePlaylist end in ERROR_SAVING.
	        		boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			    	if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
						return;
			    	} else if (inputPlaylist != null) {
			    		Resources resources = getResources();
			    		if (resources != null) {
				    		// The new expander keeps the input playlist's id and name, and the
				    		// lines below copy its metadata, settings, attributes and extras.
				    		expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								expander.metadata = inputPlaylist.metadata;
								expander.settings = inputPlaylist.settings;
								expander.attributes = inputPlaylist.attributes;
								expander.extras = inputPlaylist.extras;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
			    		}
			    	}
					// A cancel takes priority over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					} else if (playlist != null) {
						// If saving follows, savePlaylist replaces EXPANDED with SAVING and then
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(playlist);
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(newIntent);
						}
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
	        	} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
	        	}
            /**
             * Expected extra: EXTRA_FILENAME
             */
            } else if (ACTION_SAVE.equals(action)) {
        		// savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy; every intent, cancel included, is still passed to super for queuing.
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;					
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
            }
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
}
