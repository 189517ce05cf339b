package com.ElraRia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An Android IntentService that implements all playlist handling, like,
 * loading and saving playlists, expanding them, etc.
 */
public class Audio119438_PlaylistManager extends IntentService {

	/** The current playlist (used throughout app) */
	private static Playlist currentPlaylist = null;
	
	/** The local broadcast manager */
	private LocalBroadcastManager broadcastManager;
	
	/** Manages loading */
	private volatile Playlist.PlaylistLoader loader;
	
	/** Manages expanding */
	private volatile Playlist.PlaylistExpander expander;
	
	/** Keeps track of current status (used to communicate status to 
	 *  interested parties after the fact) */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Information that user wants to stop loading/expanding */
	private volatile boolean cancelled;
	
	/**
	 * The settings keys/values where we keep playlist manager prefs:
	 * <ul>
	 * <li>STATUS: an instance of {@link PlaylistStatus}</li>
	 * </ul>
	 */
	private static final String PREFS_NAME = "com.ElraRia.Audio119438.PlaylistManager";
	
	// Broadcast actions
	/** Broadcast action key signalling that a playlist was loaded */
	private final static String BROADCAST_PLAYLIST_LOADED = "com.ElraRia.Audio119438.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast action key signalling that a playlist could not be loaded */
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.ElraRia.Audio119438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast action key signalling that a playlist had an error */
	private final static String BROADCAST_ERROR = "com.ElraRia.Audio119438.PlaylistManager.broadcast.ERROR";
	/** Broadcast action key signalling that a playlist was expanded */
	private final static String BROADCAST_PLAYLIST_EXPANDED = "com.ElraRia.Audio119438.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast action key signalling that a playlist was saved */
	private final static String BROADCAST_PLAYLIST_SAVED = "com.ElraRia.Audio119438.PlaylistManager.broadcast.PLAYLIST_SAVED";
			
	// Intent actions
	/** Intent action key to load a playlist */
	private static final String ACTION_LOAD = "com.ElraRia.Audio119438.PlaylistManager.action.LOAD";
	/** Intent action key to expand a playlist */
	private static final String ACTION_EXPAND = "com.ElraRia.Audio119438.PlaylistManager.action.EXPAND";
	/** Intent action key to save a playlist */
	private static final String ACTION_SAVE = "com.ElraRia.Audio119438.PlaylistManager.action.SAVE";
	/** Intent action key to cancel any long-running operation */
	private static final String ACTION_CANCEL = "com.ElraRia.Audio119438.PlaylistManager.action.CANCEL";
	
	// Intent extras
	
	/** Intent extra key for filename of playlist to load or save */
	private static final String EXTRA_FILENAME = "com.ElraRia.PlaylistManager.extra.FILENAME";
	/** Intent extra key for the resource id of the file names we'll use in expansion */
	private static final String EXTRA_FILES_RES_ID = "com.ElraRia.PlaylistManager.extra.FILES_RES_ID";
	/** Intent extra key for the resource id of the titles we'll use in expansion */
	private static final String EXTRA_TITLES_RES_ID = "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID";
	/** Intent extra key for the resource id of the descriptions we'll use in expansion */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Intent extra key for the resource id of the track types we'll use in expansion */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	/** Intent extra key indicating that we should save a playlist after we expand it */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Intent extra key holding the status of operation we broadcast */
	private static final String EXTRA_STATUS = "com.ElraRia.PlaylistManager.extra.STATUS";
	/** Intent extra key for extra regarding max age of prior playlist file version */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Intent extra key for extra containing the playlist id */
	private static final String EXTRA_PLAYLIST_ID = "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Default maximum age of saved playlist, after which it is
	 *  considered stale */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
	
	public Audio119438_PlaylistManager() {
		super("Audio119438_PlaylistManager");
	}
	
	/** 
	 * Loads a saved playlist with given filename, unless it is older than
	 * maxAgeMillis (no limit if maxAgeMillis is not positive).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist ret = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Despite the name, this is true when the read was cancelled or failed, and the
				// playlist is built only when it is false.
				boolean loaded = loader.isCancelled() || loader.hasFailed();
				
				if (loaded == false) {
					long age = now - loader.timestamp;
					// A limit of zero or less turns the check off. Otherwise the file counts only
					// if its age is between 0 and the limit. With the one-day default of
					// 86,400,000 ms, a file written 25 hours earlier (90,000,000 ms) is STALE, and
					// a timestamp in the future is also stale.
					boolean fresh = (maxAgeMillis <= 0 || (age >= 0 && age  <= maxAgeMillis));
					if (fresh) {
						ret = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
		
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}		
		}

		return ret;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			ret = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return ret;
	}

	public static String getPrefsName() {
		// The prefs name is returned with a trailing dot.
		return PREFS_NAME + ".";
	}
	
	/**
	 * Returns a load intent for the given filename, with no limit on the
	 * age of the saved version of the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent ret = new Intent(ACTION_LOAD, null, context, Audio119438_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check. Leaving the extra out would apply the one-day default.
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** 
	 * Saves given playlist to a file given in filename
	 */
	private void savePlaylist(Playlist pl, String filename) {						
		// A null playlist, null filename or empty filename is reported as a save error, and
		// nothing is written.
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set before writing, so onDestroy leaves this writer alone.
		setStatus(PlaylistStatus.SAVING);
		// Replaces the field, so cancel and onDestroy act on this writer.
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null) {
			return;
		}
		try {
			loader.save(Audio119438_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);			

	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is kept in SharedPreferences as well as the field, so readStatus and the
		// is... checks can see it from other components. commit writes it before returning.
		saveStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);				
	}

	private void saveStatusPref(String name, PlaylistStatus value) {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn which operation failed only from this status, so setStatus must run
		// before every broadcastError.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) 
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left running when the service is destroyed, so the file is not cut
		// short. Loads are cancelled, and so is any pending or running expansion.
		if (status != PlaylistStatus.SAVING) {
			// cancel the loader, if it is still working
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// cancel the expander, if expanding
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/** 
	 * Called when client calls startService() on this IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			if (filename != null && !"".equals(filename)) {
				Playlist pl = loadPlaylist(filename, maxAgeMillis);

				// Any cancellation reports CANCELLED_LOADING, even if a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
				} else if (pl != null) {
					if (pl != null) {
						// Send results to broadcast receivers
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the intent goes out, so receivers
						// calling getCurrentPlaylist see the new one.
						Audio119438_PlaylistManager.setCurrentPlaylist(pl);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			Playlist pl = null;
			
			setStatus(PlaylistStatus.EXPANDING);
			
			pl = currentPlaylist;
			if (pl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = pl.id;
			
			// All four resource ids must be set. A missing extra gives 0, which is not a valid
			// resource id, so getStringArray would throw.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, and the later save then ends with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedPlaylist = null;
			
			if (cancelled) {
				expandedPlaylist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				return;
				
			} else if (pl != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Expand a playlist with files defined in filesResId string array,
					// titles in titlesResId string array, etc.
					expander = new Playlist.PlaylistExpander(pl.id, pl.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
					
						// Also copy playlist feed header data to expanded playlist
						expander.description = pl.description;
						expander.language = pl.language;
						expander.author = pl.author;
						expander.copyright = pl.copyright;
						
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancelled expander takes precedence over a result it may have produced.
			if (this.expander != null && this.expander.isCancelled() == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(pl);
				
				// Make broadcast intent to return expanded playlist to interested parties
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the intent goes out, so receivers read the expanded playlist.
					Audio119438_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				if (saveAfterExpanding) {
					// Save expanded playlist
					this.savePlaylist(expandedPlaylist, filename);
				}
				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
						 
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist pl = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(pl, filename);
		
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	} // onHandleIntent

	/**
	 * Called when client calls startService() (as opposed to bindService())
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Cancel is handled here, not in onHandleIntent, because IntentService runs intents one at
		// a time on its worker thread, so a queued cancel would wait behind the running load or
		// expand. The flag is never reset, so later loads and expands by this instance end as
		// cancelled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			// cancel the loader
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			// cancel the expander
			if (expander != null) {
				expander.cancel();
			}
			
			// Stops service.
			stopSelf();
		}
	
		// The cancel intent still goes to super and is queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}	
}
