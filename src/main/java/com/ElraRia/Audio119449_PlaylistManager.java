/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, and each outcome is announced through LocalBroadcastManager. A load reads a file
 * through Playlist.PlaylistLoader, checks its age and stores the result as the static current
 * playlist. An expand builds a new playlist from four string-array resources with a
 * Playlist.PlaylistExpander, and can then save it. A cancel intent is caught in onStartCommand on
 * the main thread and sets flags that the worker reads, so the fields both threads touch are
 * volatile.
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

public class Audio119449_PlaylistManager extends IntentService {
	
	/**
	 * Request actions that onHandleIntent dispatches on; CANCEL is also intercepted earlier, in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = 
		"com.ElraRia.Audio119449.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = 
		"com.ElraRia.Audio119449.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = 
		"com.ElraRia.Audio119449.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = 
    	"com.ElraRia.Audio119449.PlaylistManager.action.CANCEL";

    /**
     * Actions of the local broadcasts that report outcomes; the error and not-loaded broadcasts
     * carry the status name under EXTRA_STATUS.
     */
    private static final String ACTION_PLAYLIST_LOADED =  
    	"com.ElraRia.Audio119449.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =  
    	"com.ElraRia.Audio119449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =  
    	"com.ElraRia.Audio119449.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =  
    	"com.ElraRia.Audio119449.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_PLAYLIST_ERROR =  
    	"com.ElraRia.Audio119449.PlaylistManager.broadcast.ERROR";

    /**
     * Shared-preferences file in which setStatus keeps the latest status under KEY_STATUS, for the
     * static query methods.
     */
    private static final String PREFERENCES_NAME = 
    	"com.ElraRia.Audio119449.PlaylistManager";

    private static final String EXTRA_STATUS = 
    	"com.ElraRia.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME =
		"com.ElraRia.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
		"com.ElraRia.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of the four string arrays passed to the expander; each reads as 0 when the
     * extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = 
    	"com.ElraRia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
    	"com.ElraRia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
    	"com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
    	"com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
    	"com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String KEY_STATUS = "STATUS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in int arithmetic; used when a load
	 * intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
    /**
     * Assigned in onCreate, so it is set before any intent is handled or broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance and by the static accessors; it is replaced after
     * a successful load and after an expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by each load and each save, so a cancel or onDestroy always reaches the most recent
     * one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand, and never set back to false within an
     * instance.
     */
    private volatile boolean cancelled;
    
	/**
	 * Creates an intent that loads the given playlist file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio119449_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// 0 disables the age check, because loadPlaylist only enforces a positive maximum.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier intent; the cancel intent is still passed on to
		// super and queued.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				// Asks the service to stop, which leads to onDestroy cancelling any loader or
				// expander that is still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null unless the file loaded, was not cancelled, was non-empty and was young enough.
	 * An empty file gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field rather than a local so that a cancel arriving on the main thread can
		// mark it cancelled mid-load.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before loading, so the age is measured against the moment the load began.
				long loadBeginMillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				// Returns without setting a status; onHandleIntent then records CANCELLED_LOADING.
				if (this.loader.isCancelled()) return playlist;
				if (!this.loader.hasFailed()) {
					// Example: a start of 100,000,000 and a timestamp of 10,000,000 give an age of
					// 90,000,000, which exceeds the one-day default, so the result is STALE; a
					// timestamp later than the start gives a negative age, which is also STALE.
					long playlistAge = loadBeginMillis - this.loader.timestamp;
					// a non-positive maximum age accepts a playlist of any age
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass; in the
				// other order this clause could not be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, giving UNKNOWN when nothing has
	 * been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
				sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())); 
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Marks EXPANDING, expands the current playlist, then reports exactly one outcome: cancelled,
	 * expanded (optionally followed by a save) or error.
	 */
	private Playlist processExpandIntent(Intent intent) {
		Playlist currentPlaylist = getCurrentPlaylist();

		// Persisted first, so isExpanding and the related queries report the work while it runs.
		setStatus(PlaylistStatus.EXPANDING);

		if (currentPlaylist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return null;
		}
		String playlistId = currentPlaylist.id;

		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		String savePlaylistAsFilename = intent.getStringExtra(EXTRA_FILENAME);
		// Example: a null filename passes the empty-string test, so with the flag true
		// savePlaylist is still called, and it then reports ERROR_SAVING.
		boolean savePlaylist = ! "".equals(savePlaylistAsFilename) &&
			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
		Playlist expandedPlaylist = null;
		// Checked only once, before work starts. A cancel during expansion is caught through
		// expander.isCancelled() below.
		if (this.cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, currentPlaylist.id);
			return null;
		}
		else if (currentPlaylist != null) {
			Resources resources = getResources();
			if (resources != null) {
				this.expander = new Playlist.PlaylistExpander(currentPlaylist.id,
					currentPlaylist.title);
				if (this.expander != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);

					Playlist.PlaylistExpander expander = this.expander;
					// The expander is built from only the id and title, so the remaining metadata
					// is copied over before expanding.
					expander.description = currentPlaylist.description;
					expander.language = currentPlaylist.language;
					expander.author = currentPlaylist.author;
					expander.copyright = currentPlaylist.copyright;
						
					expandedPlaylist =
					expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}

		// Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING even
		// when build returned a playlist.
		if (this.expander != null && this.expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		}
		else if (expandedPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			// Called before broadcastExpanded replaces the current playlist with the expanded one.
			AudioService.onPlaylistExpanded(currentPlaylist);
			broadcastExpanded(expandedPlaylist);
			if (savePlaylist) {
				savePlaylist(expandedPlaylist, savePlaylistAsFilename);
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
		
		return expandedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field while the status is SAVING makes onDestroy leave this save
			// running.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) return;
			try {
				this.loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(playlistFilename);
				// Returning here keeps a successful save from reaching the error tail below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * The field feeds broadcastError and onDestroy, and the persisted copy feeds the static
	 * queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences =
			getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// usually follows.
				editor.commit();
			}
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, so a receiver that calls getCurrentPlaylist already sees the
			// expanded playlist.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the failing status first, so this extra says which kind of failure occurred.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * This query and the two below read the persisted status, not the status field.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audio119449_PlaylistManager() {
		super("Audio119449_PlaylistManager");
	}

	/**
	 * Common prefix of the action and broadcast strings; the extra keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.ElraRia.Audio119449.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the write can finish; otherwise a pending or
		// running loader is marked cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null &&
			(this.loader.isPending() || this.loader.isRunning()))
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.expander != null &&
			(this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before the filename is validated, so even a rejected request first
				// passes through LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; createLoadIntent always supplies
				// 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist pl = loadPlaylist(filename, maxAgeMillis);
		    		// A cancel from any of these sources overrides the load result, even when a
		    		// playlist was read.
		    		if (this.cancelled || 
		    			(this.loader != null && this.loader.isCancelled()) ||
		    			(this.expander != null && this.expander.isCancelled())) {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
		    		}
		    		else if (pl != null) {
		    			if (pl != null) {
		    				Intent i = new Intent();
		    				i.setAction(ACTION_PLAYLIST_LOADED);
		    				i.addCategory(Intent.CATEGORY_DEFAULT);
		    				// Stored before the broadcast so receivers can fetch the playlist by
		    				// its id.
		    				setCurrentPlaylist(pl);
		    				i.putExtra(EXTRA_FILENAME, filename);
		    				i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		    				broadcastManager.sendBroadcast(i);
		    			}
		    		}
		    		else {
		    			// Covers a missing, stale, unreadable or empty file. The status extra
		    			// tells which, and an empty file reports ERROR_LOADING.
		    			Intent i = new Intent();
		    			i.setAction(ACTION_PLAYLIST_NOT_LOADED);
		    			i.addCategory(Intent.CATEGORY_DEFAULT);
		    			i.putExtra(EXTRA_STATUS, this.status.name());
		    			i.putExtra(EXTRA_FILENAME, filename);
		    			broadcastManager.sendBroadcast(i);
		    		}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				processExpandIntent(intent);
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist the last load or expand left as current.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio119449_PlaylistManager.getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				//handled by onStartCommand()
			}
		}
	}
}
