/*
 * Runs playlist load, expand and save requests one at a time on a background worker, driven by
 * Intents whose action strings are built from ACTION_PREFIX. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so static helpers such as isExpanding can
 * report progress to other components. Results go out as local broadcasts, and the current
 * Playlist lives in a static field that load, expand and save all share. Expansion works on
 * whatever the last load or setLoadedPlaylist left there, so a load normally comes first; a cancel
 * intent stops the service and flags the active loader and expander.
 */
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

public class Audio119289_PlaylistManager extends IntentService {

	/**
	 * Actions, broadcasts and the preferences file all build on this prefix, while extras use the
	 * separate EXTRA_PREFIX; clients must use these exact strings.
	 */
	private static final String ACTION_PREFIX = "com.ElraRia.Audio119289" + ".PlaylistManager.";
	
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Each broadcast is sent with CATEGORY_DEFAULT and carries some of the EXTRA_ keys below, such
	 * as the filename, the playlist id or a status name.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
	private static final String EXTRA_PREFIX = "com.ElraRia.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RESID        = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID       = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String PREFS_NAME = "com.ElraRia.Audio119289.PlaylistManager";
	
	/**
	 * Set in onCreate; every broadcast goes through it, so results reach only receivers registered
	 * in this app's process.
	 */
	private LocalBroadcastManager broadcastManager = null;
    
	/** The current Playlist, as last loaded or expanded (or null if none). */
	private static Playlist loadedPlaylist = null;
	
	/** The object responsible for loading and saving the Playlist. */
	private volatile Playlist.PlaylistLoader   loader   = null;

	/** The object responsible for expanding the Playlist. */
	private volatile Playlist.PlaylistExpander expander = null;
	
	/** Whether this service was cancelled. */
	private volatile boolean cancelled = false;
	
	/** The most recent status of this PlaylistManager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	/**
	 * The name passed to the superclass labels the worker thread that runs onHandleIntent.
	 */
	public Audio119289_PlaylistManager() {
		super("Audio119289_PlaylistManager");
	}

	/**
	 * Creates an Intent that asks this service to load the given playlist file, accepting a cached file of any age.
	 * 
	 * @param context The client Context
	 * @param filename The filename
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    Intent intent = new Intent(ACTION_LOAD, null, context, Audio119289_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    // A max age of 0 turns off the staleness test in loadPlaylist, so a cached file of any age
	    // is accepted; an intent without this extra gets the one-day default in onHandleIntent
	    // instead.
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}
	
	
	/**
	 * Returns null when the file is stale, missing or fails with an IOException. It also returns
	 * null when the loader reports cancellation, leaving status unchanged, or an error, setting
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist res = null;
		
		// Kept in the field rather than a local so onStartCommand and onDestroy can mark it
		// cancelled while the load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the time spent reading the file does not count toward its
				// age.
				final long loadStart = System.currentTimeMillis();
			    loader.load(this, filename);
				if ( ! loader.isCancelled() && ! loader.hasFailed()) {
					// Check for staleness of the cached file
					final long age = loadStart - loader.timestamp;
					// Example with maxAge 86400000: loadStart 100000000 and timestamp 10000000
					// give age 90000000, above the limit, so STALE; a timestamp later than
					// loadStart gives a negative age and is STALE too.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						// The cached file is "stale" because it is either too old or in the future!
						setStatus(PlaylistStatus.STALE);
					} else {
						res = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the new playlist before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(res);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return res;
	}

	/**
	 * Reads the status last written by setStatus from the shared preferences file, so any
	 * component can query it without binding to the service; gives UNKNOWN if nothing has been
	 * stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper client) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = client.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final String STATUS_KEY = "STATUS";
			if (prefs.contains(STATUS_KEY))
				s = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}

	/** Sets the current Playlist held by this service. */
	static void setLoadedPlaylist(Playlist playlist) {
		// Writes the same static field that getLoadedPlaylist returns, so a playlist set here is
		// what a later expand or save works on.
		loadedPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist through a fresh PlaylistLoader, ending with SAVED and a saved broadcast,
	 * or with ERROR_SAVING and an error broadcast; a null playlist or a null or empty filename
	 * goes straight to the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		if (playlist != null && filename != null && ! "".equals(filename)) {
			
			// While status is SAVING, onDestroy leaves the loader alone, so a save in progress is
			// not cancelled.
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces in the shared field any loader left from an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					success = false;
				}
			}
			
			if (success) {
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);

			}
		}

		// Reached both for rejected input and for an IOException from save.
		if ( ! success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the field and the stored copy in step; status changes go through here so readStatus
	 * sees them.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final String STATUS_KEY = "STATUS";
		saveStatus(STATUS_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the next step
				// runs.
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Unless a save is under way, a pending or running loader is marked cancelled; the
		// expander below is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		
		super.onDestroy();
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which stage ended badly, for example ERROR_SAVING or
		// CANCELLED_EXPANDING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * IntentService hands intents to this method one at a time on its worker thread, so load,
	 * expand and save never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String  filename        = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day
				final long    cacheExpiryMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				final Playlist playlist;
				// A null or empty filename ends at once with ERROR_LOADING and an error broadcast,
				// before any loader is created.
				if (filename != null && ! "".equals(filename))
					playlist = loadPlaylist(filename, cacheExpiryMilliSecs); // sets status
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation can come from the flag set in onStartCommand, from the loader, or
				// from an expander left by an earlier intent; any of them turns the outcome into
				// CANCELLED_LOADING.
				if ( ! cancelled && (loader == null || ! loader.isCancelled()) && (expander == null || ! expander.isCancelled())) {
					if (playlist != null) {
                        if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that call getLoadedPlaylist see the new one.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, and tells receivers
						// why nothing loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion starts from the static playlist, so it needs a prior load or
				// setLoadedPlaylist; with none it ends with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = loadedPlaylist;
				Playlist       resultingPlaylist = null;
				String         resultingPlaylistID = "";
                if (playlistToExpand != null) {
					resultingPlaylistID = playlistToExpand.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
	
				// Each resource id is 0 when its extra is absent.
				final int     filesResId        = intent.getIntExtra(EXTRA_FILES_RESID, 0);
				final int     titlesResId       = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
				final int     descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
				final int     trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces save off; otherwise the SAVE_AFTER_EXPANDING extra
				// decides, and a null filename then reaches savePlaylist, which reports
				// ERROR_SAVING.
				final boolean save    = filename != null && "".equals(filename) ? false : 
				                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else {
					if (playlistToExpand != null) {
						final Resources res = getResources();
						if (res != null) {
							// Kept in the field so a cancel intent or onDestroy can cancel the
							// expansion while it runs.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								final String [] audioFiles        = res.getStringArray(filesResId);
								final String [] audioTitles       = res.getStringArray(titlesResId);
								final String [] audioDescriptions = res.getStringArray(descriptionsResId);
								final String [] audioTrackTypes   = res.getStringArray(trackTypesResId);

								expander.description = playlistToExpand.description;
								expander.language = playlistToExpand.language;
								expander.author = playlistToExpand.author;
								expander.copyright = playlistToExpand.copyright;
								
								resultingPlaylist = expander.expand(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
							}
						}
					}
				}
				
				// Cancellation is checked before the result, so an expansion cancelled partway
				// reports CANCELLED_EXPANDING even if build produced a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, resultingPlaylistID);
					return;
				} else if (resultingPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlistToExpand);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, resultingPlaylistID);
					return;
				}
				
				if (resultingPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// As with loading, the expanded playlist replaces the static one before
					// receivers are told.
					loadedPlaylist = resultingPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultingPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// Saving runs after the expanded broadcast, so receivers get EXPANDED first and a
				// separate saved or error broadcast later.
				if (save) {
					savePlaylist(resultingPlaylist, filename);
				}
					
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist the static field holds; savePlaylist treats a null
				// playlist or filename as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
	
				Playlist playlistToSave = loadedPlaylist; 
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlistToSave, filename);
	
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/** 
	 * @return The current Playlist, as last loaded or expanded (or null if none). 
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Checks whether this service is expanding a Playlist.
	 * 
	 * @param client The calling Activity/Service.
	 * @return Whether this service is expanding a Playlist.
	 */
	static boolean isExpanding(ContextWrapper client) {
		// These status checks read the persisted value, so after the service stops they still
		// report the last status it wrote.
		return readStatus(client) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks whether this service is loading or expanding a Playlist. 
	 * 
	 * @param client The calling Activity/Service.
	 * @return Whether this service is loading or expanding a Playlist. 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper client) {
		final PlaylistStatus status = readStatus(client);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether this service is saving or expanding a Playlist. 
	 * 
	 * @param client The calling Activity/Service.
	 * @return Whether this service is saving or expanding a Playlist. 
	 */
	static boolean isSavingOrExpanding(ContextWrapper client) {
		final PlaylistStatus status = readStatus(client);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the work in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			// Stops the service even if intents are still queued; onDestroy follows.
			stopSelf();
		}
		
		// The cancel intent is queued as well, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
